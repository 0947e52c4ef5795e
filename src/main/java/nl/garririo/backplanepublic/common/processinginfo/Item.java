/*
 * Source of one table row: each implementation supplies that row's cells.
 */
package nl.garririo.backplanepublic.common.processinginfo;

public interface Item {
    public String[] toArray();
}
