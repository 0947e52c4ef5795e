/*
 * Checked exception raised when a stream key is taken; StreamManager puts the key, or the existing
 * file path, in the message.
 */
package nl.garririo.backplanepublic.common;

public class StreamAlreadyRegisteredException extends Exception {

	public StreamAlreadyRegisteredException(String msg) {
		super(msg);
	}
}
