package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricType;

public class TimeSpanMetric extends Metric {

	public TimeSpanMetric(RequestContextInterface requestContext, MetricGroup parent, String id, String label) {
		super(MetricType.TIME_SPAN, requestContext, parent, id, label);
	}

	/**
	 * Nothing is stored, and the unit of value is set by the caller alone.
	 */
	public void set(long value) {
		getRequestContext().updateMetric(createMetricUpdate(value));
	}
}
