/*
 * Thrown by the #abort directive; the loaders catch it, print it and stop reading the file.
 */
package DorneRo;

public class AssemblerAbort extends AssemblerException {
    public AssemblerAbort(String file, int line, String text, String message) {
        super(file, line, text, message);
    }
}
