/*
 * Checked exception with a message; ResponseRouterInterface.register declares it.
 */
package nl.garririo.backplanepublic.common.library;

public class ResponseRouterException
extends Exception {

	public ResponseRouterException(String message) {
		super(message);
	}
}
