package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricType;

public class TimeSpanMetric extends Metric {

	public TimeSpanMetric(RequestContextInterface requestContext, MetricGroup root, String string, String string2) {
		super(MetricType.TIME_SPAN, requestContext, root, string, string2);
	}

	/**
	 * Nothing is stored, and the unit of l is set by the caller alone.
	 */
	public void set(long l) {
		getRequestContext().updateMetric(createMetricUpdate(l));
	}
}
