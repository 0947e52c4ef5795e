/*
 * The contract a growing byte store offers its readers: how far it has been written, whether
 * writing has ended, reads from a given position, and latches a waiting reader registers and later
 * unregisters.
 */
package nl.garririo.backplanepublic.common;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public interface StreamSource {

	long getWritePosition();
	boolean writingIsDone();
	void registerWriteLatch(CountDownLatch countDownLatch);
	void unregisterWriteLatch(CountDownLatch countDownLatch);

	int read(long readPosition, byte[] b, int off, int len) throws IOException;

}
