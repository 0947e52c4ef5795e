/*
 * A stream descriptor that is also a Stream, pointing at bytes reachable by URL, with a known
 * size, content type and file name. Its ByteSource is the URLByteSource from the utils package,
 * not the one in this package, and a new one is built on each call.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.net.URL;

public class UrlStreamDescriptor extends StreamDescriptor implements Stream {

	private String filename;
	private URL url;
	private long size;
	private StreamMetaData streamMetaData;

	public UrlStreamDescriptor(String key, String contentType, String fileName, URL url, long bytes) {
		// The one-argument super constructor sets the expiry to one month from now in UTC.
		super(key);
		// The file name is kept both here and in its own field, and both getters return the same
		// value.
		this.streamMetaData = new StreamMetaData(contentType, fileName);
		this.filename = fileName;
		this.url = url;
		this.size = bytes;
	}

	public String getFilename() {
		return filename;
	}

	public URL getUrl() {
		return url;
	}
	
	public long getSize() {
		return size;
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}

	@Override
	public ByteSource getByteSource() {
		return new nl.garririo.backplanepublic.common.utils.URLByteSource(url, size);
	}
}
