/*
 * Checked exception with a message only, declared by StreamManager's backup and download-link
 * methods.
 */
package nl.garririo.backplanepublic.common;

public class StreamBackupException extends Exception {

	public StreamBackupException(String msg) {
		super(msg);
	}

}
