/*
 * Exposes one method that returns settings as a JSON ObjectNode.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface EnvironmentSettingsInterface {

	ObjectNode getLatest();

}
