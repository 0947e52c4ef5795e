/*
 * Callback receiving raw bytes tagged with an id and a ResponseType.
 */
package nl.garririo.backplanepublic.common;

public interface AsyncCallback {

	void newData(String id, ResponseType responseType, byte[] data);

}
