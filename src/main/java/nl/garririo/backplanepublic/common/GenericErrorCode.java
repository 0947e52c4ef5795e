package nl.garririo.backplanepublic.common;

/**
 * An error code whose domain class is not known here, kept as its number and message.
 */
public class GenericErrorCode implements ErrorCode {

	private final int code;
	private final String message;

	public GenericErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * The constant's name is not known here; the message stands in for it.
	 */
	@Override
	public String name() {
		return message;
	}
}
