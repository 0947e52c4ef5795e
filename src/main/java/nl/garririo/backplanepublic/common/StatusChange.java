/*
 * Message reporting a task's move from an old TaskStatus to a new one. toJson writes both as enum
 * names under "status" and "oldStatus", setData reads them back with TaskStatus.valueOf, and the
 * subtype is the new status name.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class StatusChange extends JsonUpdate {
  
  private TaskStatus taskStatus;
  
  private TaskStatus oldStatus;

  private boolean debug;
  
  public StatusChange(String id, TaskStatus old, TaskStatus newValue) {
    super(id);
    this.oldStatus = old;
    this.taskStatus = newValue;
  }
  
  public StatusChange(byte[] buffer) {
    super(buffer);
  }
  
  /**
   * Both keys are required: a missing one gives NullPointerException and an unknown name
   * IllegalArgumentException. The debug flag is not read here.
   */
  @Override
  public void setData(ObjectNode data) {
    taskStatus = TaskStatus.valueOf(data.get("status").asText());
    oldStatus = TaskStatus.valueOf(data.get("oldStatus").asText());
  }
  
  @Override
  public ResponseType getResponseType() {
    return ResponseType.STATUS_CHANGE;
  }
  
  /**
   * Both statuses must be non-null.
   */
  public ObjectNode toJson() {
    ObjectNode node = super.toJson();
    node.put("status", taskStatus.name());
    node.put("oldStatus", oldStatus.name());
    if(debug) {
      node.put("debug", true);
    }
    return node;
  }

  public TaskStatus getOldStatus() {
    return oldStatus;
  }

  public TaskStatus getStatus() {
    return taskStatus;
  }
  
  public String toString() {
    return "Status change: " + oldStatus + " -> " + taskStatus;
  }

  @Override
  public String getSubType() {
    return taskStatus.name();
  }

  @Override
  public boolean isDebug() {
    return debug;
  }

  @Override
  public void setDebug(boolean value) {
    debug = value;
  }

}
