/*
 * Base for updates sent as binary frames made of four fields in a fixed order: a response type
 * name, a subtype, an id and a payload. Each field is a four-byte int length followed by that many
 * bytes, and the three strings are UTF-8. Subclasses own the payload through setData, getBytes,
 * getInternalSize and writeBytes, while this class writes and reads the header. toMessageBytes and
 * both parsers set little-endian order; writeTo uses whatever order the target buffer already has,
 * and getSize gives the byte count writeTo needs.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.garririo.backplanepublic.common.utils.BinaryUtils;

public abstract class BinaryUpdate implements UpdateInterface {

	private String id;
	private boolean debug;
	private String subType;
	private ResponseType responseType;

	public BinaryUpdate(String id, String subType) {
		this.id = id;
		this.subType = subType;
	}

	public BinaryUpdate(String id) {
		this.id = id;
	}

	/**
	 * Fields are read in the order they are written. setData runs inside this constructor, before
	 * subclass field initializers, so a subclass field with an initializer would overwrite what
	 * setData stored.
	 */
	public BinaryUpdate(byte[] data) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int responseTypeLength = byteBuffer.getInt();
		byte[] responseType = new byte[responseTypeLength];
		byteBuffer.get(responseType);
		// valueOf throws IllegalArgumentException if the name is not a ResponseType constant.
		this.responseType = ResponseType.valueOf(new String(responseType, Charsets.UTF_8));

		int subTypeLength = byteBuffer.getInt();
		byte[] subType = new byte[subTypeLength];
		byteBuffer.get(subType);
		this.subType = new String(subType, Charsets.UTF_8);

		int idLength = byteBuffer.getInt();
		byte[] id = new byte[idLength];
		byteBuffer.get(id);
		this.id = new String(id, Charsets.UTF_8);

		int dataLength = byteBuffer.getInt();
		byte[] dataData = new byte[dataLength];
		byteBuffer.get(dataData);
		setData(dataData);

	}

	@Override
	public ResponseType getResponseType() {
		return this.responseType;
	}

	@Override
	public String getSubType() {
		return subType;
	}

	public abstract void setData(byte[] data);

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Example: a 16-byte type name, subtype "t", id "ab" and a 5-byte payload give
	 * 4+16+4+1+4+2+4+5 = 40. The subtype and id must be non-null because their bytes are taken.
	 */
	public int getSize() {
		byte[] responseTypeName = this.getResponseType().name().getBytes(Charsets.UTF_8);
		byte[] subTypeName = this.getSubType().getBytes(Charsets.UTF_8);
		byte[] idName = this.getId().getBytes(Charsets.UTF_8);
		return 4 + responseTypeName.length + 4 + subTypeName.length + 4 + idName.length + 4 + getInternalSize();

	}

	public void writeTo(ByteBuffer buffer) {
		byte[] responseTypeName = this.getResponseType().name().getBytes(Charsets.UTF_8);
		byte[] subTypeName = this.getSubType().getBytes(Charsets.UTF_8);
		byte[] idName = this.getId().getBytes(Charsets.UTF_8);

		buffer.putInt(responseTypeName.length);
		buffer.put(responseTypeName);

		buffer.putInt(subTypeName.length);
		buffer.put(subTypeName);

		buffer.putInt(idName.length);
		buffer.put(idName);

		writeBytes(buffer);
	}

	public abstract int getInternalSize();

	public abstract void writeBytes(ByteBuffer buffer);

	@Override
	public byte[] toMessageBytes() {
		byte[] responseTypeName = this.getResponseType().name().getBytes(Charsets.UTF_8);
		byte[] subTypeName = this.getSubType().getBytes(Charsets.UTF_8);
		byte[] idName = this.getId().getBytes(Charsets.UTF_8);
		byte[] bytes = getBytes(); //The data

		// The extra 16 bytes hold the four int length prefixes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(responseTypeName.length + subTypeName.length + idName.length + bytes.length + 16).order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(responseTypeName.length);
		byteBuffer.put(responseTypeName);

		byteBuffer.putInt(subTypeName.length);
		byteBuffer.put(subTypeName);

		byteBuffer.putInt(idName.length);
		byteBuffer.put(idName);

		byteBuffer.putInt(bytes.length);
		byteBuffer.put(bytes);
		return byteBuffer.array();
	}

	public abstract byte[] getBytes();

	/**
	 * Static decoder for the same layout that chooses the subclass from the type name; it returns
	 * null for any type other than BINARY_DATA_PUSH.
	 */
	public static UpdateInterface create(byte[] data) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int responseTypeLength = byteBuffer.getInt();
		byte[] responseType = new byte[responseTypeLength];
		byteBuffer.get(responseType);
		ResponseType type = ResponseType.valueOf(new String(responseType, Charsets.UTF_8));

		int subTypeLength = byteBuffer.getInt();
		byte[] subType = new byte[subTypeLength];
		byteBuffer.get(subType);
		String subId = new String(subType, Charsets.UTF_8);
		String id = BinaryUtils.readString(byteBuffer);

		int dataLength = byteBuffer.getInt();
		byte[] dataData = new byte[dataLength];
		byteBuffer.get(dataData);

		switch (type) {
		case BINARY_DATA_PUSH:
			return new BinaryDataPush(id, subId, ByteBuffer.wrap(dataData));

		default:
			return null;
		}

	}

	/**
	 * @return the debug
	 */
	@Override
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param debug
	 *            the debug to set
	 */
	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

}
