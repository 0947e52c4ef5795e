/*
 * Base for a stream whose key and metadata come from its descriptor, with subclasses supplying the
 * bytes.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

public abstract class NewStream {
  private NewStreamDescriptor newStreamDescriptor;

  public NewStream(NewStreamDescriptor newStreamDescriptor) {
    this.newStreamDescriptor = newStreamDescriptor;
  }

  public NewStreamDescriptor getNewStreamDescriptor() {
    return newStreamDescriptor;
  }

  /**
   * Throws NullPointerException when the descriptor is null.
   */
  public String getKey() {
    return getNewStreamDescriptor().getKey();
  }

  public abstract ByteSource getByteSource();

  public StreamMetaData getStreamMetaData() {
    return getNewStreamDescriptor().getStreamMetaData();
  }
}
