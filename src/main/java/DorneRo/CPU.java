package DorneRo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * The Central Processing Unit.
 *
 * <p>
 * Registers 29 to 32 are the stack frame pointer, the stack pointer, the
 * program counter and the status register (zspo).
 * </p>
 **/
public class CPU {
	/**
	 * Stack Frame register.
	 */
	public static final int SF = 29;
	/**
	 * Stack Pointer register.
	 */
	public static final int SP = 30;

	/**
	 * Program Counter register.
	 */
	public static final int PC = 31;
	/**
	 * Status register.
	 */
	public static final int SR = 32;

	/**
	 * Zero flag.
	 */
	public static final byte SR_Z = 8;

	/**
	 * Sign flag.
	 */
	public static final byte SR_S = 4;

	/**
	 * Overflow flag.
	 */
	public static final byte SR_O = 2;

	/**
	 * Parity flag (set when the result has an odd number of one bits).
	 */
	public static final byte SR_P = 1;

	/**
	 * Mask for Status register SR_Z.
	 */
	public static final byte SR_MASK_Z = 8;
	/**
	 * Mask for Status register SR_S.
	 */
	public static final byte SR_MASK_S = 4;
	/**
	 * Mask for Status register SR_O.
	 */
	public static final byte SR_MASK_O = 2;
	/**
	 * Mask for Status register SR_P.
	 */
	public static final byte SR_MASK_P = 1;

	// Assembler support.

	/**
	 * Symbolic names for the integer registers.
	 */
	private static final String registerNames[] = Instruction.registers;

	/**
	 * Symbolic name for the floating registers.
	 */
	private static final String registerNamesFP[] = Instruction.registersFP;

	/**
	 * Format string used to print a register name.
	 */
	private static final String fmtRegName = "%3s: ";

	/**
	 * Format to print an address.
	 */
	private static final String fmtAddress = "%08x";

	/**
	 * Field width used to print an INTEGER in hex.
	 */
	private static final int hexSize = 16;
	/**
	 * Field width used to print an INTEGER decimal value.
	 */
	private static final int decSize = 21;

	/**
	 * Field width used to print a FLOAT value.
	 */
	private static final int floatSize = 23;
	private static final int fractionSize = 16;

	private static final String padHex = String.format("%" + hexSize + "s", "");
	private static final String fmtHex = "%" + "0" + hexSize + "x";
	private static final String padDec = String.format("%" + decSize + "s", "");
	private static final String fmtDec = "%" + decSize + "d";

	private static final String fmtFloat = "%" + floatSize + "." + fractionSize + "g";

	private static final String fmtReg = fmtRegName + "%0" + hexSize + "x" + " (%d)  ";
	private static final String fmtFP = fmtRegName + "%0" + hexSize + "x" + " (%.16g)  ";
	private static final String fmtSR = fmtRegName + "%0" + hexSize + "x" + " %c%c%c%c";
	private static final String fmtCPU = "%3s: %0" + hexSize + "x %" + decSize + "d %3s: %" + floatSize + "." + fractionSize + "g";
	private static final String fmtCPUAlt = "%3s: %0" + hexSize + "x " + CPU.padDec + " %3s: %" + floatSize + "." + fractionSize + "g";
	private static final String fmtStack = " %2sSP+%02d: %0" + hexSize + "x %" + decSize + "d %" + floatSize + "." + fractionSize + "g";
	private static final String fmtDisassemble = fmtAddress + ": " + fmtHex + " " + CPU.padHex + " ";
	private static final String fmtPC = "%3s: %0" + hexSize + "x";
	private static final String fmtHeading = "%3s  %16s %21s %3s  %23s   %5s  %16s %21s %23s\n";

	private static final String[] cpuLabels = new String[] { "R", "hex", "dec", "FP", "float", "Stack", "hex", "dec",
			"float" };

	/**
	 * Currently decoded instruction.
	 */
	private Instruction ip = new Instruction();

	public INTEGER_ARRAY r;
	/**
	 * Floating Point Register Set.
	 */
	public FLOAT_ARRAY fp;

	// Operating specific members.
	/**
	 * Time at start of run().
	 */
	private long startClock;
	private long totalSystemTime;

	/**
	 * Number of processor cycles used during the most recent CPU.run() call.
	 */
	private long cycles;

	/**
	 * Set when the CPU should be shutdown.
	 */
	private boolean halt;

	/**
	 * Current exit code.
	 */
	private int exitCode;
	/**
	 * Command line arguments to pass to program.
	 */
	private String[] argv;

	private File objectFile;
	private String objectFilename;

	private PortHandler portHandlers[];
	private InterruptHandler interruptHandler;

	private int instructionDuration[] = { 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * Print progress and timing information.
	 */
	public static boolean verbose = false;

	/**
	 * If true the debugger is turned on.
	 */
	public static boolean debugger = false;

	/**
	 * If true the execution is slowed down so that a user can see what is going
	 * on.
	 */
	public static boolean slow = false;

	public static boolean trace = false;
	public static boolean profile = false;

	public static boolean disallowStoreToCode = false;

	private int stackLimit = 0; // stack addresses run from -1 down to stackLimit + 1.

	private INTEGER_ARRAY stack;

	private int codeLimit = 0; // codeSize words of code.
	private INTEGER_ARRAY code;

	private int heapLimit = 0; // (heapLimit-codeLimit) words of heap.
	private INTEGER_ARRAY heap;
	private int freeList = 0;

	private byte srComputeNeeded = 0;
	private long srCachedValue = 0; // value for lazily computed status bits.

	/**
	 * PIDs start at 1.
	 */
	private static AtomicLong nextPID = new AtomicLong(1);
	private static Vector<CPU> childCPUs = new Vector<CPU>();

	/**
	 * Return CPU with the specified PID.
	 */
	public static CPU getChildCPU(int pid) {
		return childCPUs.get(pid);
	}

	private long pid;

	public long getPID() {
		return pid;
	}

	private ChildProcess process = null;

	public ChildProcess getProcess() {
		return process;
	}

	private ChildThread thread = null;

	public ChildThread getThread() {
		return thread;
	}

	// very simple profile
	public long clock() {
		return System.nanoTime() - startClock;
	}

	public long cycles() {
		return cycles;
	}

	public long systemClock() {
		return totalSystemTime;
	}

	public PortHandler getPortHandler(long port) throws CPUException {
		if (port >= 0 && port < 256 && portHandlers[(int) port] != null) {
			return portHandlers[(int) port];
		}
		throw new CPUException("Illegal port " + port + "!");
	}

	public void setPortHandler(long port, PortHandler handler) throws CPUException {
		if (port > 2 && port < 256) {
			portHandlers[(int) port] = handler;
		} else {
			throw new CPUException("Can't set port handler for port " + port + "!");
		}
	}

	public void setInterruptHandler(InterruptHandler interruptHandler) throws CPUException {
		if (interruptHandler != null) {
			interruptHandler.setSuperHandler(this.interruptHandler);
			this.interruptHandler = interruptHandler;
		} else {
			throw new CPUException("Interrupt Handler set to null!");
		}
	}

	/**
	 * Set command line arguments to pass to program.
	 */
	public void setCommandLineArgs(String[] argv) {
		this.argv = argv;
	}

	/**
	 * Return command line arguments to pass to program.
	 */
	public String getCommandLineArg(int index) {
		return (argv != null && index >= 0 && index < argv.length) ? argv[index] : null;
	}

	/**
	 * Return number of command line arguments.
	 */
	public int getCommandLineCount() {
		return argv != null ? argv.length : 0;
	}

	/**
	 * Create the initial CPU with stack and heap sizes given in units of 1024
	 * words.
	 */
	public CPU(int stackSize, int heapSize) throws Exception {
		// Set up Process
		pid = nextPID.getAndIncrement();
		childCPUs.setSize((int) pid + 1);
		childCPUs.set((int) pid, this);

		loadInstructionDuration("/instructions.data");

		// Register Sets
		r = new INTEGER_ARRAY(33);
		fp = new FLOAT_ARRAY(32);

		// Standard I/O Port Handlers
		portHandlers = new PortHandler[256];
		portHandlers[0] = portHandlers[1] = portHandlers[2] = new StdIOPortHandler();
		setInterruptHandler(new StdInterruptHandler(this));

		// Check CPU resources.
		// Stack and heap word counts must each fit in an int.
		if (stackSize > (Integer.MAX_VALUE / 1024)) {
			throw new CPUException("Stack size " + stackSize + "k words is too large!");
		} else if (heapSize > (Integer.MAX_VALUE / 1024)) {
			throw new CPUException("Heap size " + heapSize + "k words is too large!");
		}
		int stackSizeInWords = stackSize * 1024;
		int heapSizeInWords = heapSize * 1024;
		try {
			stack = new INTEGER_ARRAY(stackSizeInWords);
			stackLimit = -(stackSizeInWords);
			heap = new INTEGER_ARRAY(heapSizeInWords);
			heapLimit = heapSizeInWords;
		} catch (OutOfMemoryError e) {
			String s = "Stack plus Heap size of " + (stackSizeInWords + heapSizeInWords) + "k words is too large!";
			throw new CPUException(s);
		}
		// Fix heap structure!
		// heap[0] == PREV pointer = -1 (NIL)
		// heap[1] == NEXT pointer = -1 (NIL)
		// heap[2] == SIZE = -heap.size() + 3
		heap.set(0, -1);
		heap.set(1, -1);
		heap.set(2, 3 - heapSizeInWords);

		// Initialize registers.
		r.set(SP, -1);
		r.set(SF, -1);
		r.set(PC, 1);
	}

	/**
	 * Clone a new CPU from existing one. Note: To create initial CPU, use the
	 * other constructor that has (int stackSize,int heapSize) parameters.
	 *
	 */
	public CPU(CPU cpu, boolean copyMemory) throws CPUException {
		// Set up Process
		pid = nextPID.getAndIncrement();
		synchronized (childCPUs) {
			// Only grows, so a child created at the same time keeps its entry.
			childCPUs.setSize(Math.max(childCPUs.size(), (int) pid + 1));
		}
		childCPUs.set((int) pid, this);

		loadInstructionDuration("/instructions.data");

		// Copy attributes.
		argv = cpu.argv;

		objectFile = cpu.objectFile;
		objectFilename = cpu.objectFilename;

		// Copy register sets
		r = (INTEGER_ARRAY) cpu.r.clone();
		fp = (FLOAT_ARRAY) cpu.fp.clone();
		portHandlers = cpu.portHandlers.clone();

		try {
			setInterruptHandler(new StdInterruptHandler(this));
		} catch (CPUException e) {
			// can't happen
		}

		// Copy lazily computed status register state.
		srComputeNeeded = cpu.srComputeNeeded;
		srCachedValue = cpu.srCachedValue;

		// Copy memory
		try {
			stackLimit = cpu.stackLimit;
			heapLimit = cpu.heapLimit;
			codeLimit = cpu.codeLimit;
			freeList = cpu.freeList;

			// stack is never shared.
			stack = (INTEGER_ARRAY) cpu.stack.clone();

			// code and heap are either copied or shared.
			if (copyMemory) {
				heap = (INTEGER_ARRAY) cpu.heap.clone();
				code = (INTEGER_ARRAY) cpu.code.clone();
			} else {
				heap = cpu.heap;
				code = cpu.code;
			}
		} catch (OutOfMemoryError e) {
			int size = -stackLimit + heapLimit;
			throw new CPUException("Stack plus Heap size of " + size + "k words is too large for child process!");
		}
	}

	private static long processIntegerArg(String arg) {
		int eqPos = arg.indexOf('=');
		long val = 0;
		if (eqPos > -1) {
			try {
				val = INTEGER.parseInt(arg.substring(eqPos + 1));
			} catch (NumberFormatException e) {
				Utils.fatal("Illegal argument " + arg + "!");
			}
		}
		return val;
	}

	private static double processFloatArg(String arg) {
		int eqPos = arg.indexOf('=');
		double val = 0;
		if (eqPos > -1) {
			try {
				val = FLOAT.parseFloat(arg.substring(eqPos + 1));
			} catch (NumberFormatException e) {
			}
		}
		return val;
	}

	private static String processStringArg(String arg) {
		int eqPos = arg.indexOf('=');
		String val;
		if (eqPos > -1) {
			val = arg.substring(eqPos + 1);
		} else {
			val = "";
		}
		return val;
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("Syntax: java CPU "
					+ "[--version] [--verbose] [--debug] [--profile] [--slow] [--dump] [--trace] [--disallowStoreToCode] "
					+ "[--stackSize=k] [--heapSize=k] "
					+ "[--cycles=n] " + "codefile " + "[args]");
			System.exit(1);
		}
		int exitCode = 0;
		int version = 0;
		boolean verbose = false;
		boolean debug = false;
		boolean slow = false;
		int dump = 0;
		boolean trace = false;
		boolean profile = false;
		int stackSize = 32; // in 1024's of words.
		int heapSize = 1024; // in 1024's of words.
		long cyclesAllowed = -1;

		CPU cpu = null;

		ArrayList<String> argvList = new ArrayList<>(args.length);

		for (int i = 0; i < args.length; ++i) {
			if (args[i].equals("--debug")) {
				debug = true;
				Utils.setDebugLevel(Utils.DebugLevel.DEBUG);
				Utils.debug("Debugging ON");
			} else if (args[i].equals("--slow")) {
				slow = true;
			} else if (args[i].equals("--dump")) {
				dump = 1;
			} else if (args[i].equals("--trace")) {
				trace = true;
			} else if (args[i].equals("--profile")) {
				profile = true;
			} else if (args[i].equals("--verbose")) {
				verbose = true;
			} else if (args[i].equals("--version")) {
				version = 1;
			} else if (args[i].equals("--disallowStoreToCode")) {
				disallowStoreToCode = true;
			} else if (args[i].startsWith("--stackSize")) {
				stackSize = (int) processIntegerArg(args[i]);
			} else if (args[i].startsWith("--heapSize")) {
				heapSize = (int) processIntegerArg(args[i]);
			} else if (args[i].startsWith("--cycles")) {
				cyclesAllowed = processIntegerArg(args[i]);
			} else {
				argvList.add(args[i]);
			}
		}

		// Show the version, and stop if that is all that was asked for.
		if (version != 0 || verbose) {
			System.out.println("CPU Simulator 1.5");
			System.out.println("© 2002-2003,2011,2017,2022 Alex Sample. All rights reserved.");
			if (version != 0) {
				System.exit(0);
			}
		}

		// Missing code file!
		if (argvList.size() < 1) {
			Utils.fatal("Program file not specified on command line!");
		}

		// Create the CPU, load the program and run it.
		try {
			if (verbose) {
				System.out.println("\nInitializing CPU...");
				System.out.printf("Number of cores: %d\n", Runtime.getRuntime().availableProcessors());
			}

			cpu = new CPU(stackSize, heapSize);

			cpu.setCommandLineArgs(argvList.toArray(new String[0]));
			String command = cpu.getCommandLineArg(0);

			if (verbose) {
				System.out.println("Loading " + command + "...");
			}
			cpu.loadCode(command);

			long cyclesMax = cyclesAllowed > 0 ? cyclesAllowed : Long.MAX_VALUE;
			if (verbose) {
				System.out.println("Code Size: " + cpu.codeLimit + " words");
				System.out.println("Stack Size: " + (-cpu.stackLimit) + " words");
				System.out.println("Heap Size: " + (cpu.heapLimit - cpu.codeLimit) + " words");
				System.out.println("Max. Cycles: " + cyclesMax + "\n");
			}

			// set global variables for thread...
			CPU.verbose = verbose;
			CPU.debugger = debug;
			CPU.slow = slow;
			CPU.trace = trace;
			CPU.profile = profile;

			// ready to start cpu execution.
			if (dump != 0) {
				cpu.disassembleCode(1);
			} else {
				exitCode = cpu.run(cyclesMax);
			}
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace(System.err);
				exitCode = 1;
			} else {
				Utils.fatal(e.getMessage());
			}
		} finally {
			long clock = cpu != null ? cpu.clock() : 0;
			long userClock = cpu != null ? clock - cpu.systemClock() : 0;
			if (cpu != null && dump == 0 && debug) {
				cpu.printCPUState();
			}
			if (cpu != null && dump == 0 && (verbose || profile)) {
				long systemCycles = (long) (((double) cpu.cycles / userClock) * cpu.systemClock()); // est.
				long totalCycles = systemCycles + cpu.cycles();
				System.out.printf("\nTotal Cycles: %d\n", totalCycles);
				System.out.printf("Est. System Cycles: %d\n", systemCycles);
				System.out.printf("User Cycles: %d\n", cpu.cycles());
				System.out.printf("Total Clock Time: %.6f sec\n", clock / 1e9);
				System.out.printf("Total System Time: %.6f sec\n", cpu.systemClock() / 1.0e9);
				System.out.printf("Total User Time: %.6f sec\n", userClock / 1e9);
				System.out.printf("CPU Speed: %s cycles/sec\n", siSuffix(1e9 * totalCycles / clock));
			}
		}

		if (verbose) {
			System.out.println("Exit code: " + exitCode);
		}
		System.exit(exitCode);
	}

	public static String siSuffix(double cps) {
		String s;
		if (cps < 1e3) {
			s = String.format("%.0f", cps);
		} else if (cps < 1e6) {
			s = String.format("%.1fk", cps / 1e3);
		} else if (cps < 1e9) {
			s = String.format("%.1fM", cps / 1e6);
		} else if (cps < 1e12) {
			s = String.format("%.1fG", cps / 1e9);
		} else {
			s = String.format("%.1fT", cps / 1e12);
		}
		return s;
	}

	/**
	 * Arrange to exit the main while loop and a later time and return the
	 * specified code value.
	 *
	 * This functions allows for an orderly shutdown.
	 *
	 */
	public void exit(int exitCode) {
		this.exitCode = exitCode;
		halt = true;
	}

	public void loadCode(String path) throws Exception {
		// Code file is really a serialized INTEGER_ARRAY object.
		objectFile = new File(path);
		objectFilename = objectFile.getName();
		ObjectInputStream stream = null;
		InputStream fin = null;
		InputStream gzin = null;
		boolean gzip = Pattern.matches(".*\\.gz", objectFilename);
		try {
			fin = new FileInputStream(objectFile);
			if (gzip) {
				gzin = new GZIPInputStream(fin);
				stream = new ObjectInputStream(gzin);
			} else {
				stream = new ObjectInputStream(fin);
			}
			code = INTEGER_ARRAY.read(stream);
			codeLimit = code.size();
		} catch (FileNotFoundException e) {
			throw new Exception("Can't load object file '" + path + "'");
		} catch (EOFException e) {
		} catch (Exception e) {
			throw new Exception("Can't comprehend object file '" + path + "'");
		} finally {
			try {
				if (stream != null) {
					stream.close();
				} else if (fin != null) {
					fin.close();
				}
			} catch (Exception e) {
			}
		}
		heapLimit += codeLimit;
	}

	/**
	 * Display disassembly version of program space.
	 *
	 */
	public void disassembleCode(int start) throws Exception {
		if (code != null && codeLimit != 0) {
			int lastOp = 0;
			boolean disassemble = true;
			for (int i = start; i < codeLimit; ++i) {
				ip.decode(code.v(i));
				System.out.printf(fmtDisassemble, i, code.v(i));
				if (disassemble) {
					System.out.print(ip.disassemble());
				}
				// Stop disassembling after two consecutive stop instructions.
				if (lastOp == Instruction.STOP && ip.code() == Instruction.STOP) {
					disassemble = false;
				}
				lastOp = ip.code();
				System.out.println();
			}
			System.out.println();
		} else {
			throw new Exception("No code loaded!");
		}
	}

	/**
	 * Returns bits of status register.
	 *
	 */
	public byte getSR() {
		getSR(SR_Z);
		getSR(SR_S);
		getSR(SR_P);
		return (byte) r.v(SR);
	}

	/**
	 * Returns byte masked with just the specified status register bit SRbit.
	 *
	 * Lazy computation of SR bits.
	 */
	public byte getSR(byte SRbit) {
		long bit = 0;
		switch (SRbit) {
		case SR_Z:
			if ((srComputeNeeded & SR_MASK_Z) != 0) {
				bit = (srCachedValue == 0) ? SR_MASK_Z : 0;
				if (bit != 0) {
					r.set(SR, r.v(SR) | SR_MASK_Z);
				} else {
					r.set(SR, r.v(SR) & ~SR_MASK_Z);
				}
			} else {
				bit = (r.v(SR) & SR_MASK_Z);
			}
			break;
		case SR_S:
			if ((srComputeNeeded & SR_MASK_S) != 0) {
				bit = (srCachedValue < 0) ? SR_MASK_S : 0;
				if (bit != 0) {
					r.set(SR, r.v(SR) | SR_MASK_S);
				} else {
					r.set(SR, r.v(SR) & ~SR_MASK_S);
				}
			} else {
				bit = (r.v(SR) & SR_MASK_S);
			}
			break;
		case SR_P:
			if ((srComputeNeeded & SR_MASK_P) != 0) {
				bit = ((Long.bitCount(srCachedValue) & 1) == 1) ? SR_MASK_P : 0;
				if (bit != 0) {
					r.set(SR, r.v(SR) | SR_MASK_P);
				} else {
					r.set(SR, r.v(SR) & ~SR_MASK_P);
				}
			} else {
				bit = (r.v(SR) & SR_MASK_P);
			}
			break;
		case SR_O:
			// never computes.
			bit = (r.v(SR) & SR_MASK_O);
			if (bit != 0) {
				r.set(SR, r.v(SR) | SR_MASK_O);
			} else {
				r.set(SR, r.v(SR) & ~SR_MASK_O);
			}
			break;
		}
		return (byte) bit;
	}

	/**
	 * Set status register with a cached long value for full accuracy.
	 */
	public void setSR(long value) {
		r.set(SR, 0);
		srComputeNeeded = SR_MASK_Z | SR_MASK_S | SR_MASK_P;
		srCachedValue = value;
	}

	public void setSR(long value, long overflow) {
		setSR(value);
		if (overflow != 0) {
			r.set(SR, (r.v(SR) | SR_MASK_O));
		}
	}

	public void setSR(double value) {
		r.set(SR, 0);
		srComputeNeeded = 0;
		if (value == 0.0) {
			r.set(SR, (r.v(SR) | SR_MASK_Z));
		}
		if (value < 0) {
			r.set(SR, (r.v(SR) | SR_MASK_S));
		}
	}

	public void setSR(double value, long overflow) {
		setSR(value);
		if (overflow != 0) {
			r.set(SR, (r.v(SR) | SR_MASK_O));
		}
	}

	public void setR(long reg, long v) {
		r.set(reg, v);
		setSR(v);
	}

	public void setR(long reg, long v, long oflag) {
		r.set(reg, v);
		setSR(v, oflag);
	}

	public void setFP(long reg, double v) {
		fp.set(reg, v);
		setSR(v);
	}

	public void printPC() {
		System.out.printf(fmtPC, registerNames[PC], r.v(PC));
		System.out.print("  ");
		System.out.print(registerNames[SR]);
		System.out.print(": ");
		System.out.print(getSR(SR_Z) == 0 ? 'z' : 'Z');
		System.out.print(getSR(SR_S) == 0 ? 's' : 'S');
		System.out.print(getSR(SR_O) == 0 ? 'o' : 'O');
		System.out.print(getSR(SR_P) == 0 ? 'p' : 'P');
		System.out.print("  ");
	}

	/**
	 * Prints information on the requested register.
	 *
	 */
	public void printRegister(int reg, boolean doFloat) {
		if (doFloat) {
			System.out.printf(fmtFP, registerNamesFP[reg], Utils.toBits(fp.v(reg)), fp.v(reg));
		} else {
			System.out.printf(fmtReg, registerNames[reg], r.v(reg), r.v(reg));
		}
	}

	/**
	 * Prints information on the current state of the CPU.
	 *
	 * All registers, and a stack view.
	 *
	 */
	public void printCPUState() {
		System.out.println("\n\nCPU State");
		System.out.printf(fmtHeading, (Object[]) cpuLabels);
		int stackStart = (int) r.v(SP) + 32;
		if (stackStart >= 0) {
			stackStart = -1;
		}
		long val;
		double fval;
		for (int i = 0; i < 32; ++i) {
			if (i >= SF) {
				System.out.printf(fmtCPUAlt, registerNames[i], r.v(i), registerNamesFP[i], fp.v(i));
			} else {
				System.out.printf(fmtCPU, registerNames[i], r.v(i), r.v(i), registerNamesFP[i], fp.v(i));
			}
			try {
				if (stackStart - i > r.v(SP)) {
					val = load(stackStart - i);
					fval = FLOAT.fromLong(val);
					System.out.printf(fmtStack, (stackStart - i == r.v(SF)) ? "=>" : "  ", stackStart - i - r.v(SP), val, val,
							fval);
				} else if (stackStart - i == r.v(SP) && stackStart - i == r.v(SF)) {
					System.out.print(" =>"); // yes, spaces.
				}
			} catch (CPUException e) {
				// Never happens.
				Utils.fatal("Bad stack address while printing CPU state!");
			}
			System.out.println("");
		}
		// Print the status register flags.
		System.out.printf(fmtSR, "SR", r.v(SR), (getSR(SR_Z) == 0 ? 'z' : 'Z'), (getSR(SR_S) == 0 ? 's' : 'S'),
				(getSR(SR_O) == 0 ? 'o' : 'O'), (getSR(SR_P) == 0 ? 'p' : 'P'));

		System.out.print("\n");
		System.out.flush();
	}

	public static String formatAddress(long address) {
		return String.format(fmtAddress, (int) address);
	}

	public static String formatWord(long value) {
		return String.format(fmtHex, value);
	}

	public long load(long address) throws CPUException {
		// LOAD cannot access address 0 or addresses beyond stack or heap.
		// Add cycles to track memory access.
		long val = 0;
		if ((address >= heapLimit) || (address == 0) || (address <= stackLimit)) {
			throw new CPUException("Illegal memory load from " + formatAddress(address) + "!");
		}
		if (address >= codeLimit) {
			val = heap.v(address - codeLimit);
		} else if (address > 0) {
			val = code.v(address);
		} else {
			val = stack.v(-address);
		}
		cycles += instructionDuration[Instruction.LOAD];
		return val;
	}

	public void store(long address, long value) throws CPUException {
		// STORE cannot access addresses beyond stack or heap, nor code when
		// stores to code are disallowed.
		// Add cycles to track memory access.
		if ((address >= heapLimit) || (address <= stackLimit) || (disallowStoreToCode && address >= 0 && address < codeLimit)) {
			throw new CPUException("Illegal memory store to " + formatAddress(address) + "!");
		} else if (address >= codeLimit) {
			heap.set(address - codeLimit, value);
		} else if (address < 0) {
			stack.set(-address, value);
		} else {
			code.set(address, value);
		}
		cycles += instructionDuration[Instruction.STORE];
	}

	public long pop() throws CPUException {
		if (r.v(SP) == -1) {
			throw new CPUException("Can't pop empty stack!");
		}
		r.set(SP, r.v(SP) + 1);
		return load((int) r.v(SP));
	}

	public void push(long value) throws CPUException {
		if (r.v(SP) <= stackLimit) {
			throw new CPUException("Access past stack limit!");
		}
		store(r.v(SP), value);
		r.set(SP, r.v(SP) - 1);
	}

	public double fload(long address) throws CPUException {
		long val = load(address);
		return Utils.fromBits(val);
	}

	public void store(long address, double value) throws CPUException {
		store(address, Utils.toBits(value));
	}

	public double fpop() throws CPUException {
		return Utils.fromBits(pop());
	}

	public void push(double value) throws CPUException {
		push(Utils.toBits(value));
	}

	private static int[] fibonacci = new int[] { 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711, 28657, 46368, 75025,
			121393, };

	/**
	 * Compute next highest Fibonacci value.
	 *
	 */
	private long fibonacci_size(long size) {
		int i = 0;
		while (i < fibonacci.length && fibonacci[i] < size) {
			i++;
		}
		return i == fibonacci.length ? size : fibonacci[i];
	}

	public long alloc(long size) throws CPUException {
		synchronized (heap) {
			// In case a small block is requested, use at least
			// the smallest Fibonacci value.
			size = fibonacci_size(size + 3) - 3;

			long block = 0;
			long node; // offset of the following block
			int heapSize = heap.size();
			assert heapSize == (heapLimit - codeLimit) : "Bad heapSize!";
			for (block = 0; block >= 0; block = node) {
				long nodeSize = heap.v(block + 2);
				if (nodeSize < 0 && -nodeSize >= size) {
					if (-nodeSize - size < fibonacci[0]) {
						// Allocate the whole node if the remainder would be too
						// small.
						heap.set(block + 2, -heap.v(block + 2));
					} else {
						// There is enough space in this node to split it into two
						// blocks.
						// New block: PREV pointer = this block.
						heap.set(block + 3 + size, block);
						// New block: NEXT pointer = next block.
						heap.set(block + 3 + size + 1, heap.v(block + 1));
						// New block: SIZE = remaining free size.
						heap.set(block + 3 + size + 2, heap.v(block + 2) + 3 + size);
						// PREV pointer of next block = new block.
						if (heap.v(block + 1) >= 0) {
							heap.set(heap.v(block + 1), block + 3
									+ size);
						}
						// NEXT pointer = new block.
						heap.set(block + 1, block + 3 + size);
						// SIZE = size
						heap.set(block + 2, size);
					}
					break;
				}
				node = heap.v(block + 1);
			}
			assert block != -1 : "Can't allocate from heap!";
			// Return NIL!
			if (block == -1) {
				return 0;
			}
			if (!validAllocation(block + 3 + codeLimit)) {
				throw new CPUException("alloc() result is invalid!");
			}
			return block + 3 + codeLimit;
		}
	}

	public long realloc(long block, long size) throws CPUException {
		if (!validAllocation(block)) {
			throw new CPUException("realloc() argument is invalid!");
		}
		long realloc = block;
		long blockSize = load(block - 1);
		size = fibonacci_size(size + 3) - 3;
		if (blockSize < size) {
			// Allocate more room needed
			realloc = alloc(size);
			if (realloc != 0) {
				// Copy data out of old block.
				memmove(realloc, block, blockSize);
				// Free old block.
				free(block);
			}
		} else if (blockSize > size) {
			// Allocate less room
			realloc = alloc(size);
			if (realloc != 0) {
				// Copy data out of old block.
				memmove(realloc, block, size);
				// Free old block.
				free(block);
			}
		}
		if (!validAllocation(realloc)) {
			throw new CPUException("realloc() result is invalid!");
		}
		return realloc;
	}

	public void free(long block) throws CPUException {
		synchronized (heap) {
			if (!validAllocation(block)) {
				throw new CPUException("free() argument is invalid!");
			}
			block = block - 3 - codeLimit;
			if (block < 0) {
				return;
			}
			long prev;
			long next;
			// Mark as free space.
			long size = heap.v(block + 2);
			if (size > 0) {
				heap.set(block + 2, -size);
			}
			prev = heap.v(block);
			next = heap.v(block + 1);

			// Merge free space with previous block if possible.
			if (prev >= 0 && heap.v(prev + 2) < 0) {
				// SIZE = combined free size (free sizes are negative).
				heap.set(prev + 2, heap.v(prev + 2) + heap.v(block + 2) - 3);
				// NEXT = NEXT block pointer.
				heap.set(prev + 1, next);
				// update PREV pointer of NEXT.
				if (next >= 0) {
					heap.set(next, prev);
				}
			}
			// Merge next block into the block before it if possible.
			if (next >= 0 && heap.v(next + 2) < 0) {
				prev = heap.v(next);
				long nextSize = heap.v(next + 2);
				next = heap.v(next + 1);
				// SIZE = combined free size (free sizes are negative).
				heap.set(prev + 2, heap.v(prev + 2) + nextSize - 3);
				// NEXT = NEXT block pointer.
				heap.set(prev + 1, next);
				// update PREV pointer of NEXT.
				if (next >= 0) {
					heap.set(next, prev);
				}
			}
		}
	}

	public void memclear(long address, long count) throws CPUException {
		// Clearing is limited to code and heap addresses.
		// Add cycles to track memory access.
		if ((address >= heapLimit) || ((address + count) > heapLimit) || (address <= 0) || (count < 0)) {
			throw new CPUException("Illegal memory clear from " + formatAddress(address) + "!");
		}
		if (address >= codeLimit) {
			long limit = count + (address - codeLimit);
			for (long i = address - codeLimit; i < limit; ++i) {
				heap.set(i, 0);
			}
		} else if (address > 0) {
			long limit = address + count;
			for (long i = address; i < limit; ++i) {
				code.set(i, 0);
			}
		}
		cycles += instructionDuration[Instruction.STORE] * count;
	}

	/**
	 * Return display string for heap block at address
	 *
	 */
	public String printHeapBlock(long block) throws CPUException {
		long prev = 0;
		StringBuffer sb = new StringBuffer(ADDRESS.toHex(block - 3));
		sb.append(':');
		// Print address of previous list entry.
		prev = load(block - 3);
		sb.append(ADDRESS.toHex(prev < 0 ? -1 : prev + codeLimit));
		sb.append(' ');
		// Print address of next list entry.
		prev = load(block - 2);
		sb.append(ADDRESS.toHex(prev < 0 ? -1 : prev + codeLimit));
		sb.append(' ');
		// Print size of block.
		sb.append(INTEGER.toString(load(block - 1)));
		sb.append(" ...");
		return sb.toString();
	}

	public void walkHeap(long block) throws CPUException {
		// Print heap layout
		System.out.println("\nWalking Heap...");
		// Print all the nodes.
		block = block < codeLimit + 3 ? codeLimit + 3 : block;
		do {
			System.out.println(printHeapBlock(block));
			// Link to next node.
			block = load(block - 2) + 3 + codeLimit;
		} while (block > codeLimit + 3);
	}

	public boolean validAllocation(long block) throws CPUException {
		return validAllocation(block, false);
	}

	/**
	 * Test if block has valid prev and next nodes and size.
	 *
	 */
	public boolean validAllocation(long block, boolean negativeSize) throws CPUException {
		// PREV = 0, NEXT = 1, SIZE = 2.
		// Checking is only done when the debugger is on.
		boolean valid = true;
		if (debugger) {
			long node = block - 3 - codeLimit;
			if (node < 0) {
				return block > 0 && block < codeLimit;
			}
			long prev = heap.v(node);
			long next = heap.v(node + 1);
			long size = heap.v(node + 2);
			if (negativeSize) {
				size = -size;
			}
			valid = size > 0 && (prev == -1 || heap.v(prev + 1) == node) && (next == -1 || heap.v(next) == node)
					&& (next == -1 || (node + 3 + size) == next);
			if (!valid) {
				walkHeap(0);
			}
			assert size > 0 : "Allocation @ " + ADDRESS.toHex(node + 3 + codeLimit) + " has non-positive SIZE!";
			assert prev == -1 || heap.v(prev + 1) == node : "Allocation @ " + ADDRESS.toHex(node + 3 + codeLimit) + " has bad PREV pointer: "
					+ ADDRESS.toHex(prev + codeLimit);
			assert next == -1 || heap.v(next) == node : "Allocation @ " + ADDRESS.toHex(node + 3 + codeLimit) + " has bad NEXT pointer: "
					+ ADDRESS.toHex(next + codeLimit);
			assert next == -1 || (node + 3 + size) == next : "Allocation @ " + ADDRESS.toHex(node + 3 + codeLimit) + " has bad SIZE: " + size;
		}
		return valid;
	}

	public void memmove(long destination, long source, long count) throws CPUException {
		if (destination < codeLimit) {
			throw new CPUException("Can't memmove into code segment!");
		}
		boolean sourceIsCode = false;
		long d = destination - codeLimit;

		if (source < codeLimit) {
			sourceIsCode = true;
		} else {
			source = source - codeLimit;
		}

		System.arraycopy(sourceIsCode ? code.values() : heap.values(), (int) source, heap.values(), (int) d, (int) count);
	}

	/**
	 * This class runs as a child process of the CPU parent process.
	 */
	public static class ChildProcess extends RecursiveAction {
		CPU cpu;

		public ChildProcess(CPU cpu) {
			this.cpu = cpu;
			this.cpu.process = this;
		}

		@Override
		protected void compute() {
			try {
				cpu.run(Long.MAX_VALUE);
			} catch (Exception e) {
				Utils.fatal("Child process run failed! %s", e.getMessage());
			}
		}
	}

	/**
	 * Clones new CPU object from existing CPU object. The child gets its own
	 * copies of the code, heap, stack and register objects, continues after
	 * the current instruction and has register 0 cleared.
	 *
	 */
	public long fork() throws CPUException {
		try {
			CPU child = new CPU(this, true);
			child.r.set(PC, child.r.v(PC) + 1);
			child.r.set(0, 0);
			ChildProcess process = new ChildProcess(child);
			process.fork();
			return child.getPID();
		} catch (Exception e) {
			Utils.fatal("Child process creation failed! %s", e.getMessage());
			return -1;
		}
	}

	/**
	 * This class runs as a child thread of the CPU parent thread.
	 */
	public static class ChildThread extends Thread {
		CPU cpu;

		public ChildThread(CPU cpu) {
			this.cpu = cpu;
			this.cpu.thread = this;
		}

		@Override
		public void run() {
			try {
				cpu.run(Long.MAX_VALUE);
			} catch (Exception e) {
				Utils.fatal("Child thread run failed! %s", e.getMessage());
			}
		}
	}

	public long thread(long start, long arg) throws CPUException {
		try {
			CPU child = new CPU(this, false);
			// Make code segment and heap segment shared data.
			// Function Invocation
			child.push(arg);
			child.push(0);
			child.push(child.r.v(SF));
			child.r.set(SF, child.r.v(SP));
			child.r.set(PC, start);
			ChildThread thread = new ChildThread(child);
			thread.start();
			return child.getPID();
		} catch (Exception e) {
			Utils.fatal("Child thread creation failed! %s", e.getMessage());
			return -1;
		}
	}

	private static int OPC0 = 0x1;
	private static int OPC1 = 0x2;
	private static int OPC2 = 0x4;
	private static int OPC3 = 0x8;
	private static int OPC4 = 0x10;
	private static int[] opc = new int[] { OPC0, OPC1, OPC2, OPC3, OPC4 };

	private static void checkOpCount(int n, int opc_mask) throws CPUException {
		if ((opc[n] & opc_mask) == 0) {
			throw new CPUException("Illegal number of operands!");
		}
	}

	// Operand types: 1 = constant, 2 = integer register, 3 = floating point
	// register.
	// Condition codes: 0 always, 1 Z set, 2 Z clear, 3 S set, 4 S and Z clear,
	// 5 S clear, 6 S or Z set, 7 O set, 8 O clear, 9 P clear, 10 P set.
	public int run(long cyclesMax) throws Exception {
		int badOperand;
		long pc = 0;
		cycles = 0;
		startClock = System.nanoTime();
		halt = false;
		exitCode = 0;

		if (code == null || codeLimit == 0) {
			throw new Exception("No code loaded!");
		}

		// This is the main instruction execution loop.
		while ((pc = r.v(PC)) > 0 && pc < codeLimit && !halt && cycles < cyclesMax) {
			int opCount;
			ip.decode(code.v(pc));
			opCount = ip.opCount();
			cycles += instructionDuration[ip.code()];
			if (trace) {
				System.out.println();
				System.out.printf(fmtDisassemble, pc, code.v(pc));
				System.out.print(ip.disassemble());
				System.out.println();
			}
			if (slow) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
			}

			// Interesting info for the debugger.
			CPUException.setSourceLocation(objectFilename, pc, ip);

			badOperand = -1;
			switch (ip.code()) {
			case Instruction.NOP:
				// Works as a breakpoint while debugging.
				if (debugger) {
					if (opCount != 0) {
						if (opCount == 2 && ip.opType(1) == Instruction.OTYPE_CONST) {
							System.out.println();
							printPC();
							if (ip.opVal(1) < 0) {
								if (ip.opType(0) == Instruction.OTYPE_REG) {
									walkHeap(r.v(ip.opVal(0)));
								} else if (ip.opType(0) == Instruction.OTYPE_CONST) {
									walkHeap(ip.opVal(0));
								}
							} else {
								if (ip.opType(0) == Instruction.OTYPE_REG) {
									dump(r.v(ip.opVal(0)), ip.opVal(1));
								} else if (ip.opType(0) == Instruction.OTYPE_CONST) {
									dump(ip.opVal(0), ip.opVal(1));
								}
							}
							System.out.println();
						} else {
							System.out.println();
							printPC();
							long operand;
							for (int i = 0; i < 4; ++i) {
								operand = ip.opVal(i);
								if (ip.opType(i) == Instruction.OTYPE_REG) {
									printRegister((int) operand, false);
								} else if (ip.opType(i) == Instruction.OTYPE_FP) {
									printRegister((int) operand, true);
								}
							}
							System.out.println();
						}
					}
				}
				break;
			case Instruction.CLEAR:
				if (opCount == 0) {
					// Clear all registers.
					for (int j = 0; j < 32; ++j) { // initialize all FP
						// registers
						setFP(j, 0.0);
					}
					for (int j = 0; j < SF; ++j) { // initialize all general
						// registers
						setR(j, 0);
					}
				} else {
					// Clear individual registers.
					for (int j = 0; j < 4; ++j) {
						long opvalue = ip.opVal(j);
						if (ip.opType(j) == Instruction.OTYPE_REG) {
							setR(opvalue, 0);
						} else if (ip.opType(j) == Instruction.OTYPE_FP) {
							setFP(opvalue, 0.0);
						}
					}
				}
				break;
			case Instruction.MOVE:
				// Move, optionally conditional with four operands.
				checkOpCount(opCount, OPC2 | OPC3 | OPC4);
				long iv = 0;
				double dv = 0;
				if (opCount == 4) {
					boolean comp = true;

					// Test for various conditions
					switch ((int) ip.opVal(0)) {
					case 0:
						break;
					case 1:
						if (getSR(SR_Z) == 0) {
							comp = false;
						}
						break;
					case 2:
						if (getSR(SR_Z) != 0) {
							comp = false;
						}
						break;
					case 3:
						if (getSR(SR_S) == 0) {
							comp = false;
						}
						break;
					case 4:
						if (getSR(SR_S) != 0 || getSR(SR_Z) != 0) {
							comp = false;
						}
						break;
					case 5:
						if (getSR(SR_S) != 0) {
							comp = false;
						}
						break;
					case 6:
						if (!(getSR(SR_S) != 0 || getSR(SR_Z) != 0)) {
							comp = false;
						}
						break;
					case 7:
						if (getSR(SR_O) == 0) {
							comp = false;
						}
						break;
					case 8:
						if (getSR(SR_O) != 0) {
							comp = false;
						}
						break;
					case 9:
						if (getSR(SR_P) != 0) {
							comp = false;
						}
						break;
					case 10:
						if (getSR(SR_P) == 0) {
							comp = false;
						}
						break;
					default:
						badOperand = 0;
						break;
					}
					if (comp) {
						switch (ip.opType(2)) {
						case Instruction.OTYPE_CONST:
							iv = ip.opVal(2);
							break;
						case Instruction.OTYPE_REG:
							iv = r.v(ip.opVal(2));
							break;
						case Instruction.OTYPE_FP:
							dv = fp.v(ip.opVal(2));
							break;
						default:
							badOperand = 2;
							break;
						}
					} else {
						switch (ip.opType(3)) {
						case Instruction.OTYPE_CONST:
							iv = ip.opVal(3);
							break;
						case Instruction.OTYPE_REG:
							iv = r.v(ip.opVal(3));
							break;
						case Instruction.OTYPE_FP:
							dv = fp.v(ip.opVal(3));
							break;
						default:
							badOperand = 3;
							break;
						}
					}
					switch (ip.opType(1)) {
					case Instruction.OTYPE_REG:
						// A floating point source is added to the integer
						// value.
						if (dv != 0) {
							iv = (long) (iv + dv);
						}
						setR(ip.opVal(1), iv);
						break;
					case Instruction.OTYPE_FP:
						// An integer source is added to the floating point
						// value.
						if (iv != 0) {
							dv = (iv + dv);
						}
						setFP(ip.opVal(1), dv);
						break;
					default:
						badOperand = 1;
						break;
					}
					break;
				}
				switch (ip.opType(1)) {
				case Instruction.OTYPE_CONST:
					iv = ip.opVal(1);
					break;
				case Instruction.OTYPE_REG:
					iv = r.v(ip.opVal(1));
					break;
				case Instruction.OTYPE_FP:
					dv = fp.v(ip.opVal(1));
					break;
				default:
					badOperand = 1;
					break;
				}
				switch (ip.opType(2)) {
				case Instruction.OTYPE_CONST:
					iv = iv + ip.opVal(2);
					break;
				case Instruction.OTYPE_REG:
					iv = iv + r.v(ip.opVal(2));
					break;
				case Instruction.OTYPE_NONE:
					break;
				default:
					badOperand = 2;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG: // Register
					// A floating point source is added to the integer
					// value.
					if (dv != 0) {
						iv = (long) (iv + dv);
					}
					setR(ip.opVal(0), iv);
					break;
				case Instruction.OTYPE_FP:
					// An integer source is added to the floating point
					// value.
					if (iv != 0) {
						dv = (iv + dv);
					}
					setFP(ip.opVal(0), dv);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.LOAD:
				// Can load Integer and real values into registers.
				checkOpCount(opCount, OPC2 | OPC3);
				long address = 0;
				switch (ip.opType(1)) {
				case Instruction.OTYPE_CONST:
					address = ip.opVal(1);
					break;
				case Instruction.OTYPE_REG:
					address = r.v(ip.opVal(1));
					break;
				default:
					badOperand = 1;
					break;
				}
				switch (ip.opType(2)) {
				case Instruction.OTYPE_CONST:
					address = address + ip.opVal(2);
					break;
				case Instruction.OTYPE_REG:
					address = address + r.v(ip.opVal(2));
					break;
				case Instruction.OTYPE_NONE:
					break;
				default:
					badOperand = 2;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG: // Register
					// Load the Integer value located in the memory
					// cell at the address and
					// assign it to the destination register.
					setR(ip.opVal(0), load(address));
					break;
				case Instruction.OTYPE_FP: // Float Register
					// Load the FLOAT value located in the memory
					// cell at the address and
					// assign it to the destination float register.
					setFP(ip.opVal(0), fload(address));
					break;
				default:
					badOperand = 0;
					break;
				}
				cycles -= instructionDuration[Instruction.LOAD];
				break;
			case Instruction.STORE:
				// Can store Integer and real register values at a given
				// address.
				checkOpCount(opCount, OPC2 | OPC3);
				long dest = 0;
				switch (ip.opType(1)) {
				case Instruction.OTYPE_CONST:
					dest = ip.opVal(1);
					break;
				case Instruction.OTYPE_REG:
					dest = r.v(ip.opVal(1));
					break;
				default:
					badOperand = 1;
					break;
				}
				switch (ip.opType(2)) {
				case Instruction.OTYPE_CONST:
					dest = dest + ip.opVal(2);
					break;
				case Instruction.OTYPE_REG:
					dest = dest + r.v(ip.opVal(2));
					break;
				case Instruction.OTYPE_NONE:
					break;
				default:
					badOperand = 2;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_CONST:
					// Stores the Integer constant at the specified
					// address.
					store(dest, ip.opVal(0));
					break;
				case Instruction.OTYPE_REG:
					// Stores the Integer value of the register at the
					// specified address.
					store(dest, r.v(ip.opVal(0)));
					break;
				case Instruction.OTYPE_FP:
					store(dest, fp.v(ip.opVal(0)));
					break;
				default:
					badOperand = 0;
					break;
				}
				cycles -= instructionDuration[Instruction.STORE];
				break;
			case Instruction.POP:
				// Without operands the SR is popped.
				checkOpCount(opCount, OPC0 | OPC1);
				if (opCount == 0) { // Pop SR
					setSR(pop());
					break;
				}
				switch (ip.opType(0)) { // Registers.
				case Instruction.OTYPE_REG:
					// Pops a value from the stack into the register.
					setR(ip.opVal(0), pop());
					break;
				case Instruction.OTYPE_FP:
					// Pops a FLOAT value from the stack into the
					// floating register.
					setFP(ip.opVal(0), fpop());
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.PUSH:
				checkOpCount(opCount, OPC1);
				// Pushes a value onto the stack.
				switch (ip.opType(0)) {
				case Instruction.OTYPE_CONST:
					push(ip.opVal(0));
					break;
				case Instruction.OTYPE_REG:
					push(r.v(ip.opVal(0)));
					break;
				case Instruction.OTYPE_FP:
					push(fp.v(ip.opVal(0)));
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.JUMP:
				// Jump; call also saves the return address and frame.
			case Instruction.CALL:
				checkOpCount(opCount, OPC1 | OPC2 | OPC3);
				boolean comp = true;
				long target;
				int start = 0;
				int cc;

				if (opCount == 1) {
					cc = 0;
				} else {
					cc = (int) ip.opVal(0);
					start = 1;
				}
				// Test for various conditions
				switch (cc) {
				case 0:
					break;
				case 1:
					if (getSR(SR_Z) == 0) {
						comp = false;
					}
					break;
				case 2:
					if (getSR(SR_Z) != 0) {
						comp = false;
					}
					break;
				case 3:
					if (getSR(SR_S) == 0) {
						comp = false;
					}
					break;
				case 4:
					if (getSR(SR_S) != 0 || getSR(SR_Z) != 0) {
						comp = false;
					}
					break;
				case 5:
					if (getSR(SR_S) != 0) {
						comp = false;
					}
					break;
				case 6:
					if (!(getSR(SR_S) != 0 || getSR(SR_Z) != 0)) {
						comp = false;
					}
					break;
				case 7:
					if (getSR(SR_O) == 0) {
						comp = false;
					}
					break;
				case 8:
					if (getSR(SR_O) != 0) {
						comp = false;
					}
					break;
				case 9:
					if (getSR(SR_P) != 0) {
						comp = false;
					}
					break;
				case 10:
					if (getSR(SR_P) == 0) {
						comp = false;
					}
					break;
				default:
					badOperand = 0;
					break;
				}

				if (comp) {
					// Branch to the address
					target = 0;
					for (int j = start; j < opCount; ++j) {
						switch (ip.opType(j)) {
						case Instruction.OTYPE_CONST:
							target = target + ip.opVal(j);
							break;
						case Instruction.OTYPE_REG:
							target = target + r.v(ip.opVal(j));
							break;
						case Instruction.OTYPE_NONE:
							break;
						default:
							badOperand = j;
							break;
						}
					}
					if (ip.code() == Instruction.CALL) {
						push(r.v(PC) + 1); // next instruction after this
						// instruction.
						// Save the frame pointer of the caller.
						push(r.v(SF));
						r.set(SF, r.v(SP));
					}
					// Set next PC to target.
					// -1 to Note: end-of-loop incrementing of PC.
					r.set(PC, target - 1);
				}
				break;
			case Instruction.RETURN:
				// Return from call.
				checkOpCount(opCount, OPC0);
				r.set(SP, r.v(SF));
				// Reset FP.
				r.set(SF, pop());
				r.set(PC, pop() - 1);
				// -1 to Note: end-of-loop incrementing of PC.
				if (r.v(PC) <= 0) {
					halt = true;
				}
				break;
			case Instruction.INTERRUPT:
				// Interrupt dispatched to the interrupt handlers.
				long time0 = System.nanoTime();
				checkOpCount(opCount, OPC1);
				int portNumber = 0;
				switch (ip.opType(0)) {
				case Instruction.OTYPE_CONST:
					portNumber = (int) ip.opVal(0);
					break;
				case Instruction.OTYPE_REG:
					portNumber = (int) r.v(ip.opVal(0));
					break;
				default:
					badOperand = 0;
					break;
				}
				boolean ok = interruptHandler.dispatch(portNumber);
				totalSystemTime += System.nanoTime() - time0;
				if (!ok) {
					throw new CPUException("Illegal interrupt " + portNumber + "!");
				}
				break;
			case Instruction.STOP:
				// Immediate shutdown of the CPU.
				checkOpCount(opCount, OPC0);
				halt = true;
				break;
			case Instruction.NEG:
				// Swaps the sign of the data value in a register.
				checkOpCount(opCount, OPC1);
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0),
							-r.v(ip.opVal(0)));
					break;
				case Instruction.OTYPE_FP:
					fp.set(ip.opVal(0), -fp.v(ip.opVal(0)));
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.ADD:
				checkOpCount(opCount, OPC2 | OPC3);
				// Add values from the last two operands, and assign the
				// result to the first operand.
				iv = 0;
				dv = 0;
				int j = opCount - 2;
				switch (ip.opType(j)) {
				case Instruction.OTYPE_CONST:
					iv = iv + ip.opVal(j);
					break;
				case Instruction.OTYPE_REG:
					iv = iv + r.v(ip.opVal(j));
					break;
				case Instruction.OTYPE_FP:
					dv = dv + fp.v(ip.opVal(j));
					break;
				default:
					badOperand = j;
					break;
				}
				switch (ip.opType(j + 1)) {
				case Instruction.OTYPE_CONST:
					iv = iv + ip.opVal(j + 1);
					break;
				case Instruction.OTYPE_REG:
					iv = iv + r.v(ip.opVal(j + 1));
					break;
				case Instruction.OTYPE_FP:
					dv = dv + fp.v(ip.opVal(j + 1));
					break;
				default:
					badOperand = j + 1;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG: // Register
					// Assign a destination register, an Integer value that
					// is the sum of the operands.
					setR(ip.opVal(0), dv != 0 ? (long) (dv + iv) : iv);
					break;
				case Instruction.OTYPE_FP:
					// Float Register
					// Assigns a destination float register, a FLOAT value
					// that is the sum of the operands.
					setFP(ip.opVal(0), dv + iv);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.SUB:
				// Subtract the last operand from the one before it and
				// save in the destination (operand 0).
				checkOpCount(opCount, OPC2 | OPC3);
				iv = 0;
				dv = 0;
				j = opCount - 2;
				switch (ip.opType(j)) {
				case Instruction.OTYPE_CONST:
					iv = iv + ip.opVal(j);
					break;
				case Instruction.OTYPE_REG:
					iv = iv + r.v(ip.opVal(j));
					break;
				case Instruction.OTYPE_FP:
					dv = dv + fp.v(ip.opVal(j));
					break;
				default:
					badOperand = j;
					break;
				}
				switch (ip.opType(j + 1)) {
				case Instruction.OTYPE_CONST:
					iv = iv - ip.opVal(j + 1);
					break;
				case Instruction.OTYPE_REG:
					iv = iv - r.v(ip.opVal(j + 1));
					break;
				case Instruction.OTYPE_FP:
					dv = dv - fp.v(ip.opVal(j + 1));
					break;
				default:
					badOperand = j + 1;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG: // Register
					// Assign a destination register, an Integer value
					// that is the difference of the operands.
					setR(ip.opVal(0), dv != 0 ? (long) (iv + dv) : iv);
					break;
				case Instruction.OTYPE_FP:
					// Float Register
					// Assigns a destination float register, a FLOAT value
					// that is the difference of the operands.
					setFP(ip.opVal(0), iv + dv);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.MULT:
				checkOpCount(opCount, OPC2 | OPC3);
				// Multiply the last two operands and
				// store the result in the destination (operand 0).
				// Inititialize to one
				iv = 1;
				dv = 1;
				j = opCount - 2;
				switch (ip.opType(j)) {
				case Instruction.OTYPE_CONST:
					iv = iv * ip.opVal(j);
					break;
				case Instruction.OTYPE_REG:
					iv = iv * r.v(ip.opVal(j));
					break;
				case Instruction.OTYPE_FP:
					dv = dv * fp.v(ip.opVal(j));
					break;
				default:
					badOperand = j;
					break;
				}
				switch (ip.opType(j + 1)) {
				case Instruction.OTYPE_CONST:
					iv = iv * ip.opVal(j + 1);
					break;
				case Instruction.OTYPE_REG:
					iv = iv * r.v(ip.opVal(j + 1));
					break;
				case Instruction.OTYPE_FP:
					dv = dv * fp.v(ip.opVal(j + 1));
					break;
				default:
					badOperand = j + 1;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG: // Register
					// Assign a destination register, an Integer value
					// that is the product of the operands.
					setR(ip.opVal(0), dv != 1 ? (long) (iv * dv) : iv);
					break;
				case Instruction.OTYPE_FP:
					// Float Register
					// Assigns a destination float register, a FLOAT value
					// that is the product of the operands.
					setFP(ip.opVal(0), iv * dv);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.DIV:
				checkOpCount(opCount, OPC1 | OPC2 | OPC3 | OPC4);
				// Divides the second last operand by the last operand and
				// stores the quotient in operand 0 (and the remainder in
				// operand 1 when there are four operands).
				long iv1 = 1;
				double dv1 = 1;
				long iv2 = 1;
				double dv2 = 1;

				j = opCount - 2;
				if (j >= 0) {
					switch (ip.opType(j)) {
					case Instruction.OTYPE_CONST:
						iv1 = ip.opVal(j);
						break;
					case Instruction.OTYPE_REG:
						iv1 = r.v(ip.opVal(j));
						break;
					case Instruction.OTYPE_FP:
						dv1 = fp.v(ip.opVal(j));
						break;
					default:
						badOperand = j;
						break;
					}
				}
				switch (ip.opType(j + 1)) {
				case Instruction.OTYPE_CONST:
					iv2 = ip.opVal(j + 1);
					break;
				case Instruction.OTYPE_REG:
					iv2 = r.v(ip.opVal(j + 1));
					break;
				case Instruction.OTYPE_FP:
					dv2 = fp.v(ip.opVal(j + 1));
					break;
				default:
					badOperand = j + 1;
					break;
				}

				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					// Destination is INTEGER register.
					setR(ip.opVal(0), (dv1 != 1 || dv2 != 1) ? (long) ((iv1 * dv1) / (iv2 * dv2)) : iv1 / iv2);
					break;
				case Instruction.OTYPE_FP:
					// Destination is floating point register.
					setFP(ip.opVal(0), (iv1 * dv1) / (iv2 * dv2));
					break;
				default:
					badOperand = 0;
					break;
				}
				if (opCount == 4) {
					switch (ip.opType(1)) {
					case Instruction.OTYPE_REG:
						setR(ip.opVal(1), iv1 % iv2);
						break;
					default:
						badOperand = 1;
						break;
					}
				}
				break;
			case Instruction.COMPLIMENT:
				checkOpCount(opCount, OPC1);
				if (ip.opType(0) == Instruction.OTYPE_REG) {
					// INT
					setR(ip.opVal(0),
							~r.v(ip.opVal(0)));
				} else {
					badOperand = 0;
				}
				break;
			case Instruction.AND:
				checkOpCount(opCount, OPC2 | OPC3);
				// Bitwise ANDs two operands and
				// saves the result in the destination register.
				iv = 0;
				j = opCount - 2;
				switch (ip.opType(j)) {
				case Instruction.OTYPE_REG:
					iv = r.v(ip.opVal(j));
					break;
				default:
					badOperand = j;
					break;
				}
				switch (ip.opType(j + 1)) {
				case Instruction.OTYPE_CONST:
					iv = iv & ip.opVal(j + 1);
					break;
				case Instruction.OTYPE_REG:
					iv = iv & r.v(ip.opVal(j + 1));
					break;
				default:
					badOperand = j + 1;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0), iv);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.OR:
				checkOpCount(opCount, OPC2 | OPC3);
				// Bitwise ORs two operands and
				// saves the result in the destination register.
				iv = 0;
				j = opCount - 2;
				switch (ip.opType(j)) {
				case Instruction.OTYPE_REG:
					iv = r.v(ip.opVal(j));
					break;
				default:
					badOperand = j;
					break;
				}
				switch (ip.opType(j + 1)) {
				case Instruction.OTYPE_CONST:
					iv = iv | ip.opVal(j + 1);
					break;
				case Instruction.OTYPE_REG:
					iv = iv | r.v(ip.opVal(j + 1));
					break;
				default:
					badOperand = j + 1;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0), iv);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.XOR:
				checkOpCount(opCount, OPC2 | OPC3);
				// Bitwise EXORs two operands and
				// saves the result in the destination register.
				iv = 0;
				j = opCount - 2;
				switch (ip.opType(j)) {
				case Instruction.OTYPE_REG:
					iv = r.v(ip.opVal(j));
					break;
				default:
					badOperand = j;
					break;
				}
				switch (ip.opType(j + 1)) {
				case Instruction.OTYPE_CONST:
					iv = iv ^ ip.opVal(j + 1);
					break;
				case Instruction.OTYPE_REG:
					iv = iv ^ r.v(ip.opVal(j + 1));
					break;
				default:
					badOperand = j + 1;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0), iv);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.TEST: // single argument.
				// Set the status register from a register value.
				checkOpCount(opCount, OPC1);
				if (ip.opType(0) == Instruction.OTYPE_REG) {
					setSR(r.v(ip.opVal(0)));
				} else if (ip.opType(0) == Instruction.OTYPE_FP) {
					setSR(fp.v(ip.opVal(0)));
				} else {
					badOperand = 0;
				}
				break;
			case Instruction.COMPARE:
				checkOpCount(opCount, OPC2);
				// Set the status register from the difference of the two
				// operands.
				iv = 0;
				dv = 0;
				switch (ip.opType(0)) {
				case Instruction.OTYPE_CONST:
					iv = ip.opVal(0);
					break;
				case Instruction.OTYPE_REG:
					iv = r.v(ip.opVal(0));
					break;
				case Instruction.OTYPE_FP:
					dv = fp.v(ip.opVal(0));
					break;
				default:
					badOperand = 0;
					break;
				}
				switch (ip.opType(1)) {
				case Instruction.OTYPE_CONST:
					iv = iv - ip.opVal(1);
					break;
				case Instruction.OTYPE_REG:
					iv = iv - r.v(ip.opVal(1));
					break;
				case Instruction.OTYPE_FP:
					dv = dv - fp.v(ip.opVal(1));
					break;
				default:
					badOperand = 1;
					break;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_CONST:
					setSR(iv);
					break;
				case Instruction.OTYPE_REG:
					setSR(iv);
					break;
				case Instruction.OTYPE_FP:
					setSR(dv);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.LSHIFT:
				// Shift left by specified amount.
				checkOpCount(opCount, OPC2 | OPC3);
				long input = 0;
				int amount = 0;
				int op = opCount - 2;
				switch (ip.opType(op)) {
				case Instruction.OTYPE_REG:
					input = r.v(ip.opVal(op));
					break;
				default:
					badOperand = op;
					break;
				}
				switch (ip.opType(op + 1)) {
				case Instruction.OTYPE_CONST:
					amount = (int) ip.opVal(op + 1);
					break;
				case Instruction.OTYPE_REG:
					amount = (int) r.v(ip.opVal(op + 1));
					break;
				default:
					badOperand = op + 1;
					break;
				}
				long result;
				// Java masks shift distances, so large shifts are handled
				// explicitly.
				if (amount >= 64) {
					result = 0;
				} else {
					result = input << amount;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0), result);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.RSHIFT:
				// Shift right by specified amount - zero fill.
				checkOpCount(opCount, OPC2 | OPC3);
				input = 0;
				amount = 0;
				op = opCount - 2;
				switch (ip.opType(op)) {
				case Instruction.OTYPE_REG:
					input = r.v(ip.opVal(op));
					break;
				default:
					badOperand = op;
					break;
				}
				switch (ip.opType(op + 1)) {
				case Instruction.OTYPE_CONST:
					amount = (int) ip.opVal(op + 1);
					break;
				case Instruction.OTYPE_REG:
					amount = (int) r.v(ip.opVal(op + 1));
					break;
				default:
					badOperand = op + 1;
					break;
				}
				if (amount >= 64) {
					result = 0;
				} else {
					result = input >>> amount;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0), result);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.ARSHIFT:
				// Shift right by specified amount - sign extend.
				checkOpCount(opCount, OPC2 | OPC3);
				input = 0;
				amount = 0;
				op = opCount - 2;
				switch (ip.opType(op)) {
				case Instruction.OTYPE_REG:
					input = r.v(ip.opVal(op));
					break;
				default:
					badOperand = op;
					break;
				}
				switch (ip.opType(op + 1)) {
				case Instruction.OTYPE_CONST:
					amount = (int) ip.opVal(op + 1);
					break;
				case Instruction.OTYPE_REG:
					amount = (int) r.v(ip.opVal(op + 1));
					break;
				default:
					badOperand = op + 1;
					break;
				}
				if (amount >= 64) {
					result = 0;
				} else {
					result = input >> amount;
				}
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0), result);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.LROTATE:
				// Rotate left specified amount - circular.
				checkOpCount(opCount, OPC2 | OPC3);
				input = 0;
				amount = 0;
				op = opCount - 2;
				switch (ip.opType(op)) {
				case Instruction.OTYPE_REG:
					input = r.v(ip.opVal(op));
					break;
				default:
					badOperand = op;
					break;
				}
				switch (ip.opType(op + 1)) {
				case Instruction.OTYPE_CONST:
					amount = (int) ip.opVal(op + 1);
					break;
				case Instruction.OTYPE_REG:
					amount = (int) r.v(ip.opVal(op + 1));
					break;
				default:
					badOperand = op + 1;
					break;
				}
				result = Long.rotateLeft(input, amount);
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0), result);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.RROTATE:
				// Rotate right specified amount - circular.
				checkOpCount(opCount, OPC2 | OPC3);
				input = 0;
				amount = 0;
				op = opCount - 2;
				switch (ip.opType(op)) {
				case Instruction.OTYPE_REG:
					input = r.v(ip.opVal(op));
					break;
				default:
					badOperand = op;
					break;
				}
				switch (ip.opType(op + 1)) {
				case Instruction.OTYPE_CONST:
					amount = (int) ip.opVal(op + 1);
					break;
				case Instruction.OTYPE_REG:
					amount = (int) r.v(ip.opVal(op + 1));
					break;
				default:
					badOperand = op + 1;
					break;
				}
				result = Long.rotateRight(input, amount);
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					setR(ip.opVal(0), result);
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.INPUT:
				// Input to a register from an I/O port.
				checkOpCount(opCount, OPC3);
				iv = 0;
				int ioPort = -1;
				switch (ip.opType(2)) {
				case Instruction.OTYPE_CONST:
					ioPort = (int) ip.opVal(2);
					break;
				case Instruction.OTYPE_REG:
					ioPort = (int) r.v(ip.opVal(2));
					break;
				default:
					badOperand = 2;
					break;
				}
				// Operand 1 determines the size of the data item
				// which is read
				// (char, byte, short, int, long or double).
				PortHandler iop = getPortHandler(ioPort);
				iop.port(ioPort);
				switch (ip.opType(0)) {
				case Instruction.OTYPE_REG:
					// Operand 0 is assigned the value of the selected size
					// read from the selected port.
					switch ((int) ip.opVal(1)) {
					case 0:
						setR(ip.opVal(0), iop.readChar());
						break;
					case 1: // Register 1 byte only.
						setR(ip.opVal(0), iop.read());
						break;
					case 2: // Register 2 bytes only.
						setR(ip.opVal(0),
								iop.readShort());
						break;
					case 4: // Register 4 bytes only.
						setR(ip.opVal(0),
								iop.readInt());
						break;
					case 8: // Register 8 bytes only.
						setR(ip.opVal(0),
								iop.readLong());
						break;
					default:
						badOperand = 1;
						break;
					}
					break;
				case Instruction.OTYPE_FP:
					switch ((int) ip.opVal(1)) {
					case 8: // Register 8 bytes only.
						setFP(ip.opVal(0),
								iop.readDouble());
						break;
					default:
						badOperand = 1;
						break;
					}
					break;
				default:
					badOperand = 0;
					break;
				}
				break;
			case Instruction.OUTPUT:
				// Output to an I/O port.
				checkOpCount(opCount, OPC3);
				portNumber = -1;
				long val = 0;
				double dval = 0;
				switch (ip.opType(1)) {
				case Instruction.OTYPE_CONST:
					portNumber = (int) ip.opVal(1);
					break;
				case Instruction.OTYPE_REG:
					portNumber = (int) r.v(ip.opVal(1));
					break;
				default:
					badOperand = 1;
					break;
				}
				iop = getPortHandler(portNumber);
				iop.port(portNumber);
				// Operand 0 selects the size of the data item written.
				switch (ip.opType(2)) {
				case Instruction.OTYPE_CONST:
					val = ip.opVal(2);
					switch ((int) ip.opVal(0)) {
					case 0: // Store only 1 character.
						iop.writeChar((char) val);
						break;
					case 1: // Store only 1 byte.
						iop.write((byte) (val & 0xff));
						break;
					case 2: // Store only 2 bytes.
						iop.write((short) (val & 0xffff));
						break;
					case 4: // Store only 4 bytes.
						iop.write((int) val);
						break;
					case 8: // Store all 8 bytes.
						iop.write(val);
						break;
					default:
						break;
					}
					break;
				case Instruction.OTYPE_REG:
					switch ((int) ip.opVal(0)) {
					case 0: // Store only 1 character.
						iop.writeChar((int) r.v(ip.opVal(2)));
						break;
					case 1: // Store only 1 byte.
						iop.write((byte) (r.v(ip.opVal(2)) & 0xff));
						break;
					case 2: // Store only 2 bytes.
						iop.write((short) (r.v(ip.opVal(2)) & 0xffff));
						break;
					case 4: // Store only 4 bytes.
						iop.write((int) r.v(ip.opVal(2)));
						break;
					case 8: // Store all 8 bytes.
						iop.write(r.v(ip.opVal(2)));
						break;
					default:
						badOperand = 0;
						break;
					}
					break;
				case Instruction.OTYPE_FP:
					switch ((int) ip.opVal(0)) {
					case 8: // Floating point 8 bytes.
						iop.write(fp.v(ip.opVal(2)));
						break;
					default:
						// Floating point values can only be written as
						// 8 bytes.
						badOperand = 0;
						break;
					}
					break;
				default:
					badOperand = 2;
					break;
				}
				break;
			case Instruction.PACK:
				// Pack the low 16 bits of two registers, or the low 8 bits
				// of four registers, into the first register.
				checkOpCount(opCount, OPC2 | OPC4);
				if (opCount == 2) {
					setR(ip.opVal(0), ((r.v(ip.opVal(0)) & 0xFFFF) << 16) | (r.v(ip.opVal(1)) & 0xFFFF));
				} else if (opCount == 4) {
					setR(ip.opVal(0), ((r.v(ip.opVal(0)) & 0xFF) << 24) | ((r.v(ip.opVal(1)) & 0xFF) << 16)
							| ((r.v(ip.opVal(2)) & 0xFF) << 8) | (r.v(ip.opVal(3)) & 0xFF));
				}
				break;
			case Instruction.UNPACK:
				// Unpack the first register into two 16 bit or four 8 bit
				// values.
				checkOpCount(opCount, OPC2 | OPC4);
				val = r.v(ip.opVal(0));
				if (opCount == 2) {
					setR(ip.opVal(1), val & 0xFFFF); // low 16 bits
					setR(ip.opVal(0), (val >> 16) & 0xFFFF); // high 16 bits
				} else if (opCount == 4) {
					setR(ip.opVal(3), val & 0xFF); // low 8 bits
					setR(ip.opVal(2), (val >> 8) & 0xFF);
					setR(ip.opVal(1), (val >> 16) & 0xFF);
					setR(ip.opVal(0), (val >> 24) & 0xFF);
				}
				break;
			case Instruction.CAS: // compare and swap
				checkOpCount(opCount, OPC3 | OPC4);
				long memAddr = 0;
				long oldVal = 0;
				long newVal = 0;
				switch (ip.opType(2)) {
				case Instruction.OTYPE_CONST:
					memAddr = ip.opVal(2);
					break;
				case Instruction.OTYPE_REG:
					memAddr = r.v(ip.opVal(2));
					break;
				default:
					badOperand = 2;
					break;
				}
				switch (ip.opType(3)) {
				case Instruction.OTYPE_NONE:
					break;
				case Instruction.OTYPE_CONST:
					memAddr = memAddr + ip.opVal(3);
					break;
				case Instruction.OTYPE_REG:
					memAddr = memAddr + r.v(ip.opVal(3));
					break;
				default:
					badOperand = 3;
					break;
				}
				switch (ip.opType(1)) {
				case Instruction.OTYPE_CONST:
					newVal = ip.opVal(1);
					break;
				case Instruction.OTYPE_REG:
					newVal = r.v(ip.opVal(1));
					break;
				case Instruction.OTYPE_FP:
					newVal = INTEGER.fromDouble(fp.v(ip.opVal(1)));
					break;
				default:
					badOperand = 1;
					break;
				}
				// The first operand is the value to be tested
				// against the value in memory.
				switch (ip.opType(0)) {
				case Instruction.OTYPE_CONST:
					oldVal = ip.opVal(0);
					break;
				case Instruction.OTYPE_REG:
					oldVal = r.v(ip.opVal(0));
					break;
				case Instruction.OTYPE_FP:
					oldVal = INTEGER.fromDouble(fp.v(ip.opVal(0)));
					break;
				default:
					badOperand = 0;
					break;
				}
				// Store the new value if memory holds the old value;
				// register 0 is set to -1 on success and 0 on failure.
				synchronized (memAddr < codeLimit ? code : heap) {
					if (load(memAddr) != oldVal) {
						setR(0, 0);
					} else {
						store(memAddr, newVal);
						setR(0, -1);
					}
				}
				cycles -= instructionDuration[Instruction.CAS];
				break;
			case Instruction.ENDIAN:
				// Set the byte order of a port.
				checkOpCount(opCount, OPC2);
				ioPort = -1;
				long bigEndian = 0;
				switch (ip.opType(0)) {
				case Instruction.OTYPE_CONST:
					ioPort = (int) ip.opVal(0);
					break;
				case Instruction.OTYPE_REG:
					ioPort = (int) r.v(ip.opVal(0));
					break;
				default:
					badOperand = 0;
					break;
				}
				iop = getPortHandler(ioPort);
				iop.port(ioPort);
				switch (ip.opType(1)) {
				case Instruction.OTYPE_CONST:
					bigEndian = (int) ip.opVal(1);
					break;
				case Instruction.OTYPE_REG:
					bigEndian = (int) r.v(ip.opVal(1));
					break;
				default:
					badOperand = 1;
					break;
				}
				iop.setBigEndian(bigEndian != 0);
				break;
			}

			if (badOperand > -1) {
				throw new CPUException("Illegal operand " + (badOperand + 1) + "!");
			}

			r.set(PC, r.v(PC) + 1);
			// end while loop
		}

		if (halt) {
			if (verbose) {
				System.out.printf("\nThread %d Halted!\n", getPID());
			}
		} else {
			if (cyclesMax <= cycles) {
				System.out.print("\nExecution exceeded allowed number of cycles.  Program not complete!\n");
			} else if (r.v(PC) <= 0 || r.v(PC) >= codeLimit) {
				throw new CPUException("Illegal PC @ " + formatAddress(r.v(PC)));
			} else {
				Utils.fatal("Program terminated abnormally!");
			}
		}
		return exitCode;
	}

	/**
	 * User requests CPU stack and heap to be dumped out.
	 *
	 */
	public void dump(long startInput, long countInput) throws CPUException {
		if (countInput < 0) {
			throw new CPUException("Debug dump count must be positive.");
		}

		long start = startInput;
		long count = countInput;
		if (start >= 0) {
			// Normal start/count operation.
			if ((start + count) >= heapLimit) {
				count = heapLimit - start;
			} else if (start < codeLimit && (start + count) >= codeLimit) {
				count = codeLimit - start;
			}
		} else {
			// Negative start is used for dumping the top n elements of the
			// stack.
			if (start + count > 0) {
				start = -count;
			}
		}
		System.out.println("\nDumping " + count + " words from " + start + "...");
		int perLine = 4;
		for (long i = 0; i < count; ++i) {
			if (i % perLine == 0) {
				if (i != 0) {
					System.out.println();
				}
				System.out.print(formatAddress(start));
				System.out.print(":");
			}
			System.out.print(' ');
			System.out.print(formatWord(load(start)));
			start = start + 1;
		}
		System.out.println();
	}

	/**
	 * Allocate a block of heap memory and store a copy of the string in it.
	 *
	 */
	public long allocString(String s) throws CPUException {
		assert (s != null) : "allocString() argument can not be null!";
		long block = alloc(s.length() + 1);
		if (block != 0) {
			toCharArray(block, s);
		}
		return block;
	}

	/**
	 * Convert pointer to USER string into STRING to return to Java program.
	 *
	 */
	public String convertString(long address) throws CPUException {
		// First word before memory page is the Size of memory page.
		int size = (int) load(address - 1);
		StringBuilder sb = new StringBuilder(size);
		long i = 0;
		while (((i = load(address++)) != 0) && size-- > 0) {
			sb.appendCodePoint((int) i);
		}
		return sb.toString();
	}

	/**
	 * Copies contents of Java String object into the specified memory block.
	 *
	 */
	public void toCharArray(long block, String s) throws CPUException {
		if (!validAllocation(block)) {
			throw new CPUException("CPU.toCharArray() memory block is invalid!");
		}
		// First word before memory page is the size of memory page.
		long size = load(block - 1);
		int[] a = s.codePoints().toArray();
		int aSize = a.length;
		if (size < aSize + 1) {
			throw new CPUException("Memory block not large enough for string! " + size + " vs " + (aSize + 1) + " needed.");
		}
		for (int i = 0; i < aSize; ++i) {
			store(block++, a[i]);
		}
		// End the string.
		store(block, 0);
	}

	private static final Pattern reInstructionConfig = Pattern.compile("(\\w+):\\s*(\\d+)");

	/**
	 * Load instruction duration times from a resource with lines of the form
	 * "name: cycles".
	 */
	public void loadInstructionDuration(String filename) {
		URL url = getClass().getResource(filename);
		if (url != null) {
			try (InputStream in = url.openStream()) {
				for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
					Matcher m;
					if (!line.isBlank() && (m = reInstructionConfig.matcher(line)).find()) {
						String opName = m.group(1);
						int duration = Integer.parseInt(m.group(2));
						Long opCode = Instruction.getOpCode(opName);
						if (opCode != null && opCode >= 0 && opCode < instructionDuration.length) {
							instructionDuration[opCode.intValue()] = duration;
						}
					}
				}
			} catch (Exception e) {
				System.out.println(filename + " was not loaded!");
			}
		} else {
			System.out.println(filename + " was not found!");
		}
	}
}
