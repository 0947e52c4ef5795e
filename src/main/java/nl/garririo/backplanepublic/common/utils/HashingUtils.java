/*
 * Reads the first bytes of a stream for partial hashes or a header, then resets the stream so the
 * caller still reads from its start.
 */
package nl.garririo.backplanepublic.common.utils;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HashingUtils {

    /**
     * Hex MD5 of the first 32768 bytes, or null when the stream is shorter. mark and reset are
     * called unconditionally, so the stream must support marking.
     */
    public static String extractPartialMd5(InputStream inputStream) throws IOException {
        final int PARTIAL_MD5_SIZE = (int) Math.pow(2, 15); // 32Kb
        inputStream.mark(PARTIAL_MD5_SIZE);
        byte[] partialB = new byte[PARTIAL_MD5_SIZE];
        int rb = IOUtils.read(inputStream, partialB);
        if (rb != PARTIAL_MD5_SIZE) {
            inputStream.reset();
            return null;
        } else {
            inputStream.reset();
            return Hashing.md5().hashBytes(partialB).toString();
        }
    }

    /**
     * Unlike the MD5 variant, it also accepts streams without mark support, but then the bytes
     * read stay consumed.
     */
    public static String extractPartialSha256(InputStream inputStream) throws IOException {
        final int PARTIAL_SHA256_SIZE = (int) Math.pow(2, 15); // 32Kb
        if (inputStream.markSupported())
            inputStream.mark(PARTIAL_SHA256_SIZE);
        byte[] partialB = new byte[PARTIAL_SHA256_SIZE];
        int rb = IOUtils.read(inputStream, partialB);
        if (rb != PARTIAL_SHA256_SIZE) {
            if (inputStream.markSupported())
                inputStream.reset();
            return null;
        } else {
            if (inputStream.markSupported())
                inputStream.reset();
            return Hashing.sha256().hashBytes(partialB).toString();
        }
    }

    /**
     * Returns up to size bytes. A shorter stream yields a shorter array, and an empty one yields
     * an empty array. The stream must support mark.
     */
    public static byte[] extractHead(InputStream inputStream, int size) throws IOException {
        inputStream.mark(size);
        byte[] partialB = new byte[size];
        int rb = IOUtils.read(inputStream, partialB);
        if (rb != size) {
            byte[] partialBNotFull = new byte[rb];
            System.arraycopy(partialB, 0, partialBNotFull, 0, rb);
            partialB = partialBNotFull;
        }
        inputStream.reset();
        return partialB;
    }
}
