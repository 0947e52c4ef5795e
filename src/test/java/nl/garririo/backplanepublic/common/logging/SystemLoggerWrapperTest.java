/*
 * Tests that SystemLoggerWrapper passes each info, warn and error call on to the Log it was given,
 * in call order, and that a wrapper with a null Log still accepts calls.
 */
package nl.garririo.backplanepublic.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SystemLoggerWrapperTest {

	@Test
	void forwardsToTheOptionalLog() {
		List<String> seen = new ArrayList<>();
		// Records each call as its level followed by the message. For a Throwable it records the
		// throwable's message.
		Log log = new Log() {
			@Override
			public void info(String message) {
				seen.add("info " + message);
			}

			@Override
			public void error(String message) {
				seen.add("error " + message);
			}

			@Override
			public void error(Throwable throwable) {
				seen.add("error " + throwable.getMessage());
			}

			@Override
			public void warn(String message) {
				seen.add("warn " + message);
			}
		};
		SystemLoggerWrapper wrapper = new SystemLoggerWrapper(log, LoggerFactory.getLogger(SystemLoggerWrapperTest.class));
		wrapper.info("a");
		wrapper.warn("b");
		wrapper.error("c");
		wrapper.error(new IllegalStateException("d"));
		// Four calls give four entries in call order, and the Throwable shows up through its
		// message "d".
		assertEquals(List.of("info a", "warn b", "error c", "error d"), seen);

		// With a null Log these calls must still complete without an exception.
		SystemLoggerWrapper withoutLog = new SystemLoggerWrapper(null, LoggerFactory.getLogger(SystemLoggerWrapperTest.class));
		withoutLog.info("only the logger");
		withoutLog.error(new IllegalStateException("only the logger"));
	}
}
