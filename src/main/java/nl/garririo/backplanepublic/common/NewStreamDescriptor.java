/*
 * Immutable description of a stream: key, address, expiry time and metadata, all set only through
 * the full constructor.
 */
package nl.garririo.backplanepublic.common;

import java.time.LocalDateTime;

public class NewStreamDescriptor {

  private String key;
  private LocalDateTime expire;
  private String address;
  private StreamMetaData streamMetaData;

  /**
   * Leaves all four fields null, and nothing in the class sets them later.
   */
  public NewStreamDescriptor() {}

  public NewStreamDescriptor(final String key, final String address,
      final LocalDateTime expire, final StreamMetaData streamMetaData) {
    this.key = key;
    this.address = address;
    this.expire = expire;
    this.streamMetaData = streamMetaData;
  }

  public String getKey() {
    return key;
  }

  public LocalDateTime getExpire() {
    return expire;
  }

  public String getAddress() {
    return address;
  }

  public StreamMetaData getStreamMetaData() {
    return streamMetaData;
  }

}
