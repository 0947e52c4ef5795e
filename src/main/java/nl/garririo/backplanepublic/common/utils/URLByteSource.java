/*
 * A Guava ByteSource that reads from a URL and reports a size given by the caller.
 */
package nl.garririo.backplanepublic.common.utils;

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
        // Returns the size given to the constructor without checking it against the content.
        return size;
    }

    @Override
    public Optional<Long> sizeIfKnown() {
        // Always present, so Guava uses this value instead of counting bytes.
        return Optional.of(size);
    }

    @Override
    public InputStream openStream() throws IOException {
        // Each call opens a new stream from the URL.
        return url.openStream();
    }

    @Override
    public InputStream openBufferedStream() throws IOException {
        return new BufferedInputStream(url.openStream());
    }
}
