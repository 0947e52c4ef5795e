/*
 * Base for typed update listeners: process sends an update to the callback of the listener
 * interface matching its concrete class.
 */
package nl.garririo.backplanepublic.common;

public interface Listener {

  default void process(UpdateInterface ui) {
    // Each branch casts this to the matching listener interface, so an implementation that lacks
    // that interface gets a ClassCastException for that update type.
    if (ui instanceof LogMessage)
      ((LogListener) this).log(((LogMessage) ui).getLevel(), ((LogMessage) ui).getMessage());
    else if (ui instanceof Response)
      ((ResponseListener) this).response((Response) ui);
    else if (ui instanceof BinaryDataPush)
      ((BinaryDataListener) this).newData((BinaryDataPush) ui);
    else if (ui instanceof TaskInfo)
      ((TaskInfoListener) this).info((TaskInfo) ui);
    else if (ui instanceof MetricValueUpdate)
      ((MetricListener) this).newMetric((MetricValueUpdate) ui);
    else if (ui instanceof MetricDefinitionUpdate)
      ((MetricListener) this).newMetricDefinition((MetricDefinitionUpdate) ui);
    else if (ui instanceof DataPush)
      ((DataPushListener) this).newData((DataPush) ui);
    else if (ui instanceof Progress) {
      Progress progress = (Progress) ui;
      ((ProgressListener) this).progress(progress.getLabel(), progress.getProgress());
    } else {
      // StatusChange, for example, has no branch and ends up here.
      throw new RuntimeException("Unimplemented");
    }

  }
}
