/*
 * Declares what an asynchronous HTTP transport must provide: connecting, which may block, time out
 * or fail, pinging, and reporting whether it is connected.
 */
package nl.garririo.backplanepublic.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public abstract class AbstractHttpAsyncTransport {
	public abstract void connectInternal() throws InterruptedException, ExecutionException, TimeoutException;
	public abstract void ping();
	public abstract boolean isConnected();
}
