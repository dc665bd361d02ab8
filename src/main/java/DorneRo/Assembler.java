/*
 * Two-pass assembler for the virtual CPU; all of its state is kept in static fields. load reads
 * lines and drops // comments. For each line, parseLiterals registers labels and rewrites string,
 * character and float literals into generated names whose DC definitions collect in literalDefs.
 * The remaining statements are queued as Instruction objects in source. declareLiterals appends
 * those definitions to source. compile then sizes every instruction to build instructionAddress,
 * and encodes them into assembledCode while putting operand addresses into SymbolTable. save
 * writes the image. The order load, declareLiterals, compile, save is required, because each step
 * reads what the one before it filled in.
 */
package DorneRo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class Assembler {

    /**
     * Can be changed with --maxCodeSize, which also reallocates the two arrays sized from it.
     */
    public static int maxCodeSize = 10000;  // maximum size of object code
    /**
     * Splits an instruction into tokens on whitespace, commas, plus signs and brackets;
     * processInstruction only uses it to see whether a line has any token.
     */
    private static Pattern reDelimiters = Pattern.compile("[\\t\\n\\r\\(\\)\\[\\]\\+, ]+");
    /**
     * A label is a letter or underscore followed by at least one word character and then a colon,
     * so a one-character name like "a:" does not match.
     */
    private static Pattern reLabel = Pattern.compile("^([a-z_]\\w+):\\s*", Pattern.CASE_INSENSITIVE);
    private static Pattern reCharEscape = Pattern.compile("\\\\([\\\\'\"bfnrt0])");
    private static Pattern reChar1Literal = Pattern.compile("'(.)'");
    private static Pattern reChar2Literal = Pattern.compile("'\\\\(\\w)'");
    private static Pattern reChar3Literal = Pattern.compile("'\\\\x(\\w{2,2})'");
    private static Pattern reChar4Literal = Pattern.compile("'\\\\u(\\w{4,4})'");
    private static Pattern reChar5Literal = Pattern.compile("'\\\\U(\\w{6,6})'");
    private static Pattern reStringLiteral = Pattern.compile("\".*?\"");
    private static Pattern reFloatLiteral = Pattern.compile("(-?\\d+\\.\\d*([Ee]-?\\d+)?)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches DCC/DCI/DCF/DCS/DCA definitions, with or without a label, so literal definitions are
     * not rewritten into further literals.
     */
    private static Pattern reAssemblerStatements = Pattern.compile("^([a-z_]\\w+:)?\\s*DC[CIFSA]", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a lowercase "mov" or "move" at the start of a line, which parseFloatLiteral turns
     * into "load".
     */
    private static Pattern reMove2Load = Pattern.compile("^move?");

    // Object code built from the source program.  Word 0 is overwritten with
    // the size of the compiled code once assembly is done.
    private static int assembledCodeSize = 1;
    private static INTEGER_ARRAY assembledCode = new INTEGER_ARRAY(maxCodeSize);

    // maps a source instruction index to its address in assembledCode
    private static INTEGER_ARRAY instructionAddress = new INTEGER_ARRAY(maxCodeSize);

    // maps a label string to the index of its source instruction
    private static HashMap<String, Long> label2InstructionMap = new HashMap<String, Long>();

    // set of files that have already been included
    private static HashMap<String, Long> includedFiles = new HashMap<String, Long>();

    // Parsed source instructions
    private static ArrayList<Instruction> source = new ArrayList<Instruction>();

    // Mapping of symbolic names to literal values
    private static HashMap<String, String> literals = new HashMap<String, String>();
    private static ArrayList<String> literalDefs = new ArrayList<String>();

    private static boolean compileDebugOp = false;               // true if we should compile debug operations
    private static boolean debugger = false;                        // true if debugger is active
    private static boolean useCompression = false;                // true if we should compress saved object file
    private static boolean dumpLabels = false;
    private static boolean listCode = false;                      // true if we should list assembled code

    private String sourceFile = null;                             // source file being processed
    private int sourceLine = -1;                                  // source line being processed
    private String sourceText = null;                             // source text being processed

    static {
        // sanity check that all 64 bits of a code word are stored
        assembledCode.set(0, -1);
        // Writes all ones into word 0 and checks that 64 bits come back set; this runs only when
        // assertions are enabled, and word 0 is reset afterwards.
        assert Utils.bitCount(assembledCode.v(0)) == 64;
        assembledCode.set(0, 0);
    }

    // ======================================================================================

    private void setSourceLocation(String sourceFile, int sourceLine, String sourceText) {
        this.sourceFile = sourceFile;
        this.sourceLine = sourceLine;
        this.sourceText = sourceText;
    }

    public AssemblerException getAssemblerException(String message, Exception e) {
        // Location fields come from the last setSourceLocation call, so callers set them before
        // parsing each line to get accurate messages.
        return new AssemblerException(sourceFile == null ? "" : sourceFile, sourceLine, sourceText, message, e);
    }

    public AssemblerException getAssemblerException(String message) {
        return new AssemblerException(sourceFile == null ? "" : sourceFile, sourceLine, sourceText, message);
    }

    public AssemblerAbort getAssemblerAbort(String message) {
        return new AssemblerAbort(sourceFile == null ? "" : sourceFile, sourceLine, sourceText, message);
    }

    // ======================================================================================

    /**
     * Assembler for the virtual CPU.
     * <ul>
     * A label looks like this:
     * <ul> mylabel:
     * A built-in "Call Service" operation looks like this:
     * <ul> #call servicename arg0 arg1
     * A string literal looks like this:
     * <ul> "We said \"hello\""
     */

    public Assembler() throws AssemblerException {
        // START is bound to the current size of source, and the nop added next sits at that index,
        // so START resolves to the nop's code address.
        addLabel("START");
        source.add(new Instruction("", 0, "nop"));
    }

    public static void main(String args[]) throws Exception {
        int retcode = 0;

        System.out.println("CPU Simulator Assembler 1.5");
        System.out.println("© 2002-2003,2011,2017,2022 Alex Sample");
        System.out.println("All rights reserved.\n");

        String sourceFile = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--debug")) {
                debugger = true;
                Utils.setDebugLevel(Utils.DebugLevel.DEBUG);
                Utils.debug("Debugging ON");
                compileDebugOp = true;         // keep debug operations
            }
            else if (args[i].equals("--compress")) {
                useCompression = true;       // writes compressed object file
            }
            else if (args[i].equals("--labels")) {
                dumpLabels = true;
            }
            else if (args[i].equals("--list")) {
                listCode = true;
            }
            else if (args[i].startsWith("--maxCodeSize")) {
                // Reallocates both arrays because their static initializers used the default size.
                maxCodeSize = (int)processIntegerArg(args[i]);
                assembledCode =  new INTEGER_ARRAY(maxCodeSize);
                instructionAddress = new INTEGER_ARRAY(maxCodeSize);
            }
            else {
                sourceFile = args[i];
            }
        }

        if (args.length == 0 || sourceFile.length() == 0) {
            System.out.println("Syntax: java Assembler [--debug] [--list] [--labels] [--compress] [--maxCodeSize=n] [sourcefile]");
            System.exit(1);
        }

        Assembler assembler = new Assembler();

        try {
            File source = new File(sourceFile);
            StringBuilder target = new StringBuilder(source.getName());
            // Cuts at the first dot, so "prog.v1.asm" becomes "prog" plus ".obj" or ".obj.gz",
            // written in the source's directory.
            int dot = source.getName().indexOf('.');
            if (dot > -1) {
                target.delete(dot, target.length());
            }
            if (useCompression) {
                target.append(".obj.gz");
            } else {
                target.append(".obj");
            }
            File objectFile = new File(source.getParent(), target.toString());

            Preprocessor preprocessor = new Preprocessor();
            if (debugger) {
                // Defines the preprocessor symbol _debug so that source can test for debug builds.
                preprocessor.putSymbol("_debug", "1");
            }

            // preprocess the source
            retcode = preprocessor.preprocessFile(source);

            try {
                if (retcode == 0) {
                    // after preprocessing, pass the resulting file to the assembler
                    assembler.load(new FileInputStream(preprocessor.outputFile), preprocessor.outputFile.getCanonicalPath());
                    assembler.declareLiterals();
                    assembler.compile();
                    assembler.save(objectFile);
                }
            } finally {
                // The preprocessor's temporary output is deleted whether or not assembly succeeded.
                preprocessor.outputFile.delete();
            }
        }
        catch (Exception e) {
            retcode = 1;
            if (debugger) {
                System.err.println("");
                e.printStackTrace(System.err);
            }
            else {
                System.err.println("\n" + e);
            }
        }
        System.out.println(retcode == 0 ? "\nAssembly Complete\n" : "\nAssembly Failed!\n");
        if (dumpLabels) {
            assembler.dumpLabels(System.out);
        }
        System.exit(retcode);
    }

    public void addLabel(String l) throws AssemblerException {
        // Labels are case-insensitive and '@'-prefixed; each maps to the index the next
        // instruction added to source will take. For example, with 5 instructions queued, the
        // label maps to index 5.
        l = l.toUpperCase();
        if (l.charAt(0) != '@')
            l = "@" + l;
        if (label2InstructionMap.get(l) != null)
            throw getAssemblerException("Duplicate label '" + l + "'");
        label2InstructionMap.put(l, (long)source.size());
    }

    private static int literalSeq = 0;

    public String addLiteral(String type, String value) {
        // The key joins type and literal text, so repeated uses of the same literal share one
        // generated name such as "__3". Only the first use adds a definition line of the form
        // "__3:\tDCS\t\"hi\"".
        String key = type.toUpperCase() + "\t" +  value;
		String name = literals.get(key);
        if (name == null) {
            name = "__" + ++literalSeq;
            literals.put(key, name);
            literalDefs.add(name + ":\t" + key);
        }
        return name;
    }
	
    public void declareLiterals() throws AssemblerException {
        // Definitions go through the normal line path, so each becomes a labelled DC instruction
        // appended to source; clearing the list stops them being declared twice.
        process(null, 0, literalDefs);
        literalDefs.clear();
    }

    /**
     * Uses the same case and '@' normalization as addLabel. An unknown label is reported at the
     * location of the instruction that used it.
     */
    public Long getLabelOffset(String l, Instruction i) throws AssemblerException {
        l = l.toUpperCase();
        if (l.charAt(0) != '@')
            l = "@" + l;
        Long val = label2InstructionMap.get(l);
        if (val == null)
            throw i.getAssemblerException("Can not resolve symbol '" + l + "'");
        return val;
    }

    /**
     * Returns the label whose instruction index is closest at or below b; for example, with labels
     * at 3 and 7 and b = 5, it returns the label at 3. It returns "" when every label lies after
     * b.
     */
    public String getNearestLabel(int b) {
        String label = "";
        long dist = 1000000000;
        for (String l : label2InstructionMap.keySet()) {
            long n = b - label2InstructionMap.get(l);
            if (n >= 0 && n < dist) {
                dist = n;
                label = l;
                if (dist == 0)
                    break;
            }
        }
        return label;
    }

    /**
     * A string of 79 '=' characters, built by replacing the NUL characters of a fresh char array.
     */
    private static final String separator1 = new String(new char[79]).replace('\0', '=');

    public void dumpLabels(PrintStream outputStream) {
        outputStream.println("\n" + separator1);
        outputStream.println("Labels");
        outputStream.println(separator1);
        // The TreeSet sorts the labels by name, and each one prints with the code address of its
        // instruction rather than its source index.
        for (String label : new TreeSet<String>(label2InstructionMap.keySet())) {
            outputStream.println(instructionAddress.toHex(label2InstructionMap.get(label)) + ": " + label);
        }
    }

    public String parseLiterals(String sourceFile, int sourceLine, String line) throws AssemblerException {

        // leave debugger commands alone unless handling calls

        if (line.charAt(0) == '#' && !line.toLowerCase().startsWith("#call"))
            return line;

        String label = null;

        Matcher m;

        // A leading label is removed and registered; a line holding only a label returns null, so
        // no instruction is queued for it.
        if (line != null) {
            m = reLabel.matcher(line);
            if (m.find()) {
                label = m.group(1);
                line = line.substring(m.end(0));
                if (line.length() == 0)
                    line = null;
            }

            if (label != null) {
                addLabel(label);
            }
        }

        // character escapes need to be converted before string
        // and character literals

        if (line != null && !reAssemblerStatements.matcher(line).lookingAt()) {
            line = parseFloatLiteral(parseCharacterLiteral(parseStringLiteral(parseCharacterEscapes(line))));
        }

        // run the same conversions once more on the result

        if (line != null && !reAssemblerStatements.matcher(line).lookingAt()) {
            // parseFloatLiteral replaces only the first float it finds, so this second run picks
            // up a second float literal on the same line.
            line = parseFloatLiteral(parseCharacterLiteral(parseStringLiteral(parseCharacterEscapes(line))));
        }

        return line;
    }

    public String parseCharacterEscapes(String line) {
        Matcher m = reCharEscape.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int code;
            // Each escape becomes its hex code in the narrowest form; for example, \n gives code
            // 0x0A, whose padded hex "0000000a" yields the text \x0a. Doubled backslashes are
            // needed in the replacement because appendReplacement treats a single backslash as an
            // escape.
            switch (m.group(1).charAt(0)) {
                case '0' -> {
                    code = 0;
                }
                case 'b' -> {
                    code = 0x08;
                }
                case 'f' -> {
                    code = 0x0C;
                }
                case 'n' -> {
                    code = 0x0A;
                }
                case 'r' -> {
                    code = 0x0D;
                }
                case 't' -> {
                    code = 0x09;
                }
                case '\'' -> {
                    code = 0x27;
                }
                case '"' -> {
                    code = 0x22;
                }
                default -> {
                    code = m.group(1).codePointAt(0);
                }
            }
            String hexString = "000000" + Integer.toHexString(code);
            if (code < 0xFF)
                m.appendReplacement(sb, "\\\\x" + hexString.substring(hexString.length() - 2, hexString.length()));
            else if (code < 0xFFFF)
                m.appendReplacement(sb, "\\\\u" + hexString.substring(hexString.length() - 4, hexString.length()));
            else
                m.appendReplacement(sb, "\\\\U" + hexString.substring(hexString.length() - 6, hexString.length()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String parseCharacterLiteral(String line) {
        if (line != null) {
            Matcher m;
            // A quoted single character becomes its decimal code point, so 'A' becomes 65. A
            // quoted hex escape becomes a 0x literal, so '\x41' becomes 0x41; the single-character
            // pattern cannot match it because it spans more than one character.
            m = reChar1Literal.matcher(line);
            if (m.find()) {
                line = m.replaceAll(aa -> Integer.toString(aa.group(1).codePointAt(0)));
            }
            m = reChar3Literal.matcher(line);
            if (m.find()) {
                line = m.replaceAll(aa -> "0x" + aa.group(1));
            }
            m = reChar4Literal.matcher(line);
            if (m.find()) {
                line = m.replaceAll(aa -> "0x" + aa.group(1));
            }
            m = reChar5Literal.matcher(line);
            if (m.find()) {
                line = m.replaceAll(aa -> "0x" + aa.group(1));
            }
        }
        return line;
    }

    public String parseStringLiteral(String line) throws AssemblerException {
        if (line != null) {
            Matcher m = reStringLiteral.matcher(line);
            if (m.find()) {
                // Every quoted string on the line is replaced by a generated literal name; for
                // example, load r1 "hi" becomes load r1 __1.
                line = m.replaceAll(aa -> addLiteral("DCS", aa.group(0)));
            }
        }
        return  line;
    }

    // Note this retains floating point datatype if used to set a register
    public String parseFloatLiteral(String line) throws AssemblerException {
        if (line != null) {
            Matcher m = reFloatLiteral.matcher(line);
            if (m.find()) {
                // Only the first float becomes a DCF literal. The opcode is then rewritten on the
                // new line, so move r1 1.5 becomes load r1 __2; any other opcode cannot take a
                // float operand and is rejected.
                String newLine = m.replaceFirst(addLiteral("DCF", m.group(1)));
                m = reMove2Load.matcher(newLine);
                if (m.find()) {
                    line = m.replaceFirst("load");
                }
                else {
                    throw getAssemblerException("Can't use immediate floating point literal!");
                }
            }
        }
        return  line;
    }

    public void process(String sourceFile, int sourceLine, String line) throws AssemblerException {
        if (line != null) {
            // Splits multi-line text so that each line is handled as its own statement.
            String[] lines = line.split("\n");
            if (lines.length > 0) {
                process(sourceFile, sourceLine, lines);
            }
        }
    }

    public void process(String sourceFile, int sourceLine, ArrayList<String> lines) throws AssemblerException {
        if (lines != null && lines.size() > 0) {
            // The array passed to toArray only fixes the element type; toArray allocates a larger
            // array itself when the list holds more elements.
            process(sourceFile, sourceLine, lines.toArray(new String[1]));
        }
    }

    public void process(String sourceFile, int sourceLine, String[] lines) throws AssemblerException {
        try {
            for (String line : lines) {
                // ignore empty lines
                if (line == null || (line = line.trim()).length() == 0)
                    continue;
                setSourceLocation(sourceFile, sourceLine, line);
                // instructions are parsed, resolved and assembled in a later pass
                String srcStatement;
                if ((srcStatement = parseLiterals(sourceFile, sourceLine, line)) != null)
                    processInstruction(sourceFile, sourceLine, srcStatement);
            }
        } catch (AssemblerException ae) {
            // An exception whose message is exactly "ABORT" quietly stops processing the rest of
            // the lines; all others propagate.
            if (!ae.getMessage().equals("ABORT"))
                throw ae;
        }
    }


    public void processInstruction(String sourceFile, int sourceLine, String line) throws AssemblerException {
        String[] lineTokens = reDelimiters.split(line);
        Instruction current;

        // Only lines whose first token is non-empty become instructions; parsing and encoding wait
        // for compile.
        if (lineTokens.length > 0 && lineTokens[0].length() > 0) {
            current = new Instruction(sourceFile != null ? sourceFile : "", sourceLine, line);
            if (current != null) {
                source.add(current);
            }
        }
    }

    /**
     * Load source program lines for binding in the next pass.
     *
     * @throws AssemblerException
     * @throws IOException
     */

    public void load(InputStream source, String sourceFile) throws AssemblerException, IOException {
        BufferedReader inputStream = null;
        int sourceLine = 0;

        System.out.println("Loading " + sourceFile + "...");
        // Records this path as already loaded, keyed by its canonical path in main's call.
        includedFiles.put(sourceFile, 1L);

        try {
            String s;
            inputStream = new BufferedReader(new InputStreamReader(source));
            while ((s = inputStream.readLine()) != null) {
                sourceLine++;

                // handle comment at end of line
                int i = s.indexOf("//");
                // Everything after the first "//" is dropped before trimming.
                if (i >= 0)
                    s = s.substring(0, i);

                // ignore empty or comment lines
                if ((s = s.trim()).length() == 0)
                    continue;

                setSourceLocation(sourceFile, sourceLine, s);

                String srcStatement;
                if ((srcStatement = parseLiterals(sourceFile, sourceLine, s)) != null) {
                    processInstruction(sourceFile, sourceLine, srcStatement);
                }
            }
        } catch (AssemblerAbort aa) {
            // An abort is reported and ends loading without failing it, so lines already queued
            // remain.
            System.out.println(aa);
        } catch (AssemblerException ae) {
            throw ae;
        } catch (FileNotFoundException e) {
            throw getAssemblerException("Can't load source file '" + sourceFile + "'");
        } catch (RuntimeException e) {
            // In debug mode the raw runtime exception propagates with its full stack trace;
            // otherwise it is wrapped with the current source location.
            if (debugger)
                throw e;
            throw getAssemblerException("An unexpected error occurred while reading source file '" + sourceFile + "'", e);
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Save compiled source program to disk, compressed with GZIP if requested.
     *
     * @throws Exception
     */
    public void save(File file) throws Exception {
        try {
            ObjectOutputStream outputStream;
            FileOutputStream fileStream = new FileOutputStream(file);
            if (useCompression) {
                GZIPOutputStream gzipStream = new GZIPOutputStream(fileStream);
                outputStream = new ObjectOutputStream(gzipStream);
            }
            else {
                outputStream = new ObjectOutputStream(fileStream);
            }
            // Writes the word count and then each 64-bit word through an ObjectOutputStream, which
            // INTEGER_ARRAY.read(ObjectInputStream) reads back in the same order.
            outputStream.writeInt(assembledCodeSize);
            for (int a = 0; a < assembledCodeSize; a++)
                outputStream.writeLong(assembledCode.v(a));
            outputStream.flush();
            outputStream.close();
        }
        catch (FileNotFoundException e) {
            throw getAssemblerException("Can't create '" + file + "'");
        }
        catch (IOException e) {
            throw e;
        }
        System.out.println("Saved " + assembledCodeSize + " words!");
    }

    /**
     * Compile source program into object code.  This also fills the symbol
     * table with the addresses of operand symbols.  Each instruction is compiled to a
     * code word of opcode and operands followed by any array data needed by the
     * instruction.
     *
     * @throws Exception
     */
    public void compile() throws Exception {
        System.out.println("\nParsing...");

        // Calculate the assembled code location for each instruction
        assembledCodeSize = 0;
        // The loop re-reads source.size() on every pass, so literals that declareLiterals appends
        // below are sized in this same loop.
        for (int n = 0; n < source.size(); n++) {
            Instruction i = source.get(n);

            if (listCode) {
                System.out.println(n + ":" + i.source());
            }

            // determineType may reject an operand that is too large for the code word; the catch
            // below recovers only in one case.
            i.parse();

            // Immediate values too large to store directly in a code word are
            // migrated to named literals that are loaded from memory instead.

            try {
                i.determineType();
            } catch (AssemblerException ex) {
                // Recovery applies only to a move with exactly two operands, a constant last
                // operand, and a "too large" message. The value is then moved into a DCF literal
                // (when operand 0 is a floating point register) or a DCI literal, and the
                // instruction becomes a type 2 load with the literal name as its operand.
                int n1 = i.opCount() - 1;
                if (i.code() != Instruction.MOVE
                        || n1 != 1 || i.opType(n1) != Instruction.OTYPE_CONST
                        || ex.getMessage().indexOf("too large") == -1) {
                    throw i.getAssemblerException("Integer literal too large for instruction!  Use load with DCI literal instead.");
                }
                else {
                    // operand is immediate int or float that won't fit into codeword as immediate value, so replace with symbol
                    String literal;
                    if (i.opType(0) == Instruction.OTYPE_FP)
                        literal = addLiteral("DCF", Double.toString(i.opVal(n1)));
                    else
                        literal = addLiteral("DCI", Long.toString(i.opVal(n1)));
                    i.setOpVal(n1, literal);
                    i.setCode(Instruction.LOAD);
                    i.setType(Instruction.ITYPE_2);

                    // add new literal to the source so it is assembled in this same pass
                    declareLiterals();
                }
            }

            // When debug operations are not compiled, a nop with operands (debug, dump) takes no
            // space and gets the next instruction's address, so a label on it still resolves.
            if (!compileDebugOp && i.code() == Instruction.NOP && i.opCount() != 0) {
                instructionAddress.set(n, assembledCodeSize);
            }
            else {
                instructionAddress.set(n, assembledCodeSize);
                // instructions carrying array data are addressed one past their code word
                if (i.code() == Instruction.DCA || i.code() == Instruction.DCS)
                    instructionAddress.set(n, assembledCodeSize + 1);
                assembledCodeSize += i.size();
            }
        }
        // Sentinel entry so that a label bound to source.size(), such as HEAP_START just below,
        // resolves to the address just past the last word.
        instructionAddress.set(source.size(), assembledCodeSize);

        // mark the end of the code where allocation can start
        addLabel("HEAP_START");

        System.out.println("\nAssembling...");

        int assembledCodeAddress = 0;
        int sourceLine = -1;
        for (Iterator<Instruction> it = source.iterator(); it.hasNext(); ) {
            // Here sourceLine counts positions in source, not file lines, so it works as the
            // instruction index for getNearestLabel.
            sourceLine++;
            Instruction i = it.next();
            if (i.size() == 0)
                continue;
            // debug commands don't go into object code unless we're building a debugging version
            if (compileDebugOp || i.code() != Instruction.NOP || i.opCount() == 0) {

                if (listCode) {
                    long addr = 0;
                    String label = getNearestLabel(sourceLine);
                    if (label != null && label.length() != 0) {
                        // The map holds the label's instruction index, which is turned into a code
                        // address so that the listing shows the word offset from that label.
                        addr = label2InstructionMap.get(label);
                    } else {
                        label = "";
                    }
                    System.out.printf("%08x %-32.32s %s\n",
                            assembledCodeAddress,
                            label + "+" + (assembledCodeAddress - instructionAddress.v(addr)) + ":",
                            i.disassemble()
                    );
                }

                // add operand symbols to the symbol table
                for (int n = 0; n < i.opCount(); n++) {
                    String sym = i.opSymbol(n);
                    // Constant operands that name a label are put into SymbolTable with the code
                    // address of the label's instruction, before the instruction is encoded.
                    if (i.opType(n) == Instruction.OTYPE_CONST && sym != null) {
                        long a = getLabelOffset(sym, i);
                        SymbolTable.putSymbol(sym, instructionAddress.v(a));
                    }
                }

                // The limit is checked before each write so that the image stays inside
                // assembledCode.
                if (assembledCodeAddress >= maxCodeSize)
                    throw getAssemblerException("Code size exceeds maximum of " + maxCodeSize +
                        ".  Use --maxCodeSize to increase allowed code size.");

                // add the code and any data it contains to the image
                assembledCode.set(assembledCodeAddress++, i.encode());

                if (i.code() == Instruction.DCA || i.code() == Instruction.DCS) {
                    int arraySize = i.arrayData().size();
                    // Requires all array words to fit below maxCodeSize; the data follow the code
                    // word directly.
                    if (assembledCodeAddress + arraySize >= maxCodeSize)
                        throw getAssemblerException("Code size exceeds maximum of " + maxCodeSize +
                            ".  Use --maxCodeSize to increase allowed code size.");
                    for (int d = 0; d < arraySize; d++) {
                        assembledCode.set(assembledCodeAddress++, i.arrayData().v(d));
                    }
                }
            }
        }

        // Pass two must write exactly the number of words that pass one counted, or the recorded
        // addresses would be wrong.
        if (assembledCodeAddress != assembledCodeSize )
            throw getAssemblerException("Didn't create " + assembledCodeSize +" codewords as expected!");

        // after writing code, set size of program at start of code
        assembledCode.set(0, assembledCodeSize - 1);
    }

    private static long processIntegerArg(String arg) {
        // Takes the text after '=', so "--maxCodeSize=20000" gives 20000; with no '=' it returns 0,
        // and an unparsable number ends the run.
        int i = arg.indexOf('=');
        long result = 0;
        if (i > -1) {
            try {
                result = INTEGER.parseInt(arg.substring(i+1));
            }
            catch (NumberFormatException e) {
                Utils.fatal("Illegal argument " + arg + "!");
            }
        }
        return result;
    }

}
