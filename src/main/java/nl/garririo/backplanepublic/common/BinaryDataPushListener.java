/*
 * Marker listener type that adds no methods to Listener.
 */
package nl.garririo.backplanepublic.common;

public interface BinaryDataPushListener extends Listener {

}
