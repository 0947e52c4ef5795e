/*
 * Background thread that keeps a transport connected. While running, it pings a connected
 * transport every 5 seconds and otherwise retries connectInternal, with attempts spaced 5 seconds
 * apart. Each connect attempt gets a fresh ConnectionFuture that is completed or failed with that
 * attempt's outcome, and getFuture hands it out while the transport is disconnected. shutdown
 * clears the running flag before interrupting, so the interrupt ends a sleep without being logged
 * and the loop exits.
 */
package nl.garririo.backplanepublic.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionMonitor extends Thread {
	private volatile boolean running = true;
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionMonitor.class);
	private AbstractHttpAsyncTransport httpAsyncTransport;
	private ConnectionFuture connectionFuture;
	/**
	 * Counted down just before each connect attempt, so waitForStart returns once the first
	 * attempt begins; later countdowns do nothing.
	 */
	private CountDownLatch startLatch = new CountDownLatch(1);
	public ConnectionMonitor(AbstractHttpAsyncTransport httpAsyncTransport) {
		this.httpAsyncTransport = httpAsyncTransport;
	}
	
	public void waitForStart() throws InterruptedException {
		this.startLatch.await();
	}
	

	@Override
	public void run() {
		setName("ConnectionMonitor");
		while (running ) {
			if (httpAsyncTransport.isConnected()) {
				try {
					httpAsyncTransport.ping();	
				} catch (Exception e) {
					// A failed ping is logged; the next round reconnects if the transport dropped.
					LOGGER.error("", e);
				}
				try {
					sleep(5000);	
				} catch (InterruptedException e) {
					if (running)
						LOGGER.error("", e);
				}
			} else {
				connectionFuture = new ConnectionFuture();

				long start = System.currentTimeMillis();
				try {
					startLatch.countDown();
					httpAsyncTransport.connectInternal();
					connectionFuture.connected();
					continue;
				} catch (Exception e) {
					connectionFuture.exception(e);
					try {
						long elapse = System.currentTimeMillis() - start;
						// Attempts are spaced from their start: one that failed after 1200 ms
						// sleeps 3800 ms, and one that took over 5000 ms retries at once.
						long wait = 5000l-elapse;
						if (wait > 0)
							sleep(wait);
						continue;
					} catch (InterruptedException e1) {
						// An interrupt that did not come from shutdown is logged and the loop
						// keeps retrying.
						if (running) {
							LOGGER.error("", e1);
							continue;
						}
					}
					break;
				}
			}
		}
		
	}

	public void shutdown() {
		running = false;
		this.interrupt();
	}

	public Future<Void> getFuture()  {
		if (httpAsyncTransport.isConnected()) {
			return CompletableFuture.completedFuture(null);
		}
		return connectionFuture;
	}

}
