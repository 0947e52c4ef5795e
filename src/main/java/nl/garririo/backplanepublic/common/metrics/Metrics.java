/*
 * Root of a metric tree with id and label ROOT; the root is left out of child paths. It also keeps
 * a map of MetricUpdate objects by id in insertion order. commit serializes the whole tree and
 * sends it as one definition update tagged with the request id.
 */
package nl.garririo.backplanepublic.common.metrics;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricUpdate;

public class Metrics extends MetricGroup {

	private final Map<String, MetricUpdate> metricUpdates = new LinkedHashMap<>();
	private RequestContextInterface requestContext;

	public Metrics(RequestContextInterface requestContext) {
		super(null, requestContext, "ROOT", "ROOT");
		this.requestContext = requestContext;
	}

	public void put(String id, MetricUpdate metricUpdate) {
		// An existing id is overwritten but keeps its original place in keySet order.
		metricUpdates.put(id, metricUpdate);
	}

	public Set<String> keySet() {
		return metricUpdates.keySet();
	}

	public MetricUpdate get(String id) {
		return metricUpdates.get(id);
	}

	public void commit() {
		ObjectNode changeNode = this.toJson();
		MetricDefinitionUpdate update = new MetricDefinitionUpdate(requestContext.getId(), changeNode);
		requestContext.updateMetricDefinition(update);
	}
}
