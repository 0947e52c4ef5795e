/*
 * Holds two per-process flags: whether stderr is parsed as timing output after exit, on by default
 * only on Linux, and whether memory is monitored, on by default.
 */
package nl.garririo.backplanepublic.common.nativeprocess;

public class NativeProcessOptions {

    private boolean timeProcess = System.getProperty("os.name").toLowerCase().contains("linux");
    private boolean monitorProcess = true;

    public boolean isTimeProcess() {
        return timeProcess;
    }

    public void setTimeProcess(boolean timeProcess) {
        this.timeProcess = timeProcess;
    }



    public boolean isMonitorProcess() {
        return monitorProcess;
    }

    public void setMonitorProcess(boolean monitorProcess){
        this.monitorProcess = monitorProcess;
    }

}
