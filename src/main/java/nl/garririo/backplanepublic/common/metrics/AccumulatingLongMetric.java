/*
 * LONG metric whose value is folded by a caller-given operator, starting from 0, and published
 * after each accumulate.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.function.LongBinaryOperator;

import nl.garririo.backplanepublic.common.MetricType;

public class AccumulatingLongMetric extends Metric {

	private final LongAccumulator accumulator;

	public AccumulatingLongMetric(RequestContextInterface requestContext, MetricGroup parent, String id, String label, LongBinaryOperator operator) {
		super(MetricType.LONG, requestContext, parent, id, label);
		this.accumulator = new LongAccumulator(operator, 0L);
	}

	public void accumulate(long value) {
		accumulator.accumulate(value);
		// Publishes the fold over all values so far; with Long::max and inputs 3 then 1, it sends
		// 3 both times.
		getRequestContext().updateMetric(createMetricUpdate(accumulator.get()));
	}
}
