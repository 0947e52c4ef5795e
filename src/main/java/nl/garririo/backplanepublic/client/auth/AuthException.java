/*
 * Checked exception carrying only a message, raised by HomeDirTokenAuth when its token file cannot
 * be loaded.
 */
package nl.garririo.backplanepublic.client.auth;

public class AuthException extends Exception {

	public AuthException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 7543002360178727144L;

}
