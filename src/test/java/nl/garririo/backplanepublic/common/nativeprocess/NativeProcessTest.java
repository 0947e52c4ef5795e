/*
 * Tests BlockingProcessWrapper and QuickProcessRunner on real processes. The wrapper runs on its
 * own thread. waitForProcess returns once the process has started or throws if it could not start,
 * waitForExit waits for the end, and done is then reported to the manager with the same wrapper.
 * The timing figures come from stderr lines that the command writes itself.
 */
package nl.garririo.backplanepublic.common.nativeprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.NativeProcessManagerInterface;
import nl.garririo.backplanepublic.common.QuickProcessRunner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeProcessTest {

	@TempDir
	Path dir;

	/** The manager a caller hands in: a stderr file per process, and the wrapper it was told is done. */
	private class Manager implements NativeProcessManagerInterface {
		/**
		 * Completed with the wrapper passed to done, so the test can wait for that report with a
		 * timeout.
		 */
		final CompletableFuture<ProcessWrapper> done = new CompletableFuture<>();

		@Override
		public void stop(long id) {
		}

		@Override
		public BlockingProcessWrapper start(ProcessBuilder processBuilder, NativeProcessOptions options) {
			return null;
		}

		@Override
		public void done(ProcessWrapper pw) {
			done.complete(pw);
		}

		@Override
		public Path getFileFor(ProcessWrapper pw) {
			// Every process gets the same stderr file in the temporary directory. The wrapper
			// reads the timing lines from this file.
			return dir.resolve("stderr.txt");
		}
	}

	@Test
	void blockingWrapperRunsTheProcessAndReadsItsTiming() throws Exception {
		Manager manager = new Manager();
		NativeProcessOptions options = new NativeProcessOptions();
		// The command prints fixed timing-report lines to stderr, so the parsed figures are known
		// in advance. Monitoring is off.
		options.setTimeProcess(true);
		options.setMonitorProcess(false);
		ProcessBuilder builder = new ProcessBuilder("sh", "-c",
				"echo 'User time (seconds): 1.25' >&2; echo 'System time (seconds): 0.5' >&2; echo 'Maximum resident set size (kbytes): 2048' >&2; echo 'Command exited with non-zero status 1' >&2");
		BlockingProcessWrapper wrapper = new BlockingProcessWrapper(manager, builder, 7, options);
		// The wrapper is a Runnable and runs on its own thread, while the test waits on it from
		// outside.
		new Thread(wrapper).start();

		wrapper.waitForProcess();
		assertTimeoutPreemptively(Duration.ofSeconds(10), wrapper::waitForExit);
		assertSame(wrapper, manager.done.get(10, TimeUnit.SECONDS));
		// After exit update returns false.
		assertFalse(wrapper.update());
		NativeProcessTiming timing = wrapper.getNativeProcessTiming();
		// User time 1.25 s gives 1250 ms, and adding the 0.5 s system time gives 1750 ms in total.
		// 2048 kB is read as 2048 * 1024 bytes.
		assertEquals(1250, timing.getCpuTimeUserMs());
		assertEquals(1750, timing.getCpuTimeTotalMs());
		assertEquals(2048 * 1024, timing.getMaxMemoryBytes());
	}

	@Test
	void aProcessThatCannotStartIsReported() throws Exception {
		Manager manager = new Manager();
		BlockingProcessWrapper wrapper = new BlockingProcessWrapper(manager, new ProcessBuilder("/no/such/program"), 8, new NativeProcessOptions());
		new Thread(wrapper).start();
		// A program that cannot start makes waitForProcess throw ProcessException. The wrapper
		// still ends and reports done.
		assertThrows(ProcessException.class, wrapper::waitForProcess);
		assertTimeoutPreemptively(Duration.ofSeconds(10), wrapper::waitForExit);
		assertSame(wrapper, manager.done.get(10, TimeUnit.SECONDS));
	}

	@Test
	void quickRunnerReadsOutputAndStatusLines() {
		// run returns the whole standard output, trailing newline included, and null when the
		// program cannot start.
		assertEquals("hello\n", QuickProcessRunner.run("echo", "hello"));
		assertNull(QuickProcessRunner.run("/no/such/program"));
		// Lines are "Name:\tvalue", and the value is trimmed, so "  1234 kB" becomes "1234 kB". A
		// key missing from the text maps to null.
		Map<String, String> statuses = QuickProcessRunner.getProcessStatuses("Name:\tjava\nVmPeak:\t  1234 kB\n", "VmPeak", "VmSize");
		assertEquals("1234 kB", statuses.get("VmPeak"));
		assertNull(statuses.get("VmSize"));
		// getProcessStatus looks up one field for a live process by pid. Here it reads this JVM's
		// own Pid field.
		assertEquals(String.valueOf(ProcessHandle.current().pid()), QuickProcessRunner.getProcessStatus((int) ProcessHandle.current().pid(), "Pid"));
	}
}
