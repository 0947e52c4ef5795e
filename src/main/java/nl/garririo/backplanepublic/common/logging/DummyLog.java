package nl.garririo.backplanepublic.common.logging;

/**
 * 
 * Class to use for default logging where no action is taken
 * 
 */

public class DummyLog
implements Log {

	/**
	 * All four methods discard their argument, and null is accepted.
	 */
	@Override
	public void info(String message) {
	}

	@Override
	public void error(String message) {
	}

	@Override
	public void error(Throwable throwable) {
	}

	@Override
	public void warn(String message) {
	}
}
