/*
 * Runs the assembler and the CPU as separate programs in a temporary directory through the
 * Programs helpers, then checks exit codes, printed output and written files. The cases cover
 * literals, data directives and labels far from their use, the listing, label and compression
 * options, the code size limit, the debug option, and the file and line that errors report.
 */
package DorneRo;

import static DorneRo.Programs.assemble;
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

class AssemblerTest {
	@Test
	void literalsDataAndFarLabels(@TempDir Path dir) throws Exception {
		// Each value goes to port 1 as 8 bytes, in the order of the expected array. jump @far
		// skips int 99, and the 3000 words of buf put far and farword well past the code before
		// them.
		Programs.Result r = assembleAndRun(dir, """
					mov	r1, '\\n'
					mov	r2, 'A'
					mov	f1, 1.5
					mov	r3, 123456789012345678
					mov	r4, 0xFFFFFFFFFFFFFFFF
					load	r5, @num
					load	f2, @flt
					load	r6, @arr, 2
					load	r7, @chr
					mov	r8, "tab\\there"
					load	r8, r8, 3
					load	r9, @farword
					mov	r10, 1
					load	r10, @farword, r10
					out	8, 1, r1
					out	8, 1, r2
					out	8, 1, f1
					out	8, 1, r3
					out	8, 1, r4
					out	8, 1, r5
					out	8, 1, f2
					out	8, 1, r6
					out	8, 1, r7
					out	8, 1, r8
					out	8, 1, r9
					out	8, 1, r10
					jump	@far
					int	99
				num:	DCI	-42
				flt:	DCF	2.25
				chr:	DCC	'z'
				arr:	DCA	1, 2, 3
				buf:	DCA	3000
				far:	mov	r0, 0
					int	0
				farword: DCI 7
					DCI	8
				""");
		assertEquals(0, r.exit, r.out());
		// Worked values: offset 3 of "tab\there" is the tab, 9, and load r10, @farword, r10 with
		// r10 = 1 reads the next word, 8.
		assertArrayEquals(new long[] { 10, 65, Double.doubleToLongBits(1.5), 123456789012345678L, -1, -42,
				Double.doubleToLongBits(2.25), 3, 'z', 9, 7, 8 }, r.words());
	}

	@Test
	void readmeExampleListedLabelledAndCompressed(@TempDir Path dir) throws Exception {
		Files.copy(Path.of("examples/hello.asm"), dir.resolve("prog.asm"));
		Programs.Result r = run(dir, "Assembler", "--list", "--labels", "--compress", "prog.asm");
		assertEquals(0, r.exit, r.err);
		// --list names addresses relative to labels, as in @LOOP+1, --labels prints the label
		// table, and --compress writes only the .obj.gz file, which the CPU then runs.
		assertTrue(r.out().contains("00000004 @LOOP+1:") && r.out().contains("test  r2"), r.out());
		assertTrue(r.out().contains("000000000000000c: @MSG"), r.out());
		assertTrue(Files.exists(dir.resolve("prog.obj.gz")) && !Files.exists(dir.resolve("prog.obj")));
		assertEquals("Hello, world!\n", run(dir, "CPU", "prog.obj.gz").out());
	}

	@Test
	void maxCodeSize(@TempDir Path dir) throws Exception {
		write(dir, "prog.asm", "\tint 0\nbig:\tDCA 12000\n");
		Programs.Result r = run(dir, "Assembler", "prog.asm");
		// 12000 reserved words pass the default limit of 10000, so assembly fails until
		// --maxCodeSize raises the limit.
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("Code size exceeds maximum of 10000"), r.err);
		assertEquals(0, run(dir, "Assembler", "--maxCodeSize=20000", "prog.asm").exit);
	}

	@Test
	void debugKeepsDebugOperations(@TempDir Path dir) throws Exception {
		String source = "\tmov r1, 7\n#ifdef _debug\n\tmov r2, 8\n#endif\n\tjump @bp\nbp:\tdebug r1, r2\n\tmov r0, 3\n\tint 0\n";
		// Without --debug, _debug is undefined, so mov r2, 8 and the debug operation are both
		// dropped; bp then labels mov r0, 3, and the run exits with 3.
		assemble(dir, source);
		Programs.Result r = run(dir, "CPU", "--debug", "prog.obj");
		assertFalse(r.out().contains("r1: 0000000000000007 (7)  r2"), r.out());
		assertEquals(3, r.exit, "a label on a dropped debug operation is the next instruction's");
		assemble(dir, source, "--debug");
		r = run(dir, "CPU", "--debug", "prog.obj");
		assertTrue(r.out().contains("r1: 0000000000000007 (7)   r2: 0000000000000008 (8)"), r.out());
	}

	@Test
	void errorsNameFileAndLine(@TempDir Path dir) throws Exception {
		String[][] cases = {
				{ "\tfoo r1\n", "(2): Unknown instruction foo" },
				{ "\tand f1, r1\n", "(2): Argument pattern '[FXYQ][ARXYQ]' not allowed for instruction and!" },
				{ "\tjump @nowhere\n", "(2): Can not resolve symbol '@NOWHERE'" },
				{ "lab: nop\nlab: nop\n", "(4): Duplicate label '@LAB'" },
				// operands whose order matters are not swapped to put a large constant last
				{ "\tstore 5000, r10\n", "(2): Integer literal too large for instruction!" },
				{ "\tsub r1, 5000, r2\n", "(2): Integer literal too large for instruction!" } };
		for (String[] c : cases) {
			write(dir, "prog.asm", c[0]);
			Programs.Result r = run(dir, "Assembler", "prog.asm");
			assertEquals(1, r.exit, c[0]);
			assertTrue(r.err.contains("prog.preprocessed" + c[1]), r.err);
			assertTrue(r.out().contains("Assembly Failed!"));
		}
	}
}
