/*
 * Base for leaf metrics. It holds the id, label, type, parent and request context, builds value
 * updates addressed by a dotted path, and renders its definition as JSON. Subclasses keep their
 * own value and pass createMetricUpdate to updateMetric on every change.
 */
package nl.garririo.backplanepublic.common.metrics;

import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricType;
import nl.garririo.backplanepublic.common.MetricValueUpdate;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.UpdateInterface;

public abstract class Metric
implements MetricChild {

	private String id;
	private String label;
	private RequestContextInterface requestContext;
	private MetricParent parent;
	private MetricType metricType;

	public Metric(MetricType metricType, RequestContextInterface requestContext, MetricParent parent, String id, String label) {
		this.metricType = metricType;
		this.requestContext = requestContext;
		this.parent = parent;
		this.id = id;
		this.label = label;
	}

	public MetricParent getParent() {
		return parent;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public RequestContextInterface getRequestContext() {
		return requestContext;
	}

	public MetricValueUpdate createMetricUpdate(Object value) {
		// The update carries the context's request id, the dotted path and the bare id.
		return new MetricValueUpdate(getRequestContext().getId(), getPath(), getId(), value);
	}

	private String getPath() {
		// A root Metrics parent is left out of the path, so a metric directly under it has its id
		// as its path. Under a group with path disk.io, id reads gives disk.io.reads.
		if( parent == null || parent instanceof Metrics ) {
			return id;
		} else {
			return parent.getPath() + "." + id;
		}
	}

	public MetricType getMetricType() {
		return metricType;
	}

	public UpdateInterface asUpdate() {
		return new MetricDefinitionUpdate(id, toJson());
	}

	public static Metric fromJson(ObjectNode node) {
		return null;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode root = Response.createObject();
		root.put("id", id);
		root.put("path", getPath());
		root.put("label", label);
		if( parent != null ) {
			// With a MetricGroup parent, order is this metric's index in the parent's child list,
			// or -1 if it is not in that list.
			root.put("order", parent.getOrder(this));
		}
		root.put("type", metricType.name());
		return root;
	}
}
