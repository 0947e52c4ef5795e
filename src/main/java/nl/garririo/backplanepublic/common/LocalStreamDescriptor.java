/*
 * Stream descriptor identified only by its key, encoded with type "local" and rebuilt from the
 * "key" field; it carries no metadata and no byte source.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

public class LocalStreamDescriptor extends StreamDescriptor {

  public LocalStreamDescriptor(String key) {
    super(key);
  }

  @Override
  public ObjectNode toJson() {
    ObjectNode node = super.toJson();
    // Overwrites any "type" put by the super class's toJson, so fromJson readers can tell this
    // kind apart.
    node.put("type", "local");
    return node;
  }

  public static LocalStreamDescriptor fromJson(ObjectNode node) {
    return new LocalStreamDescriptor(node.get("key").asText());
  }

  @Override
  public StreamMetaData getStreamMetaData() {
    // Both accessors return null.
    return null;
  }

  @Override
  public ByteSource getByteSource() {
    return null;
  }

}
