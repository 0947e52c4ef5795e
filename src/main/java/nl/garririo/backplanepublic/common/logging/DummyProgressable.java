/*
 * No-op Progressable to pass where progress reports are not wanted.
 */
package nl.garririo.backplanepublic.common.logging;

public class DummyProgressable implements Progressable {
	/**
	 * Ignores every update.
	 */
	@Override
	public void setProgress(String message, int percentage) {
	}
}
