/*
 * Keeps the largest VmPeak value in kilobytes reported to it, starting from zero; smaller values
 * leave it unchanged.
 */
package nl.garririo.backplanepublic.common.nativeprocess;

public class RealtimeStatistis {

    private long vmPeakKb;

    public void updateVmPeakKb(long value) {
        if(value > vmPeakKb){
            this.vmPeakKb = value;
        }
    }
}
