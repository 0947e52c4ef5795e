package nl.garririo.backplanepublic.common.ges;

import java.util.concurrent.TimeUnit;

/**
 * Execution group backed by a single dedicated thread
 *
 */

public class SingleThreadExecutionGroup
extends Thread
implements ExecutionGroup {

	@Override
	public void doneSubmitting() {
		
	}

	/**
	 * Runnables passed here are dropped. run and await return at once.
	 */
	@Override
	public void submit(Runnable r) {
		
	}

	@Override
	public void await(int timeout, TimeUnit timeUnit) throws InterruptedException {
		
	}

	@Override
	public void run() {
		
	}
}
