/*
 * Fixed-length array of doubles, used for the CPU's floating point registers. Offsets are cast to
 * int, as in INTEGER_ARRAY.
 */
package DorneRo;

// fixed-size array of 64-bit floating point values
public class FLOAT_ARRAY implements Cloneable {
    private double value[];

    public FLOAT_ARRAY(int size) {
        value = new double[size];
    }

    public double v(long offset) {
        return value[(int) offset];
    }

    public void set(long offset, double d) {
        value[(int) offset] = d;
    }

    public Object clone() {
        // The clone gets its own copy of the backing array, so the two never share storage.
        FLOAT_ARRAY a = new FLOAT_ARRAY(1);
        a.value = value.clone();
        return a;
    }
}
