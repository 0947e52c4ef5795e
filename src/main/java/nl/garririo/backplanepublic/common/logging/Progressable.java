/*
 * Receiver of progress reports, each a message with a percentage.
 */
package nl.garririo.backplanepublic.common.logging;

public interface Progressable {
	public void setProgress(String message, int percentage);
}
