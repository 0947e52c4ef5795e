/*
 * Descriptor for a stream reachable through a presigned URL that expires after a number of
 * seconds; it carries only these values and serializes them for transfer.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

public class PresignedMinioStreamDescriptor extends StreamDescriptor {

    private String url;
    private int expiresSeconds;

    public PresignedMinioStreamDescriptor(final String id, final String url, final int expiresSeconds) {
        super(id);
        this.url = url;
        this.expiresSeconds = expiresSeconds;
    }

    /**
     * Adds a fixed "type" marker plus the URL and expiry to the fields written by the superclass,
     * so the reader can tell this descriptor kind apart.
     */
    @Override
    public ObjectNode toJson() {
        ObjectNode objectNode = super.toJson();
        objectNode.put("type", "minio");
        objectNode.put("url", url);
        objectNode.put("expiresSeconds", expiresSeconds);
        return objectNode;
    }

    public String getUrl() {
        return url;
    }

    public int getExpiresSeconds() {
        return expiresSeconds;
    }

    /**
     * This descriptor holds no metadata or bytes itself, so both methods return null.
     */
    @Override
    public StreamMetaData getStreamMetaData() {
        return null;
    }

    @Override
    public ByteSource getByteSource() {
        return null;
    }
}
