/*
 * Wraps a caller-supplied InputStream as a stream descriptor with a one-minute expiry, exposing it
 * as a Guava ByteSource together with its type and name metadata.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class InputStreamStreamDescriptor extends StreamDescriptor {
  private StreamMetaData metaData;
  private InputStream inputStream;

  /**
   * Leaves metaData and inputStream null, so getStreamMetaData returns null and openStream returns
   * null.
   */
  public InputStreamStreamDescriptor(final String key, LocalDateTime expire) {
    super(key, expire);
  }

  public InputStreamStreamDescriptor(String key, String name, long length, String type,
      InputStream inputStream) {
    // Expiry is one minute after construction.
    super(key, LocalDateTime.now().plus(1, ChronoUnit.MINUTES));
    this.inputStream = inputStream;
    this.metaData = new StreamMetaData(type, name);
  }

  @Override
  public StreamMetaData getStreamMetaData() {
    return metaData;
  }

  @Override
  public ByteSource getByteSource() {
    return new ByteSource() {

      @Override
      public InputStream openStream() throws IOException {
        // Returns the stream given to the constructor rather than opening a new one, so every
        // openStream call shares one read position.
        return inputStream;
      }


    };
  }

}
