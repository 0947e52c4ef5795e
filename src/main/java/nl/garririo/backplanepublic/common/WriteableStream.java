/*
 * An `OutputStream` that writes to a file named by its key under the stream manager's directory
 * and exposes the same reading interface as `WebSocketStream`, so consumers can read while it is
 * still being written. Each write appends at `writePosition` under the object's lock and counts
 * down every registered latch. `close` marks writing done and reopens the file read-only.
 * `getReadableStreamDescriptor` wraps the key in a `LocalStreamDescriptor`.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteableStream extends OutputStream implements Stream, StreamSource {

  private static final Logger LOGGER = LoggerFactory.getLogger(WriteableStream.class);
  private String key;
  private StreamMetaData streamMetaData;
  private Path path;
  private RandomAccessFile randomAccessFile;
  /**
   * Every write advances this by the bytes written; `getBytesWritten` and `getWritePosition` both
   * return it.
   */
  private long writePosition = 0;
  private volatile boolean writingDone;
  private final Set<CountDownLatch> latches = new HashSet<>();

  public WriteableStream(StreamManager streamManager, String key, StreamMetaData streamMetaData) {
    this.key = key;
    this.streamMetaData = streamMetaData;
    path = streamManager.getPath().resolve(getKey());
    try {
      randomAccessFile = new RandomAccessFile(path.toFile(), "rw");
    } catch (FileNotFoundException e) {
      throw new UncheckedIOException(e);
    }
  }

  public ByteSource getByteSource() {
    return new StreamReadingByteSource(this);
  }

  public String getKey() {
    return key;
  }

  public StreamMetaData getStreamMetaData() {
    return streamMetaData;
  }

  @Override
  public void write(int b) throws IOException {
    synchronized (this) {
      randomAccessFile.seek(writePosition);
      // `RandomAccessFile.write(int)` stores only the low 8 bits of b. A single byte always wakes
      // latches, since its length is never zero.
      randomAccessFile.write(b);
      writePosition++;
      synchronized (latches) {
        for (CountDownLatch latch : latches) {
          latch.countDown();
        }
      }
    }
  }

  @Override
  public void write(byte[] buf, int offset, int length) throws IOException {
    // Overriding the bulk write avoids `OutputStream`'s byte-by-byte default, giving one seek and
    // one latch pass per call.
    synchronized (this) {
      randomAccessFile.seek(writePosition);
      randomAccessFile.write(buf, offset, length);
      writePosition += length;
      if (length > 0) {
        synchronized (latches) {
          for (CountDownLatch latch : latches) {
            latch.countDown();
          }
        }
      }
    }
  }

  @Override
  public void close() throws IOException {
    // No total is recorded here; readers take the final size from `writePosition`.
    writingDone = true;
    // The key must be at least 10 characters, or `substring` throws.
    LOGGER.info("Writing done for " + getKey().substring(0, 10));
    synchronized (this) {
      randomAccessFile.close();
      // After this, any further `write` fails, because a `RandomAccessFile` opened with "r" throws
      // `IOException` on writes.
      randomAccessFile = new RandomAccessFile(path.toFile(), "r");
    }

  }

  public StreamDescriptor getReadableStreamDescriptor() {
    return new LocalStreamDescriptor(key);
  }

  public long getBytesWritten() {
    return writePosition;
  }

  @Override
  public long getWritePosition() {
    return writePosition;
  }

  @Override
  public boolean writingIsDone() {
    return writingDone;
  }

  @Override
  public void registerWriteLatch(CountDownLatch latch) {
    synchronized (latches) {
      latches.add(latch);
    }
  }

  @Override
  public void unregisterWriteLatch(CountDownLatch latch) {
    synchronized (latches) {
      latches.remove(latch);
    }
  }

  @Override
  public int read(long position, byte buf[], int offset, int length) throws IOException {
    // Uses the same lock as the writes, since both seek the shared file pointer.
    synchronized (this) {
      randomAccessFile.seek(position);
      return randomAccessFile.read(buf, offset, length);
    }
  }
}
