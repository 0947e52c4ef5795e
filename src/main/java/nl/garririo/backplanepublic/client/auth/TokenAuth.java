/*
 * Logs a client in by sending a synchronous Login request with a username and token, then passes
 * the returned auth object to the client both to store and to start an asynchronous connect. The
 * credentials come only from the setters, so they must be set before authenticate runs.
 */
package nl.garririo.backplanepublic.client.auth;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import nl.garririo.backplanepublic.client.NodeClient;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenAuth implements Auth {

	private static final Logger LOGGER = LoggerFactory.getLogger(TokenAuth.class);

	private String token;
	private String username;

	public TokenAuth() {

	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public void authenticate(NodeClient client) throws NodeClientException {
		Request request = client.createRequest();
		request.setProject("BackplaneServer"); //$NON-NLS-1$
		request.setTaskName("Login"); //$NON-NLS-1$
		request.setSync(true);
		ObjectNode data = request.createObject();
		data.put("username", getUsername()); //$NON-NLS-1$
		data.put("token", token); //$NON-NLS-1$
		request.setInput(data);

		try {
			Response response = client.executeSync(request);
			// Output without an auth field, or no output at all, counts as a failed login; the
			// auth value must be a JSON object or the cast throws ClassCastException.
			if (response.getOutput() != null && response.getOutput().has("auth")) { //$NON-NLS-1$
				ObjectNode auth = (ObjectNode) response.getOutput().get("auth"); //$NON-NLS-1$
				client.setAuth(auth);
				client.connectAsync(auth);
			} else {
				throw new NodeClientException("No auth in response to login call"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// The wrapped exception keeps only the message, so the stack trace is logged here
			// first.
			LOGGER.error("", e); //$NON-NLS-1$
			throw new NodeClientException(e.getMessage());
		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}

	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
