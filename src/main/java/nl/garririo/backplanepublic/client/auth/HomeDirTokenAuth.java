/*
 * Loads a username and token for TokenAuth from a token file under the user's home directory. The
 * file is read when the object is constructed, so a missing, non-regular or unreadable file stops
 * construction with AuthException before any login is attempted.
 */
package nl.garririo.backplanepublic.client.auth;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeDirTokenAuth extends TokenAuth {

	private static final Logger LOGGER = LoggerFactory.getLogger(HomeDirTokenAuth.class);

	public HomeDirTokenAuth() throws AuthException {
		Path filePath = Paths.get(System.getProperty("user.home"), ".node", "token");
		if (Files.exists(filePath) && Files.isRegularFile(filePath)) {
			try {
				// Trimmed, so a file that ends in a line break still gives the bare token.
				String tokenData = new String(Files.readAllBytes(filePath), Charsets.UTF_8).trim();
				// The split is at the first colon only, so "user:abc:def" gives username "user"
				// and token "abc:def"; content with no colon leaves both unset and throws nothing.
				if (tokenData.contains(":")) {
					String username = tokenData.substring(0, tokenData.indexOf(":"));
					String token = tokenData.substring(tokenData.indexOf(":") + 1);
					setUsername(username);
					setToken(token);
				}
			} catch (IOException e) {
				LOGGER.error("", e);
				throw new AuthException("Could not read " + filePath + ": " + e.getMessage()); //$NON-NLS-1$
			}
		} else {
			throw new AuthException("File not found: " + filePath.toString()); //$NON-NLS-1$
		}

	}

}
