/*
 * Records labelled step timings and notes taken since a start point and renders them as a text or
 * HTML table. Each done(label) measures the time since the previous done, clearTimer or start and
 * then moves that point forward. At render time, measured steps are summed against total elapsed
 * time to add an Unmeasured row and a Total row.
 */
package nl.garririo.backplanepublic.common.processinginfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ProcessingInfo {

    private final List<Item> list = new ArrayList<>();
    private long start;
    private long lastStart;


    public ProcessingInfo() {
        start();
    }

    public ProcessingInfo start() {
        this.start = System.nanoTime();
        this.lastStart = System.nanoTime();
        return this;
    }

    public void done(String label) {
        list.add(new Measurement(label, System.nanoTime() - lastStart));
        this.lastStart = System.nanoTime();
    }

    /**
     * lastStart does not move here, so the next done(label) still counts from the earlier point.
     */
    public void done(String label, long nanos) {
        list.add(new Measurement(label, nanos));
    }

    public void info(String s){
        Label label = new Label(s);
        list.add(label);
    }

    public void dump() {
        System.out.println(this.toString());
    }

    public void dump(Logger logger) {
        logger.info("\n" + this.toString());
    }

    public String toHtml() {
        ConsoleTable consoleTable = createConsoleTable();
        return consoleTable.toHtml();
    }

    @Override
    public String toString() {
        ConsoleTable consoleTable = createConsoleTable();
        return consoleTable.toString();
    }

    private ConsoleTable createConsoleTable() {
        ConsoleTable consoleTable = new ConsoleTable();
        long measured = 0;
        for (Item o : list) {
            consoleTable.add(o.toArray());
            if(o instanceof Measurement){
                // SubMeasurement is not a Measurement, so its time is shown but stays inside the
                // unmeasured remainder.
                measured += ((Measurement)o).getNanos();
            }
        }
        // The total is taken at render time, so each rendering reports a larger Total.
        long total = System.nanoTime() - start;
        long unmeasured = total - measured;
        // The row appears only for gaps of at least 1 ms, e.g. 0.8 ms is hidden.
        if(unmeasured/1000000 > 0) {
            consoleTable.add(new Measurement("Unmeasured", unmeasured).toArray());
        }
        consoleTable.add("Total", ": " + (total / 1000000) + " ms");
        return consoleTable;
    }

    public void clearTimer() {
        // Time since the last step is dropped from the next step and so appears as Unmeasured.
        this.lastStart = System.nanoTime();
    }

    public void add(SubMeasurement measurement) {
        list.add(measurement);
    }
}
