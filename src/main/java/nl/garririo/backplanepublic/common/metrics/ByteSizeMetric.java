/*
 * Works like AccumulatingLongMetric, with the same fold-then-publish steps, but declares
 * MetricType.BYTE_SIZE.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.function.LongBinaryOperator;

import nl.garririo.backplanepublic.common.MetricType;

public class ByteSizeMetric extends Metric {

	private final LongAccumulator accumulator;

	public ByteSizeMetric(RequestContextInterface requestContext, MetricGroup parent, String id, String label, LongBinaryOperator operator) {
		super(MetricType.BYTE_SIZE, requestContext, parent, id, label);
		// Starts at 0: with Long::sum and inputs 512 then 1024, the published values are 512 and
		// then 1536.
		this.accumulator = new LongAccumulator(operator, 0L);
	}

	public void accumulate(long value) {
		accumulator.accumulate(value);
		getRequestContext().updateMetric(createMetricUpdate(accumulator.get()));
	}
}
