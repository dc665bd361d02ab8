package DorneRo;

/**
 * Error raised while the CPU runs a program.
 *
 * <p>
 * CPU.run calls setSourceLocation before each instruction, so an exception
 * made while that instruction runs names the object file, the program counter
 * and the disassembled instruction after its message.
 * </p>
 **/
public class CPUException extends Exception {
	/**
	 * Object file, program counter and instruction of the running thread.
	 */
	private static final ThreadLocal<Object[]> location = new ThreadLocal<Object[]>();

	public CPUException(String message) {
		super(message + where());
	}

	/**
	 * Set the place that exceptions made by this thread report.
	 */
	public static void setSourceLocation(String objectFile, long pc, Instruction instruction) {
		location.set(new Object[] { objectFile, pc, instruction });
	}

	private static String where() {
		Object[] l = location.get();
		if (l == null) {
			return "";
		}
		return " @ " + l[0] + ":" + CPU.formatAddress((Long) l[1]) + " " + ((Instruction) l[2]).disassemble();
	}
}
