/*
 * Declares one authentication step that acts on a NodeClient and reports failure as
 * NodeClientException.
 */
package nl.garririo.backplanepublic.client.auth;

import nl.garririo.backplanepublic.client.NodeClient;
import nl.garririo.backplanepublic.common.NodeClientException;

public interface Auth {

	void authenticate(NodeClient nodeClient) throws NodeClientException;

}
