package nl.garririo.backplanepublic.common.processinginfo;

/**
 * A timed row left out of the measured sum, so it does not reduce Unmeasured.
 */
public class SubMeasurement implements Item {
    private String label;
    private long nanos;
    public SubMeasurement(String s, long sum) {
        this.label = s;
        this.nanos = sum;

    }

    @Override
    public String[] toArray() {
        return new String[]{label, ": " + (nanos / 1000000) + " ms"};
    }
}
