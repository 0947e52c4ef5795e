/*
 * Named duration in nanoseconds, shown as a label plus whole milliseconds; ProcessingInfo sums
 * these to find unmeasured time.
 */
package nl.garririo.backplanepublic.common.processinginfo;

public class Measurement implements Item {

    private String label;
    private long nanos;

    public Measurement(String label, long nanos) {
        this.label = label;
        this.nanos = nanos;
    }

    public String getLabel() {
        return label;
    }

    public long getNanos() {
        return nanos;
    }

    @Override
    public String[] toArray() {
        // Integer division truncates, e.g. 1999999 ns shows as 1 ms.
        return new String[]{label, ": " + (nanos / 1000000) + " ms"};
    }
}
