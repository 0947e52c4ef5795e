/*
 * A byte[] future filled by a producer and read by a consumer. Built from complete bytes, it is
 * ready at once. Built empty, it is filled through init and add, and then close or exception
 * releases the latch. get blocks until that release, rethrows a recorded exception wrapped in
 * ExecutionException, and otherwise returns the buffer's backing array. Cancellation is not
 * supported, and isDone returns false even after completion.
 */
package nl.garririo.backplanepublic.client;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ByteBufferHolder implements Future<byte[]> {
	
	private ByteBuffer byteBuffer;
	private final CountDownLatch countDownLatch = new CountDownLatch(1);
	private Exception exception;
	
	public ByteBufferHolder() {
	}
	
	public ByteBufferHolder(byte[] bytes) {
		byteBuffer = ByteBuffer.wrap(bytes);
		countDownLatch.countDown();
	}
	public void init(int size) {
		byteBuffer = ByteBuffer.allocate(size);
	}

	/**
	 * The buffer must already exist, created by init or by the byte-array constructor.
	 */
	public void add(byte[] bytes) {
		byteBuffer.put(bytes);
	}
	
	/**
	 * Copies bb's whole capacity from its backing array, starting at arrayOffset and ignoring
	 * position and limit, so bb must be array-backed. If no buffer exists yet, the first chunk
	 * sets its size: an 8-byte chunk into an empty holder allocates 8 bytes.
	 */
	public void add(ByteBuffer bb) {
		if(byteBuffer == null) {
			byteBuffer = ByteBuffer.allocate(bb.capacity());
		}
		byteBuffer.put(bb.array(), bb.arrayOffset(), bb.capacity());
	}
	
	public void close() {
		countDownLatch.countDown();
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#cancel(boolean)
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}
	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#isCancelled()
	 */
	@Override
	public boolean isCancelled() {
		return false;
	}
	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#isDone()
	 */
	@Override
	public boolean isDone() {
		return false;
	}
	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#get()
	 */
	@Override
	public byte[] get() throws InterruptedException, ExecutionException {
		countDownLatch.await();
		if(exception != null) {
			throw new ExecutionException(exception);
		}
		// Returns the entire backing array: after init(10) and 4 added bytes, the caller gets 10
		// bytes, the last 6 of them zero.
		return byteBuffer.array();
	}
	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public byte[] get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if(countDownLatch.await(timeout, unit)) {
			if(exception != null) {
				throw new ExecutionException(exception);
			}
			return byteBuffer.array();
		} else {
			throw new TimeoutException("Timeout exceeded");
		}
	}
	/**
	 * Records the failure before releasing the latch, so a waiting get sees the exception.
	 */
	public void exception(Exception exception) {
		this.exception = exception;
		countDownLatch.countDown();
	}
}
