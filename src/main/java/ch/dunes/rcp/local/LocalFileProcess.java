/*
 * Base class for local file operations that run on their own thread and report progress and
 * outcome to an optional delegate. start notifies the delegate, then launches a thread that runs
 * initialize, executeCommand and endProcess in that order before reporting finish, abort or error.
 * abort only records a code and clears threadContinue; a subclass must poll that flag to stop
 * early. Status goes from 0 at creation, to 1 once initialize succeeds, to 2 when finished or
 * aborted; it is -1 after an error and -2 while an abort is pending.
 */
package ch.dunes.rcp.local;

import ch.dunes.log.IgnoredException;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteFileProcess;
import ch.dunes.rcp.RemoteFileProcessDelegate;

public abstract class LocalFileProcess implements RemoteFileProcess, Runnable
{
    private long size = 0L;
    private long current = 0L;
    private int status = 0;
    private RemoteFileProcessDelegate delegate = null;
    private Thread mainThread = null;
    private long startTime = -1L;
    private long endTime = -1L;
    protected int waitTime = 0;
    /**
     * This field is volatile because abort writes it on the caller's thread while the worker
     * thread reads it inside the copy loop.
     */
    protected volatile boolean threadContinue = true;
    private String abortCode = null;

    private String id = null;

    private boolean shouldDeleteFiles = false;
    
    /** {@inheritDoc} */
    @Override
    public synchronized void start(final String id, final RemoteFileProcessDelegate d) throws RCPException
    {
        delegate = d;
        this.id = id;
        // Clearing the code means a restarted process is not reported as aborted because of an
        // earlier abort.
        abortCode = null;
        // willStart runs on the caller's thread, before the worker thread exists.
        doWillStart();
        mainThread = new Thread(this, "Local Process");
        threadContinue = true;
        mainThread.start();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void abort(final String code, boolean deleteFile) throws RCPException
    {
        // Status -2 makes isRunning false at once, before the worker actually stops; doDidAbort
        // later replaces it with 2.
        status = -2;
        abortCode = code;
        // run treats any non-null code as an abort, so a null code is turned into an empty one.
        // For example, abort(null, false) still reports didAbort with "".
        if (abortCode == null)
        {
            abortCode = "";
        }

        threadContinue = false;
        
        shouldDeleteFiles = deleteFile;
    }
    
    /**
     * Every extending class must override this method to delete
     * any created data on the disk.
     */
    protected abstract void deleteOnAbort();

    /**
     * 
     * @param v
     */
    public void setWaitTime(final int v)
    {
        waitTime = v;
    }

    private void doWillStart()
    {
        if (delegate != null)
        {
            delegate.willStart(this);
        }
    }

    private void doDidStart()
    {
        setStatus(1);

        if (delegate != null)
        {
            delegate.didStart(this);
        }
    }

    private void doDidFinish()
    {
        setStatus(2);

        if (delegate != null)
        {
            delegate.didFinish(this);
        }
    }

    private void doDidAbort()
    {
        setStatus(2);

        if (delegate != null)
        {
            delegate.didAbort(this, abortCode);
        }
    }

    /**
     * 
     * @param error
     */
    private void doError(final Exception error)
    {
        setStatus(-1);

        if (delegate != null)
        {
            delegate.didStop(this, error);
        }
    }

    /** {@inheritDoc} */
    @Override
    public long getSize()
    {
        return size;
    }

    protected void setSize(final long s)
    {
        size = s;
    }

    /** {@inheritDoc} */
    @Override
    public long getCurrent()
    {
        return current;
    }

    protected void setCurrent(final long c)
    {
        current = c;
    }

    /**
     * 
     * @param val
     */
    protected void increaseCurrent(final long val)
    {
        current = current + val;
    }

    /** {@inheritDoc} */
    @Override
    public int getStatus()
    {
        return status;
    }

    /**
     * 
     * @param s
     */
    private void setStatus(final int s)
    {
        status = s;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        try {
            initialize();
            doDidStart();
            startTime = System.currentTimeMillis();
            // If abort arrived while initialize was running, executeCommand is skipped, but
            // endProcess and the abort report still follow.
            if (threadContinue)
                executeCommand();
            endTime = System.currentTimeMillis();
        } catch (Exception ex) {
            // Resources are closed before the delegate hears of the error; startTime stays -1 if
            // initialize was the step that threw.
            endProcess();
            doError(ex);
            endTime = System.currentTimeMillis();
            return;
        }

        endProcess();

        try {
            if (abortCode != null)
            {
                doDidAbort();
                if (shouldDeleteFiles)
                {
                    // Deletion happens only after endProcess has closed the streams.
                    deleteOnAbort();
                }
            } else {
                doDidFinish();
            }
        } catch (Exception ex) {
            // Exceptions thrown by delegate callbacks are swallowed, so they never escape the
            // worker thread.
            IgnoredException.ignore(ex);
            return;
        }
    }

    /**
     * Yields the current thread waitTime times.
     */
    protected void doWait()
    {
        if (waitTime > 0)
        {
            // With waitTime 0 or below, the method returns without yielding.
            for (int i = 0; i < waitTime; i++)
            {
                Thread.yield();
            }
        }
    }

    public abstract void initialize() throws RCPException;

    /**
     * 
     * @throws RCPException
     */
    public abstract void executeCommand() throws RCPException;

    public abstract void endProcess();

    @Override
    public boolean isRunning()
    {
        // Statuses 0 and 1 count as running, so isRunning is already true before the worker thread
        // reaches initialize.
        return ((status != -1) & (status != 2) & (status != -2));
    }

    @Override
    public long getRunningTime()
    {
        // The elapsed time ends at endTime once it is set, and otherwise at the current time. For
        // example, with a start at 1000 and now at 1500, the result is 500; before startTime is
        // set, the result is 0.
        long now = (endTime != -1) ? endTime : System.currentTimeMillis();
        long minus = (startTime != -1) ? startTime : now;
        return now - minus;
    }

    @Override
    public double getCurrentSpeed()
    {
        // The speed is bytes times 8000 divided by milliseconds, which gives bits per second. For
        // example, 1,000,000 bytes over 2000 ms gives 4,000,000.0.
        long offset = getRunningTime();
        if (offset <= 0)
            return 0.0;
        else
            return (current * 8000) / ((double) offset);
    }

    @Override
    public String getProcessID()
    {
        return id;
    }

    /**
     * 
     * @param id
     */
    public void setProcessId(final String id)
    {
        // start overwrites this id with the one passed to it.
        this.id = id;
    }
}
