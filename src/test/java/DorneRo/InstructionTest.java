/*
 * Unit checks of the INTEGER helpers and of Instruction's parse, encode and decode path, without
 * running any program. Each round trip parses a line, encodes it, checks the format the encoder
 * chose and disassembles a new Instruction built from the word.
 */
package DorneRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InstructionTest {

	@Test
	void integerEncodings() {
		assertEquals(-1, INTEGER.parseInt("FFFFFFFFFFFFFFFF", 16));
		assertEquals(-42, INTEGER.parseInt("-42"));
		assertEquals(255, INTEGER.fromString("0xff"));
		assertEquals(255, INTEGER.fromString("#ff"));
		assertEquals("ffffffffffffffd6", INTEGER.toHex(-42));
		assertEquals(2.25, INTEGER.toDouble(INTEGER.fromDouble(2.25)));
		assertTrue(INTEGER.fitsInBitField(0xfff, 0xfff));
		assertFalse(INTEGER.fitsInBitField(0x1000, 0xfff));
		assertFalse(INTEGER.fitsInBitField(-1, 0xfff));
		assertTrue(INTEGER.fitsInSignedBitField(2047, 0xfff) && INTEGER.fitsInSignedBitField(-2048, 0xfff));
		assertFalse(INTEGER.fitsInSignedBitField(2048, 0xfff) || INTEGER.fitsInSignedBitField(-2049, 0xfff));
		// convert2Signed keeps the low 12 bits: 0xffe has its top bit set and gives -2, while
		// 0x7fe does not and gives 2046.
		assertEquals(-2, INTEGER.convert2Signed(0x7ffe, 0xfff));
		assertEquals(0x7fe, INTEGER.convert2Signed(0xf7fe, 0xfff));
	}

	/**
	 * Parses, encodes and decodes a line, checking the chosen format and the
	 * disassembly of the decoded word.
	 */
	private static void roundTrip(String source, int type, String disassembly) throws AssemblerException {
		Instruction i = new Instruction("test", 1, source);
		i.parse();
		long word = i.encode();
		assertEquals(type, i.type(), source);
		assertEquals(disassembly, new Instruction(word).disassemble().strip(), source);
	}

	@Test
	void formatsThroughEncodeAndDecode() throws AssemblerException {
		// The disassembler writes mov as move and the condition eq as 1.
		roundTrip("mov eq, r1, r2, -3", Instruction.ITYPE_0, "move  1,r1,r2,-3");
		roundTrip("push -100000", Instruction.ITYPE_1, "push  -100000");
		roundTrip("mov r1, -100000", Instruction.ITYPE_2, "move  r1,-100000");
		roundTrip("jump nz, 3000", Instruction.ITYPE_2, "jump  nz,3000");
		roundTrip("add r3, r1, -5000", Instruction.ITYPE_3, "add   r3,r1,-5000");
		// 134217727 is 2^27 - 1, the largest third operand accepted; one more fails at encode,
		// while an unknown mnemonic fails at parse.
		roundTrip("load f1, sf, 134217727", Instruction.ITYPE_3, "load  f1,sf,134217727");

		Instruction i = new Instruction("test", 1, "add r3, r1, 134217728");
		i.parse();
		assertEquals("Constant operand 3 too large!", assertThrows(AssemblerException.class, i::encode).getMessage());
		i = new Instruction("test", 1, "frob r1");
		assertEquals("Unknown instruction frob", assertThrows(AssemblerException.class, i::parse).getMessage());
	}
}
