/*
 * Lists the error codes, each tied to a fixed integer, with the constant's name serving as its
 * message. After all constants exist, a static block fills a lookup map from integer to constant,
 * so fromCode can turn a received number back into a constant. If two constants shared a number,
 * the later one in declaration order would replace the earlier one in the map.
 */
package nl.garririo.backplane.appbase.library;

import java.util.HashMap;
import java.util.Map;

import nl.garririo.backplanepublic.common.ErrorCode;

/**
 * Numbers are matched by value elsewhere, e.g. in UploadApi, so each must stay unique and
 * unchanged.
 */
public enum DefaultErrorCode implements ErrorCode {
	NO_METHOD(1),
	TASK_NAME_AMBIGOUS(2),
	TASK_NOT_FOUND(3),
	UNIMPLEMENTED_ERROR(4),
	REPOSITORY_NOT_FOUND(5),
	BRANCH_NOT_FOUND(6),
	UNKNOWN_ERROR(7),
	INTERRUPTED(8),
	PROJECT_NOT_FOUND(9),
	INVALID_LOGIN(10),
	MISSING_ARGUMENT(11),
	INVALID_AUTHENTICATION(12),
	REQUEST_TIMED_OUT(13),
	ZOOKEEPER_CONNECTION_LOSS(14),
	INVALID_FIELD_VALUE(15),
	NO_STREAM(16),
	ERROR_STARTING_SERVER(17),
	APP_NOT_FOUND(18),
	NO_ENDPOINT(19),
	PROBLEM_INITIATING_SSL_CERT(20),
	WRONG_HTTP_STATUS_CODE(21),
	INVALID_HOSTNAME(22),
	NO_RIGHTS(23),
	NO_WRITE_RIGHTS(24),
	NO_READ_RIGHTS(25),
	OBJECT_NOT_FOUND(26),
	SUBSYSTEM_FAILED(27),
	DATABASE_ERROR(28),
	FILE_ALREADY_EXISTS(29),
	USER_NOT_FOUND(30),
	INVALID_FILENAME(31),
	STREAM_NOT_FOUND(32),
	SERVER_NOT_FOUND(33),
	NO_DATA(34),
	CANNOT_REMOVE_OWNER(35),
	ENDPOINT_REQUIRED_FOR_AUTO_REGISTER(36),
	ERROR_DELETING_FILE_NODE(37),
	NO_SSL_CERTIFICATE(38),
	NO_ROUTE_TO_NODE(39),
	NO_NODE_PROVIDES_TASK(40),
	NO_TRANSPORT_TO_NODE(41),
	BUILDS_NOT_FOUND(42),
	BUILD_NOT_FOUND(43),
	INVALID_JSON(44);
	
	private int code;
	private final static Map<Integer, DefaultErrorCode> MAP = new HashMap<>();

	private DefaultErrorCode(final int errorCode) {
		code = errorCode;
	}

	@Override
	public int getCode() {
		return code;
	}
	@Override
	public String getMessage() {
		return name();
	}
	/**
	 * Plain map lookup, so a number with no constant, such as 0 or 45, yields null rather than an
	 * exception.
	 */
	public static DefaultErrorCode fromCode(int status) {
		return MAP.get(status);
	}
	static {
		for (DefaultErrorCode s : DefaultErrorCode.values()) {
			MAP.put(s.getCode(), s);
		}
	}
	

}
