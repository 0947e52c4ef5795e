package nl.garririo.backplanepublic.common;

import java.util.concurrent.TimeUnit;

/**
 * Thrown when a task gave no answer within the wait.
 */
public class TaskTimeoutException extends ExecuteException {

	private static final long serialVersionUID = 4212170425370473512L;

	public TaskTimeoutException(String message, long timeout, TimeUnit unit) {
		super(CommonErrorCode.TIMEOUT, message + " after " + timeout + " " + unit);
	}
}
