/*
 * Models one assembler instruction or data directive and converts it between a source line, a
 * 64-bit word and disassembled text. parse splits the source, looks up the mnemonic in static
 * tables, fills up to four operand slots through addOp and checks the operand kinds against the
 * opcode's pattern list in isValid. encode calls determineType to choose a layout: four 12-bit
 * fields, one wide constant, or two or three fields ending in a wider constant. It then packs
 * type, opcode, kinds and values with the mask and shift tables, and decode unpacks the same
 * layouts. Until a symbolic operand's name is in SymbolTable, opVal returns the stored value
 * instead. disassemble reuses one static list for all instances.
 */
package DorneRo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Instruction {

    /**
     * Layout chosen by determineType: 0 is four 12-bit operands, 1 one wide constant, 2 and 3 two
     * or three operands whose last is a wider constant, and 4 a directive encoded as its raw first
     * value.
     */
    private int type;
    public int type() {
        return this.type;
    }
    public void setType(int type) {
        assert (type >= ITYPE_0 && type <= ITYPE_MAX) : "Illegal instruction type " + type;
        this.type = type;
    }
    public boolean isType(int itype) {
        return (type() == itype);
    }
    public final static int ITYPE_0 = 0;
    public final static int ITYPE_1 = 1;
    public final static int ITYPE_2 = 2;
    public final static int ITYPE_3 = 3;
    public final static int ITYPE_4 = 0;
    public final static int ITYPE_MAX = 4;

    /**
     * Index into validTypes and pnuemonics. It is -1 only until construction, since every
     * constructor runs clear or decode, and both store a real code.
     */
    private int code = -1;
    public final int code() { return this.code; }
    public final void setCode(final int code) throws AssemblerException {
        // The range is checked only when assertions are enabled.
        assert (code >= 0 && code < NUM_OPCODES) : "Illegal instruction " + code;
        this.code = code;
    }
    /**
     * JUMP and CALL carry a condition as operand 0, which parse inserts and getOp prints by name.
     */
    public final boolean isBranch() {
        return ((code() == JUMP) || (code() == CALL));
    }
    /**
     * Kind of each operand slot, one of the OTYPE values. OTYPE_NONE marks a free slot, and addOp
     * fills the first free one.
     */
    private int[] opType = new int[4];
    public final static int OTYPE_NONE     = 0;
    public final static int OTYPE_CONST    = 1;
    public final static int OTYPE_REG      = 2;
    public final static int OTYPE_FP       = 3;
    public final static int OTYPE_MAX   = 4;

    public final int opType(int index) { 
        assert(index >= 0 && index < 4) : "Illegal op index " + index;
        return this.opType[index];
    }

    public final void setOpType(int index, int val) { 
        assert(index >= 0 && index < 4) : "Illegal op index " + index;
            this.opType[index] = val; 
    }

    /**
     * Long overload for decode, which extracts the two-bit kind fields from the long word.
     */
    public final void setOpType(int index, long val) { 
        assert(index >= 0 && index < 4) : "Illegal op index " + index;
            this.opType[index] = (int)val; 
    }

    /**
     * Raw value per slot: a register index, a condition index, a constant, or the result of
     * INTEGER.fromDouble for DCF.
     */
    private long operand[] = new long[4];
    /**
     * Symbol name per slot, stored with a leading '@'. When it is set, opVal looks the name up
     * before falling back to operand.
     */
    private String opSymbol[] = new String[4];

    /**
     * Element storage for DCA and DCS. allocArrayData also records its length as operand 0.
     */
    private INTEGER_ARRAY aData;

    /**
     * Returns the symbol's address once it resolves. Otherwise it returns the stored value, which
     * for a symbolic operand is not touched by setOpVal(String) and so is 0 after clear.
     */
    public final long opVal(int index) {
        if(opSymbol[index] != null) {
            ADDRESS a = SymbolTable.getSymbol(opSymbol[index]);
            if(a != null)
                return a.v();
        }
        return this.operand[index]; 
    }
    public final String opSymbol(int index) { return this.opSymbol[index]; }
    public final void setOpVal(int index, long val) { this.operand[index] = val; }
    public final void setOpVal(int index, double val) { this.operand[index] = INTEGER.fromDouble(val); }
    public final void setOpVal(int index, String val) {
        // 'loop' and '@loop' are both stored as '@loop'.
        String s = (val.charAt(0) != '@') ? "@" + val : val;
        this.opSymbol[index] = s;
    }

    /**
     * Type 0 counts used slots among all four. Other types count only the first type() slots, so
     * type 3 looks at slots 0-2 and type 4 looks at all four.
     */
    public int opCount() {
        int count = 0;
        int ops = (isType(ITYPE_0)) ? 4 : type();
        for(int i = 0; i < ops; i++) {
            if(opType(i) != OTYPE_NONE) count++;
        }
        return count;
    }

    /**
     * Words taken in the output. DCA and DCS take a count word, since encode returns operand 0,
     * which holds the length, plus one word per element. A DCS of "hi" has three elements with the
     * terminator, so its size is 4.
     */
    public int size() {
        assert (code() > -1) : "Can't determine size. Code not set for instruction!";
        return (code() == DCA || code() == DCS) ? aData.size() + 1 : 1;
    }

    public final INTEGER_ARRAY arrayData() { return aData; }
    /**
     * Also stores the length as operand 0, the word encode emits for DCA and DCS.
     */
    private final void allocArrayData(int size) {
        this.aData = new INTEGER_ARRAY(size);
        this.setOpVal(0, size);
    }
    
    /**
     * In every layout, bits 63-62 hold the type and bits 61-56 the six-bit opcode.
     */
    private final static long INSTRUCTION_TYPE_MASK                 = 0xC000000000000000L;
    /**
     * Derived from the mask so the two cannot disagree; here it is 62.
     */
    private final static int  INSTRUCTION_TYPE_SHIFT                = trailingZeroBits(INSTRUCTION_TYPE_MASK);
    private final static long INSTRUCTION_MASK                      = 0x3F00000000000000L;
    private final static int  INSTRUCTION_SHIFT                     = trailingZeroBits(INSTRUCTION_MASK);

    /**
     * Type 0 layout: the two-bit kinds of operands 0-3 sit in bits 55-48, with operand 0 highest.
     */
    private final static long OP0_TYPE_MASK                       = 0x00C0_0000_0000_0000L;
    private final static long OP1_TYPE_MASK                       = 0x0030_0000_0000_0000L;
    private final static long OP2_TYPE_MASK                       = 0x000C_0000_0000_0000L;
    private final static long OP3_TYPE_MASK                       = 0x0003_0000_0000_0000L;
    private final static long OP_TYPE_MASK[] = { OP0_TYPE_MASK, OP1_TYPE_MASK, OP2_TYPE_MASK, OP3_TYPE_MASK };
    private final static int  OP_TYPE_SHIFT[] = {
        trailingZeroBits(OP0_TYPE_MASK),
        trailingZeroBits(OP1_TYPE_MASK),
        trailingZeroBits(OP2_TYPE_MASK),
        trailingZeroBits(OP3_TYPE_MASK)
    };

    /**
     * Type 0 layout: four 12-bit values, from operand 0 in bits 47-36 down to operand 3 in bits
     * 11-0.
     */
    private final static long OP0_VAL_MASK                       = 0x0000_FFF0_0000_0000L;
    private final static long OP1_VAL_MASK                       = 0x0000_000F_FF00_0000L;
    private final static long OP2_VAL_MASK                       = 0x0000_0000_00FF_F000L;
    private final static long OP3_VAL_MASK                       = 0x0000_0000_0000_0FFFL;
    private final static long OP_VAL_MASK[] = { OP0_VAL_MASK, OP1_VAL_MASK, OP2_VAL_MASK, OP3_VAL_MASK };
    private final static int  OP_VAL_SHIFT[] = {
        trailingZeroBits(OP0_VAL_MASK),
        trailingZeroBits(OP1_VAL_MASK),
        trailingZeroBits(OP2_VAL_MASK),
        trailingZeroBits(OP3_VAL_MASK)
    };

    /**
     * Type 1 layout: one constant in the low 56 bits. No kind field exists because the operand is
     * always a constant.
     */
    private final static long T1_OP0_VAL_MASK                       = 0x00FF_FFFF_FFFF_FFFFL;
    private final static long T1_OP_VAL_MASK[] = { T1_OP0_VAL_MASK };
    private final static int  T1_OP_VAL_SHIFT[] = {
        trailingZeroBits(T1_OP_VAL_MASK[0])
    };

    /**
     * Type 2 stores only operand 0's kind, in bits 55-54, because operand 1 is always a constant.
     */
    private final static long T2_OP0_TYPE_MASK                       = 0x00C0_0000_0000_0000L;
    private final static long T2_OP_TYPE_MASK[] = { T2_OP0_TYPE_MASK };
    private final static int  T2_OP_TYPE_SHIFT[] = {
        trailingZeroBits(T2_OP_TYPE_MASK[0]),
    };

    /**
     * Type 2 values: operand 0 in bits 53-42 (12 bits) and the constant in bits 41-0 (42 bits).
     */
    private final static long T2_OP0_VAL_MASK                       = 0x003F_FC00_0000_0000L;
    private final static long T2_OP1_VAL_MASK                       = 0x0000_03FF_FFFF_FFFFL;
    private final static long T2_OP_VAL_MASK[] = { T2_OP0_VAL_MASK, T2_OP1_VAL_MASK };
    private final static int  T2_OP_VAL_SHIFT[] = {
        trailingZeroBits(T2_OP_VAL_MASK[0]),
        trailingZeroBits(T2_OP_VAL_MASK[1])
    };

    /**
     * Type 3 stores the kinds of operands 0 and 1 in bits 55-52; operand 2 is always a constant.
     */
    private final static long T3_OP0_TYPE_MASK                       = 0x00C0_0000_0000_0000L;
    private final static long T3_OP1_TYPE_MASK                       = 0x0030_0000_0000_0000L;
    private final static long T3_OP_TYPE_MASK[] = { T3_OP0_TYPE_MASK, T3_OP1_TYPE_MASK };
    private final static int  T3_OP_TYPE_SHIFT[] = {
        trailingZeroBits(T3_OP_TYPE_MASK[0]),
        trailingZeroBits(T3_OP_TYPE_MASK[1])
    };

    /**
     * Type 3 values: operands 0 and 1 in 12-bit fields at bits 51-40 and 39-28, and the constant
     * in bits 27-0 (28 bits).
     */
    private final static long T3_OP0_VAL_MASK                       = 0x000F_FF00_0000_0000L;
    private final static long T3_OP1_VAL_MASK                       = 0x0000_00FF_F000_0000L;
    private final static long T3_OP2_VAL_MASK                       = 0x0000_0000_0FFF_FFFFL;
    private final static long T3_OP_VAL_MASK[] = { T3_OP0_VAL_MASK, T3_OP1_VAL_MASK, T3_OP2_VAL_MASK };
    private final static int  T3_OP_VAL_SHIFT[] = {
        trailingZeroBits(T3_OP_VAL_MASK[0]),
        trailingZeroBits(T3_OP_VAL_MASK[1]),
        trailingZeroBits(T3_OP_VAL_MASK[2])
    };

    static {
        // decode reads each layout's last field straight from the low bits before shifting, so
        // that field must start at bit 0.
        assert OP_VAL_SHIFT[3] == 0
        : "Instruction Type 4 fourth op value must be right aligned in instruction!";
        assert T1_OP_VAL_SHIFT[0] == 0
        : "Instruction Type 1 constant must be right aligned in instruction!";
        assert T2_OP_VAL_SHIFT[1] == 0
        : "Instruction Type 2 constant must be right aligned in instruction!";
        assert T3_OP_VAL_SHIFT[2] == 0
        : "Instruction Type 3 constant must be right aligned in instruction!";
    }

    // Allowed operand patterns for each opcode
    private final static String[] validTypes = {
	"N,Y,YY,YYY,YYYY,AC,CC",			// 0x00
	"N,X,XX,XXX,XXXX",				// 0x01
	"YY,YC,AAC,ACA,ACC,AAR,ZYQQ",			// 0x02
	"YC,YA,YAC,YCA,YCC,YAR",			// 0x03
	"QC,QA,QAC,QCA,QCC,QAR",			// 0x04
	"N,Y",						// 0x05
	"Y,C",						// 0x06
	"A,C,ZA,ZC,ZAC,ZCA,ZCC,ZAR",			// 0x07
	"A,C,ZA,ZC,ZAC,ZCA,ZCC,ZAR",			// 0x08
	"N",						// 0x09
	"R,C",						// 0x0A
	"N",						// 0x0B
	"X",						// 0x0C
	"AR,FX,YC,AAR,FFX,AAC,FFC,ACA,FCF",		// 0x0D
	"AR,FX,YC,RAA,FFX,AAC,FFC,ACA,FCF",		// 0x0E
	"RR,FX,XC,RRR,FFX,RRC,FFC,RCR,FCR",		// 0x0F
	"F,RR,FX,XC,RRR,FFX,RRC,FFC,RCR,FCF,RRRR,RRRC",	// 0x10
	"R",						// 0x11
	"RR,RC,RRR,RRC",				// 0x12
	"RR,RC,RRR,RRC",				// 0x13
	"RR,RC,RRR,RRC",				// 0x14
	"A,F",						// 0x15
	"AA,AC,CA,FF",					// 0x16
	"RR,RC,RRR,RRC",				// 0x17
	"RR,RC,RRR,RRC",				// 0x18
	"RR,RC,RRR,RRC",				// 0x19
	"RR,RC,RRR,RRC",				// 0x1A
	"RR,RC,RRR,RRC",				// 0x1B
	"XZZ,XRR,XRZ,XZR",				// 0x1C
	"ZZQ,RRQ,RZQ,ZRQ",				// 0x1D
	"RR,RRRR",					// 0x1E
	"RR,RRRR",					// 0x1F
	"QQA,QQAR,QQAC,QQRA,QQCA,QQCC",			// 0x20
	"RR,CC,RC,CR",					// 0x21
	"", "", "", "", "", "", "", "", "", "",		// 0x22 - 0x2B
	"", "", "", "", "", "", "", "", "", "",		// 0x2C - 0x35
	"", "", "", "", "", "", "", "", "", "",		// 0x36 - 0x3F
	"C",						// 64
	"C",						// 65
	"C",						// 66
	"S",						// 67
	"S"						// 68
    };

    /**
     * Aliases per opcode, separated by '|' and indexed by opcode; pnuemonic prints the first
     * alias. Empty rows are unused codes, and the extra 'illegal' row at NUM_OPCODES is returned
     * for codes out of range.
     */
    private final static String[] pnuemonics = {
	"nop|debug|dump",	// 0x00
	"clear|clr",			// 0x01
	"move|mov|mv",			// 0x02
	"load|ld",				// 0x03
	"store|sto|st",			// 0x04
	"pop",					// 0x05
	"push|psh",				// 0x06
	"jump|jmp",				// 0x07
	"call|gosub",			// 0x08
	"ret|return",			// 0x09
	"int|interrupt",		// 0x0A
	"stop|stp",				// 0x0B
	"neg|negate",			// 0x0C
	"add",					// 0x0D
	"sub|subtract",			// 0x0E
	"mul|multiply|mult",	// 0x0F
	"div|divide|rcp|recip|reciprocal",
							// 0x10
	"compl|cpl|not|compliment",
							// 0x11
	"and",					// 0x12
	"or",					// 0x13
	"xor",					// 0x14
	"test|tst",				// 0x15
	"cmp|compare",			// 0x16
	"lsh|lshift",			// 0x17
	"rsh|rshift",			// 0x18
	"arsh|arshift|ars",		// 0x19
	"lrot|lrotate",			// 0x1A
	"rrot|rrotate",			// 0x1B
	"in|input",				// 0x1C
	"out|output",			// 0x1D
	"pack",					// 0x1E
	"unpk|unpack",			// 0x1F
	"cas",					// 0x20
	"endian",				// 0x21
	"",					// 0x22
	"",					// 0x23
	"",					// 0x24
	"",					// 0x25
	"",					// 0x26
	"",					// 0x27
	"",					// 0x28
	"",					// 0x29
	"",					// 0x2A
	"",					// 0x2B
	"",					// 0x2C
	"",					// 0x2D
	"",					// 0x2E
	"",					// 0x2F
	"",					// 0x30
	"",					// 0x31
	"",					// 0x32
	"",					// 0x33
	"",					// 0x34
	"",					// 0x35
	"",					// 0x36
	"",					// 0x37
	"",					// 0x38
	"",					// 0x39
	"",					// 0x3A
	"",					// 0x3B
	"",					// 0x3C
	"",					// 0x3D
	"",					// 0x3E
	"",					// 0x3F
	"dcc",					// 64
	"dci",					// 65
	"dcf",					// 66
	"dca",					// 67
	"dcs",					// 68
	"illegal"				// 69
    };

    /**
     * Each opcode number is the index of its row in validTypes and pnuemonics.
     */
    public final static int	NOP			= 0;
    public final static int	CLEAR			= 1;
    public final static int	MOVE			= 2;
    public final static int	LOAD			= 3;
    public final static int	STORE			= 4;
    public final static int	POP			= 5;
    public final static int	PUSH			= 6;
    public final static int	JUMP			= 7;
    public final static int	CALL			= 8;
    public final static int	RETURN			= 9;
    public final static int INTERRUPT		= 10;
    public final static int	STOP			= 11;
    public final static int	NEG			    = 12;
    public final static int	ADD			    = 13;
    public final static int	SUB			    = 14;
    public final static int	MULT			= 15;
    public final static int	DIV			    = 16;
    public final static int COMPLIMENT          = 17;
    public final static int AND		                = 18;
    public final static int OR		                = 19;
    public final static int XOR		                = 20;
    public final static int TEST		    	    = 21;
    public final static int COMPARE		        = 22;
    public final static int LSHIFT			    = 23;
    public final static int RSHIFT			    = 24;
    public final static int ARSHIFT				= 25;
    public final static int LROTATE			    = 26;
    public final static int RROTATE			    = 27;
    public final static int INPUT		    	    = 28;
    public final static int OUTPUT		        = 29;
    public final static int PACK		    	= 30;
    public final static int UNPACK		        = 31;
    public final static int CAS		    	    = 32;
    public final static int ENDIAN		        = 33;
    /**
     * Codes from 64 up are data directives. parse hands their whole operand text to addOp, and
     * determineType gives them type 4.
     */
    public final static int ASSEMBLER_INSTRUCTION   = 64;
    public final static int DCC            		= 64;
    public final static int DCI            		= 65;
    public final static int DCF            		= 66;
    public final static int DCA            		= 67;
    public final static int DCS            		= 68;
    /**
     * One past DCS, and also the index of 'illegal' in pnuemonics.
     */
    public final static int NUM_OPCODES              = 69;

    /**
     * The row index is the value stored in a branch's condition operand; for example, 'ne' stores
     * 2.
     */
    private final static String[] jumpConditions = {
	"u|unconditional",	// 0
	"z|eq|zero",		    // 1
	"nz|ne|not-zero",		// 2
	"n|lt|negative",        // 3
	"p|gt|positive",	    // 4
	"nn|ge|not-negative",	// 5
	"np|le|not-positive",	// 6
	"o|overflow",		    // 7
	"no|not-overflow|no-overflow",		// 8
	"pe|even-parity|parity-even",		// 9
	"po|odd-parity|parity-odd"			// 10
    };

    /**
     * Short name of each condition's opposite, row for row with jumpConditions. 'u' has no
     * opposite and maps to '-'.
     */
    private final static String[] notConditions =
    {   "-", "nz", "z", "nn", "np", "n", "p", "no", "o", "po", "pe" };

    /**
     * Any alias works, so 'eq' gives 'nz'. A name not in the map gives null.
     */
    public static String negateCondition(String condition) {
        return Instruction.notPnuemonicsHash.get(condition);
    }
    /**
     * Register names by index: r0-r28, then sf, sp, pc and sr at 29-32. isValid gives indices 29
     * and up fewer pattern letters.
     */
    public final static String registers[] = new String[33];
    public final static String registersFP[] = new String[32];
    static {
        // Static initializers run in textual order, so these names are filled in before the
        // table-building block below reads them.
        for(int i = 0; i < 29; i++)
            registers[i] = "r" + i;
        registers[29] = "sf";
        registers[30] = "sp";
        registers[31] = "pc";
        registers[32] = "sr";

        for(int i = 0; i < 32; i++)
            registersFP[i] = "f" + i;
    }

    /**
     * Maps every alias of opcodes, conditions, registers and FP registers to its index in its own
     * table. A later table overwrites an earlier one on a shared name, and the unused opcode rows
     * all land on the empty key.
     */
    private static HashMap<String, Long> pnuemonicsHash = null;
    /**
     * Maps each condition alias to the short name of its opposite.
     */
    private static HashMap<String, String> notPnuemonicsHash = null;
    /**
     * Holds names that are operands, not mnemonics, mapped to their kind; getOpCode and addOp use
     * it to tell the two apart.
     */
    private static HashMap<String, Long> opTypeHash = null;
    static {
        String[][] refs = { pnuemonics, jumpConditions, registers, registersFP };

        pnuemonicsHash = new HashMap<>();
        for(String[] a : refs) {
            for(int i = 0; i < a.length; i++) {
                // All aliases in a row get that row's index, so 'move', 'mov' and 'mv' all map to
                // 2.
                String[] temp = a[i].split("\\|");
                for(String s : temp) {
                    pnuemonicsHash.put(s, new Long(i));
                }
            }
        }

        notPnuemonicsHash = new HashMap<>();
        for(int i = 0; i < jumpConditions.length; i++) {
            String[] temp = jumpConditions[i].split("\\|");
            for(String s : temp)
                notPnuemonicsHash.put(s, notConditions[i]);
        }

        // Conditions count as constants whose value is the condition index; for example, 'z' has
        // kind OTYPE_CONST and value 1.
        String[][] temp = { registers, registersFP, jumpConditions };
        Long[] tempOTypes = { new Long(OTYPE_REG), new Long(OTYPE_FP),  new Long(OTYPE_CONST) };

        opTypeHash = new HashMap<>();
        for(int i = 0; i < temp.length; i++) {
            String[] t = temp[i];
            for(String x : t) {
                for(String y : x.split("\\|")) {
                    opTypeHash.put(y, tempOTypes[i]);
                }
            }
        }
    }

    /**
     * Case-insensitive; returns the opcode index or null.
     */
    public static Long getOpCode(String opcode) {
        opcode = opcode.toLowerCase();
        // The table also holds register and condition names, and "" for unused codes.
        return (opcode.isEmpty() || opTypeHash.containsKey(opcode)) ? null : pnuemonicsHash.get(opcode);
    }

    private String lastArgumentPattern() { return this.lastArgumentPattern; }
    /**
     * Builds a regular expression with one character class per used operand and searches the
     * opcode's pattern list. A constant from 0 to 15 may match Z, C or Q, and any other constant C
     * or Q. Registers below 29 match A, R, X, Y or Q, while sf, sp, pc and sr match A, Y or Q; FP
     * registers match F, X, Y or Q. The \b anchors force a match on a whole comma-separated entry.
     * For example, 'mov r1,5' gives \b[ARXYQ][ZCQ]\b, which matches YC in row 2.
     */
    public boolean isValid() {
	StringBuilder p = new StringBuilder();

    for(int i = 0; i < 4; i++) {
	    switch(opType(i)) {
		case OTYPE_CONST:
		    p.append(((opVal(i) >= 0) && (opVal(i) < 0x10) ? "[ZCQ]" : "[CQ]"));
		    break;
		case OTYPE_REG:
		    p.append((opVal(i) >= 29) ? "[AYQ]" : "[ARXYQ]");
		    break;
		case OTYPE_FP:
		    p.append("[FXYQ]");
		    break;
		default:
		    break;
	    }
	}

	// DCA and DCS keep their data in aData rather than in operand slots. A 'dca 0' allocates
	// nothing, falls to N, and fails against its S row.
	if((aData != null) && (aData.size() > 0))
	    p.append("[S]");

	if(p.length() == 0) {
	    p.append("N");
	}

	p.insert(0, "\\b");
	p.append("\\b");

	Pattern pattern = Pattern.compile(p.toString());
	// The opcode is checked before it is used as an index into validTypes.
	Utils.fatal((code() < 0) || (code() >= NUM_OPCODES), "Illegal opcode: " + code());
	boolean found = pattern.matcher(validTypes[code()]).find();

	// Kept so parse can quote the tried pattern in its error message.
	lastArgumentPattern = pattern.pattern();

	return found;
    }


    /**
     * Values of the top two bits that decode compares against. type4 has the same bits as type 0,
     * so decode reads 00 as the four-field layout.
     */
    private static final long type4 = 0x0000000000000000L << INSTRUCTION_TYPE_SHIFT;
    private static final long type3 = 0x0000000000000003L << INSTRUCTION_TYPE_SHIFT;
    private static final long type2 = 0x0000000000000002L << INSTRUCTION_TYPE_SHIFT;
    private static final long type1 = 0x0000000000000001L << INSTRUCTION_TYPE_SHIFT;

    /**
     * Counts a mask's trailing zeros. x ^ (x-1) sets the lowest set bit and every bit below it,
     * and the shift drops one of them. For 0x3F00000000000000 that leaves 56 ones, giving 56; a
     * zero mask gives 64.
     */
    private final static int trailingZeroBits(long i) {
	long x = i;
	x = (x ^ (x-1)) >> 1;
	int pos = Long.bitCount(x);
	if(pos > 64) pos=64;
	return pos;
    }

    /**
     * Source location and text. parse reads source, and all three go into each AssemblerException.
     */
    private String filename;
    private int line;
    private String source = null;

    public String filename() { return this.filename; }
    public int line() { return this.line; }
    public String source() { return this.source; }

    public void setFilename(String filename) { this.filename = filename; }
    public void setLine(int line) { this.line = line; }
    public void setSource(String source) { this.source = source; }

    /**
     * Only builds the exception; callers throw it.
     */
    public AssemblerException getAssemblerException(String e) {
        return new AssemblerException(filename(), line(), source(), e);
    }

    public Instruction() {
        clear();
    }

    public Instruction(String filename, int line, String source) {
        this();
        setFilename(filename);
        setLine(line);
        setSource(source);
    }

    /**
     * Rebuilds from an encoded word. filename and line stay as clear leaves them.
     */
    public Instruction(long val) {
        decode(val);
    }

    /**
     * Anchored, so find and matches behave alike.
     */
    private static Pattern reInteger = Pattern.compile("^-?\\d+$");
    /**
     * Accepts hex written as 0x1F or #1F; group 2 holds the digits.
     */
    private static Pattern reHexInt = Pattern.compile("^(0x|#)([\\dABCDEFabcdef]+)$");
    /**
     * A dot is required, so 3 is an integer while 3. and 3.5e-2 are floats.
     */
    private static Pattern reFloat = Pattern.compile("^-?\\d+\\.\\d*((e|E)-?\\d+)?$");
    /**
     * One quoted character, either plain or a single escape. Group 1 is the text between the
     * quotes, handed to Utils.unescape.
     */
    private static Pattern reChar = Pattern.compile("^'(\\\\[\\\\'\"bfnrt]|\\\\(U[0-9a-fA-F]{6}|u[0-9a-fA-F]{4}|x[0-9a-fA-F]{2})|[\\s\\S])'$");
    private static Pattern reString = Pattern.compile("^\"(.*)\"$");
    /**
     * Each run of whitespace, parentheses, brackets, '+' or ',' separates items, so 'ld r1,(r2+4)'
     * splits into ld, r1, r2 and 4.
     */
    private static Pattern reOpDelimiters = Pattern.compile("[\\t\\n\\r\\(\\)\\[\\]\\+, ]+");
    /**
     * The rows already contain '|', so joining them yields one alternation of every condition
     * alias.
     */
    private static Pattern reJumpConditions = Pattern.compile("^(" + String.join("|", jumpConditions) + ")$");

    /**
     * Resets location, operand kinds and values, opcode to NOP and type to 0. Every constructor
     * and decode start here.
     */
    public final void clear() {
	filename = null;
	line = -1;
	source = null;
	opType[0] = opType[1] = opType[2] = opType[3] = OTYPE_NONE;
	operand[0] = operand[1] = operand[2] = operand[3] = 0;
	code = NOP;
	type = ITYPE_0;
    }

    /**
     * Picks the layout first, because determineType may swap operands and throws when a value fits
     * nowhere. For example, 'mov r2,100000' becomes type 2: top bits 10, code 2 in bits 61-56,
     * kind 2 in bits 55-54, 2 in bits 53-42 and 100000 in bits 41-0.
     */
    public final long encode() throws AssemblerException {
	determineType();

	// Directives emit only their raw first value: the constant for DCC and DCI, the
	// INTEGER.fromDouble result for DCF, and the element count for DCA and DCS.
	if(type() == 4) {
            return opVal(0);
        }

	long instruction = ((long)type() << INSTRUCTION_TYPE_SHIFT) & INSTRUCTION_TYPE_MASK
	    | ((long)code() << INSTRUCTION_SHIFT) & INSTRUCTION_MASK;

	if(isType(ITYPE_0)) {
	    for(int i = 0; i < 4; i++) {
		// The mask cuts a negative value to 12 bits, so -1 becomes 0xFFF, which decode reads back
		// through INTEGER.convert2Signed.
		instruction |= (((long)opType(i) << OP_TYPE_SHIFT[i]) & OP_TYPE_MASK[i])
		    | ((opVal(i) << OP_VAL_SHIFT[i]) & OP_VAL_MASK[i]);
	    }
	} else if(isType(ITYPE_1)) {
	    if(opType(0) == OTYPE_CONST) {
			if((opType(1) == OTYPE_NONE) && (opType(2) == OTYPE_NONE)
			&& (opType(3) == OTYPE_NONE)) {
				instruction |= (opVal(0) << T1_OP_VAL_SHIFT[0]) & T1_OP_VAL_MASK[0];
			} else {
                throw getAssemblerException("Type 1 instructions can have at most one argument!");
			}
	    } else {
            throw getAssemblerException("Type 1 instruction must have a single const. operand" );
	    }
	} else if(isType(ITYPE_2)) {
	    if((opType(2) == OTYPE_NONE) && (opType(3) == OTYPE_NONE)) {
		if(opType(1) == OTYPE_CONST) {
		    for(int i = 0; i < 2; i++) {
			if(i != 1) {
			    // Only operand 0's kind has a field, and the guard keeps index 1 out of the
			    // one-entry T2 type tables.
			    instruction |= (((long)opType(0) << T2_OP_TYPE_SHIFT[i]) & T2_OP_TYPE_MASK[i]);
			}
			instruction |= (opVal(i) << T2_OP_VAL_SHIFT[i]) & T2_OP_VAL_MASK[i];
		    }
		} else {
            throw getAssemblerException("Type 2 instruction must have a single const. last operand");
		}
	    } else {
            throw getAssemblerException("Type 2  instructions can have at most two arguments!");
	    }
	} else if(isType(ITYPE_3)) {
	    if(opType(3) == OTYPE_NONE) {
		if(opType(2) == OTYPE_CONST) {
		    for(int i = 0; i < 3; i++) {
			// Operand 2 is always a constant and has no kind field, so the guard also keeps the T3
			// type tables in range.
			if(i != 2) {
			    instruction |= (((long)opType(i) << T3_OP_TYPE_SHIFT[i]) & T3_OP_TYPE_MASK[i]);
			}
			instruction |= (opVal(i) << T3_OP_VAL_SHIFT[i]) & T3_OP_VAL_MASK[i];
		    }
		} else {
            throw getAssemblerException("Type 3 instruction must have a single const. last operand");
		}
	    } else {
            throw getAssemblerException("Type 3 instructions can have at most three arguments!");
	    }
	}

	return instruction;
    }

    /**
     * Reads fields from the low end upward, shifting each one off after use, then takes the opcode
     * and type from what remains. Top bits 00 select the four-field layout, and 01, 10 and 11
     * select layouts 1 to 3.
     */
    public final void decode(long instruction) {
        clear();
        try {
	        long itp = instruction & INSTRUCTION_TYPE_MASK;

	        if(itp == type4) {
		    for(int i = 3; i >= 0; i--) {
                // Operand 3 is in the lowest 12 bits, so the loop fills slots 3 down to 0.
                setOpVal(i, INTEGER.convert2Signed(instruction, 0xfffL));
		        instruction >>= 12;
		    }

		    for(int i = 3; i >= 0; i--) {
                setOpType(i, (instruction & 0x03));
		        instruction >>= 0x02;
		    }

		    // With the 48 value bits and 8 kind bits gone, the low six bits are the opcode and the
		    // next two the type.
		    this.code = (short)(instruction & 0x3f);
		    this.type = (short)((instruction >> 6) & 0x3);
		} else if(itp == type1) {
                setOpType(0, OTYPE_CONST);
                setOpVal(0, INTEGER.convert2Signed(instruction, T1_OP0_VAL_MASK));
                instruction >>= 56;
		    this.code = (short)(instruction & 0x3f);
		    this.type = (short)((instruction >> 6) & 0x3);
		} else if(itp == type2) {
                setOpVal(1, INTEGER.convert2Signed(instruction, T2_OP1_VAL_MASK));
                instruction >>= 42;

                // Operand 0 of layouts 2 and 3 is masked without INTEGER.convert2Signed, unlike
                // the constant.
                setOpVal(0, instruction & 0xfff);
                instruction >>= 12;

                setOpType(1, OTYPE_CONST);
                setOpType(0, (instruction & 0x03));
                instruction >>= 2;

		    this.code = (short)(instruction & 0x3f);
                instruction >>= 6;

		    this.type = (short)(instruction & 0x3);
		} else if(itp == type3) {
                setOpVal(2, INTEGER.convert2Signed(instruction, T3_OP2_VAL_MASK));
                instruction >>= 28;

                setOpVal(1, instruction  & 0xfff);
                instruction >>= 12;

                setOpVal(0, instruction  & 0xfff);
                instruction >>= 12;

                setOpType(2, OTYPE_CONST);
                setOpType(1, (instruction  & 0x03));
                instruction >>= 2;

                setOpType(0, (instruction  & 0x03));
                instruction >>= 2;

		    this.code = (short)(instruction & 0x3f);
		    this.type = (short)((instruction >> 6) & 0x3);
		} else {
            // The catch below prints this to stderr instead of passing it on.
            throw getAssemblerException("Illegal Instruction Type: " + type());
		}
        } catch (AssemblerException e) {
            System.err.println(e);
        }
    }

    private String lastArgumentPattern = null;

    /**
     * The mnemonic must come first, because a leading delimiter makes items[0] empty, which
     * getOpCode rejects.
     */
    public final void parse() throws AssemblerException { 
        if(source() == null) {
            throw getAssemblerException("No source line to parse!");
        }
	String[] items = reOpDelimiters.split(source());

	if(items.length < 1)
        throw getAssemblerException("No source line to parse!");

	String optext = items[0];
	Long op = getOpCode(optext);

	if(op == null) {
        throw getAssemblerException("Unknown instruction " + optext);
    }

	setCode(op.intValue());

	if(code() >= ASSEMBLER_INSTRUCTION) {
	    // Splits only once, so a directive gets its whole operand text: 'dcs "a b"' keeps the
	    // space and 'dca 1,2,3' keeps its list.
	    String[] a = reOpDelimiters.split(source(), 2);
	    addOp(a.length > 1 ? a[1] : null);
	} else if(items.length > 1) {
	    // A branch with no leading condition gets 'u' inserted as operand 0, so 'jmp loop' ends up
	    // as u,@loop, exactly like 'jmp u,loop'.
	    if(isBranch() && !reJumpConditions.matcher(items[1].toLowerCase()).find()) {
		addOp("u");
	    }

	    for(int i = 1; i < items.length; i++) {
		if(items[i] != null && items[i].length() != 0) {
			addOp(items[i]);
		}
	    }
	}

	if(!isValid()) {
            // The substring drops the \b added at each end of the pattern.
            throw getAssemblerException("Argument pattern '" + lastArgumentPattern().substring(2, lastArgumentPattern().length()-2)
		    + "' not allowed for instruction " + optext + "!");
        }
    }

    /**
     * Fills the first free slot. Register and condition names set their kind and index, and DCA
     * text is read as a list or a count. Any other text is tried as a character, decimal, hex,
     * float or string, and finally as a symbol.
     */
    public void addOp(String o) throws AssemblerException {
    if((o == null) || (o.length() == 0)) return;
	String os = o.toLowerCase();
	int op_no;
	for(op_no = 0; op_no < 4; op_no++) {
	    if(opType(op_no) == OTYPE_NONE) break;
	}

        Long ot = opTypeHash.get(os);
        Long oc = pnuemonicsHash.get(os);
	// Both maps hold a name only for registers, FP registers and conditions; for example, 'sp'
	// gives kind OTYPE_REG and value 30.
	if((ot != null) && (oc != null)) {
        setOpType(op_no, ot.intValue());
        setOpVal(op_no, oc.intValue());
	} else if(code() == DCA) {
	    String[] n = reOpDelimiters.split(o);

	    // Several items are the element values. An item matching none of the forms is skipped
	    // without advancing count, so the trailing slots stay as allocated.
	    if(n.length > 1) {
                allocArrayData(n.length);
		    int count = 0;

		    for(String nt : n) {
		        Matcher m;

		        if(reInteger.matcher(nt).matches())
                    aData.set(count++, INTEGER.parseInt(nt));
		        else if ((m = reHexInt.matcher(nt)).find())
                    aData.set(count++, INTEGER.parseInt(m.group(2), 16));
		        else if (reFloat.matcher(nt).matches())
                    aData.set(count++, FLOAT.parseFloat(nt));
                else if ((m = reChar.matcher(nt)).find()) {
                    aData.set(count++, Utils.unescape(m.group(1)).charAt(0));
                }
		    }
		} else if (n.length > 0) {
		    // A single item is a length, so 'dca 10' or 'dca #A' reserves ten elements. Zero or
		    // non-numeric text reserves nothing.
		    int count = 0;

		    if(reInteger.matcher(n[0]).matches())
			count = (int)INTEGER.parseInt(n[0]);
		    else {
			Matcher m;
			if ((m = reHexInt.matcher(n[0])).find()) {
			    count = (int)INTEGER.parseInt(m.group(2), 16);
			}
		    }

		    if(count > 0) {
            allocArrayData(count);
		    }
		}
	    } else {
            Matcher m;

            // Characters are tried first, so a quoted digit like '7' is stored as its character
            // code.
            if((m = reChar.matcher(o)).find()) {
                String n = Utils.unescape(m.group(1));

                if(n != null && n.length() > 0) {
                    setOpVal(op_no, n.charAt(0));
                    setOpType(op_no, OTYPE_CONST);
                }
            } else if((m = reInteger.matcher(o)).find()) {
                String n = m.group(0);

                if(n != null) {
                    // DCF also takes integer text, so 'dcf 3' goes through FLOAT.parseFloat like a
                    // float.
                    if(code() == DCF)
                        setOpVal(op_no, FLOAT.parseFloat(n));
                    else
                        setOpVal(op_no, INTEGER.parseInt(n));
                    setOpType(op_no, OTYPE_CONST);
                }
            } else if((m = reHexInt.matcher(o)).find()) {
                String n = m.group(2);

                if(n != null) {
                    setOpVal(op_no, INTEGER.parseInt(n, 16));
                    setOpType(op_no, OTYPE_CONST);
                }
            } else if((m = reFloat.matcher(o)).find()) {
                if(code() != DCF) {
                    throw getAssemblerException("Floating point constants only legal with DCF!");
                }
                String n = m.group(0);

                if(n != null) {
                    setOpVal(op_no, FLOAT.parseFloat(n));
                    setOpType(op_no, OTYPE_CONST);
                }
            } else if ((m = reString.matcher(o)).find()) {
			if(code() != DCS) {
                throw getAssemblerException("String literals only legal with DCS!");
            }

            String n = Utils.unescape(m.group(1));
            int len = n.length();
            // The extra element holds the terminating 0 written below.
            allocArrayData(len+1);

                for(int i = 0; i < len; i++) {
                    aData.set(i, n.charAt(i));
			}

                aData.set(len, 0);
		} else {
			// Anything else is a symbol; it is kept as a name with kind OTYPE_CONST and resolved
			// later through opVal.
			if(code() == JUMP) {
                if(o.charAt(0) == '@')
                    o = '@' + o.substring(1);
                else
                    o = '@' + o;
			}
            setOpVal(op_no, o);
            setOpType(op_no, OTYPE_CONST);
		}
	}

    }

    /**
     * Returns one operand's text, or null for a free slot. A branch condition prints its short
     * name, so value 2 gives 'nz'. A constant prints its symbol if it has one, otherwise its value
     * through INTEGER.toString.
     */
    public String getOp(int operand) {
    String op = null;

        if(isBranch() && (opCount() > 1) && (operand == 0) && (opType(0) == OTYPE_CONST)) {
	    op = jumpConditions[(int)opVal(0)].split("\\|")[0];
	} else {
	    switch(opType(operand)) {
		case OTYPE_CONST:
		    op = ((opSymbol[operand] != null) ? opSymbol[operand] : INTEGER.toString(opVal(operand)));
		    break;
		case OTYPE_REG:
		    op = registers[(int)opVal(operand)];
		    break;
		case OTYPE_FP:
		    op = registersFP[(int)opVal(operand)];
		    break;
		default:
		    break;
	    }
	}

        return op;
    }

    /**
     * Uses type 0 whenever all four values fit in signed 12 bits. Otherwise it decides by operand
     * count, moving a constant into the last slot where the opcode allows. It throws when a value
     * fits no layout.
     */
    public void determineType() throws AssemblerException {
        if(code() >= Instruction.ASSEMBLER_INSTRUCTION) {
            setType(4);
            return;
        }

	// Free slots hold 0 after clear, so 'mov r1,5' becomes type 0 without reaching the switch.
	if(INTEGER.fitsInSignedBitField(opVal(0), 0xfffl)
	&& INTEGER.fitsInSignedBitField(opVal(1), 0xfffl)
	&& INTEGER.fitsInSignedBitField(opVal(2), 0xfffl)
	&& INTEGER.fitsInSignedBitField(opVal(3), 0xfffl)) {
	    setType(ITYPE_0);
	    return;
	}

    int oc = opCount();

	switch(oc) {
	    case 0:
		setType(ITYPE_0);
		break;
	    case 1:
		// A lone constant uses type 1 if it fits the 56-bit field, as in 'push 100000'.
		if(opType(0) == OTYPE_CONST) {
                if(INTEGER.fitsInSignedBitField(opVal(0), 0xffffffffffffffL)) {
                    setType(ITYPE_1);
                } else {
                    throw getAssemblerException("Constant operand 1 too large!");
                }
		} else {
		    if(INTEGER.fitsInBitField(opVal(0), 0xfffl)) {
                setType(ITYPE_0);
		    } else {
                throw getAssemblerException("Operand 1 invalid!");
		    }
		}
		break;
	    case 2:
		// Swapping puts the constant last, where the formats hold it, so it is not done where the
		// operands' order matters.
		if((code() != NOP && code() != STORE && code() != COMPARE && code() != ENDIAN)
		&& (((opType(0) == OTYPE_CONST) && (opType(1) != OTYPE_CONST)) 
        || (opType(0) == OTYPE_CONST) && (opType(1) == OTYPE_CONST)
        && !INTEGER.fitsInBitField(opVal(0), 0xfff))) {
		    long t = opType(0);
            setOpType(0, opType(1));
            setOpType(1, t);
		    long l = opVal(0);
            setOpVal(0, opVal(1));
            setOpVal(1, l);
		    String sym = opSymbol[0];
            opSymbol[0] = opSymbol[1];
            opSymbol[1] = sym;
		}

		// After any swap, operand 0 must fit 12 bits and a constant in slot 1 must fit the 42-bit
		// field.
		if(INTEGER.fitsInBitField(opVal(0), 0xfffl)) {
		    if(opType(1) == OTYPE_CONST) {
                    if(INTEGER.fitsInSignedBitField(opVal(1), 0x3ffffffffffl)) {
                        setType(ITYPE_2);
                    } else {
                        throw getAssemblerException("Constant operand " + opVal(1) + " is too large! Must be declared with DCI instead.");
                    }
		    } else {
                if(INTEGER.fitsInBitField(opVal(1), 0xfffl)) 
                    setType(ITYPE_0);
                else {
                    throw getAssemblerException("Operand 2 invalid!");
                }
		    }
		} else {
            throw getAssemblerException("Operand 1 invalid!");
		}
		break;
	    case 3:
		// As with two operands, a constant moves into the last slot, here slot 2, unless the
		// opcode is SUB, DIV or CAS.
		if((code() != SUB && code() != DIV && code() != CAS)
		&& (((opType(1) == OTYPE_CONST) && (opType(2) != OTYPE_CONST))
        || (opType(1) == OTYPE_CONST) && (opType(2) == OTYPE_CONST)
		&& !INTEGER.fitsInBitField(opVal(1), 0xfff))) {
		    long t = opType(1);
            setOpType(1, opType(2));
            setOpType(2, t);
		    long l = opVal(1);
            setOpVal(1, opVal(2));
            setOpVal(2, l);
		    String sym = opSymbol[1];
            opSymbol[1] = opSymbol[2];
            opSymbol[2] = sym;
		}

		// For example, 'add r1,r2,5000' keeps 5000 in slot 2 and becomes type 3, because 5000 fits
		// the 28-bit field but not 12 bits.
		if(INTEGER.fitsInBitField(opVal(0), 0xfffl)) {
		    if(INTEGER.fitsInBitField(opVal(1), 0xfffl)) {
			if(opType(2) == OTYPE_CONST) {
                        if(INTEGER.fitsInSignedBitField(opVal(2), 0xfffffffl)) {
                            setType(ITYPE_3);
                        } else {
                            throw getAssemblerException("Constant operand 3 too large!");
                        }
			    } else {
                    if(INTEGER.fitsInBitField(opVal(2), 0xfffl)) {
                        setType(ITYPE_0);
                    } else {
                        throw getAssemblerException("Operand 3 invalid!");
                    }
			    }
		    } else {
                throw getAssemblerException("Operand 2 invalid!");
		    }
		} else {
            throw getAssemblerException("Operand 1 invalid!");
		}
		break;
	    case 4:
		// Reached only when some value failed the 12-bit check at the top, so this branch names
		// the first operand out of range.
		if(INTEGER.fitsInSignedBitField(opVal(0), 0xfffl)) {
		    if(INTEGER.fitsInSignedBitField(opVal(1), 0xfffl)) {
			if(INTEGER.fitsInSignedBitField(opVal(2), 0xfffl)) {
			    if(INTEGER.fitsInSignedBitField(opVal(3), 0xfffl)) {
                    setType(ITYPE_0);
				    } else {
                        throw getAssemblerException("Operand 4 invalid!");
				    }
			    } else {
                    throw getAssemblerException("Operand 3 invalid!");
			    }
			} else {
                throw getAssemblerException("Operand 2 invalid!");
			}
		} else {
            throw getAssemblerException("Operand 1 invalid!");
		}
		break;
	}
    }

    /**
     * Returns the opcode's first alias, or 'illegal' when the code is out of range.
     */
    public final String pnuemonic(int code) {
        if(code < 0 || code >= Instruction.NUM_OPCODES) {
            return Instruction.pnuemonics[NUM_OPCODES];
        } else {
            return Instruction.pnuemonics[code].split("\\|")[0];
        }
    }

    /**
     * Static and cleared at the start of every disassemble, so all instances share it and its
     * contents last for one call only.
     */
    private static ArrayList<String> opStack = new ArrayList<>();
    public final String disassemble() {
	StringBuilder sb = new StringBuilder();
        // The mnemonic is left-aligned in five columns before the operands; 'jmp nz,loop' prints
        // as 'jump  nz,@loop'.
        sb.append(String.format("%-5s", pnuemonic(code)));
        sb.append(' ');
	opStack.clear();

	// DCS prints its count, then the escaped text of every element, the terminating 0 included.
	if(code() == Instruction.DCS) {
        opStack.add(Long.toString(opVal(0)));
	    StringBuffer ab = new StringBuffer();
	    for(int i = 0; i < aData.size(); i++)
		ab.append((char)aData.v(i));
	    opStack.add("\"" + Utils.escape(ab.toString()) + "\"");
	} else if(code() == Instruction.DCA) {
        opStack.add(Long.toString(opVal(0)));
	    // DCA lists at most 32 elements in hex, followed by '...' when there are more.
	    int max = (aData.size() > 32) ? 32 : aData.size();
	    for(int i = 0; i < max; i++)
		opStack.add("0x" + aData.toHex(i));
	    if(aData.size() > 32)
		opStack.add("...");
	} else if(code() == Instruction.DCC) {
        // DCC, DCF and DCI show the raw value in hex, followed by its character, double or decimal
        // reading.
        opStack.add("0x" + INTEGER.toHex(opVal(0)) + " ('" + Utils.escape(new String(Character.toChars((int)opVal(0)))) + "')");
    } else if(code() == Instruction.DCF) {
        opStack.add("0x" + INTEGER.toHex(opVal(0)) + " (" + INTEGER.toDouble(opVal(0)) + ")");
    } else if(code() == Instruction.DCI) {
        opStack.add("0x" + INTEGER.toHex(opVal(0)) + " (" + opVal(0) + ")");
	} else {
        int opnum = opCount();
	    for(int i = 0; i < opnum; i++) {
            String x = getOp(i);
		    if(x != null) {
			opStack.add(x);
		    }
		}
	}

    for(int i = 0; i < opStack.size(); i++) {
        if(i != 0) sb.append(',');
        sb.append(opStack.get(i));
    }

    return sb.toString();
    }

    /**
     * Returns the same text as disassemble.
     */
    @Override
    public final String toString() {
	return disassemble();
    }


}
