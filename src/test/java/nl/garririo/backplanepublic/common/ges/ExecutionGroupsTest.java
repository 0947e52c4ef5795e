/*
 * Tests the two execution groups. A SharedExecutionGroup from CpuBoundGroupExecutorService runs
 * submitted tasks and lets await return once doneSubmitting was called and the tasks ended. A
 * SingleThreadExecutionGroup is itself the thread that runs its tasks in order. In both, a task
 * that throws does not stop the group or make await throw.
 */
package nl.garririo.backplanepublic.common.ges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExecutionGroupsTest {

	@Test
	void sharedGroupAwaitsAllItsTasks() throws InterruptedException {
		CpuBoundGroupExecutorService service = new CpuBoundGroupExecutorService(2);
		SharedExecutionGroup group = service.createGroup("group");
		AtomicInteger done = new AtomicInteger();
		// Twenty counting tasks and one failing task. await must cover all of them, and the
		// failure must not cost a count.
		for (int i = 0; i < 20; i++) {
			group.submit(() -> {
				sleep(5);
				done.incrementAndGet();
			});
		}
		group.submit(() -> {
			throw new IllegalStateException("one task fails");
		});
		group.doneSubmitting();
		group.await(10, TimeUnit.SECONDS);
		assertEquals(20, done.get());

		// With no tasks, await returns well within 5 seconds instead of using up its 10-second
		// timeout.
		SharedExecutionGroup empty = service.createGroup("empty");
		empty.doneSubmitting();
		long start = System.nanoTime();
		empty.await(10, TimeUnit.SECONDS);
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
	}

	@Test
	void singleThreadGroupRunsInOrderOnItsOwnThread() throws InterruptedException {
		// The group is a Thread: isAlive is called on it and it is the only element of the set of
		// running threads.
		SingleThreadExecutionGroup group = new SingleThreadExecutionGroup();
		List<Integer> order = new CopyOnWriteArrayList<>();
		Set<Thread> threads = Collections.synchronizedSet(new HashSet<>());
		CountDownLatch release = new CountDownLatch(1);
		group.start();
		// The first task holds the group's thread on the latch, so the 100 ms await runs out while
		// the group is still alive.
		group.submit(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		for (int i = 0; i < 10; i++) {
			int n = i;
			group.submit(() -> {
				threads.add(Thread.currentThread());
				order.add(n);
			});
			// A failing task is placed after task 4, yet tasks 5 to 9 still run and the order
			// stays 0 to 9.
			if (i == 4)
				group.submit(() -> {
					throw new IllegalStateException("one task fails");
				});
		}
		group.doneSubmitting();
		group.await(100, TimeUnit.MILLISECONDS);
		assertTrue(group.isAlive());
		release.countDown();
		group.await(10, TimeUnit.SECONDS);
		assertFalse(group.isAlive());
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), order);
		// Every task ran on the group's own thread, not on the test thread.
		assertEquals(Set.of(group), threads);
		assertNotEquals(Thread.currentThread(), group);
	}

	/**
	 * Sleeps and restores the interrupt flag if interrupted, so the lambdas need no checked
	 * exception.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
