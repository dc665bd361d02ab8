/*
 * Error found while preprocessing or assembling a source line. getMessage() is the message alone;
 * toString() adds the file, the line number and the source text, as the loaders print it.
 */
package DorneRo;

public class AssemblerException extends Exception {
    private final String file;
    private final int line;
    private final String text;

    public AssemblerException(String file, int line, String text, String message) {
        this(file, line, text, message, null);
    }

    public AssemblerException(String file, int line, String text, String message, Exception cause) {
        super(message, cause);
        this.file = file;
        this.line = line;
        this.text = text;
    }

    public String toString() {
        // For example: AssemblerException @ hello.asm(3): Unknown instruction foo
        //                  foo r1
        return getClass().getSimpleName() + " @ " + file + "(" + line + "): " + getMessage()
            + (text == null ? "" : "\n\t" + text);
    }
}
