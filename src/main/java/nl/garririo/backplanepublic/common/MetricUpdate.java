/*
 * Common base for the two metric update kinds, passing either an id or raw bytes to JsonUpdate.
 */
package nl.garririo.backplanepublic.common;

public abstract class MetricUpdate extends JsonUpdate {

  public MetricUpdate(String id) {
    super(id);
  }

  public MetricUpdate(byte[] data) {
    super(data);
  }

}
