/*
 * No-op RequestContextInterface. It drops every update, is never interrupted, and has a null id,
 * so value updates built against it carry a null request id.
 */
package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricValueUpdate;

public class DummyRequestContext implements RequestContextInterface {

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void updateMetric(MetricValueUpdate update) {
	}

	@Override
	public void updateMetricDefinition(MetricDefinitionUpdate update) {
	}

	@Override
	public boolean isInterrupted() {
		return false;
	}
}
