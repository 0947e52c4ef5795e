/*
 * Contract for the link between a node and its peer: connect, send serialized requests and get
 * replies as futures, and move byte streams keyed by correlation id. Being AutoCloseable, it can
 * be shut down in a try-with-resources block.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

public interface NodeTransport extends AutoCloseable {

    Future<Void> connect() throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Both request and reply are raw bytes, so serialization stays with the caller; the reply
     * arrives when the returned future completes.
     */
    Future<byte[]> execute(byte[] serializedRequest) throws IOException, InterruptedException, ExecutionException, TransportException;

    void setAsyncCallback(AsyncCallback asyncCallback);

    void connectAsync(ObjectNode configuration) throws IOException;

    void sendStream(String correlationId, ByteSource inputStream) throws StreamAlreadyRegisteredException, StreamSendException, ExecutionException;

    EndPointId getOwnEndpointId();

    /**
     * Received bytes are written to the given stream; the future marks completion.
     */
    Future<Void> receiveStream(String correlationId, OutputStream outputStream);

    boolean isConnected();

    void setNodeClient(Object nodeClient);

}
