/*
 * Builds a tree of metric definitions. A group holds an ordered list of children, either metrics
 * or nested groups, and they all share the group's request context. Factory methods create each
 * metric with this group as its parent and append it, so insertion order becomes the child's
 * order. toJson walks the tree recursively into nested objects with children arrays, and
 * Metrics.commit sends the result as the definition.
 */
package nl.garririo.backplanepublic.common.metrics;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongBinaryOperator;

import nl.garririo.backplanepublic.common.MetricType;
import nl.garririo.backplanepublic.common.Response;

public class MetricGroup
implements MetricParent, MetricChild {

	private final String id;
	private final String label;
	/**
	 * List position is the order that getOrder reports; getMetrics returns this same list, not a
	 * copy.
	 */
	private final List<MetricChild> metrics = new ArrayList<>();
	private final RequestContextInterface requestContext;
	private final MetricParent parent;

	public MetricGroup(MetricParent parent, RequestContextInterface requestContext, String id, String label) {
		this.parent = parent;
		this.requestContext = requestContext;
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public List<MetricChild> getMetrics() {
		return metrics;
	}

	public String getLabel() {
		return label;
	}

	public IntegerMetric addIntegerMetric(String id, String label) {
		return add(new IntegerMetric(requestContext, this, id, label));
	}

	public TimeSpanMetric addTimeSpanMetric(String id, String label) {
		return add(new TimeSpanMetric(requestContext, this, id, label));
	}

	public StringMetric addStringMetricType(String id, String label) {
		return add(new StringMetric(requestContext, this, id, label));
	}

	public LongMetric addLongMetricType(String id, String label) {
		return add(new LongMetric(requestContext, this, id, label));
	}

	public AccumulatingLongMetric addAccumulatingLongMetricType(String id, String label, LongBinaryOperator accumulatorFunction) {
		return add(new AccumulatingLongMetric(requestContext, this, id, label, accumulatorFunction));
	}

	public ByteSizeMetric addByteSizeMetric(String id, String label, LongBinaryOperator accumulatorFunction) {
		return add(new ByteSizeMetric(requestContext, this, id, label, accumulatorFunction));
	}

	/**
	 * Appends without a duplicate check; a child added twice appears twice in the JSON.
	 */
	public <T extends MetricChild> T add(T metricChild) {
		this.metrics.add(metricChild);
		return metricChild;
	}

	public MetricGroup addGroup(String id, String label) {
		// The new group shares this request context and is already attached when returned, so
		// metrics added to it show up in this group's JSON.
		MetricGroup metricGroup = new MetricGroup(this, requestContext, id, label);
		this.add(metricGroup);
		return metricGroup;
	}

	public int getOrder(MetricChild metricChild) {
		// indexOf matches by equals and returns the first position, so the first child gets 0 and
		// an absent one gets -1.
		return metrics.indexOf(metricChild);
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode root = Response.createObject();
		ArrayNode children = Response.createArray();
		root.put("id", id);
		root.put("path", getPath());
		root.put("label", label);
		if( parent != null ) {
			root.put("order", parent.getOrder(this));
		}
		root.put("type", MetricType.GROUP.name());
		root.set("children", children);
		// Children render in list order, and each one recurses through its own toJson.
		for(MetricChild metricChild : metrics) {
			children.add(metricChild.toJson());
		}
		return root;
	}

	@Override
	public String getPath() {
		// Under the root Metrics the path is the bare id. Otherwise it is the parent's path, a dot
		// and this id: parent path "disk" and id "io" give "disk.io".
		if( parent == null || parent instanceof Metrics ) {
			return id;
		} else {
			return parent.getPath() + "." + id;
		}
	}
}
