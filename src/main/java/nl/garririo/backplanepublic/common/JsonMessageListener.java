/*
 * Callback contract for receiving one JSON object message.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface JsonMessageListener {

  void onMessage(ObjectNode objectNode);

}
