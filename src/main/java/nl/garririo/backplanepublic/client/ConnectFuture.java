/*
 * Adapts a Jetty FuturePromise for an HTTP/2 Session into a Future<Void>, so callers can wait for
 * a connection without seeing the session. Cancel and the state queries pass straight through to
 * the promise. Both get methods block on the promise, rethrow its failure or timeout, and then
 * return null.
 */
package nl.garririo.backplanepublic.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.http2.api.Session;
import org.eclipse.jetty.util.FuturePromise;

public class ConnectFuture implements Future<Void> {
	private FuturePromise<Session> sessionPromise;

	public ConnectFuture(FuturePromise<Session> sessionPromise) {
		this.sessionPromise = sessionPromise;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return sessionPromise.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return sessionPromise.isCancelled();
	}

	@Override
	public boolean isDone() {
		return sessionPromise.isDone();
	}

	@Override
	public Void get() throws InterruptedException, ExecutionException {
		// The Session result is discarded; only completion or failure matters to the caller.
		sessionPromise.get();
		return null;
	}

	@Override
	public Void get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		sessionPromise.get(timeout, unit);
		return null;
	}
	
}
