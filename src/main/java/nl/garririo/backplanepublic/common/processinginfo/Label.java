/*
 * Item that shows a single free-text cell, which ProcessingInfo.info uses for notes among timing
 * rows.
 */
package nl.garririo.backplanepublic.common.processinginfo;

public class Label implements Item {

    private String label;
    public Label(String label) {
        this.label = label;
    }
    @Override
    public String[] toArray() {
        return new String[]{label};
    }
}
