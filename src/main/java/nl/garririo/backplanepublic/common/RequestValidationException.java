/*
 * Gives a failed request field its own ExecuteException subtype, passing the error code and
 * message up unchanged.
 */
package nl.garririo.backplanepublic.common;

/**
 * A request field that failed validation.
 */
public class RequestValidationException extends ExecuteException {

	private static final long serialVersionUID = -6309551466281012932L;

	public RequestValidationException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}
}
