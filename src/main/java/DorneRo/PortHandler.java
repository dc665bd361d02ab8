package DorneRo;

import java.io.IOException;

/**
 * I/O port device used by the in, out and endian instructions.
 *
 * <p>
 * The CPU first selects the port with port(), then reads or writes one item.
 * A handler for ports 3 to 255 can be set with CPU.setPortHandler.
 * </p>
 **/
public interface PortHandler {
	/**
	 * Select the port that the following read or write uses.
	 */
	void port(int port);

	/**
	 * Read one character, or -1 at the end of input.
	 */
	int readChar() throws IOException;

	/**
	 * Read one byte, or -1 at the end of input.
	 */
	int read() throws IOException;

	short readShort() throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	double readDouble() throws IOException;

	/**
	 * Write one character.
	 */
	void writeChar(int c) throws IOException;

	void write(byte b) throws IOException;

	void write(short s) throws IOException;

	void write(int i) throws IOException;

	void write(long l) throws IOException;

	void write(double d) throws IOException;

	/**
	 * Set the byte order of the selected port.
	 */
	void setBigEndian(boolean bigEndian);
}
