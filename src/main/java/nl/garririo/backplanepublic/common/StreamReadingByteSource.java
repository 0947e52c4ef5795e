/*
 * Turns a StreamSource that may still be growing into a Guava ByteSource. Its streams return bytes
 * already written and poll in 100 ms waits until more arrive or writing ends. Each openStream
 * gives a separate reader that starts at position 0 and keeps its own offset, so several readers
 * can follow one writer at their own pace.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StreamReadingByteSource extends ByteSource {

	private StreamSource streamSource;

	public StreamReadingByteSource(StreamSource streamSource) {
		this.streamSource = streamSource;
	}
	
	@Override
	public InputStream openStream() throws IOException {
		
		return new InputStream() {
			
			private long readPosition = 0;
			
			@Override
			public int read() throws IOException {
				return 0;
			}
			
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				
				// The bytes ready are the write position minus this reader's position, capped at
				// len; for example, write position 300, read position 100 and len 512 give 200.
				int read = Math.min(len, (int)(streamSource.getWritePosition()-readPosition));
				if (read>0) {
					
				} else {
					CountDownLatch c;
					// Nothing new and writing finished means end of stream.
					boolean done = streamSource.writingIsDone();
					if (done) {
						return -1;
					}
					// Wait until the writer has produced more data or is done
					while (true) {
						try {
							// Each wait uses a new latch, since a released CountDownLatch cannot
							// be reset. Finishing a write wakes no latch, so the wait is bounded.
							c = new CountDownLatch(1);
							streamSource.registerWriteLatch(c);
							c.await(100, TimeUnit.MILLISECONDS);
							streamSource.unregisterWriteLatch(c);
						} catch (InterruptedException e) {
							// The interrupt flag is set again before the conversion, so callers
							// can still see it.
							Thread.currentThread().interrupt();
							throw new InterruptedIOException();
						}
						read = Math.min(len, (int)(streamSource.getWritePosition()-readPosition));
						if (read>0) {
							break;
						} else if (streamSource.writingIsDone()) {
							return -1;
						}
					}
				}
				
				
				// StreamSource.read may return fewer bytes than asked for; only the count it
				// reports moves readPosition forward.
				int actuallyRead = streamSource.read(readPosition, b, off, read);
				if (actuallyRead == -1) {
					if (streamSource.writingIsDone()) {
						return -1;
					} else {
						// -1 before writing has ended counts as an I/O failure, not as end of
						// stream.
						throw new IOException("Got -1, but not done yet");
					}
				} else {
					readPosition+=actuallyRead;
				}
				return actuallyRead;
			}
		};
	}

}
