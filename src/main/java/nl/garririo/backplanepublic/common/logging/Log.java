package nl.garririo.backplanepublic.common.logging;

/**
 * Interface for systems that can write to a log file
 * 
 */

public interface Log {
	public void info(String message);
	public void error(String message);
	/**
	 * Overload for exceptions. SystemLoggerWrapper sends these with an empty message.
	 */
	public void error(Throwable throwable);
	public void warn(String message);
}
