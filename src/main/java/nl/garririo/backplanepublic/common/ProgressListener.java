/*
 * Callback told of progress as a label and a percentage.
 */
package nl.garririo.backplanepublic.common;

public interface ProgressListener extends Listener {

    void progress(final String label, final int percentage);
}
