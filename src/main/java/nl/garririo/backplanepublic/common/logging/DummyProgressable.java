package nl.garririo.backplanepublic.common.logging;

public class DummyProgressable implements Progressable {
	/**
	 * Ignores every update. Values arrive in Progressable's (message, percentage) order, whatever
	 * the names here.
	 */
	@Override
	public void setProgress(String name, int totalFileCount) {
	}
}
