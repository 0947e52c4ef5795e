package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Builds requests addressed to a node and turns them into tasks.
 */
public interface RequestFactory {

	Request createRequest(ObjectNode auth);

	Request newRequest();

	Request newRequest(String taskName);

	Request newRequest(String project, String taskName);

	ClientTask create(Request request) throws RoutingException;
}
