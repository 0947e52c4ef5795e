/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package nl.garririo.backplanepublic.common.library;

public class InvalidEndPointException
extends Exception {

	private static final long serialVersionUID = 7627402114367374656L;

	public InvalidEndPointException(String message) {
		super(message);
	}
}
