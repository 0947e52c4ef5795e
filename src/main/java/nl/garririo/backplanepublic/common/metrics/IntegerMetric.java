/*
 * INTEGER metric backed by an AtomicInteger; each change publishes the resulting value through the
 * request context.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.concurrent.atomic.AtomicInteger;

import nl.garririo.backplanepublic.common.MetricType;

public class IntegerMetric extends Metric {

	private final AtomicInteger atomicInteger = new AtomicInteger();

	public IntegerMetric(RequestContextInterface requestContext, MetricGroup parent, String id, String label) {
		super(MetricType.INTEGER, requestContext, parent, id, label);
	}

	public int decrementAndGet() {
		// Each caller sends the value its own step produced, so concurrent updates may arrive out
		// of order.
		int value = atomicInteger.decrementAndGet();
		getRequestContext().updateMetric(createMetricUpdate(value));
		return value;
	}

	public int incrementAndGet() {
		int value = atomicInteger.incrementAndGet();
		getRequestContext().updateMetric(createMetricUpdate(value));
		return value;
	}

	/**
	 * Returns this, so it can be chained onto addIntegerMetric.
	 */
	public IntegerMetric set(int value) {
		atomicInteger.set(value);
		getRequestContext().updateMetric(createMetricUpdate(value));
		return this;
	}
}
