/*
 * Contract through which a process manager identifies, polls, stops and awaits a running native
 * process and reads its options and timing.
 */
package nl.garririo.backplanepublic.common.nativeprocess;

public interface ProcessWrapper {
    long getId();

    NativeProcessOptions getOptions();

    boolean update();

    void destroy();

    void waitForExit() throws InterruptedException;

    NativeProcessTiming getNativeProcessTiming();
}
