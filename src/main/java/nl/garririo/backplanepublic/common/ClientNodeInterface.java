/*
 * Client-side container that delegates stream lookups to a StreamManager and owns a thread pool
 * for websocket work. Its server-side members either throw or return null.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.ges.GroupExecutorService;
import nl.garririo.backplanepublic.common.library.ResponseRouterInterface;

public class ClientNodeInterface implements LightContainerInterface {

	private final StreamManager streamManager;
	private ThreadPoolExecutor webSocketExecutor;

	public ClientNodeInterface(StreamManager streamManager) {
		this.streamManager = streamManager;
		// Eight fixed threads and a queue of 10000. Once the queue is full, the executor's default
		// policy rejects new tasks with RejectedExecutionException.
		this.webSocketExecutor = new ThreadPoolExecutor(8, 8, 1L, TimeUnit.HOURS, new ArrayBlockingQueue<Runnable>(10000));
	}

	@Override
	public ClientTask create(Request request) {
		// Clients cannot create tasks through this container.
		throw new UnsupportedOperationException("");
	}

	@Override
	public ResponseRouterInterface getResponseRouter() {
		return null;
	}

	@Override
	public ByteSource getSource(String id) throws StreamNotFoundException {
		return streamManager.getSource(id);
	}

	@Override
	public String getNodeId() {
		return null;
	}

	@Override
	public StreamManager getStreamManager() {
		return streamManager;
	}

	@Override
	public ByteSource getSource(String streamKey, long timeout, TimeUnit timeUnit) throws StreamNotFoundException, InterruptedException {
		return streamManager.getSource(streamKey, timeout, timeUnit);
	}

	@Override
	public Executor getWebSocketExecutor() {
		return webSocketExecutor;
	}

	/**
	 * Stops accepting new tasks and then waits at most five seconds. Tasks still running after
	 * that are left running, and close returns anyway.
	 */
	public void close() {
		webSocketExecutor.shutdown();
		try {
			webSocketExecutor.awaitTermination(5L, TimeUnit.SECONDS); // Wait for pending tasks to finish
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public GroupExecutorService getCpuBoundPool() {
		return null;
	}
}
