/*
 * Client transport that sends requests as HTTP/2 POSTs through a Jetty HttpClient and opens a
 * separate ws or wss channel for asynchronous updates after login. The constructor builds and
 * starts an HTTP2Client and wraps it in an HttpClient; both share one SslContextFactory, and close
 * stops them after the async channel. execute posts JSON bytes to /api and sendStream posts a
 * stream to /upload, both blocking until the server answers, while receiveStream fetches /download
 * asynchronously into an OutputStream. connectAsync uses the stored AsyncCallback, so
 * setAsyncCallback must come first.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.common.AsyncCallback;
import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.NodeHttpAsyncTransport;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.StreamNotFoundException;
import nl.garririo.backplanepublic.common.StreamSendException;
import nl.garririo.backplanepublic.common.TransportException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.ByteBufferContentProvider;
import org.eclipse.jetty.client.util.InputStreamContentProvider;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http2.client.HTTP2Client;
import org.eclipse.jetty.http2.client.http.HttpClientTransportOverHTTP2;
import org.eclipse.jetty.util.FuturePromise;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HttpAsyncTransportHighLevel extends AbstractHttpAsyncTransport implements NodeTransport {
	private NodeHttpAsyncTransport nodeHttpAsyncTransport;
	private AsyncCallback asyncCallback;
	private HTTP2Client http2Client;
	private HttpHost target;
	private SslContextFactory sslContextFactory;
	private HttpClient client;

	
	public HttpAsyncTransportHighLevel(String scheme, String host, int port) throws Exception {
		target=new HttpHost(scheme, host, port);
		// The argument is Jetty's trustAll flag; false keeps normal certificate validation.
		sslContextFactory = new SslContextFactory.Client(false);

		http2Client = new HTTP2Client();
		http2Client.addBean(sslContextFactory);
		
		// Idle timeout in milliseconds: 5*60*1000 is 300000 ms, five minutes.
		http2Client.setIdleTimeout(5*60*1000);
		http2Client.setMaxConcurrentPushedStreams(100);
		http2Client.start();


		// The HttpClient carries HTTP over the HTTP2Client started above, so close stops the
		// HttpClient before the HTTP2Client.
		client=new HttpClient(new HttpClientTransportOverHTTP2(http2Client),sslContextFactory);
		client.start();
	}

	@Override
	public void setNodeClient(Object nodeClient) {
		
	}
	
	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void connectInternal() throws InterruptedException, ExecutionException, TimeoutException {
	}

	@Override
	public Future<Void> connect() throws InterruptedException, ExecutionException, TimeoutException {
		return new FuturePromise<Void>(null); 
	}
	
	@Override
	public void close() throws Exception {
		// The async channel only exists after connectAsync has run, hence the null check.
		if (nodeHttpAsyncTransport !=null)
			nodeHttpAsyncTransport.close();
		client.stop();
		http2Client.stop();
	}

	@Override
	public void ping() {
	}

	@Override
	public Future<byte[]> execute(byte[] input) throws IOException, InterruptedException, ExecutionException, TransportException {
		if (!isConnected()) {
			throw new ExecutionException("Not connected", null);
		}
		
		ContentResponse response;
		try {
			// target.toString() is the base URL; send() blocks until the whole response body has
			// been received.
			response = client.POST(target.toString()+"/api")
				.header("Content-Type","application/json")
				.content(new ByteBufferContentProvider(ByteBuffer.wrap(input))).send();
			return new ByteBufferHolder(response.getContent());
		} catch (TimeoutException e) {
			// A timeout is rethrown as ExecutionException, one of the types this method declares.
			throw new ExecutionException(e);
		}
		
	}

	@Override
	public void setAsyncCallback(AsyncCallback asyncCallback){
		this.asyncCallback = asyncCallback;
	}
	
	@Override
	public void connectAsync(ObjectNode auth) throws IOException {
		int port=target.getPort();
		// Only an https target gives wss; any other scheme maps to ws.
		String scheme=target.getSchema().equals("https")?"wss":"ws";
		String url = scheme+"://"+target.getHost();
        if ( ! (target.getSchema().equals("https") && port==443)  &&  ! (target.getSchema().equals("http") && port==80)  )
        	url+=":"+port;
        url+="/wsc";
		// The channel gets the callback set by setAsyncCallback and reuses the HttpClient started
		// in the constructor.
		nodeHttpAsyncTransport = new NodeHttpAsyncTransport(auth,this.asyncCallback,url,client);
		try {
			nodeHttpAsyncTransport.connect();
		} catch (InterruptedException | TimeoutException e) {
			// Interrupts and timeouts while connecting are reported as IOException naming the URL.
			throw new IOException("No async channel to " + url, e);
		}
	}

	
	@Override
	public void sendStream(String identifier, ByteSource byteSource) throws StreamSendException, ExecutionException {
		if (!isConnected()) {
			throw new ExecutionException("Not connected", null);
		}
		Request request=client.POST(target.toString()+"/upload")
				.header("identifier",identifier)
				.header("Content-Type","text/plain;charset=UTF-8");
		try {
			// openStream is called on every send, so the ByteSource is read from its start each
			// time.
			request.content(new InputStreamContentProvider(byteSource.openStream()));
			// send() blocks until the server answers the upload.
			request.send();
		} catch (InterruptedException | TimeoutException | ExecutionException | IOException e) {
			throw new StreamSendException(e);
		}
		
	}
	
	public String toString() {
		return target.toString();
	}

	@Override
	public EndPointId getOwnEndpointId() {
		// Null until connectAsync has created the async channel.
		if (nodeHttpAsyncTransport==null)
			return null;
		return nodeHttpAsyncTransport.getEndPointId();
	}

	/**
	 * The mirror of sendStream: GET /download with the identifier header. The body is written to
	 * outputStream as it arrives, and the future ends when all of it is written.
	 */
	@Override
	public Future<Void> receiveStream(String identifier, OutputStream outputStream) {
		FuturePromise<Void> promise = new FuturePromise<>();
		client.newRequest(target.toString()+"/download")
				.header("identifier",identifier)
				.onResponseContent((response, content) -> {
					// Content chunks of a non-200 response are dropped, so an error body is never
					// written to outputStream.
					if (response.getStatus() == HttpStatus.OK_200) {
						byte[] bytes = new byte[content.remaining()];
						content.get(bytes);
						try {
							outputStream.write(bytes);
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					}
				})
				.send(result -> {
					// Transport failures fail the promise with their cause; any status other than
					// 200, not only 404, is reported as StreamNotFoundException.
					if (result.isFailed()) {
						promise.failed(result.getFailure());
					} else if (result.getResponse().getStatus() != HttpStatus.OK_200) {
						promise.failed(new StreamNotFoundException("Stream with identifier "+identifier+" not found"));
					} else {
						promise.succeeded(null);
					}
				});
		return promise;
	}


}
