/*
 * Tracks a named batch of runnables that run on a shared GroupExecutorService, so a caller can
 * wait for the whole batch. submit counts each runnable as active and wraps it, and the wrapper
 * lowers the count when the runnable ends. The single-use latch opens once doneSubmitting has been
 * called and the active count is zero, whichever of the two happens last.
 */
package nl.garririo.backplanepublic.common.ges;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedExecutionGroup
implements ExecutionGroup {

	private static final Logger LOGGER = LoggerFactory.getLogger(SharedExecutionGroup.class);

	/**
	 * Counted down once; await returns when it opens or when the timeout passes, and does not
	 * report which.
	 */
	private final CountDownLatch finishLatch = new CountDownLatch(1);
	private final GroupExecutorService executorService;
	private final AtomicInteger active = new AtomicInteger();
	/**
	 * Used only to number thread names, starting at 1.
	 */
	private final AtomicInteger idWithinGroup = new AtomicInteger();
	private final String name;
	private volatile boolean doneSubmitting = false;

	public SharedExecutionGroup(GroupExecutorService executorService, String name) {
		this.executorService = executorService;
		this.name = name;
	}

	@Override
	public void doneSubmitting() {

		// indicates that no runnables will be submitted

		doneSubmitting = true;

		// no runnables were submitted, or all of them have already finished
		//

		if( active.get() == 0 ) {
			finishLatch.countDown();
		}
	}

	@Override
	public void await(int timeout, TimeUnit timeUnit) throws InterruptedException {
		finishLatch.await(timeout, timeUnit);
	}

	@Override
	public void submit(Runnable runnable) {

		// bookkeeping of runnables per group

		final int taskId = idWithinGroup.incrementAndGet();
		active.incrementAndGet();

		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// set thread name
					Thread.currentThread().setName(name + " [" + taskId + "]");
					runnable.run();
				} catch(Exception e) {
					LOGGER.error("", e);
				} finally {
					// Pool threads are reused, so the group name is removed once each task is
					// done.
					Thread.currentThread().setName("[AVAILABLE]");
					if( active.decrementAndGet() == 0 && doneSubmitting ) {
						finishLatch.countDown();
					}
				}
			}
		});
	}
}
