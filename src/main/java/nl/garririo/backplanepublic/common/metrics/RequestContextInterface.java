/*
 * Channel that metrics use to send value and definition updates; it also gives an id and an
 * interrupted flag.
 */
package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricValueUpdate;

public interface RequestContextInterface {

	String getId();
	void updateMetric(MetricValueUpdate update);
	void updateMetricDefinition(MetricDefinitionUpdate update);
	boolean isInterrupted();
}
