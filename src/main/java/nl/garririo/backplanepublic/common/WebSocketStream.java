/*
 * Stores a stream that arrives as numbered chunks in a file named by its key under the stream
 * manager's directory, while readers consume it at the same time. `write` appends chunks in strict
 * sequence order, and `writeNull` consumes a sequence number without data. `writingDone` records
 * the total size and reopens the file read-only. Readers waiting for more data register
 * `CountDownLatch`es that each non-empty write counts down. The object's own monitor guards the
 * file pointer that both seek-then-write and seek-then-read move.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import nl.garririo.backplanepublic.common.utils.Formatters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketStream implements Stream, Closeable, StreamSource {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketStream.class);
  private long start;
  private RandomAccessFile randomAccessFile;
  /**
   * Volatile so readers can poll progress without the lock; it only advances inside the
   * synchronized block in `write`.
   */
  private volatile long writePosition = 0;
  /**
   * Starts at -1 so the first chunk expected is sequence 0.
   */
  private int lastWriteSequence = -1;
  private volatile long totalBytes;
  private volatile boolean writingDone;
  private Path path;
  private String key;
  private StreamMetaData streamMetaData;
  private final Set<CountDownLatch> latches = new HashSet<>();

  public WebSocketStream(StreamManager streamManager, String key, StreamMetaData streamMetaData) {
    this.key = key;
    this.streamMetaData = streamMetaData;
    path = streamManager.getPath().resolve(getKey());
    try {
      randomAccessFile = new RandomAccessFile(path.toFile(), "rw");
    } catch (FileNotFoundException e) {
      throw new UncheckedIOException(e);
    }
    // Start time is used only for the duration logged in `writingDone`.
    start = System.nanoTime();
  }

  public void write(int sequence, ByteBuffer byteBuffer, int offset, int length) {
    try {
      // Chunks must arrive as 0, 1, 2, … An out-of-order chunk is refused with an
      // UncheckedIOException, not buffered.
      if (sequence != lastWriteSequence + 1) {
        // `lastWriteSequence` is not advanced on this path, so a later call with the expected
        // number still succeeds.
        throw new IOException("Unexpected sequence ID (got " + sequence + ", expected " + (lastWriteSequence + 1) + ")");
      }
      synchronized (this) {
        // The seek is needed on every write because `read` moves the same file pointer.
        randomAccessFile.seek(writePosition);
        // The offset indexes the buffer's backing array directly, ignoring its position.
        randomAccessFile.write(byteBuffer.array(), offset, length);
        writePosition += length;
        // A zero-length chunk still consumes a sequence number but wakes no reader.
        if (length > 0) {
          synchronized (latches) {
            for (CountDownLatch latch : latches) {
              latch.countDown();
            }
          }
        }
      }
      // The sequence advances only after the bytes are written, so a failed write leaves the
      // expected number unchanged.
      lastWriteSequence++;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public ByteSource getByteSource() {
    return new StreamReadingByteSource(this);
  }

  @Override
  public void close() throws IOException {
    randomAccessFile.close();
  }

  public void writingDone(int sequence) throws IOException {
    totalBytes = writePosition;
    writingDone = true;
    long end = System.nanoTime();
    // The key must be at least 10 characters, or `substring` throws
    // `StringIndexOutOfBoundsException`.
    LOGGER.info("Writing done for " + getKey().substring(0, 10) + " (" + (end - start) / 1000000 + "ms, " + Formatters.byteCountToDisplaySize(totalBytes) + ")");
    synchronized (this) {
      randomAccessFile.close();
      // Swapping to a read-only handle under the lock keeps concurrent reads from seeing a closed
      // file.
      randomAccessFile = new RandomAccessFile(path.toFile(), "r");
    }
    // The end marker must carry the next number, e.g. 3 after chunks 0–2. This check runs only
    // after the file has already been reopened and marked done.
    if (sequence != lastWriteSequence + 1) {
      throw new IOException("Unexpected sequence ID (got " + sequence + ", expected " + (lastWriteSequence + 1) + ")");
    }
  }

  public String getKey() {
    return key;
  }

  public StreamMetaData getStreamMetaData() {
    return streamMetaData;
  }

  public void writeNull(int sequence) {
    // Counts a chunk that carried no data. The given sequence is not compared with the expected
    // one.
    lastWriteSequence++;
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
    // Shares the lock with `write` because seek and read must not interleave with a writer's seek;
    // `RandomAccessFile.read` returns -1 at end of file.
    synchronized (this) {
      randomAccessFile.seek(position);
      return randomAccessFile.read(buf, offset, length);
    }
  }
}
