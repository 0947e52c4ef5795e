package nl.garririo.backplanepublic.common.ges;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution group backed by a single dedicated thread
 *
 */

public class SingleThreadExecutionGroup
extends Thread
implements ExecutionGroup {

	private static final Logger LOGGER = LoggerFactory.getLogger(SingleThreadExecutionGroup.class);

	/**
	 * Queued after the last runnable by doneSubmitting; taking it ends the thread.
	 */
	private static final Runnable DONE = () -> {};

	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	@Override
	public void doneSubmitting() {
		queue.add(DONE);
	}

	/**
	 * Runnables run in submission order on this thread, once it is started.
	 */
	@Override
	public void submit(Runnable r) {
		queue.add(r);
	}

	/**
	 * Waits for the thread to end after doneSubmitting, at most the timeout.
	 */
	@Override
	public void await(int timeout, TimeUnit timeUnit) throws InterruptedException {
		timeUnit.timedJoin(this, timeout);
	}

	@Override
	public void run() {
		try {
			for (Runnable r = queue.take(); r != DONE; r = queue.take()) {
				try {
					r.run();
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		} catch (InterruptedException e) {
			LOGGER.error("", e);
		}
	}
}
