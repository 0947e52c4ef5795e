/*
 * Marker interface that declares no methods, so implementing it adds no behavior.
 */
package nl.garririo.backplanepublic.common;

public interface AsyncTransport {

}
