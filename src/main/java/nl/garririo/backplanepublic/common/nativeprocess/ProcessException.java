/*
 * Checked exception that carries only a message; waitForProcess throws it when no process was
 * acquired.
 */
package nl.garririo.backplanepublic.common.nativeprocess;

public class ProcessException extends Exception {
    public ProcessException(String message) {
        super(message);
    }
}
