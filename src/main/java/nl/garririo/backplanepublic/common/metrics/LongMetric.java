/*
 * LONG metric backed by an AtomicLong; each change, set included, publishes the resulting value
 * through the request context.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.concurrent.atomic.AtomicLong;

import nl.garririo.backplanepublic.common.MetricType;

public class LongMetric extends Metric {

	private final AtomicLong atomicLong = new AtomicLong();

	public LongMetric(RequestContextInterface requestContext, MetricGroup parent, String id, String label) {
		super(MetricType.LONG, requestContext, parent, id, label);
	}

	public long decrementAndGet() {
		long value = atomicLong.decrementAndGet();
		getRequestContext().updateMetric(createMetricUpdate(value));
		return value;
	}

	public long incrementAndGet() {
		long value = atomicLong.incrementAndGet();
		getRequestContext().updateMetric(createMetricUpdate(value));
		return value;
	}

	public long add(long delta) {
		// delta may be negative: starting from 10, add(-4) stores and sends 6.
		long value = atomicLong.addAndGet(delta);
		getRequestContext().updateMetric(createMetricUpdate(value));
		return value;
	}

	/**
	 * Returns this, so it can be chained onto addLongMetricType.
	 */
	public LongMetric set(long value) {
		atomicLong.set(value);
		getRequestContext().updateMetric(createMetricUpdate(value));
		return this;
	}
}
