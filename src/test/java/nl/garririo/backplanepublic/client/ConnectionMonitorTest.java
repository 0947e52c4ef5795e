/*
 * Drives ConnectionMonitor with an in-memory transport whose connect and ping calls fail a set
 * number of times. The tests poll the counters to check that the monitor retries a failed connect,
 * pings once connected, reconnects after a failed ping and stops on shutdown.
 */
package nl.garririo.backplanepublic.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ConnectionMonitorTest {

	/** A transport whose first connects fail as many times as asked. */
	private static class Transport extends AbstractHttpAsyncTransport {
		final AtomicInteger failures;
		final AtomicInteger attempts = new AtomicInteger();
		final AtomicInteger pings = new AtomicInteger();
		final AtomicInteger pingFailures = new AtomicInteger();
		/**
		 * Volatile because the test thread sets it before start, while the monitor's own thread
		 * reads and writes it.
		 */
		volatile boolean connected;

		Transport(int failures) {
			this.failures = new AtomicInteger(failures);
		}

		@Override
		public void connectInternal() throws ExecutionException {
			attempts.incrementAndGet();
			// getAndDecrement tests the count before lowering it, so Transport(1) fails only the
			// first attempt; with Transport(0) the count just goes negative and every attempt
			// succeeds.
			if (failures.getAndDecrement() > 0)
				throw new ExecutionException(new IOException("refused"));
			connected = true;
		}

		@Override
		public void ping() {
			pings.incrementAndGet();
			if (pingFailures.getAndDecrement() > 0) {
				connected = false;
				throw new IllegalStateException("connection dropped");
			}
		}

		@Override
		public boolean isConnected() {
			return connected;
		}
	}

	@Test
	void retriesUntilConnectedThenPings() throws Exception {
		Transport transport = new Transport(1);
		ConnectionMonitor monitor = new ConnectionMonitor(transport);
		monitor.start();
		monitor.waitForStart();
		// The first attempt fails, so its future completes exceptionally, and the cause is the
		// ExecutionException that connectInternal threw.
		ExecutionException failed = assertThrows(ExecutionException.class, () -> monitor.getFuture().get(5, TimeUnit.SECONDS));
		assertInstanceOf(ExecutionException.class, failed.getCause());

		// Polls for up to 15 seconds for the retry to connect and a ping to follow; getFuture must
		// then give a completed future after exactly two attempts.
		long end = System.currentTimeMillis() + 15_000;
		while (transport.pings.get() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		monitor.getFuture().get(1, TimeUnit.SECONDS);
		assertTrue(transport.attempts.get() == 2 && transport.pings.get() > 0);
		monitor.shutdown();
		monitor.join(5000);
		assertTrue(!monitor.isAlive());
	}

	@Test
	void aFailedPingIsFollowedByAReconnect() throws Exception {
		Transport transport = new Transport(0);
		// Starts connected with one ping failure queued, so the first ping drops the link and the
		// only connect attempt is the reconnect.
		transport.connected = true;
		transport.pingFailures.set(1);
		ConnectionMonitor monitor = new ConnectionMonitor(transport);
		monitor.start();
		long end = System.currentTimeMillis() + 15_000;
		while (transport.attempts.get() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(1, transport.attempts.get());
		monitor.shutdown();
		monitor.join(5000);
	}
}
