/*
 * Member of a MetricGroup's child list; it renders itself as JSON.
 */
package nl.garririo.backplanepublic.common.metrics;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface MetricChild {

	ObjectNode toJson();
}
