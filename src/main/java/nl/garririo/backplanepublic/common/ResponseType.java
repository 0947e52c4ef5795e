/*
 * Tags each message kind with a one-byte id and a flag for binary payloads; fromId maps a byte
 * back to its kind.
 */
package nl.garririo.backplanepublic.common;

public enum ResponseType {

  RESPONSE(0, false),
  PROGRESS(1, false),
  LOG(2, false),
  METRIC_UPDATE(3, false),
  /**
   * Id 9 is out of declaration order (its ordinal is 4, while STATUS_CHANGE has ordinal 5 and id
   * 4), so ordinal() cannot stand in for the id.
   */
  METRIC_DEFINITION_UPDATE(9, false),
  STATUS_CHANGE(4, false),
  DATA_PUSH(5, false),
  ASYNC_RESPONSE(6, false),
  BINARY_DATA_PUSH(7, true),
  TASK_INFO(8, false);

  private byte id;
  private boolean binary;

  ResponseType(int id, boolean binary) {
    this.id = (byte) id;
    this.binary = binary;
  }

  public byte getId() {
    return id;
  }

  public boolean isBinary() {
    return binary;
  }

  /**
   * Compares explicit ids one by one; a byte outside 0 to 9 returns null.
   */
  public static ResponseType fromId(final byte id) {
    if (id == 0) {
      return RESPONSE;
    }
    if (id == 1) {
      return PROGRESS;
    }
    if (id == 2) {
      return LOG;
    }
    if (id == 3) {
      return METRIC_UPDATE;
    }
    if (id == 4) {
      return STATUS_CHANGE;
    }
    if (id == 5) {
      return DATA_PUSH;
    }
    if (id == 6) {
      return ASYNC_RESPONSE;
    }
    if (id == 7) {
      return BINARY_DATA_PUSH;
    }
    if (id == 8) {
      return TASK_INFO;
    }
    if (id == 9) {
      return METRIC_DEFINITION_UPDATE;
    }
    return null;
  }
}
