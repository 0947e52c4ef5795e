/*
 * Buffers a stream written in numbered chunks into a file named by the key under the
 * StreamManager's directory and exposes it for reading. Writers call write or writeNull with
 * consecutive sequence numbers and finish with writingDone, which reopens the file read-only and
 * releases readers waiting in getByteSource. Readers and the writer share one RandomAccessFile and
 * its file pointer, so each seeks and transfers under the instance lock.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeWebSocketStream implements Stream, Closeable {

  private static final Logger LOGGER = LoggerFactory.getLogger(SafeWebSocketStream.class);

  private RandomAccessFile randomAccessFile;

  /**
   * Bytes written so far; it is the next write offset and the upper limit for readers.
   */
  private int writePosition = 0;

  /**
   * Starts at -1, so the first chunk must carry sequence 0.
   */
  private int lastWriteSequence = -1;

  /**
   * Volatile so that reader threads see the end of the stream.
   */
  private volatile boolean writingDone;

  /**
   * Opened once by writingDone.
   */
  private CountDownLatch countDownLatch = new CountDownLatch(1);

  private Path path;

  private String key;

  private StreamMetaData streamMetaData;

  /**
   * Opens the file read-write, creating it if absent; an open failure is rethrown as
   * UncheckedIOException.
   */
  public SafeWebSocketStream(StreamManager streamManager, String key, StreamMetaData streamMetaData) {
    this.key = key;
    this.streamMetaData = streamMetaData;
    path = streamManager.getPath().resolve(getKey());
    try {
      randomAccessFile = new RandomAccessFile(path.toFile(), "rw");
    } catch (FileNotFoundException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * A sequence other than last+1 throws UncheckedIOException with nothing written, as does a
   * failed write or one after writingDone. The buffer must be array-backed, and offset indexes
   * its backing array directly.
   */
  public void write(int sequence, ByteBuffer data, int offset, int length) {
    try {
      if (sequence != lastWriteSequence + 1) {
        throw new IOException("Unexpected sequence ID (got " + sequence + ", expected " + (lastWriteSequence + 1) + ")");
      }
      synchronized (this) {
        randomAccessFile.seek(writePosition);
        randomAccessFile.write(data.array(), offset, length);
        // Advanced only after the bytes are in the file, so readers never read beyond written
        // data.
        writePosition += length;
      }
      lastWriteSequence++;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public ByteSource getByteSource() {
    try {
      // Waits at most five minutes for writingDone, then returns regardless, so on timeout readers
      // see only what has been written. An interrupt restores the thread's flag and does not wait
      // further.
      countDownLatch.await(5, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return new ByteSource() {
      @Override
      public InputStream openStream() throws IOException {
        return new InputStream() {
          // Each opened stream keeps its own offset, starting at 0.
          private int readPosition;

          @Override
          public int read() throws IOException {
            return 0;
          }

          @Override
          public int read(byte[] b, int off, int len) throws IOException {
            // With len 8192, writePosition 100 and readPosition 40, up to 60 bytes are read. With
            // nothing new, it returns 0 while writing continues and -1 once done.
            int availableForRead = Math.min(len, writePosition - readPosition);
            if (availableForRead <= 0) {
              if (writingDone) {
                return -1;
              }
              return 0;
            }
            int read = -1;
            synchronized (SafeWebSocketStream.this) {
              randomAccessFile.seek(readPosition);
              read = randomAccessFile.read(b, off, availableForRead);
            }
            // End of file before writingDone raises IOException.
            if (read == -1) {
              if (writingDone) {
                return -1;
              }
              LOGGER.error("Got -1, but not done yet");
              throw new IOException("Got -1, but not done yet");

            }
            readPosition += read;
            return read;
          }
        };
      }
    };
  }

  @Override
  public void close() throws IOException {
    randomAccessFile.close();
  }

  /**
   * Sets the flag, reopens the file read-only and opens the latch before the sequence check, so
   * readers are released even when the check then throws; after chunks 0 to 4 the closing sequence
   * must be 5.
   */
  public void writingDone(int sequence) throws IOException {
    writingDone = true;
    synchronized (this) {
      randomAccessFile.close();
      randomAccessFile = new RandomAccessFile(path.toFile(), "r");
      countDownLatch.countDown();
    }
    if (sequence != lastWriteSequence + 1) {
      throw new IOException("Unexpected sequence ID (got " + sequence + ", expected " + (lastWriteSequence + 1) + ")");
    }

  }

  /**
   * Consumes one sequence number without writing bytes; the argument is not compared with the
   * expected value.
   */
  public void writeNull(int sequence) {
    lastWriteSequence++;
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
