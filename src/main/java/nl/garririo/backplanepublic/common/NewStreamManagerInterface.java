/*
 * Contract for producing a stream from a file path with an expiry and metadata, and for consuming
 * one as an InputStream through its descriptor.
 */
package nl.garririo.backplanepublic.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public interface NewStreamManagerInterface {

  NewStreamDescriptor produce(String address, Path path, long expiryDuration, TimeUnit unit,
      StreamMetaData metaData);

  InputStream consumeAsInputStream(String path, NewStreamDescriptor descriptor)
      throws IOException, NewStreamException, StreamNotFoundException;

}
