/*
 * Metric value update holding a path, key, value and timestamp, encoded to JSON and decoded again
 * through setData. The value is written by its Java type and read back by its JSON type, so only
 * String, Long, Double and null keep their type across a round trip. The key also serves as the
 * subtype.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.GregorianCalendar;

public class MetricValueUpdate extends MetricUpdate {

  /**
   * No initializers on these fields, because setData fills them from the super constructor.
   */
  private String key;
  private Object value;
  private GregorianCalendar time;
  private boolean debug;
  private String path;

  public MetricValueUpdate(String id, String path, String key, Object value) {
    super(id);
    this.path = path;
    this.key = key;
    this.value = value;
    // Timestamp is the construction time.
    time = new GregorianCalendar();
  }

  public MetricValueUpdate(byte[] data) {
    super(data);
  }

  @Override
  public void setData(ObjectNode node) {
    key = node.get("key").asText();
    value = valueOf(node.get("value"));
    path = node.get("path").asText();
    time = new GregorianCalendar();
    // Restores the sender's timestamp from epoch milliseconds; a missing "time" throws
    // NullPointerException.
    time.setTimeInMillis(node.get("time").asLong());
  }

  /**
   * The value as toJson wrote it: an integral number as Long, any other number as Double, null as
   * null, anything else as its text.
   */
  static Object valueOf(JsonNode value) {
    if (value == null || value.isNull())
      return null;
    // E.g. 42 gives Long 42, 4.5 gives Double 4.5, and "abc" or true gives the text "abc" or
    // "true".
    if (value.isIntegralNumber())
      return value.asLong();
    if (value.isNumber())
      return value.asDouble();
    return value.asText();
  }

  public String getPath() {
    return path;
  }

  @Override
  public ObjectNode toJson() {
    ObjectNode node = super.toJson();
    node.put("key", key);
    node.put("path", getPath());
    // Other types fall to toString: an Integer 7 is written as text "7", which valueOf reads back
    // as the String "7".
    if (value instanceof String)
      node.put("value", (String) value);
    else if (value instanceof Long)
      node.put("value", (Long) value);
    else if (value instanceof Double)
      node.put("value", (Double) value);
    else if (value == null)
      node.putNull("value");
    else
      node.put("value", value.toString());
    node.put("time", time.getTimeInMillis());
    if (debug)
      node.put("debug", true);
    return node;
  }

  @Override
  public ResponseType getResponseType() {
    return ResponseType.METRIC_UPDATE;
  }

  public String getKey() {
    return key;
  }

  public long getLongValue() {
    // Throws ClassCastException when the value is not a Long, and NullPointerException when it is
    // null.
    return (Long) value;
  }

  public Object getValue() {
    return value;
  }

  public String getStringValue() {
    return (String) value;
  }

  @Override
  public String toString() {
    return "MetricUpdate: " + key + " = " + value;
  }

  @Override
  public String getSubType() {
    return key;
  }

  @Override
  public boolean isDebug() {
    return debug;
  }

  @Override
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

}
