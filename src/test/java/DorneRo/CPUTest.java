/*
 * Assembles small programs and runs them on the CPU, checking the values written to port 1, the
 * exit codes and the printed output. The cases run most instruction groups and the condition codes
 * of jump, every item size through the ports, each standard interrupt service, the command-line
 * options, fatal runtime errors, and exact counts under #sync across threads.
 */
package DorneRo;

import static DorneRo.Programs.assemble;
import static DorneRo.Programs.assembleAndRun;
import static DorneRo.Programs.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CPUTest {

	@Test
	void instructionGroups(@TempDir Path dir) throws Exception {
		// A conditional mov picks its first constant when the condition holds: cmp 10, -3 sets gt,
		// so r3 = 1 and r4 = 2. div leaves the quotient and the remainder, 3 and 1.
		Programs.Result r = assembleAndRun(dir, """
					mov	r1, 10
					mov	r2, -3
					cmp	r1, r2
					mov	gt, r3, 1, 2
					mov	eq, r4, 1, 2
					push	r1
					pop	r5
					store	r2, @word
					load	r6, @word
					add	r7, r1, -5000
					sub	r8, r1, r2
					mul	r9, r1, r2
					div	r10, r11, r1, 3
					mov	f1, 1.5
					mul	f2, f1, 3
					add	f3, f2, f1
					div	f4, f3, 4
					and	r12, r1, 6
					or	r13, r1, 5
					xor	r14, r1, 3
					mov	r15, 0
					compl	r15
					mov	r16, 4
					neg	r16
					lsh	r17, r1, 2
					rsh	r18, r2, 60
					arsh	r19, r2, 1
					lrot	r20, r1, 63
					rrot	r21, r1, 1
					mov	r22, 0x12
					mov	r23, 0x34
					pack	r22, r23
					mov	r24, r22
					unpk	r22, r23
					mov	r25, @lock
					cas	0, 5, r25
					mov	r26, r0
					cas	0, 6, r25
					mov	r27, r0
					load	r28, r25
					call	@sub
					out	8, 1, r3
					out	8, 1, r4
					out	8, 1, r5
					out	8, 1, r6
					out	8, 1, r7
					out	8, 1, r8
					out	8, 1, r9
					out	8, 1, r10
					out	8, 1, r11
					out	8, 1, f2
					out	8, 1, f3
					out	8, 1, f4
					out	8, 1, r12
					out	8, 1, r13
					out	8, 1, r14
					out	8, 1, r15
					out	8, 1, r16
					out	8, 1, r17
					out	8, 1, r18
					out	8, 1, r19
					out	8, 1, r20
					out	8, 1, r21
					out	8, 1, r24
					out	8, 1, r22
					out	8, 1, r23
					out	8, 1, r26
					out	8, 1, r27
					out	8, 1, r28
					out	8, 1, r0
					mov	r1, 0x7FFFFFFFFFFFFFF0
					add	r2, r1, 1
					sub	r3, r1, 1
					mul	r4, r1, 3
					out	8, 1, r2
					out	8, 1, r3
					out	8, 1, r4
					int	0
				sub:	mov	r0, 0
					tst	r2
					jump	nn, @fail
					jump	p, @fail
					jump	n, @ok1
					jump	@fail
				ok1:	cmp	r1, 10
					jump	nz, @fail
					jump	ne, @fail
					jump	not-zero, @fail
					jump	eq, @ok2
					jump	@fail
				ok2:	tst	r1
					jump	po, @fail
					jump	pe, @ok3
					jump	@fail
				ok3:	cmp	r1, 11
					jump	ge, @fail
					jump	le, @ok4
				fail:	mov	r0, 99
				ok4:	ret
				word:	DCI	0
				lock:	DCI	0
				""");
		assertEquals(0, r.exit, r.err);
		// Worked values: rsh fills with zeros, -3 >>> 60 = 15, while arsh keeps the sign, -3 >> 1
		// = -2. lrot by 63 and rrot by 1 both turn 10 into 5. The first cas finds 0, stores 5 and
		// leaves -1; the second leaves 0. 0x7FFFFFFFFFFFFFF0 * 3 keeps its low 64 bits,
		// 0x7FFFFFFFFFFFFFD0.
		assertArrayEquals(new long[] { 1, 2, 10, -3, -4990, 13, -30, 3, 1, Double.doubleToLongBits(4.5),
				Double.doubleToLongBits(6.0), Double.doubleToLongBits(1.5), 2, 15, 9, -1, -4, 40, 15, -2, 5, 5,
				0x120034, 0x12, 0x34, -1, 0, 5, 0, 0x7FFFFFFFFFFFFFF1L, 0x7FFFFFFFFFFFFFEFL, 0x7FFFFFFFFFFFFFD0L },
				r.words());
	}

	@Test
	void ports(@TempDir Path dir) throws Exception {
		// The size operand is 0 for a UTF-8 character, 1 for a byte, 2 for a short, 4 for an int,
		// and 8 for a long or double.
		assemble(dir, """
					in	r1, 0, 0
					out	0, 1, r1
					in	r2, 1, 0
					out	1, 1, r2
					in	r3, 2, 0
					out	2, 1, r3
					in	r4, 4, 0
					out	4, 1, r4
					endian	1, 0
					out	4, 1, r4
					endian	1, 1
					in	r5, 8, 0
					out	8, 1, r5
					in	f1, 8, 0
					out	8, 1, f1
					out	0, 2, 'E'
					in	r6, 0, 0
					in	r0, 0, 0
					add	r0, r6
					int	0
				""");
		// In order, the input holds a two-byte UTF-8 character, a byte, a short, an int, a long, a
		// double and one last character.
		byte[] input = { (byte) 0xc3, (byte) 0xa9, 'A', 1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 5, 0x3f, (byte) 0xf8, 0, 0,
				0, 0, 0, 0, 'Z' };
		Programs.Result r = run(dir, input, "CPU", "prog.obj");
		// The int is echoed twice: once big-endian, then reversed after endian 1, 0. endian 1, 1
		// restores big-endian for the long and the double.
		byte[] expected = { (byte) 0xc3, (byte) 0xa9, 'A', 1, 2, 3, 4, 5, 6, 6, 5, 4, 3, 0, 0, 0, 0, 0, 0, 0, 5, 0x3f,
				(byte) 0xf8, 0, 0, 0, 0, 0, 0 };
		assertArrayEquals(expected, r.stdout);
		assertEquals("E", r.err);
		assertEquals('Z' - 1, r.exit, "'Z' then -1 at the end of input");
	}

	@Test
	void interruptServices(@TempDir Path dir) throws Exception {
		// The word 8 survives realloc to 30 words; memmove then brings in 5 and memclear zeroes
		// it. argc is 2, argv(1) starts with 'x', argv(5) gives 0, and the pid is 0.
		assemble(dir, """
					mov	r0, 10
					int	1
					mov	r10, r0
					store	7, r10
					store	8, r10, 1
					mov	r1, 30
					int	2
					mov	r10, r0
					load	r11, r10, 1
					out	8, 1, r11
					mov	r0, r10
					mov	r1, @data
					mov	r2, 2
					int	5
					load	r11, r10, 1
					out	8, 1, r11
					mov	r0, r10
					mov	r1, 2
					int	4
					load	r11, r10, 1
					out	8, 1, r11
					mov	r0, r10
					int	3
					int	10
					out	8, 1, r0
					mov	r0, 1
					int	11
					load	r0, r0
					out	8, 1, r0
					mov	r0, 5
					int	11
					out	8, 1, r0
					int	9
					out	8, 1, r0
					int	6
					tst	r0
					jump	z, @child
					int	8
					mov	r0, @worker
					mov	r1, 3
					int	7
					int	8
					out	0, 1, '.'
					mov	r0, 0
					int	0
				child:	out	0, 1, 'c'
					mov	r0, 0
					int	0
				data:	DCA	4, 5
				#def_func worker(n)
					load	r1, n
					add	r1, '0'
					out	0, 1, r1
				#end_func
				""");
		Programs.Result r = run(dir, "CPU", "prog.obj", "xyz");
		assertEquals(0, r.exit, r.err);
		assertArrayEquals(new long[] { 8, 5, 0, 2, 'x', 0, 1 }, r.words());
		// The parent joins the forked child before starting the worker with argument 3 and joins
		// that too. The text after the seven 8-byte words, 56 bytes, is therefore always c3.
		assertEquals("c3.", new String(r.stdout, 56, r.stdout.length - 56, StandardCharsets.UTF_8));
	}

	@Test
	void options(@TempDir Path dir) throws Exception {
		assemble(dir, "\tmov r1, 10\n\tadd r3, r1, -5000\n\tdebug r3\n\tmov r0, 4\n\tint 0\n", "--debug");
		// --dump lists the program without running it, so the exit code is 0, not 4.
		Programs.Result r = run(dir, "CPU", "--dump", "prog.obj");
		assertTrue(r.out().contains("00000003: ") && r.out().contains("add   r3,r1,-5000"), r.out());
		assertEquals(0, r.exit, "dump does not run the program");
		r = run(dir, "CPU", "--trace", "prog.obj");
		assertTrue(r.out().contains("00000005: ") && r.out().contains("move  r0,4"), r.out());
		r = run(dir, "CPU", "--debug", "prog.obj");
		assertTrue(r.out().contains("r3: ffffffffffffec82 (-4990)") && r.out().contains("CPU State"), r.out());
		// Stack and heap sizes count in units of 1024 words.
		r = run(dir, "CPU", "--verbose", "--stackSize=1", "--heapSize=2", "prog.obj");
		assertTrue(r.out().contains("CPU Simulator 1.5") && r.out().contains("Stack Size: 1024 words")
				&& r.out().contains("Heap Size: 2048 words") && r.out().contains("Total Cycles: 6")
				&& r.out().contains("Exit code: 4"), r.out());
		r = run(dir, "CPU", "--profile", "prog.obj");
		assertTrue(r.out().contains("Total Cycles: 6") && !r.out().contains("Exit code"), r.out());
		assertEquals(4, r.exit);
		r = run(dir, "CPU", "--version");
		assertTrue(r.out().contains("CPU Simulator 1.5"), r.out());
		assertEquals(0, r.exit);
		assertEquals(1, run(dir, "CPU").exit);

		assemble(dir, "lp:\tjump @lp\n");
		r = run(dir, "CPU", "--cycles=100", "prog.obj");
		assertTrue(r.out().contains("Execution exceeded allowed number of cycles"), r.out());

		// 1500 pushes fit the default stack but not 1024 words. The store writes into the code at
		// address 1, which --disallowStoreToCode makes fatal.
		assemble(dir, "#for r1, 0, lt, 1500, 1\n\tpush r1\n#end_for\n\tstore 5, @START, 1\n\tmov r0, 0\n\tint 0\n");
		assertEquals(0, run(dir, "CPU", "prog.obj").exit);
		r = run(dir, "CPU", "--stackSize=1", "prog.obj");
		assertTrue(r.out().contains("FATAL: Access past stack limit!"), r.out());
		r = run(dir, "CPU", "--disallowStoreToCode", "prog.obj");
		assertTrue(r.out().contains("FATAL: Illegal memory store to 00000001!"), r.out());
	}

	@Test
	void runtimeErrorsAreFatal(@TempDir Path dir) throws Exception {
		// The message ends with the location that CPUException takes from setSourceLocation.
		Programs.Result r = assembleAndRun(dir, "\tmov r1, 2000000000\n\tload r2, r1\n");
		assertEquals(1, r.exit);
		assertTrue(r.out().contains("FATAL: Illegal memory load from 77359400! @ prog.obj:00000003 load  r2,r1"), r.out());
		r = assembleAndRun(dir, "\tint 99\n");
		assertEquals(1, r.exit);
		assertTrue(r.out().contains("FATAL: Illegal interrupt 99! @ prog.obj:00000002 int   99"), r.out());
	}

	@Test
	void syncCountsExactly(@TempDir Path dir) throws Exception {
		// Four threads share a zeroed two-word block. Two run one, each adding 2000 to word 0. two
		// and three add to word 1, taking both locks in opposite orders. The run ends only if that
		// order does not deadlock, and exact totals of 4000 mean no increment was lost.
		Programs.Result r = assembleAndRun(dir, """
					mov	r0, 2
					int	1
					mov	r20, r0
					store	0, r20
					store	0, r20, 1
					mov	r0, @one
					mov	r1, r20
					int	7
					mov	r21, r0
					mov	r0, @one
					mov	r1, r20
					int	7
					mov	r22, r0
					mov	r0, @two
					mov	r1, r20
					int	7
					mov	r23, r0
					mov	r0, @three
					mov	r1, r20
					int	7
					int	8
					mov	r0, r21
					int	8
					mov	r0, r22
					int	8
					mov	r0, r23
					int	8
					load	r0, r20
					out	8, 1, r0
					load	r0, r20, 1
					out	8, 1, r0
					mov	r0, 0
					int	0
				#def_func one(counter)
				#var c, i, v
					load	c, counter
				#for i, 0, lt, 2000, 1
				#sync lock
					load	v, c
					add	v, 1
					store	v, c
				#end_sync
				#end_for
				#end_func
				#def_func two(counter)
				#var c, i, v
					load	c, counter
				#for i, 0, lt, 2000, 1
				#sync lock, lock2
					load	v, c, 1
					add	v, 1
					store	v, c, 1
				#end_sync
				#end_for
				#end_func
				#def_func three(counter)
				#var c, i, v
					load	c, counter
				#for i, 0, lt, 2000, 1
				#sync lock2, lock
					load	v, c, 1
					add	v, 1
					store	v, c, 1
				#end_sync
				#end_for
				#end_func
				lock:	DCI	0
				lock2:	DCI	0
				#include <mutex.inc>
				""");
		assertEquals(0, r.exit, r.out());
		assertArrayEquals(new long[] { 4000, 4000 }, r.words());
	}
}
