/*
 * Metric definition update that carries a JSON object as the definition, nested under "definition"
 * when encoded and read back from there in setData or by fromJson.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class MetricDefinitionUpdate extends MetricUpdate {

  private boolean debug;
  /**
   * No initializer, since setData assigns it during the super constructor.
   */
  private ObjectNode objectNode;

  public MetricDefinitionUpdate(byte[] data) {
    super(data);
  }

  public MetricDefinitionUpdate(String id, ObjectNode objectNode) {
    super(id);
    this.objectNode = objectNode;
  }

  @Override
  public String getSubType() {
    // Definition updates report no subtype.
    return null;
  }

  @Override
  public boolean isDebug() {
    return debug;
  }

  @Override
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  @Override
  public void setData(ObjectNode node) {
    // Null when "definition" is absent; a non-object value there throws ClassCastException.
    this.objectNode =  (ObjectNode) node.get("definition");
  }

  @Override
  public ResponseType getResponseType() {
    return ResponseType.METRIC_DEFINITION_UPDATE;
  }

  public static UpdateInterface fromJson(String id, ObjectNode node) {
    return new MetricDefinitionUpdate(id, node);
  }

  @Override
  public ObjectNode toJson() {
    ObjectNode node = super.toJson();
    node.set("definition",objectNode);
    if (debug)
      node.put("debug", true);
    return node;
  }


}
