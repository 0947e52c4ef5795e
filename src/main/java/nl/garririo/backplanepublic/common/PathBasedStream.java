/*
 * Stream whose contents come from a file on disk, given by a path together with its descriptor.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.MoreFiles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class PathBasedStream extends NewStream {

    private Path path;

    public PathBasedStream(final Path path, final NewStreamDescriptor newStreamDescriptor) {
        super(newStreamDescriptor);
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Each call opens a fresh stream that the caller must close; the file is first touched here,
     * not at construction.
     */
    public InputStream consumeAsInputStream() throws IOException {
        return Files.newInputStream(path);
    }

    /**
     * The returned source opens the file anew on each read.
     */
    @Override
    public ByteSource getByteSource() {
        return MoreFiles.asByteSource(path);
    }

}
