/*
 * Named duration rendered like a Measurement, as label plus whole milliseconds, but ProcessingInfo
 * does not count it as measured time.
 */
package nl.garririo.backplanepublic.common.processinginfo;

public class SubMeasurement implements Item {
    private String label;
    private long nanos;
    public SubMeasurement(String label, long nanos) {
        this.label = label;
        this.nanos = nanos;

    }

    @Override
    public String[] toArray() {
        return new String[]{label, ": " + (nanos / 1000000) + " ms"};
    }
}
