package nl.miderel.bimworks.client;

/**
 * A model of that name already stands under the node; the message is safe to show a user.
 */
public class NodeAlreadyExistsException extends Exception {

	private static final long serialVersionUID = -4419735126904262177L;

	public NodeAlreadyExistsException(String userSafeMessage) {
		super(userSafeMessage);
	}
}
