/*
 * What a metric needs from its container: child order, label, path and id.
 */
package nl.garririo.backplanepublic.common.metrics;

public interface MetricParent {

		int getOrder(MetricChild metricChild);
		String getLabel();
		String getPath();
		String getId();
	}
