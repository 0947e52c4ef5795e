/*
 * Callback receiving one whole binary message as a byte array.
 */
package nl.garririo.backplanepublic.common;

public interface BinaryMessageListener {

	void onMessage(byte[] message);
}
