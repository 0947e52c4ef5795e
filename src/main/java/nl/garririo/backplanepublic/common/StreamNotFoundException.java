/*
 * Checked exception thrown when a stream key is not registered, or when a timed wait for it runs
 * out.
 */
package nl.garririo.backplanepublic.common;

public class StreamNotFoundException extends Exception {
	private static final long serialVersionUID = 8284353915027757305L;

	public StreamNotFoundException(String msg) {
		super(msg);
	}

}
