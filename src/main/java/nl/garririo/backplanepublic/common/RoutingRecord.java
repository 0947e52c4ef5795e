/*
 * Immutable record of one message route: response type and subtype, task id, source node id,
 * target endpoint and a session. equals and hashCode compare only the first five, leaving out
 * session, so records that differ only in session are equal and share a hash.
 */
package nl.garririo.backplanepublic.common;

public class RoutingRecord {

  private final ResponseType responseType;
  private final String subType;
  private final String taskId;
  private final String sourceNodeId;
  private final EndPointId targetNodeId;
  private final Session session;

  public RoutingRecord(ResponseType responseType, String subType, String taskId, String sourceNodeId, EndPointId targetNodeId, Session session) {
    this.responseType = responseType;
    this.subType = subType;
    this.taskId = taskId;
    this.sourceNodeId = sourceNodeId;
    this.targetNodeId = targetNodeId;
    this.session = session;
  }

  public Session getSession() {
    return session;
  }

  public ResponseType getResponseType() {
    return responseType;
  }

  public String getSubType() {
    return subType;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getSourceNodeId() {
    return sourceNodeId;
  }

  public EndPointId getTargetNodeId() {
    return targetNodeId;
  }

  /**
   * Folds the same five fields as equals with the prime 31, counting a null field as 0, so equal
   * records always hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((responseType == null) ? 0 : responseType.hashCode());
    result = prime * result + ((sourceNodeId == null) ? 0 : sourceNodeId.hashCode());
    result = prime * result + ((subType == null) ? 0 : subType.hashCode());
    result = prime * result + ((targetNodeId == null) ? 0 : targetNodeId.hashCode());
    result = prime * result + ((taskId == null) ? 0 : taskId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    RoutingRecord other = (RoutingRecord) obj;
    // Enum constants are compared by identity.
    if (responseType != other.responseType)
      return false;
    if (sourceNodeId == null) {
      if (other.sourceNodeId != null)
        return false;
    } else if (!sourceNodeId.equals(other.sourceNodeId))
      return false;
    if (subType == null) {
      if (other.subType != null)
        return false;
    } else if (!subType.equals(other.subType))
      return false;
    if (targetNodeId == null) {
      if (other.targetNodeId != null)
        return false;
    } else if (!targetNodeId.equals(other.targetNodeId))
      return false;
    if (taskId == null) {
      if (other.taskId != null)
        return false;
    } else if (!taskId.equals(other.taskId))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Needs a non-null responseType, while a null subType prints as "null"; a RESPONSE record with
    // no subtype from node1 gives "RESPONSE.null: node1 -> " followed by the target's toString.
    return responseType.name() + "." + subType + ": " + sourceNodeId + " -> " + targetNodeId;
  }

}
