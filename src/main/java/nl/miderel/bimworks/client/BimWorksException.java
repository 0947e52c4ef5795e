package nl.miderel.bimworks.client;

import nl.garririo.backplanepublic.common.ExecuteException;

/**
 * A failed BimWorks call; the cause holds the node's error.
 */
public class BimWorksException extends Exception {

	private static final long serialVersionUID = 2470160985311934407L;

	public BimWorksException(ExecuteException cause) {
		super(cause.getMessage(), cause);
	}
}
