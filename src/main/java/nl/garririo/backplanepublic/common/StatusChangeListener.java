/*
 * Listener subtype that declares no methods of its own.
 */
package nl.garririo.backplanepublic.common;

public interface StatusChangeListener extends Listener {



}
