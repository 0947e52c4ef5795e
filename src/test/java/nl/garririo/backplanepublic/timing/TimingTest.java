/*
 * Checks that Timer builds a tree of named Timings from nested start and end calls. It also checks
 * that lookups, dumps and a binary round trip agree, and that ends must mirror starts.
 */
package nl.garririo.backplanepublic.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class TimingTest {

	private static Timer nested() {
		Timer timer = new Timer();
		timer.start("A");
		timer.start("B");
		timer.start("C");
		timer.end("C");
		// Starting C again under B reuses the same Timing, so the dump shows C once.
		timer.start("C");
		timer.end("C");
		timer.end("B");
		timer.start("D");
		timer.end("D");
		timer.end("A");
		return timer;
	}

	@Test
	void timerNestsAndDumps() {
		Timing root = nested().getRootTiming();
		// Durations vary from run to run, so they are masked to 0ms; each level of nesting adds
		// one tab.
		assertEquals("A: 0ms\n\tB: 0ms\n\t\tC: 0ms\n\tD: 0ms\n", root.toString().replaceAll(": \\d+ms", ": 0ms"));
	}

	@Test
	void getFollowsTheWholePath() {
		Timing root = nested().getRootTiming();
		// Paths are dotted names below the root A, and a missing segment anywhere in the path
		// gives null.
		assertEquals("B", root.get("B").getName());
		assertEquals("C", root.get("B.C").getName());
		assertSame(root.get("B"), root.get("B.C").getParent());
		assertNull(root.get("X"));
		assertNull(root.get("B.X"));
		assertNull(root.get("X.C"));
		assertNull(root.get("D.E"));
	}

	@Test
	void writeToAndReadRoundTrip() throws IOException {
		Timing root = nested().getRootTiming();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		root.writeTo(new DataOutputStream(bytes));
		Timing read = Timing.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(root.toString(), read.toString());
		assertEquals(root.get("B.C").getTotalMillis(), read.get("B.C").getTotalMillis());
	}

	@Test
	void aRestartedTimingAddsItsRuns() throws InterruptedException {
		Timer timer = new Timer();
		timer.start("A");
		for (int run = 0; run < 2; run++) {
			timer.start("B");
			Thread.sleep(30);
			timer.end("B");
		}
		// The two 30 ms runs of B add up in one Timing.
		assertTrue(timer.getRootTiming().get("B").getTotalMillis() >= 60);
	}

	@Test
	void stopsMustMirrorStarts() {
		Timer timer = new Timer();
		timer.start("A");
		timer.start("B");
		// Ending A while B is still open throws.
		assertThrows(RuntimeException.class, () -> timer.end("A"));
	}
}
