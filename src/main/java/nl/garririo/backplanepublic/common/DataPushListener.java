/*
 * Listener callback receiving a DataPush, which carries JSON data and a topic.
 */
package nl.garririo.backplanepublic.common;

public interface DataPushListener extends Listener {

	public void newData(DataPush dataPush);

}
