/*
 * Static helpers for the floating point values of the virtual CPU, which a word holds as the bits
 * of a double.
 */
package DorneRo;

public class FLOAT {
    public static double parseFloat(String s) {
        return Double.parseDouble(s);
    }

    public static double fromLong(long bits) {
        return Utils.fromBits(bits);
    }
}
