package DorneRo;

/**
 * Services the int instruction.
 *
 * <p>
 * CPU.setInterruptHandler chains handlers: an interrupt number that a handler
 * does not serve goes on to its super handler.
 * </p>
 **/
public interface InterruptHandler {
	/**
	 * Set the handler that gets the interrupt numbers this one does not serve.
	 */
	void setSuperHandler(InterruptHandler superHandler);

	/**
	 * Serve the interrupt, returning false when neither this handler nor its
	 * super handlers serve it.
	 */
	boolean dispatch(int number) throws CPUException, InterruptedException;
}
