/*
 * Static helpers for the 64-bit words of the virtual CPU: parsing the numbers the assembler
 * writes, printing them, moving a double's bits in and out of a word, and fitting values into the
 * right-aligned bit fields of an instruction word.
 */
package DorneRo;

public class INTEGER {
    /**
     * Prints a word as 16 hex digits, the same format as CPU's own.
     */
    public static final String fmtHex = "%016x";

    public static long parseInt(String s) {
        return Long.parseLong(s);
    }

    public static long parseInt(String s, int radix) {
        // Unsigned, so the 16 digits of 0xFFFFFFFFFFFFFFFF give the pattern of -1.
        return Long.parseUnsignedLong(s, radix);
    }

    public static long fromString(String s) {
        // A number as the assembler writes one: decimal, or hex after "0x" or "#".
        if (s.startsWith("0x") || s.startsWith("0X"))
            return parseInt(s.substring(2), 16);
        if (s.startsWith("#"))
            return parseInt(s.substring(1), 16);
        return parseInt(s);
    }

    public static String toString(long value) {
        return Long.toString(value);
    }

    public static String toHex(long value) {
        return String.format(fmtHex, value);
    }

    public static long fromDouble(double value) {
        return Utils.toBits(value);
    }

    public static double toDouble(long value) {
        return Utils.fromBits(value);
    }

    public static boolean fitsInBitField(long value, long mask) {
        // Unsigned field: no bit of the value lies outside the mask.
        return (value & ~mask) == 0;
    }

    public static boolean fitsInSignedBitField(long value, long mask) {
        // Two's complement field as wide as the mask, so 0xfff holds -2048 to 2047.
        return convert2Signed(value, mask) == value;
    }

    public static long convert2Signed(long word, long mask) {
        // Keeps the bits under the right-aligned mask and copies the field's top bit into the
        // bits above it; for example, 0xfff of word 0x...ffe gives -2.
        int shift = Long.numberOfLeadingZeros(mask);
        return (word << shift) >> shift;
    }
}
