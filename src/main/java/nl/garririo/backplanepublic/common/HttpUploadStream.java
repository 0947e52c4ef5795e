/*
 * Stream holding a key, metadata and a ByteSource, which is either given directly or built over a
 * file path. No field changes after construction.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.MoreFiles;

import java.nio.file.Path;

public class HttpUploadStream implements Stream {

	private ByteSource byteSource;
	private String key;
	private StreamMetaData streamMetaData;

	public HttpUploadStream(String key, ByteSource byteSource, StreamMetaData streamMetaData) {
		this.key = key;
		this.byteSource = byteSource;
		this.streamMetaData = streamMetaData;

	}

	public HttpUploadStream(String key, Path path, StreamMetaData streamMetaData) {
		this.key = key;
		// The file is not read here; each opening of the source reads it, so a missing file only
		// fails at that point.
		this.byteSource = MoreFiles.asByteSource(path);
		this.streamMetaData = streamMetaData;
	}

	@Override
	public ByteSource getByteSource() {
		return byteSource;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}

}
