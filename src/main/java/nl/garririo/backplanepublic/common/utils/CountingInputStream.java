/*
 * Wraps an InputStream and reports the running total of bytes read to a callback after each read
 * that does not hit end of stream. The inherited read(byte[]) and skip go through the counted
 * read(byte[], int, int), so their bytes are counted too.
 */
package nl.garririo.backplanepublic.common.utils;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {
    private InputStream in;
    private long read = 0;
    private UpdateCallback updateCallback;

    public CountingInputStream(InputStream in, UpdateCallback updateCallback) {
        this.in = in;
        this.updateCallback = updateCallback;
    }

    @Override
    public int read() throws IOException {
        int res = in.read();
        if (res != -1) {
            read++;
            updateCallback.progress(read);
        }
        return res;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = in.read(b, off, len);
        // A zero-length read still reaches the callback, with an unchanged total.
        if (result != -1) {
            read += result;
            updateCallback.progress(read);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public interface UpdateCallback {
        void progress(long read);
    }
}
