/*
 * Listener for metric updates, with separate callbacks for values and definitions.
 */
package nl.garririo.backplanepublic.common;

public interface MetricListener extends Listener {

  void newMetric(MetricValueUpdate mvu);
  void newMetricDefinition(MetricDefinitionUpdate mdu);

}
