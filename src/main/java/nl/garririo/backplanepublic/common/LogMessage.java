/*
 * Log update carrying a level and message text, encoded as JSON with optional debug flag; the
 * level also serves as the subtype.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class LogMessage extends JsonUpdate {

  /**
   * These fields have no initializers because setData fills them during the super constructor, and
   * an initializer would then overwrite them.
   */
  private String level;
  private String message;
  private boolean debug;

  public LogMessage(String id, String level, String message) {
    super(id);
    this.level = level;
    this.message = message;
  }

  public LogMessage(byte[] data) {
    super(data);
  }

  @Override
  public void setData(ObjectNode node) {
    // Missing "level" or "message" throws NullPointerException out of the super constructor.
    level = node.get("level").asText();
    message = node.get("message").asText();
  }

  @Override
  public ObjectNode toJson() {
    ObjectNode node = super.toJson();
    node.put("level", level);
    node.put("message", message);
    // Written only when true, matching how create(ObjectNode) reads it back.
    if (debug)
      node.put("debug", true);
    return node;
  }

  @Override
  public ResponseType getResponseType() {
    return ResponseType.LOG;
  }

  @Override
  public String toString() {
    return "Log: " + level + " " + message + "(" + getId() + ")";
  }

  public String getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String getSubType() {
    return level;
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
