/*
 * Two client-side error codes; INTERRUPTED is what getThisNodeInfo in NodeClient throws when its
 * wait is interrupted.
 */
package nl.garririo.backplanepublic.client;

import nl.garririo.backplanepublic.common.ErrorCode;

public enum ClientErrorCode implements ErrorCode {
	NO_RESPONSE, INTERRUPTED;

	@Override
	public int getCode() {
		return 0;
	}

	@Override
	public String getMessage() {
		return null;
	}
}
