/*
 * Listener callback receiving a Throwable when an error is reported.
 */
package nl.garririo.backplanepublic.common;

public interface ErrorListener extends Listener {

	public void error(Throwable error);

}
