/*
 * Checked exception for failed task execution. It keeps an ErrorCode and an optional message that
 * is safe to show users, and is built either from a JSON error response or directly from an
 * ErrorCode.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ExecuteException extends Exception {

	private String responseMessage;
	private ErrorCode errorCode;
	private String userSafeMessage;

	public ExecuteException(ObjectNode response) {
		// The response must contain a message field, or get returns null and this throws
		// NullPointerException.
		super(response.get("message").asText()); //$NON-NLS-1$
		// With domain_full present, the code is resolved by loading that class and calling its
		// static fromCode(int), which must return an ErrorCode. Any mismatch or reflection failure
		// falls back to a GenericErrorCode holding the raw code and message. Example: domain_full
		// naming CommonErrorCode's full class name with code 5 yields TIMEOUT.
		if (response.has("domain_full")) { //$NON-NLS-1$
			int code = response.get("code").asInt(); //$NON-NLS-1$
			String message = response.get("message").asText(); //$NON-NLS-1$
			try {
				// The class is loaded without initialization; the later static call initializes it
				// if needed.
				Class<?> domain = Class.forName(response.get("domain_full").asText(), false, ExecuteException.class.getClassLoader()); //$NON-NLS-1$
				if (ErrorCode.class.isAssignableFrom(domain)) {
					Method m = domain.getMethod("fromCode", int.class);  //$NON-NLS-1$
					if (Modifier.isStatic(m.getModifiers()) && ErrorCode.class.isAssignableFrom(m.getReturnType())) {
						ErrorCode errorCode = (ErrorCode) m.invoke(null, code);
						setErrorCode(errorCode);
					} else {
						setErrorCode(new GenericErrorCode(code, message));
					}
				} else {
					setErrorCode(new GenericErrorCode(code, message));
				}
			} catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
				setErrorCode(new GenericErrorCode(code, message));
			}
		} else {
			setErrorCode(CommonErrorCode.UNIMPLEMENTED_ERROR_CODE);
		}

		if (response.has("userSafeMessage")) { //$NON-NLS-1$
			this.userSafeMessage = response.get("userSafeMessage").asText(); //$NON-NLS-1$
		}

	}

	public ExecuteException(ErrorCode errorCode) {
		super(errorCode.getMessage());
		setErrorCode(errorCode);
	}

	public ExecuteException(ErrorCode errorCode, Throwable cause) {
		super(errorCode.getMessage(), cause);
		cause.printStackTrace();
		setErrorCode(errorCode);
	}

	/**
	 * The given message serves as both the exception message and the user-safe message.
	 */
	public ExecuteException(ErrorCode errorCode, String message) {
		super(message);
		setErrorCode(errorCode);
		this.userSafeMessage = message;
	}

	private static final long serialVersionUID = -1831510535956075829L;

	public String getResponseMessage() {
		return responseMessage;
	}

	private void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return super.toString() + (responseMessage != null ? "\n" + responseMessage : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getUserSafeMessage() {
		return userSafeMessage;
	}

}
