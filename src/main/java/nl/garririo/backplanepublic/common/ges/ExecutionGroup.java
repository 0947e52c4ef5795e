package nl.garririo.backplanepublic.common.ges;

import java.util.concurrent.TimeUnit;

/**
 * Interface for group execution service
 * 
 */
public interface ExecutionGroup {
	
	/**
	 * Indicates that we're done submitting new runnables to this ExecutionGroup.
	 */
	
	public void doneSubmitting();

	/**
	 * Submits runnable to ExecutionGroup
	 * 
	 * @param r
	 */
	
	public void submit(Runnable r);

	/**
	 * Waits for all runnables to be completed, at most the given timeout
	 * 
	 * @param timeout
	 * @param timeUnit
	 * @throws InterruptedException
	 */
	
	public void await(int timeout, TimeUnit timeUnit) throws InterruptedException;
}
