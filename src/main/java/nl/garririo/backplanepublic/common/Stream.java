/*
 * A keyed stream that exposes its metadata and its bytes as a Guava ByteSource.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

public interface Stream {
	public String getKey();
	public StreamMetaData getStreamMetaData();
	public ByteSource getByteSource();
}
