package nl.garririo.backplanepublic.common.ges;

/**
 * Interface that should create an ExecutionGroup whose tasks are shared across other tasks. This is used
 * to keep track of all tasks that have been submitted using this ExecutionGroup
 *
 */

public interface GroupExecutorService {
	/**
	 * Groups hand their wrapped tasks back to this service's submit.
	 */
	public SharedExecutionGroup createGroup(String name);
	public void submit(Runnable runnable);
}
