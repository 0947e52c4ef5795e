/*
 * The contract shared by updates sent as messages: an id, a response type and subtype, a byte
 * encoding, and a debug flag.
 */
package nl.garririo.backplanepublic.common;

public interface UpdateInterface {

	public String getId();

	public byte[] toMessageBytes();

	public ResponseType getResponseType();

	public String getSubType();

	public static UpdateInterface create(byte[] message) {
		return null;
	}

	public boolean isDebug();

	public void setDebug(boolean b);

}
