package DorneRo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Standard I/O ports.
 *
 * <p>
 * Port 0 reads standard input, port 1 writes standard output and port 2
 * standard error. Characters move as UTF-8 text; shorts, ints, longs and
 * doubles move as binary values in the port's byte order, big-endian until
 * endian changes it.
 * </p>
 **/
public class StdIOPortHandler implements PortHandler {
	private final DataInputStream in = new DataInputStream(System.in);

	/**
	 * Port selected for the next read or write.
	 */
	private int port = 0;

	private final boolean[] bigEndian = { true, true, true };

	@Override
	public void port(int port) {
		this.port = port;
	}

	@Override
	public void setBigEndian(boolean bigEndian) {
		this.bigEndian[port] = bigEndian;
	}

	/**
	 * Buffer of size bytes in the selected port's byte order.
	 */
	private ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(bigEndian[port] ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	public int readChar() throws IOException {
		int b = in.read();
		if (b < 0x80) {
			return b; // ASCII, or -1 at the end of input.
		}
		// The lead byte tells how many bytes the UTF-8 sequence has.
		byte[] bytes = new byte[b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : 2];
		bytes[0] = (byte) b;
		in.readFully(bytes, 1, bytes.length - 1);
		return new String(bytes, StandardCharsets.UTF_8).codePointAt(0);
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	/**
	 * Read size bytes in the port's byte order.
	 */
	private ByteBuffer read(int size) throws IOException {
		ByteBuffer buffer = buffer(size);
		in.readFully(buffer.array());
		return buffer;
	}

	@Override
	public short readShort() throws IOException {
		return read(2).getShort();
	}

	@Override
	public int readInt() throws IOException {
		return read(4).getInt();
	}

	@Override
	public long readLong() throws IOException {
		return read(8).getLong();
	}

	@Override
	public double readDouble() throws IOException {
		return read(8).getDouble();
	}

	/**
	 * Write the bytes to the selected port, flushed so they show before the
	 * program ends.
	 */
	private void write(byte[] bytes) {
		PrintStream out = port == 2 ? System.err : System.out;
		out.write(bytes, 0, bytes.length);
		out.flush();
	}

	@Override
	public void writeChar(int c) {
		write(new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void write(byte b) {
		write(new byte[] { b });
	}

	@Override
	public void write(short s) {
		write(buffer(2).putShort(s).array());
	}

	@Override
	public void write(int i) {
		write(buffer(4).putInt(i).array());
	}

	@Override
	public void write(long l) {
		write(buffer(8).putLong(l).array());
	}

	@Override
	public void write(double d) {
		write(buffer(8).putDouble(d).array());
	}
}
