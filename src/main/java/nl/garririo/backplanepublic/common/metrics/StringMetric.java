/*
 * STRING metric that stores nothing; each set sends the given string straight through the request
 * context as a value update.
 */
package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricType;

public class StringMetric extends Metric {

	public StringMetric(RequestContextInterface requestContext, MetricGroup parent, String id, String label) {
		super(MetricType.STRING, requestContext, parent, id, label);
	}

	public void set(String value) {
		getRequestContext().updateMetric(createMetricUpdate(value));
	}
}
