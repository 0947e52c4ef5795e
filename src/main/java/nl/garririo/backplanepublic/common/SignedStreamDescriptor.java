/*
 * StreamDescriptor holding a name, expiry time, file path and metadata; getByteSource returns
 * null, so it supplies no readable content.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.nio.file.Path;
import java.time.LocalDateTime;

public class SignedStreamDescriptor extends StreamDescriptor {

  private StreamMetaData streamMetaData;

  private Path path;

  public SignedStreamDescriptor(String name, Path path, LocalDateTime validUntil, StreamMetaData streamMetaData) {
    super(name, validUntil);
    this.path = path;
    this.streamMetaData = streamMetaData;
  }

  @Override
  public StreamMetaData getStreamMetaData() {
    return streamMetaData;
  }

  @Override
  public ByteSource getByteSource() {
    return null;
  }

}
