/*
 * Declares a client stream-transfer contract: streams keyed by an id are uploaded from a
 * ByteSource or downloaded into an OutputStream, each returning a Future, plus a separate connect
 * step.
 */
package nl.garririo.backplanepublic.client;

import com.google.common.io.ByteSource;

import java.io.OutputStream;
import java.util.concurrent.Future;

import nl.garririo.backplanepublic.common.StreamSendException;

public interface UploaderDownloader {

	public Future<Void> sendStream(String streamId, ByteSource byteSource) throws StreamSendException; // Uploading stream to Server.

	public Future<Void> receiveStream(String streamId, OutputStream ostream); // Download stream from server.

	public void connect() throws Exception;

}
