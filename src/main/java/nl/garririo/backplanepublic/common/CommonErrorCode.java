/*
 * Enumerates shared numeric error codes and maps a number back to its constant; each constant's
 * message is simply its name.
 */
package nl.garririo.backplanepublic.common;

import java.util.HashMap;
import java.util.Map;

public enum CommonErrorCode implements ErrorCode {

	UNIMPLEMENTED_ERROR_CODE(1), //
	SERVER_NOT_FOUND(2), //
	INTERRUPTED(3), //
	NO_OUTPUT_IN_RESPONSE(4), //
	TIMEOUT(5), //
	INVALID_FIELD_VALUE(6), //
	MISSING_FIELD(7), //
	WRONG_ENUM(8), //
	ERROR_ENUM_NOT_FOUND(9);

	private static final Map<Integer, CommonErrorCode> MAP = new HashMap<>();

	static {
		// Enum constants exist before this block runs, so values() is complete. fromCode returns
		// null for an unregistered number such as 0.
		for (CommonErrorCode s : values()) {
			MAP.put(s.getCode(), s);
		}
	}

	private int code;

	private CommonErrorCode(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return name();
	}

	public static CommonErrorCode fromCode(int code) {
		return MAP.get(code);
	}
}
