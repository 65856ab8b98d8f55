/*
 * A background file transfer that reports its steps to the delegate passed to start, and exposes
 * size, progress, speed and status while it runs.
 */
package ch.dunes.rcp;

/**
 * A file transfer running in the background.
 */
public interface RemoteFileProcess
{
    void start(String id, RemoteFileProcessDelegate delegate) throws RCPException;

    void abort(String code, boolean deleteFile) throws RCPException;

    long getSize();

    long getCurrent();

    int getStatus();

    boolean isRunning();

    long getRunningTime();

    double getCurrentSpeed();

    String getProcessID();
}
