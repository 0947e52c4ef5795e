/*
 * Makes any exception the cause of an IOException, so it can pass through methods that declare
 * only I/O failures.
 */
package nl.garririo.backplanepublic.common;

import java.io.IOException;

public class StreamSendException extends IOException {

	public StreamSendException(Exception e) {
		super(e);
	}

}
