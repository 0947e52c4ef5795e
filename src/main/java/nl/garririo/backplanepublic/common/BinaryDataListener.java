/*
 * Listener callback that receives a decoded BinaryDataPush.
 */
package nl.garririo.backplanepublic.common;

public interface BinaryDataListener extends Listener {

	public void newData(BinaryDataPush dataPush);

}
