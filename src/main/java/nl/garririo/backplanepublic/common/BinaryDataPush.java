/*
 * Binary update whose payload is a ByteBuffer. It supplies the payload part of BinaryUpdate's
 * serialization by writing a four-byte length, which is the buffer's capacity, followed by the
 * buffer's bytes.
 */
package nl.garririo.backplanepublic.common;

import java.nio.ByteBuffer;

public class BinaryDataPush extends BinaryUpdate {

	private ByteBuffer byteBuffer;

	public BinaryDataPush(String taskId, ByteBuffer byteBuffer) {
		super(taskId);
		this.byteBuffer = byteBuffer;
	}

	/**
	 * Parses the full wire form through BinaryUpdate, which hands the payload bytes to setData to
	 * be wrapped.
	 */
	public BinaryDataPush(byte[] bytes) {
		super(bytes);
	}

	public BinaryDataPush(String taskId, String subType, ByteBuffer byteBuffer) {
		super(taskId, subType);
		this.byteBuffer = byteBuffer;
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.BINARY_DATA_PUSH;
	}

	/**
	 * Returns the whole backing array, so the buffer must be array-backed.
	 */
	@Override
	public byte[] getBytes() {
		return byteBuffer.array();
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	@Override
	public void setData(byte[] data) {
		this.byteBuffer = ByteBuffer.wrap(data);
	}

	@Override
	public String toString() {
		return "BinaryDataPush: " + byteBuffer.capacity() + " bytes"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void writeBytes(ByteBuffer buffer) {
		byteBuffer.position(0);
		buffer.putInt(byteBuffer.capacity());
		buffer.put(byteBuffer);
	}

	@Override
	public int getInternalSize() {
		return byteBuffer.capacity();
	}

}
