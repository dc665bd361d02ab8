/*
 * Holds a 32-bit address that may also carry a symbol name with an '@' prefix. Every setter and
 * constructor masks the value to its low 32 bits. The text forms show the symbol in place of the
 * number when one is set. v() resolves a zero value lazily through SymbolTable.
 */
package DorneRo;

public class ADDRESS {
    /**
     * ANDing with this mask keeps only the low 32 bits of any input, so -1 becomes 4294967295
     * (0xFFFFFFFF).
     */
    private static long addressBitsMask = 0xFFFFFFFFL;                     // allow 32-bit addresses

    private long value;
    private String symbolicAddress;

    public ADDRESS(int address) {
        // The int is sign-extended to long before the mask, so a negative int still yields its
        // 32-bit unsigned pattern.
        value = address & addressBitsMask;
    }

    public ADDRESS(long address) {
        value = address & addressBitsMask;
    }

    public ADDRESS(String value) {
        this.value = INTEGER.fromString(value) & addressBitsMask;
    }

    public ADDRESS(String symbol, long address) {
        this.value = address & addressBitsMask;
        setSymbol(symbol);
    }

    public void setSymbol(String sym) {
        // Forces the '@' prefix, so "loop" and "@loop" are stored the same way as the keys
        // SymbolTable uses.
        symbolicAddress = (sym.charAt(0) != '@' ? "@" + sym : sym);
    }

    public String getSymbol() {
        return symbolicAddress;
    }

    public String toString() {
        return symbolicAddress != null ? symbolicAddress : INTEGER.toString(value);
    }

    public String toHex() {
        // The hex form also prefers the symbol, and it calls v() so that a resolvable symbol's
        // number is used when no symbol text is set.
        return symbolicAddress != null ? symbolicAddress : toHex(v());
    }

    public static String toHex(long address) {
        String a = String.format("%08x", address);
        // ensure we return only low 32 bits of value
        int n = a.length();
        // %08x prints every digit of a long, so a wider value such as 0x100000001 gives
        // "100000001"; keeping the last 8 characters gives "00000001".
        return a.substring(n - 8, n);
    }

    public void set(int value) {
        this.value = value & addressBitsMask;
    }

    public void set(long value) {
        this.value = value & addressBitsMask;
    }

    public void set(String value) {
        this.value = INTEGER.fromString(value) & addressBitsMask;
    }

    public long v() {
        // Zero is treated as "not yet resolved": the symbol's entry in SymbolTable supplies the
        // value, which is then cached in this object. The check against this stops the entry for
        // this same object from recursing into itself.
        if (value == 0) {
            ADDRESS addr = SymbolTable.getSymbol(symbolicAddress);
            if (addr != null && addr != this) {
                value = addr.v();
            }
        }
        return value;
    }
}
