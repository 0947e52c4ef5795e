/*
 * Runs one native process on its own thread and lets other threads wait for it to start or to
 * finish. The constructor asks the manager for a file and sends the process's stderr to it. run()
 * starts the process, releases waitForProcess callers, blocks until exit, and, when timing is
 * enabled, parses that file into a NativeProcessTiming. It then reports done to the manager and
 * releases waitForExit callers. While the process lives, update() can be polled to record peak
 * virtual memory from /proc on non-Windows hosts.
 */
package nl.garririo.backplanepublic.common.nativeprocess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.NativeProcessManagerInterface;
import nl.garririo.backplanepublic.common.QuickProcessRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingProcessWrapper implements Runnable, ProcessWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlockingProcessWrapper.class);
    private Process process;
    private long id;
    private NativeProcessManagerInterface nativeProcessManager;
    private NativeProcessOptions options;
    private NativeProcessTiming nativeProcessTiming;
    private RealtimeStatistis realtimeStatistics;
    private ProcessBuilder processBuilder;

    /**
     * Released only in run's finally block after done(this), so waitForExit returns after the
     * manager has been told.
     */
    private CountDownLatch waitForExit = new CountDownLatch(1);
    private Path fileForErrors;
    /**
     * Released as soon as start() has returned or failed, so waitForProcess does not block for the
     * whole run.
     */
    private CountDownLatch processWaiter = new CountDownLatch(1);

    public BlockingProcessWrapper(NativeProcessManagerInterface nativeProcessManager, ProcessBuilder processBuilder, long id, NativeProcessOptions options){
        this.nativeProcessManager = nativeProcessManager;
        this.processBuilder = processBuilder;
        this.id = id;
        this.fileForErrors = nativeProcessManager.getFileFor(this);
        // Stderr is appended rather than overwritten, and after exit the timing parse reads the
        // whole file.
        this.processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(fileForErrors.toFile()));
        this.options = options;
        // Without monitoring, no statistics object is created.
        if(options.isMonitorProcess()){
            realtimeStatistics = new RealtimeStatistis();
        }
    }
    @Override
    public void waitForExit() throws InterruptedException {
        waitForExit.await();
    }



    @Override
    public NativeProcessOptions getOptions() {
        return options;
    }

    public Process waitForProcess() throws InterruptedException, ProcessException {
        // The await result is ignored, so after four hours control falls through to the null check
        // and throws unless the process was set meanwhile.
        processWaiter.await(4, TimeUnit.HOURS);
        if(process == null)
            throw new ProcessException("Could not acquire a process");
        return process;
    }

    @Override
    public void run() {
        try {
            try {
                this.process = processBuilder.start();
            } catch (IOException e) {
                LOGGER.error("", e);
            }
            // Counted down even when start failed, so waiters see a null process and get
            // ProcessException instead of blocking.
            processWaiter.countDown();
            // Blocks this thread until the process ends, after which its stderr output is complete
            // in the file.
            this.process.onExit().get();
            if(options.isTimeProcess()){
                try{
                    nativeProcessTiming = new NativeProcessTiming(Files.readString(fileForErrors));
                }catch (IOException e){
                    LOGGER.error("", e);
                }
            }
        }catch (Throwable e) {
            LOGGER.error("", e);
            // A second countdown is harmless once the latch is at zero, and it releases waiters if
            // the failure came before the first one.
            processWaiter.countDown();
        } finally {
            // Also when the process could not start, so waitForExit returns and the manager hears.
            nativeProcessManager.done(this);
            waitForExit.countDown();
        }

    }

    public Process getProcess() {
        return process;
    }

    @Override
    public boolean update() {
        // True tells the poller the process is still running, false that it has exited.
        if(process.isAlive()) {
            // Windows has no /proc, so a live process is only reported alive there.
            if(System.getProperty("os.name").toLowerCase().contains("windows")){
                return true;
            }

            String stdoutFromProcess = QuickProcessRunner.run("cat", "/proc/" + process.pid() + "/status");
            Map<String, String> statuses = QuickProcessRunner.getProcessStatuses(stdoutFromProcess, "VmPeak", "VmSize");
            String vmPeakStatus = statuses.get("VmPeak");
            if(vmPeakStatus != null) {
                // Only the text before the first space is parsed as the number.
                long value = Long.parseLong(vmPeakStatus.substring(0, vmPeakStatus.indexOf(" ")));
                this.realtimeStatistics.updateVmPeakKb(value);
            }

            return true;
        }else{
            return false;
        }
    }

    @Override
    public NativeProcessTiming getNativeProcessTiming() {
        return nativeProcessTiming;
    }

    public static void main(String[] args) {
        String stdoutFromProcess = QuickProcessRunner.run("cat", "/proc/" + 6642 + "/status");
        Map<String, String> statuses = QuickProcessRunner.getProcessStatuses(stdoutFromProcess, "VmPeak", "VmSize");

        for (String s : statuses.keySet()) {
            System.out.println(s + ": " + statuses.get(s));

        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void destroy() {
        process.destroy();
    }
}
