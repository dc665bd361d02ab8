/*
 * Turns an assembly-like source into a flat listing. It reads a file line by line, joins lines
 * that end in a backslash, strips comments, and sends each line either to directive handling
 * (lines starting with '#') or to label, instruction and macro handling. Most directives produce
 * new source lines and feed them back through preprocessLines, so generated '#define' lines and
 * instructions get the same symbol replacement and label scoping as hand-written ones. All output
 * collects in outputLines, and save writes it after an initial stack-pointer line. The symbol
 * table, conditional stack, loop and condition stacks, function-declaration vectors, scope prefix
 * and macro recording state are shared across directives, so paired directives must appear in
 * matching order.
 */
package DorneRo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Preprocessor {

	/**
	 * Set by --debug; makes failures print full stack traces, makes load rethrow runtime errors
	 * unwrapped, and makes main define the _debug symbol.
	 */
	private static boolean debugger = false;
	private static boolean dumpSymbols = false;
	
	// preprocessing status variables
	private String sourceFile = null;
	/**
	 * Location of the line being processed, refreshed by setSourceLocation for every line; used in
	 * error messages and INFO output, and sourcePath is the base for quoted relative includes.
	 */
	private String sourcePath = null;
	private int sourceLine = -1;
	private String sourceText = null;
	/**
	 * Prepended to label definitions and to '@' label references while inside a function; empty
	 * outside one.
	 */
	private String scopePrefix = "";
	
	public File outputFile = null;

	/**
	 * One entry per open IFDEF/IFNDEF; text is processed only when no entry is false, so anything
	 * nested inside an inactive block stays inactive whatever its own test gives.
	 */
	private Stack<Boolean> ifActive = new Stack<Boolean>();
	/**
	 * Each entry is the parsed WHILE (3 items) or FOR (5 items) arguments plus the source line
	 * number, so a size of 4 means a while loop and 6 means a for loop.
	 */
	private Stack<Vector<String>> loopStack = new Stack<Vector<String>>();
	/**
	 * Shared by COND blocks, entries [left, condition, right, line] plus an optional "ELSE_FOUND"
	 * marker, and by SYNC blocks, entries of one or two mutex arguments.
	 */
	private Stack<Vector<String>> condStack = new Stack<Vector<String>>();
	
	private boolean inFuncDecl = false;
	/**
	 * The next free global slot, counting down from -1; each GVAR name takes the current value.
	 * Two names get -1 and -2, leaving -3, which save writes as the initial SP.
	 */
	private long globalVars = -1;
	/**
	 * funcArgsDecl holds the raw formal parameters with any "int "/"fp " prefix, and the next two
	 * hold the bare names of typed ones. The last three are set by SVAR, FVAR and VAR, and stay
	 * null until declared in the current function.
	 */
	private Vector<String> funcArgsDecl, funcArgVarsDecl, funcArgFPVarsDecl, funcSVarsDecl, funcFPVarsDecl, funcVarsDecl;
	
	/**
	 * While macroDef is non-null a macro is being recorded: its "params" and "source" vectors live
	 * in this map and addToOutput diverts text lines into "source".
	 */
	private String macroDefName = null;
	private Map<String, Vector<String>> macroDef;
	private LinkedList<String> outputLines = new LinkedList<String>();
	/**
	 * Keyed by canonical file path or resource URL file name; a key that is present makes a later
	 * INCLUDE of the same file be skipped.
	 */
	private HashMap<String, Integer> includedFiles = new HashMap<>();
	private HashMap<String, String> symbols = new HashMap<String, String>();
	private Map<String, Map<String, Vector<String>>> macros = new HashMap<String, Map<String, Vector<String>>>();
	/**
	 * Parameter bindings of the macro currently being expanded; processMacro swaps in a fresh map
	 * per expansion and restores the previous one afterwards.
	 */
	private HashMap<String, String> macroSymbols = new HashMap<String, String>();
	
	private static Pattern reCommentLine = Pattern.compile("^\\s*//");
	/**
	 * A word followed by a colon at line start is a label; group 2 is whatever follows it on the
	 * same line.
	 */
	private static Pattern reLabel = Pattern.compile("^\\s*(\\w+):\\s*(.*)$");
	private static Pattern reInstruction = Pattern.compile("\\s*(\\w+)(\\s+(.*))?");
	/**
	 * Directive name is letters and underscores right after '#', in any case; the rest of the line
	 * is the argument text.
	 */
	private static Pattern reDirectivePrefix = Pattern.compile("^\\s*#([_A-Z]+)\\s*(.*?)$", Pattern.CASE_INSENSITIVE);
	private static Pattern reSymbolUsage = Pattern.compile("\\$\\{(\\w+)\\}");
	/**
	 * An identifier directly followed by '(' at line start is treated as a macro invocation.
	 */
	private static Pattern reMacroUsage = Pattern.compile("^\\s*([_A-Z]\\w*)\\((.*)", Pattern.CASE_INSENSITIVE);
	private static Pattern reInclude = Pattern.compile("([\"<])(.*?)[\">]");
	/**
	 * Group 2 is everything after the identifier, possibly empty.
	 */
	private static Pattern reDefine = Pattern.compile("([_A-Z]\\w*)(.*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Greedy: group 2 runs to the last ')' on the line, so nested parentheses stay in the argument
	 * text.
	 */
	private static Pattern reCall = Pattern.compile("([_A-Z]\\w*)\\((.*)\\)", Pattern.CASE_INSENSITIVE);
	private static final String separator1;
	static {
		// 79 '=' characters used as the rule line in dumpSymbolTable.
		char[] separatorChars = new char[79];
		Arrays.fill(separatorChars, '=');
		separator1 = new String(separatorChars);
	}
	
	/**
	 * Orders ignoring case, but strings equal ignoring case are ordered case-sensitively, so "abc"
	 * and "ABC" both stay in a TreeSet instead of one replacing the other.
	 */
	private class CaseInsensitiveComparator implements Comparator<String> {
		@Override
		public int compare(String a, String b) {
			return a.equalsIgnoreCase(b) ? a.compareTo(b) : a.compareToIgnoreCase(b);
		}
	}
	
	/**
	 * Also refreshes __LINE__ and __FILE__ in the symbol table, so ${__LINE__} expands to the line
	 * being processed.
	 */
	private void setSourceLocation(String file, String path, int line, String text) {
		sourceFile = file;
		sourcePath = path;
		sourceLine = line;
		sourceText = text;
		putSymbol("__LINE__", Integer.toString(line));
		putSymbol("__FILE__", file);
	}
	
	private boolean isIfActive() {
		return !ifActive.contains(false);
	}
	
	private void setScopePrefix(String val) {
		scopePrefix = (val == null) ? "" : val;
	}
	
	private void addToOutput(String s) {
		if (macroDef == null)
			outputLines.add(s);
		else
			macroDef.get("source").add(s);
	}
	
	public AssemblerException getAssemblerException(String msg, Exception e) {
		return new AssemblerException((sourceFile == null) ? "" : sourceFile, sourceLine, sourceText, msg, e);
	}
	
	public AssemblerException getAssemblerException(String msg) {
		return new AssemblerException((sourceFile == null) ? "" : sourceFile, sourceLine, sourceText, msg);
	}
	
	public AssemblerAbort getAssemblerAbort(String msg) {
		return new AssemblerAbort((sourceFile == null) ? "" : sourceFile, sourceLine, sourceText, msg);
	}
	
	/**
	 * The first switch handles the conditional-compilation directives even inside an inactive
	 * block, which keeps ifActive balanced; every other directive is ignored while inactive.
	 * Generating directives collect lines in 'lines' and run them through preprocessLines at the
	 * same source location.
	 */
	void preprocessDirective(String directive, String args) throws AssemblerException {
		Vector<String> lines = new Vector<String>();

		Matcher m;
		switch (directive.toUpperCase()) {
			
			// global directives
			case "IFDEF":
			case "IF_DEF":
				if ((m = reDefine.matcher(args)).find()) {
					String symbol = m.group(1);
					if (symbols.containsKey(symbol))
						ifActive.push(true);
					else
						ifActive.push(false);
				}
				return;
				
			case "IFNDEF":
			case "IF_NDEF":
				if ((m = reDefine.matcher(args)).find()) {
					String symbol = m.group(1);
					if (symbols.containsKey(symbol))
						ifActive.push(false);
					else
						ifActive.push(true);
				}
				return;
	
			case "ELSE":
				// Flips only the innermost condition, so an ELSE inside an inactive outer block
				// still produces nothing.
				ifActive.push(!ifActive.pop());
				return;
				
			case "ENDIF":
			case "END_IF":
				ifActive.pop();
				return;
				
		}

		// IF_DEF/IFNDEF control stack
		if (!isIfActive())
			return;

		switch (directive.toUpperCase()) {

			case "ABORT":
				// AssemblerAbort is caught by load, which prints it and stops reading only the
				// file being loaded; the caller keeps going.
				throw(getAssemblerAbort(replaceSymbols(args)));
				
			case "ERROR":
				throw(getAssemblerException(replaceSymbols(args)));
				
			case "INFO":
				System.out.printf("INFO @ %s(%d) %s\n", sourceFile, sourceLine, replaceSymbols(args));
				break;
				
			case "INCLUDE":
				if ((m = reInclude.matcher(args)).find()) {
					String basename = m.group(2);
					String filename = "";
					try {
						InputStream stream = null;
						// Quoted names resolve against the directory of the current file;
						// angle-bracket names are looked up as class-path resources from the root.
						if (m.group(1).equals("\"")) {
							// include as file if enclosed in quotes (relative path)
							File dir = (new File(sourcePath)).getParentFile();
							File f = new File(dir.getCanonicalPath() + "/" + basename);
							filename = f.getCanonicalPath(); 
							stream = new FileInputStream(f);
						} else {
							// include as resource if enclosed in angle brackets (system path)
							URL url = getClass().getResource("/" + basename);
							if (url == null)								
								throw getAssemblerException("System include file not found! File: " + basename);
							filename = url.getFile();
							stream = getClass().getResourceAsStream("/" + basename);
							if (stream == null)
								throw getAssemblerException("System include file not found! File: " + basename);
						}
						// Each file is loaded at most once; for a repeat include the freshly
						// opened stream is closed unread.
						if (includedFiles.get(filename) == null) {
							load(stream, filename, basename);
						} else {
							stream.close();
							Utils.debug("Ignoring " + filename + "...");
						}
					} catch (IOException e) {
						if (filename == null || filename.length() == 0)
							throw getAssemblerException("Can not locate file '" + basename + "'");
						else	
							throw getAssemblerException("Can not locate file '" + filename + "'");
					}
				} else {
					throw(getAssemblerException("Include file must be enclosed in quotes or angle brackets!"));
				}
				break;
				
			case "DEFINE": {
				// The replacement text is stored stripped and unexpanded, and an empty body
				// becomes "1": "#define SIZE 10" stores "10", "#define FLAG" stores "1".
				if ((m = reDefine.matcher(args)).find()) {
					String key = m.group(1);
					String text = m.group(2);
					if (text == null)
						text = "1";
					else {
						text = text.strip();
						if (text.isBlank())
							text = "1";
					}
					symbols.put(key, text);
				}
				break;
			}
			
			case "UNDEF":
			case "UNDEFINE": {
				if ((m = reDefine.matcher(args)).find()) {
					String key = m.group(1);
					symbols.remove(key);
				}
				break;
			}
			
			case "CALL": {
				// Arguments are pushed right to left and the caller removes them afterwards:
				// "#call f(a, b)" gives push b, push a, call f, add SP,2.
				if ((m = reCall.matcher(args)).find()) {
					String text = replaceSymbols(m.group(1));
					Vector<String> params = getParams(m.group(2));
					for (int n = params.size() - 1; n >= 0; n--) 
						lines.add("push\t" + params.get(n));
					lines.add("call\t" + text);
					if (params.size() > 0)
						lines.add("add\tSP," + params.size());
					preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				}
				break;
			}
			
			case "RETURN": {
				Vector<String> params = getParams(args);
				// Only loads the first argument into r0; no return instruction is emitted here.
				lines.add("move\tr0," + params.get(0));
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}
			
			case "FRETURN": {
				Vector<String> params = getParams(args);
				lines.add("move\tf0," + params.get(0));
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}
			
			// "#gvar x, y" with globalVars at -1 defines x as -1 and y as -2.
			case "GVAR": {	
				Vector<String> vars = getFormalParams(args);
				for (int n = 0; n < vars.size(); n++) {
					lines.add("#define\t" + vars.get(n) + "\t" + globalVars);
					globalVars--;
				}
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}
			
			// Names are mapped to non-positive stack-frame offsets, last name nearest the top: for
			// a, b, c the loop defines c as sf[0], b as sf[-1], a as sf[-2], pushing a zero for
			// each. It must come once per function and before VAR and FVAR.
			case "SVAR": {	
				if (funcSVarsDecl != null)
					throw(getAssemblerException("Stack local variables can only be declared once!"));
				if (funcFPVarsDecl != null || funcVarsDecl != null)
					throw(getAssemblerException("Stack local variables must be declared before integer or floating point local variables!"));
				Vector<String> vars = getFormalParams(args);
				funcSVarsDecl = vars;
				for (int n = funcSVarsDecl.size() - 1; n >= 0; n--) {
					lines.add("#define\t" + vars.get(n) + "\tsf[" + (n - funcSVarsDecl.size() + 1) + "]");
					lines.add("push\t0");
				}
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}
			
			// Declared names are followed by the int-typed arguments, and each index n maps to
			// register r(28-n), with at most 27 names. With "#var i, j" and argument "int x", the
			// list [i, j, x] gives i→r28, j→r27, x→r26, pushed r26, r27, r28. It reads
			// funcArgVarsDecl, so it relies on a preceding DEF_FUNC.
			case "VAR": {	
				if (funcVarsDecl != null)
					throw(getAssemblerException("Integer register local variables can only be declared once!"));
				if (funcFPVarsDecl != null)
					throw(getAssemblerException("Integer local variables must be declared before floating point local variables!"));
				Vector<String> vars = getFormalParams(args);
				vars.addAll(funcArgVarsDecl);
				funcVarsDecl = vars;
				if (funcVarsDecl.size() > 27)
					throw(getAssemblerException("Too many integer variables declared!"));
				for (int n = funcVarsDecl.size() - 1; n >= 0; n--) {
					lines.add("#define\t" + vars.get(n) + "\tr" + (29 - n - 1));
					lines.add("push\tr" + (29 - n - 1));
				}
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}
			
			// Same scheme as VAR for floating point: index n maps to f(31-n), with at most 30
			// names including the fp-typed arguments.
			case "FVAR": {	
				if (funcFPVarsDecl != null)
					throw(getAssemblerException("Floating point register local variables can only be declared once!"));
				Vector<String> vars = getFormalParams(args);
				vars.addAll(funcArgFPVarsDecl);
				funcFPVarsDecl = vars;
				if (funcFPVarsDecl.size() > 30)
					throw(getAssemblerException("Too many floating point variables declared!"));
				for (int n = funcFPVarsDecl.size() - 1; n >= 0; n--) {
					lines.add("#define\t" + vars.get(n) + "\tf" + (32 - n - 1));
					lines.add("push\tf" + (32 - n - 1));
				}
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}

			// Copies each typed argument from its stack slot into its register: argument "int x"
			// yields "load x, _int_x", where _int_x was defined by DEF_FUNC and x becomes a
			// register only if VAR has already mapped it.
			case "LOAD_ARGS":
			case "LOADARGS": {
				for (String var : funcArgVarsDecl)
					lines.add("load\t" + var + ", _int_" + var);
				for (String var : funcArgFPVarsDecl)
					lines.add("load\t" + var + ", _fp_" + var);
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}
			
			// Accepts "name(params)" or a bare name. Parameter n is defined as offset sf,(n+3), so
			// "#def_func add(int a, int b)" defines _int_a as "sf,3" and _int_b as "sf,4". Untyped
			// parameters keep their own name. The function label is emitted before the scope
			// prefix is set, so the function's own label stays unprefixed.
			case "DEF_FUNC":
			case "DEFFUNC":
				if (inFuncDecl)
					throw(getAssemblerException("Illegal start of function!"));
				if ((m = reCall.matcher(args)).find() || (m = reDefine.matcher(args)).find()) {
					String funcName = m.group(1);
					Vector<String> funcParams = getFormalParams(m.group(2));
					inFuncDecl = true;
					funcArgsDecl = funcParams;
					funcArgVarsDecl = new Vector<>();
					funcArgFPVarsDecl = new Vector<>();
					funcVarsDecl = null;
					funcFPVarsDecl = null;
					funcSVarsDecl = null;
					for (int n = funcParams.size() - 1; n >= 0; n--) {
						String arg = funcParams.get(n);
						if (arg.startsWith("int ")) {
							String name = arg.substring(4);
							lines.add("#define\t_int_" + name + "\tsf," + (n + 1 + 2));
							funcArgVarsDecl.add(name);
						} else if (arg.startsWith("fp ")) {
							String name = arg.substring(3);
							lines.add("#define\t_fp_" + name + "\tsf," + (n + 1 + 2));
							funcArgFPVarsDecl.add(name);
						} else {
							lines.add("#define\t" + arg + "\tsf," + (n + 1 + 2));
						}
					}
					lines.add(funcName + ":");
					preprocessLines(sourceFile, sourcePath, sourceLine, lines);
					setScopePrefix("_" + Integer.toHexString(funcName.hashCode()) + "_");
				}
				break;
				
			// Restores registers in the reverse of the push order: FVAR pushed last, so
			// floating-point registers pop first, and within each group the lowest index (r28,
			// f31) was pushed last and pops first.
			case "ENDFUNC":
			case "END_FUNC":
				if (!inFuncDecl)
					throw(getAssemblerException("Illegal end of function!"));

				if (funcSVarsDecl != null) {
					for (int n = 0; n < funcSVarsDecl.size(); n++) {
						lines.add("#undef\t" + funcSVarsDecl.get(n));
					}
				}
				
				if (funcFPVarsDecl != null) {
					for (int n = 0; n < funcFPVarsDecl.size(); n++) {
						lines.add("#undef\t" + funcFPVarsDecl.get(n));
						lines.add("pop\tf" + (32 - n - 1));
					}
				}
				
				if (funcVarsDecl != null) {
					for (int n = 0; n < funcVarsDecl.size(); n++) {
						lines.add("#undef\t" + funcVarsDecl.get(n));
						lines.add("pop\tr" + (29 - n - 1));
					}
				}

				if (funcArgsDecl != null) {
					for (int n = funcArgsDecl.size() - 1; n >= 0; n--) {
						// Turns "int a" into "_int_a" and "fp b" into "_fp_b", matching the names
						// DEF_FUNC defined.
						lines.add("#undef\t" + funcArgsDecl.get(n).replaceFirst("^(int|fp) ", "_$1_"));
					}
				}
				
				lines.add("return");
				inFuncDecl = false;
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				
				setScopePrefix(null);

				funcArgsDecl = null;
				funcVarsDecl = null;
				funcFPVarsDecl = null;
				funcSVarsDecl = null;
				break;

			// Only text lines are recorded, already formatted and scope-prefixed; directive lines
			// inside the body still run immediately. Unbound ${param} references survive recording
			// because they are left unchanged when not found.
			case "DEF_MACRO":
			case "DEFMACRO":
				if ((m = reCall.matcher(args)).find()) {
					String macroName = m.group(1);
					Vector<String> macroParams = getFormalParams(m.group(2));
					if (macroDef != null)
						throw(getAssemblerException("Illegal start of macro '" + macroName + "'!"));
					macroDef = new HashMap<String, Vector<String>>();
					macroDef.put("params", macroParams);
					macroDef.put("source", new Vector<>());
					macroDefName = macroName;
				}
				break;
				
			case "ENDMACRO":
			case "END_MACRO":
				if (macroDef == null)
					throw(getAssemblerException("Illegal end of macro!"));
				macros.put(macroDefName, macroDef);
				macroDef = null;
				macroDefName = null;
				break;
				
			case "WHILE":
			case "WHILELOOP":
			case "WHILE_LOOP": {
				Vector<String> args2 = getParams(args);
				lines.add("jump\t@LOOP" + sourceLine + "_COND");
				lines.add("LOOP" + sourceLine + ":");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				args2.add(Integer.toString(sourceLine));
				loopStack.push(args2);
				break;
			}
			
			// Entry layout [left, condition, right, line]; jumps back to the body while the
			// condition holds after comparing left with right.
			case "ENDWHILE":
			case "ENDWHILELOOP":
			case "END_WHILE":
			case "END_WHILE_LOOP": {
				Vector<String> args2 = loopStack.pop();
				lines.add("LOOP" + args2.get(3) + "_COND:");
				lines.add("cmp\t" + args2.get(0) + "," + args2.get(2));
				lines.add("jump\t" + args2.get(1) + ", @LOOP" + args2.get(3));
				lines.add("LOOP" + args2.get(3) + "_END:");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}

			case "FOR":
			case "FORLOOP":
			case "FOR_LOOP": {
				Vector<String> args2 = getParams(args);
				lines.add("mov\t" + args2.get(0) + "," + args2.get(1));
				lines.add("jump\t@LOOP" + sourceLine + "_COND");
				lines.add("LOOP" + sourceLine + ":");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				args2.add(Integer.toString(sourceLine));
				loopStack.push(args2);
				break;
			}

			case "ENDFOR":
			case "ENDFORLOOP":
			case "END_FOR":
			case "END_FOR_LOOP": {
				Vector<String> args2 = loopStack.pop();
				lines.add("LOOP" + args2.get(5) + "_CONTINUE:");
				lines.add("add\t" + args2.get(0) + "," + args2.get(4));
				lines.add("LOOP" + args2.get(5) + "_COND:");
				lines.add("cmp\t" + args2.get(0) + "," + args2.get(3));
				lines.add("jump\t" + args2.get(2) + ", @LOOP" + args2.get(5));
				lines.add("LOOP" + args2.get(5) + "_END:");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}
			
			// Pop and push again just peeks the innermost loop; its size tells which index holds
			// the line number.
			case "BREAK": {
				Vector<String> args2 = loopStack.pop();
				if (args2.size() == 4)
					lines.add("jump\t@LOOP" + args2.get(3) + "_END");
				else
					lines.add("jump\t@LOOP" + args2.get(5) + "_END");
				loopStack.push(args2);
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}
			
			// A while loop has no _CONTINUE label, so it goes straight to the test, whereas a for
			// loop goes to _CONTINUE so the step still runs.
			case "CONTINUE": {
				Vector<String> args2 = loopStack.pop();
				if (args2.size() == 4)
					lines.add("jump\t@LOOP" + args2.get(3) + "_COND");
				else
					lines.add("jump\t@LOOP" + args2.get(5) + "_CONTINUE");
				loopStack.push(args2);
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}

			case "COND":
			case "IFCOND":
			case "IF_COND": {
				Vector<String> args2 = getParams(args);
				lines.add("cmp\t" + args2.get(0) + "," + args2.get(2));
				// The jump uses the negated condition so the true branch falls through and the
				// false case goes to the ELSE label.
				lines.add("jump\t" + Instruction.negateCondition(args2.get(1)) + ", @COND" + sourceLine + "_ELSE");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				args2.add(Integer.toString(sourceLine));
				condStack.push(args2);
				break;
			}

			case "CONDSR":
			case "COND_SR":
			case "IFCONDSR":
			case "IF_COND_SR": {
				Vector<String> args2 = getParams(args);
				lines.add("jump\t" + Instruction.negateCondition(args2.get(0)) + ", @COND" + sourceLine + "_ELSE");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				// Padding to [null, condition, null, line] keeps the line number at index 3 so the
				// ELSE and END handlers work unchanged; the comparison is expected to have been
				// done by earlier code.
				args2.add(0, null);
				args2.add(null);
				args2.add(Integer.toString(sourceLine));
				condStack.push(args2);
				break;
			}

			case "ELSECOND":
			case "ELSE_COND":
			case "CONDELSE":
			case "COND_ELSE": {
				Vector<String> args2 = condStack.pop();
				lines.add("jump\t@COND" + args2.get(3) + "_END");
				lines.add("COND" + args2.get(3) + "_ELSE:");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				// The fifth element marks that the ELSE label is already placed, so END_COND must
				// not place it again.
				args2.add("ELSE_FOUND");
				condStack.push(args2);
				break;
			}

			case "ELSEIFCOND":
			case "ELSEIF_COND":
			case "CONDELSEIF":
			case "COND_ELSEIF": {
				// The current block is closed like ELSE_COND and pushed back marked; a new entry
				// for the new condition goes on top. The earlier entry's END label is placed only
				// when a later END_COND pops it.
				Vector<String> args2 = condStack.pop();
				lines.add("jump\t@COND" + args2.get(3) + "_END");
				lines.add("COND" + args2.get(3) + "_ELSE:");
				args2.add("ELSE_FOUND");
				condStack.push(args2);

				args2 = getParams(args);
				lines.add("cmp\t" + args2.get(0) + "," + args2.get(2));
				lines.add("jump\t" + Instruction.negateCondition(args2.get(1)) + ", @COND" + sourceLine + "_ELSE");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				args2.add(Integer.toString(sourceLine));
				condStack.push(args2);
				break;
			}
			
			case "ENDCOND":
			case "END_COND":
			case "ENDCONDSR":
			case "END_COND_SR": {
				Vector<String> args2 = condStack.pop();
				// Without an ELSE branch, the ELSE label is placed here so a false condition lands
				// just after the block.
				if (args2.size() != 5)
					lines.add("COND" + args2.get(3) + "_ELSE:");
				lines.add("COND" + args2.get(3) + "_END:");
				preprocessLines(sourceFile, sourcePath, sourceLine, lines);
				break;
			}

			case "SYNC":
			case "SYNCHRONIZED":
				{
					// One argument gives mutex_lock(m,-1), two give mutex_lock2(a,b,-1); the
					// arguments are kept on condStack so END_SYNC unlocks the same ones.
					Vector<String> args2 = getParams(args);
					if (args2.size() == 2)
						lines.add("#call\tmutex_lock2(" + args2.get(0) + "," + args2.get(1) + ",-1)");
					else
						lines.add("#call\tmutex_lock(" + args2.get(0) + ",-1)");
					preprocessLines(sourceFile, sourcePath, sourceLine, lines);
					condStack.push(args2);
					break;
				}
			
			case "END_SYNC":
			case "ENDSYNC":
			case "END_SYNCHRONIZED":
			case "ENDSYNCHRONIZED":
				{
					Vector<String> args2 = condStack.pop();
					if (args2.size() == 2)
						lines.add("#call\tmutex_unlock2(" + args2.get(0) + "," + args2.get(1) + ")");
					else
						lines.add("#call\tmutex_unlock(" + args2.get(0) + ")");
					preprocessLines(sourceFile, sourcePath, sourceLine, lines);
					break;
				}
		}
	}
	
	/**
	 * A leading label is emitted with the scope prefix and the rest of the line is handled on its
	 * own. The remainder is either a macro call or an instruction written as tab, opcode, tab,
	 * comma-joined arguments. "loop: add r1, 1" gives "loop:" and "\tadd\tr1,1" outside a
	 * function.
	 */
	void preprocessText(String line) throws AssemblerException {
		if (line == null || line.isBlank())
			return;
		Matcher m;
		if ((m = reLabel.matcher(line)).find()) {
			String text = m.group(1);
			line = m.group(2);
			addToOutput(scopePrefix + text + ":");
			if (line.isBlank() || (m = reCommentLine.matcher(line)).find())
				return;
		}
		// Checked before the instruction form, so any identifier followed by '(' is a macro call
		// and an unknown name fails in processMacro.
		if ((m = reMacroUsage.matcher(line)).find()) {
			processMacro(m.group(1), getParams(m.group(2)));
		} else if ((m = reInstruction.matcher(line)).find()) {
			// The opcode goes through symbol replacement too, so a defined symbol can stand for an
			// opcode.
			String op = replaceSymbols(m.group(1));
			Vector<String> args = getParams(m.group(2));
			StringBuilder sb = new StringBuilder();
			sb.append('\t');
			sb.append(op);
			if (args.size() > 0)
				sb.append('\t');
			sb.append(String.join(",", args));
			addToOutput(sb.toString());
		} else {
			throw(getAssemblerException("Illegal Assembly Instruction!"));
		}
	}
	
	/**
	 * Argument count must equal parameter count unless the last parameter ends in "...", which
	 * collects all remaining arguments joined with commas: params [a, rest...] with args [1, 2, 3]
	 * bind a=1 and rest="2,3". The stored lines are preprocessed again with these bindings active.
	 */
	void processMacro(String macroName, Vector<String> args) throws AssemblerException {
		Map<String, Vector<String>> macro = macros.get(macroName);
		if (macro != null) {
			Vector<String> macroParams = macro.get("params");
			Vector<String> macroLines = macro.get("source");
			if (macroParams.size() != args.size() && (macroParams.isEmpty() || !macroParams.lastElement().endsWith("...")))
				throw(getAssemblerException("Illegal number of macro arguments: " + macroName));
			HashMap<String, String> outerSymbols = macroSymbols;
			macroSymbols = new HashMap<String, String>();
			for (int i = 0; i < macroParams.size(); i++) {
				String param = macroParams.get(i);
				if (param.endsWith("...")) {
					String key = param.substring(0, param.length() - 3);
					String value = String.join(",", args.subList(i, args.size()));
					macroSymbols.put(key, value);
				} else {
					macroSymbols.put(param, args.get(i));
				}
			}
			preprocessLines(sourceFile, sourcePath, sourceLine, macroLines);
			macroSymbols = outerSymbols;
		} else {
			throw(getAssemblerException("Illegal macro expansion: " + macroName));
		}
	}
	
	// split arguments
	Vector<String> getFormalParams(String params) {
		// Splits on every comma with no quote awareness, stripping each piece; blank input gives
		// an empty list.
		if (params.strip().length() == 0)
			return new Vector<String>();
		Vector<String> paramList = new Vector<String>(Arrays.asList(params.split(",")));
		for (int i = 0; i < paramList.size(); i++)
			paramList.setElementAt(paramList.elementAt(i).strip(), i);
		return paramList;
	}

	// split arguments by comma, plus, bracket or closing parenthesis
	Vector<String> getParams(String params) {
		Vector<String> paramList = new Vector<String>();
		if (params == null || params.isBlank())
			return paramList;
		boolean literal = false;
		boolean quote = false;
		boolean comment = false;
		int escape = 0;
		StringBuilder chunk = new StringBuilder();
		StringBuilder argument = new StringBuilder();
		String part;
		int[] src = params.codePoints().toArray();
		chloop:
		for (int index = 0; index < src.length; index++) {
			if (comment)
				break;
			int ch = src[index];
			// After a backslash, 'x', 'u' or 'U' extends the escape to 2, 4 or 6 following
			// characters, so "\x41" is copied verbatim without any separator handling.
			if (escape > 0) {
				if (ch == 'x' || ch == 'X') {
					escape = 2;
				} else if (ch == 'u') {
					escape = 4;
				} else if (ch == 'U') {
					escape = 6;
				} else {
					escape--;
				}
				chunk.appendCodePoint(ch);
			} else {
				switch (ch) {
					case '\\':
						escape = 1;
						chunk.appendCodePoint(ch);
						break;
					case '\'':
						if (quote) {
							quote = false;
							// Inside single quotes only ${name} forms are replaced (forceMatch);
							// the closing quote starts the next chunk.
							argument.append(replaceSymbols(chunk.toString(), true));
							chunk.setLength(0);
							chunk.appendCodePoint(ch);
						} else {
							quote = true;
							argument.append(replaceSymbols(chunk.toString().strip()));
							chunk.setLength(0);
							chunk.appendCodePoint(ch);
						}
						break;
					case '\"':
						// Double quotes go straight into the argument, and the text between them
						// gets only ${name} replacement.
						if (literal) {
							literal = false;
							argument.append(replaceSymbols(chunk.toString(), true));
							argument.appendCodePoint(ch);
							chunk.setLength(0);
						} else {
							literal = true;
							argument.append(replaceSymbols(chunk.toString().strip()));
							argument.appendCodePoint(ch);
							chunk.setLength(0);
						}
						break;
					case '/':
						if (index + 1 < src.length && !quote && !literal) {
							// "//" outside quotes ends parsing like a comment, keeping what was
							// collected so far as one argument.
							if (src[index + 1] == '/') {
								comment = true;
								argument.append(replaceSymbols(chunk.toString().strip()));
								chunk.setLength(0);
								part = argument.toString();
								paramList.add(part.strip());
								argument.setLength(0);
								continue chloop;
							}
							// a single slash outside quotes is dropped
							break;
						}
						chunk.appendCodePoint(ch);
						break;
					case '[':
					case ']':
					case '+':
					case ')':
					case ',':
						if (quote || literal) {
							chunk.appendCodePoint(ch);
							break;
						}
						argument.append(replaceSymbols(chunk.toString().strip()));
						chunk.setLength(0);
						part = argument.toString();
						paramList.add(part.strip());
						argument.setLength(0);
						break;
					default:
						chunk.appendCodePoint(ch);
						break;
				}
			}
		}
		argument.append(replaceSymbols(chunk.toString().strip()));
		chunk.setLength(0);
		part = argument.toString();
		paramList.add(part.strip());
		// Walking backwards keeps indices of unvisited entries valid while blanks are removed. '@'
		// references gain the scope prefix unless they already carry it.
		for (int i = paramList.size() - 1; i >= 0; i--) {
			if (paramList.get(i).isBlank())
				paramList.remove(i);
			else if (paramList.get(i).charAt(0) == '@' && !scopePrefix.isEmpty() && !paramList.get(i).startsWith("@" + scopePrefix))
				paramList.set(i, "@" + scopePrefix + paramList.get(i).substring(1));
		}
		return paramList;
	}
	
	String replaceSymbols(String value) {
		return replaceSymbols(value, false);
	}
	
	/**
	 * Macro bindings are tried before global symbols. Without forceMatch, a value that is exactly
	 * a symbol name returns its text directly; otherwise ${name} occurrences are replaced and
	 * unknown ones kept. With N defined as "8", "N" gives "8" and "${N}x" gives "8x". A value
	 * matched as a macro parameter returns before global lookup, so its text is not expanded
	 * further.
	 */
	String replaceSymbols(String value, boolean forceMatch) {
		Matcher m;
		if (macroSymbols != null) {
			if (!forceMatch && macroSymbols.containsKey(value))
				return macroSymbols.get(value);
			m = reSymbolUsage.matcher(value);
			if (m.find()) {
				value = m.replaceAll(new Function<MatchResult, String> () {
					@Override
					public String apply(MatchResult x) {
						String symbol = macroSymbols.get(x.group(1));
						if (symbol == null)
							symbol = x.group(0);	// leave unchanged if not found
						// Backslash and '$' are escaped because Matcher.replaceAll treats them
						// specially in replacement text.
						return symbol.replace("\\", "\\\\").replace("$", "\\$");
					}
				});
			}
		}
		if (!forceMatch && symbols.containsKey(value))
			return symbols.get(value);
		// Iterate through all symbol usages in string to replace with symbols values
		m = reSymbolUsage.matcher(value);
		if (m.find()) {
			value = m.replaceAll(new Function<MatchResult, String> () {
				@Override
				public String apply(MatchResult x) {
					String symbol = symbols.get(x.group(1));
					if (symbol == null)
						symbol = x.group(0);	// leave unchanged if not found
					return symbol.replace("\\", "\\\\").replace("$", "\\$");
				}
			});
		}
		return value;
	}
	
	// preprocess a line of code (possibly includes nested lines of code)
	void preprocess(String line) throws AssemblerAbort, AssemblerException {
		
		// clean up and trim line
		line = removeComment(line);
		line = line.strip();
		if (line.length() == 0)
			return;
		
		// detect directives
		Matcher m;
		if ((m = reDirectivePrefix.matcher(line)).find()) {
			// Directives are always passed on so conditional ones are tracked inside inactive
			// blocks; preprocessDirective ignores the others itself.
			preprocessDirective(m.group(1), m.group(2).strip());
		} else if (isIfActive()) {
			preprocessText(line);
		}
		
	}
	
	/**
	 * Every line gets the same file and line number, so errors in generated lines report the
	 * directive that produced them.
	 */
	public void preprocessLines(String file, String path, int lineno, Vector<String> lines) throws AssemblerException {
		try {
			for (String line : lines) {
				if (line == null)
					continue;
				line = line.strip();
				if (line.length() == 0)
					continue;
				setSourceLocation(file, path, lineno, line);	// line used to track context
				preprocess(line);
			}	
		} catch (AssemblerAbort e) {
			throw e;
		} catch (AssemblerException e) {
			throw e;
		}
	}
	
	/**
	 * Scans right to left, toggling on double quotes. Each run of two or more slashes outside
	 * quotes moves the cut point left, so the leftmost comment start wins: "a//" is cut to "a",
	 * and "x // y // z" is cut at the first "//".
	 */
	String removeComment(String line) {
		Matcher m;
		if ((m = reCommentLine.matcher(line)).find())
			return "";

		StringBuffer sb = new StringBuffer(line);		
		int i1 = sb.length();
		int i2 = i1;
		boolean literal = false;
		int slashesFound = 0;
		for (int i = i1 - 1; i >= 0; i--) {
			char ch = sb.charAt(i);
			if (ch == '\"') {
				literal = !literal;
			} else if (!literal && ch == '/') {
				slashesFound++;
			} else {
				if (slashesFound >= 2) {
					i2 = i + 1;	// found one; keep looking for an earlier one
				}
				slashesFound = 0;
			}
		}

		if (i2 < i1)
			sb.delete(i2, i1);
		return sb.toString();
	}

	/**
	 * The last argument that is not a flag is taken as the source file, and the exit status comes
	 * from preprocessFile.
	 */
	public static void main(String[] args) {
		
		System.out.println("CPU Simulator Preprocessor 1.5");
		System.out.println("\u00A9 2022 Example Author");
		System.out.println("All rights reserved.\n");

		String filename = "";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--debug")) {
				debugger = true;
				Utils.setDebugLevel(Utils.DebugLevel.DEBUG);
				Utils.debug("Debugging ON");
			} else if (args[i].equals("--symbols")) {
				Preprocessor.dumpSymbols = true;
			} else {
				filename = args[i];
			} 
		}
		
		if (args.length == 0 || filename.length() == 0) {
			System.out.println("Syntax: java Preprocessor [--debug] [--symbols] [sourcefile]");
			System.exit(1);
		}
		
		Preprocessor pp = new Preprocessor();
		// Lets sources test "#ifdef _debug".
		if (debugger)
			pp.symbols.put("_debug", "1");
		int rc = pp.preprocessFile(new File(filename));
		if (dumpSymbols)
			pp.dumpSymbolTable(System.out);
		System.exit(rc);
		
	}
	
	public void putSymbol(String key, String value) {
		symbols.put(key, value);
	}
	
	/**
	 * Output goes beside the input with its extension replaced, "prog.asm" giving
	 * "prog.preprocessed". Any exception is reported and turned into status 1.
	 */
	public int preprocessFile(File file) {
		int retval = 0;
		try {
			
			StringBuilder sb = new StringBuilder(file.getName());
			int dot = file.getName().lastIndexOf('.');
			if (dot > -1)
				sb.delete(dot, sb.length());		// strip off filename extension
			sb.append(".preprocessed");
			outputFile = new File(file.getParent(), sb.toString());
			load(new FileInputStream(file), file.getCanonicalPath(), file.getName());
			save(outputFile);
			
		} catch (Exception e) {
			retval = 1;
			if (debugger) {
				System.err.println("");
				e.printStackTrace(System.err);
			} else {
				System.err.println("\n" + e);
			}
		}
		System.out.println((retval == 0) ? "\nPreprocessing Complete\n" : "\nPreprocessing Failed!\n");
		return retval;
	}
	
	public void load(InputStream stream, String filename, String basename) throws AssemblerException, IOException {

		System.out.println("Loading " + filename + "...");
		// Marked before reading, so a file that includes itself is skipped.
		includedFiles.put(filename, 1);

		try (BufferedReader br = new BufferedReader(new InputStreamReader(stream));) {
			
			int lineno = 0;   // line number for error reporting	
			String line;      // individual lines of the source file
			StringBuilder sb = new StringBuilder();	// fully resolved line
			while ((line = br.readLine()) != null) {
				lineno++;
				if (line.endsWith("\\")) {
					// This line will be concatenated with the next line
					sb.append(line.substring(0, line.length() - 1));
				} else {
					// Process the completed line
					sb.append(line);
					String assembly = sb.toString();
					setSourceLocation(basename, filename, lineno, assembly);
					preprocess(assembly);
					sb.setLength(0);
				}
			}

		} catch (AssemblerAbort e) {
			System.out.println(e);
		} catch (AssemblerException e) {
			throw(e);
		} catch (FileNotFoundException e) {
			throw(getAssemblerException("Can't load source file '" + filename + "'"));
		} catch (RuntimeException e) {
			if (debugger)
				throw e;
			else
				throw(getAssemblerException("An unexpected error occurred while reading source file '" + filename + "'", e));
		}

	}
	
	public void save(File file) throws Exception {
		try (PrintWriter pw  = new PrintWriter(file, "UTF-8")) {

			// globalVars is one below the lowest allocated global slot, so without any GVAR this
			// writes SP as -1.
			pw.println("\tmov\tSP," + globalVars);
			for (int i = 0; i < outputLines.size(); i++)
				pw.println(outputLines.get(i));
			
		} catch (FileNotFoundException e) {
			throw(getAssemblerException("Can't create '" + file + "'"));
		} catch (IOException e) {
			throw(e);
		}
		System.out.println("Saved " + outputLines.size() + " lines!");
	}
	
	public void dumpSymbolTable(PrintStream out) {
		out.println("\n" + separator1);
		out.println("Symbols");
		out.println(separator1);
		// Sorted ignoring case, with case-only differences kept as separate entries by the
		// comparator.
		TreeSet<String> ts = new TreeSet<String>(new CaseInsensitiveComparator());
		ts.addAll(symbols.keySet());
		Iterator<String> i = ts.iterator();
		while (i.hasNext()) {
			String str = i.next();
			out.println(str + ": " + symbols.get(str));
		}
	}
	
}
