/*
 * Presents a URL as a Guava ByteSource whose size is given up front, so size and sizeIfKnown never
 * touch the network and simply report the value passed in.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class URLByteSource extends ByteSource {
	private URL url;
	private long size;
	public URLByteSource(URL url, long size) {
		this.url = url;
		this.size = size;
	}

	@Override
	public long size() {
		return size;
	}

	@Override
	public Optional<Long> sizeIfKnown() {
		return Optional.of(size);
	}
	
	@Override
	public InputStream openStream() throws IOException {
		// Each call opens a new connection through URL.openStream.
		return url.openStream();
	}

	/**
	 * Overrides ByteSource.openBufferedStream to wrap a fresh URL stream in a BufferedInputStream.
	 */
	public InputStream openBufferedStream() throws IOException {
		return new BufferedInputStream(url.openStream());
	}

}
