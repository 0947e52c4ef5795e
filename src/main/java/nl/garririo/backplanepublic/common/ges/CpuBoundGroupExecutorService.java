/*
 * Runs submitted runnables on a fixed-size thread pool, and every SharedExecutionGroup it creates
 * sends its tasks back through submit, so all groups share the same pool threads.
 */
package nl.garririo.backplanepublic.common.ges;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CpuBoundGroupExecutorService
implements GroupExecutorService {

	private final ExecutorService executorService;

	/**
	 * threads is the pool size; Executors throws IllegalArgumentException for zero or less.
	 */
	public CpuBoundGroupExecutorService(int threads) {
		this.executorService = Executors.newFixedThreadPool(threads);
	}

	public CpuBoundGroupExecutorService() {

		// CPU bound service: one thread per available processor

		this.executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	}

	@Override
	public SharedExecutionGroup createGroup(String name) {
		return new SharedExecutionGroup(this, name);
	}

	@Override
	public void submit(Runnable runnable) {
		executorService.submit(runnable);
	}
}
