/*
 * Listener for log updates, receiving the level and message text.
 */
package nl.garririo.backplanepublic.common;

public interface LogListener extends Listener {

  void log(String level, String message);

}
