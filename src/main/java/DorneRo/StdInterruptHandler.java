package DorneRo;

/**
 * The standard services of the int instruction.
 *
 * <p>
 * Arguments are taken from r0, r1 and r2, and a result is left in r0:
 * 0 exit, 1 alloc, 2 realloc, 3 free, 4 memclear, 5 memmove, 6 fork,
 * 7 thread, 8 join, 9 pid, 10 argc, 11 argv.
 * </p>
 **/
public class StdInterruptHandler implements InterruptHandler {
	private final CPU cpu;
	private InterruptHandler superHandler;

	public StdInterruptHandler(CPU cpu) {
		this.cpu = cpu;
	}

	@Override
	public void setSuperHandler(InterruptHandler superHandler) {
		this.superHandler = superHandler;
	}

	@Override
	public boolean dispatch(int number) throws CPUException, InterruptedException {
		INTEGER_ARRAY r = cpu.r;
		switch (number) {
		case 0: // exit(code)
			cpu.exit((int) r.v(0));
			break;
		case 1: // alloc(words)
			cpu.setR(0, cpu.alloc(r.v(0)));
			break;
		case 2: // realloc(block, words)
			cpu.setR(0, cpu.realloc(r.v(0), r.v(1)));
			break;
		case 3: // free(block)
			cpu.free(r.v(0));
			break;
		case 4: // memclear(address, count)
			cpu.memclear(r.v(0), r.v(1));
			break;
		case 5: // memmove(destination, source, count)
			cpu.memmove(r.v(0), r.v(1), r.v(2));
			break;
		case 6: // fork(): the child continues with r0 = 0
			cpu.setR(0, cpu.fork());
			break;
		case 7: // thread(start address, argument)
			cpu.setR(0, cpu.thread(r.v(0), r.v(1)));
			break;
		case 8: // join(pid): wait until the child has ended
			CPU child = CPU.getChildCPU((int) r.v(0));
			if (child.getThread() != null) {
				child.getThread().join();
			} else if (child.getProcess() != null) {
				child.getProcess().join();
			}
			break;
		case 9: // pid()
			cpu.setR(0, cpu.getPID());
			break;
		case 10: // argc()
			cpu.setR(0, cpu.getCommandLineCount());
			break;
		case 11: // argv(index): a heap copy of the argument, 0 where there is none
			String arg = cpu.getCommandLineArg((int) r.v(0));
			cpu.setR(0, arg == null ? 0 : cpu.allocString(arg));
			break;
		default:
			return superHandler != null && superHandler.dispatch(number);
		}
		return true;
	}
}
