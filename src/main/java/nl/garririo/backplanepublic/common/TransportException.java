/*
 * Checked exception that carries a message only.
 */
package nl.garririo.backplanepublic.common;

public class TransportException extends Exception {

	public TransportException(String msg) {
		super(msg);
	}
	
}
