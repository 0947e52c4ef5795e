package nl.miderel.bimworks.client;

import nl.garririo.backplanepublic.client.NodeClient;

/**
 * The node client UploadApi runs on.
 */
public class BimWorksClient extends NodeClient {

	public BimWorksClient(String connection) throws Exception {
		super(connection);
	}
}
