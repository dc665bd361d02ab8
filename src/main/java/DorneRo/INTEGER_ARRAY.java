/*
 * Fixed-length array of 64-bit words, used for object code and address tables. Offsets are cast to
 * int, and ints are sign-extended when stored. Floats and doubles are stored as the bits of a
 * double through Utils.toBits, and strings are parsed with INTEGER.parseInt. The read methods load
 * words from an ObjectInputStream in the order Assembler.save writes them: an int count, then that
 * many longs.
 */
package DorneRo;

import java.io.IOException;
import java.io.ObjectInputStream;

// fixed-size array of 64-bit words
public class INTEGER_ARRAY implements Cloneable {
    private long value[];

    public long v(long offset) {
        return value[(int) offset];
    }

    public long[] values() {
        // Returns the backing array itself, so writes to it change this object.
        return value;
    }

    public INTEGER_ARRAY(int size) {
        value = new long[size];
    }

    public int size() {
        return value.length;
    }

    public void set(long offset, int i) {
        value[(int) offset] = i;
    }

    public void set(long offset, long l) {
        value[(int) offset] = l;
    }

    public void set(long offset, float f) {
        // The float is widened to double first, so it is stored as double bits and not as a 32-bit
        // float pattern.
        value[(int) offset] = Utils.toBits((double) f);
    }

    public void set(long offset, double d) {
        value[(int) offset] = Utils.toBits(d);
    }

    public void set(long offset, String s) {
        value[(int) offset] = INTEGER.parseInt(s);
    }

    public void set(long offset, String s, int radix) {
        value[(int) offset] = INTEGER.parseInt(s, radix);
    }

    public int read(ObjectInputStream inputStream, int size) throws IOException {
        // A negative size or one larger than the array means "fill the whole array".
        if (size < 0 || size > value.length)
            size = value.length;
        for (int n = 0; n < size; n++)
            value[n] = inputStream.readLong();
        return size;
    }

    public static INTEGER_ARRAY read(ObjectInputStream inputStream) throws IOException {
        int size = inputStream.readInt();
        // The array is allocated to the stored count, so passing -1 to read fills exactly that
        // many words.
        INTEGER_ARRAY a = new INTEGER_ARRAY(size);
        a.read(inputStream, -1);
        return a;
    }

    public String toString(long offset) {
        return Long.toString(v(offset));
    }

    public String toHex(long offset) {
        return String.format(INTEGER.fmtHex, v(offset));
    }

    public Object clone() {
        // The placeholder one-element array is replaced by a copy of the backing array, so the
        // clone and this object never share storage.
        INTEGER_ARRAY a = new INTEGER_ARRAY(1);
        a.value = value.clone();
        return a;
    }

}
