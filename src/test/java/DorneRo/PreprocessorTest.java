/*
 * Runs the preprocessor alone, and the whole assembler and CPU, on sources that use its
 * directives. It checks messages, the symbol table, the .preprocessed file and the values programs
 * write, across defines, includes, conditionals, macros, #error, #abort, loops, conditions and
 * function calls.
 */
package DorneRo;

import static DorneRo.Programs.assembleAndRun;
import static DorneRo.Programs.run;
import static DorneRo.Programs.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreprocessorTest {

	@Test
	void directivesIncludesAndMacros(@TempDir Path dir) throws Exception {
		write(dir, "inc.asm", "#define FROM_INC 1\n\tmov r5, ${COUNT}\n");
		// Text after // in a #define is dropped, so COUNT is 3. inc.asm is included twice but its
		// mov appears once, and the backslash joins mov r2, with the next line.
		write(dir, "pp.asm", """
				#define COUNT 3 // three // 3
				#define GONE 1
				#undef GONE
				#include "inc.asm"
				#include "inc.asm"
				#include <mutex.inc>
				#ifdef COUNT
					mov r1, ${COUNT}
				#else
					mov r1, 0
				#endif
				#ifndef GONE
					mov r2, \\
					  4
				#endif
				#ifdef _debug
					mov r7, 1
				#endif
				#info count is ${COUNT}
				#def_macro addall(dst, rest...)
					add ${dst}, ${rest}
				#end_macro
					addall(r1, r2, 5)
				#define NL '\\n'
					mov r6, ${NL}
				""");
		Programs.Result r = run(dir, "Preprocessor", "--symbols", "pp.asm");
		assertEquals(0, r.exit, r.err);
		assertTrue(r.out().contains("INFO @ pp.asm(19) count is 3\n"), r.out());
		assertTrue(r.out().contains("COUNT: 3") && r.out().contains("FROM_INC: 1") && !r.out().contains("GONE:"), r.out());
		String out = Files.readString(dir.resolve("pp.preprocessed"));
		assertEquals(out.indexOf("mov\tr5,3"), out.lastIndexOf("mov\tr5,3"), "included twice");
		// The written file puts a tab after the mnemonic and no spaces after commas. The variadic
		// rest takes both r2 and 5.
		assertTrue(out.contains("mutex_lock:") && out.contains("mov\tr1,3\n") && out.contains("mov\tr2,4\n")
				&& out.contains("add\tr1,r2,5\n") && out.contains("mov\tr6,'\\n'\n"), out);
		assertFalse(out.contains("r7"), out);

		// _debug is defined only with --debug, so mov r7, 1 then appears.
		assertEquals(0, run(dir, "Preprocessor", "--debug", "pp.asm").exit);
		assertTrue(Files.readString(dir.resolve("pp.preprocessed")).contains("mov\tr7,1"));
	}

	@Test
	void errorFailsAndAbortStops(@TempDir Path dir) throws Exception {
		write(dir, "err.asm", "#define X 7\n\tnop\n#error bad ${X}\n");
		Programs.Result r = run(dir, "Preprocessor", "err.asm");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("err.asm(3): bad 7"), r.err);
		assertTrue(r.out().contains("Preprocessing Failed!"));

		write(dir, "abort.asm", "\tmov r1, 1\n#abort stop\n\tmov r2, 2\n");
		// #abort prints through AssemblerAbort.toString, yet exits with 0 and keeps only the lines
		// before it.
		r = run(dir, "Preprocessor", "abort.asm");
		assertEquals(0, r.exit);
		assertTrue(r.out().contains("AssemblerAbort @ abort.asm(2): stop"), r.out());
		String out = Files.readString(dir.resolve("abort.preprocessed"));
		assertTrue(out.contains("mov\tr1,1") && !out.contains("r2"), out);
	}

	@Test
	void functionsLoopsAndConditions(@TempDir Path dir) throws Exception {
		// Worked values: the loop adds for r4 = 0, 1 and 3, skips 2 and breaks at 4, giving 3. The
		// while goes 3, 7, 11, and cmp 11, 11 sets z, so r1 becomes -1.
		Programs.Result r = assembleAndRun(dir, """
				#gvar total
					mov	r1, 0
				#for r4, 0, lt, 6, 1
				#if_cond r4, eq, 2
				#continue
				#elseif_cond r4, eq, 4
				#break
				#else_cond
					add	r1, 1
				#end_cond
				#end_cond
				#end_for
					out	8, 1, r1
				#while r1, lt, 10
					add	r1, 4
				#end_while
					out	8, 1, r1
					cmp	r1, 11
				#if_cond_sr z
					mov	r1, -1
				#end_cond_sr
					out	8, 1, r1
					store	r1, total
					mov	f1, 2.5
					#call	calc(7, 20, f1)
					out	8, 1, r0
					#call	half(f1)
					out	8, 1, f0
					mov	r28, 5
					#call	keep(9)
					out	8, 1, r0
					out	8, 1, r28
					load	r1, total
					out	8, 1, r1
					#call	outer()
					out	8, 1, r0
					mov	r0, 0
					int	0
				#def_func calc(a, int b, fp c)
				#var v
				#fvar w
				#load_args
					load	v, a
					add	v, b
					mov	w, c
					mul	w, 4
					mov	r2, w
					add	v, r2
				#return v
				#end_func
				#def_func half(fp x)
				#fvar
				#load_args
					div	x, 2
				#freturn x
				#end_func
				#def_func keep(x)
				#svar s
				#var v
					load	v, x
					store	v, s
					mov	v, 1
					load	r0, s
				#end_func
				#def_func outer()
					#call	first(@table)
					jump	@over
				table:	DCI	42
				over:
				#end_func
				#def_func first(p)
					load	r0, p
					load	r0, r0
				#end_func
				""");
		assertEquals(0, r.exit, r.out());
		long[] w = r.words();
		// calc gives 7 + 20 + 2.5 * 4 = 37, so mov r2, w moves the value 10. keep returns 9
		// through s with r28 still 5, total stays -1, and outer reads 42 from the table it jumps
		// over.
		assertArrayEquals(new long[] { 3, 11, -1, 37, Double.doubleToLongBits(1.25), 9, 5, -1, 42 }, w);
	}
}
