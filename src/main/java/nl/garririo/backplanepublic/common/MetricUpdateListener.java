/*
 * Marker listener type that adds nothing to Listener.
 */
package nl.garririo.backplanepublic.common;

public interface MetricUpdateListener extends Listener {

}
