package ch.dunes.util;

import ch.dunes.log.IgnoredException;

/**
 * Clock that is used to keep track of a timeout. When the timeout has expired, it interrupts the parent thread.
 */
public class TimeKeeper extends Thread {

    private final long timeout;

    /**
     * Captured at construction, so the thread that creates the TimeKeeper is the one interrupted.
     */
    private final Thread parent = Thread.currentThread();

    private long timerStart;

    /**
     * Initialize the time of a timeout. When the timeout expires, it will interrupt the parent thread.
     *
     * @param timeout
     */
    public TimeKeeper(final long timeout) {
        this.timeout = timeout;
        // The timer thread starts inside the constructor. The countdown itself begins only when
        // run() executes.
        start();
    }

    /**
     * Clock implementation. Keep the time that has elapsed since startup and sleep the remainder of the time. If the
     * timeout is woken (no more sleep), the parent thread is interrupted.
     */
    @Override
    public void run() {
        // With a timeout of zero or less the loop is skipped and the parent is interrupted
        // immediately.
        timerStart = System.currentTimeMillis();
        // check the time elapsed only when the sleep is finished (when the
        // thread has been repeatedly interrupted), this way, the interrupt()
        // method doesn't need to wake up the timeout thread
        long waitTime = timeout;
        while (waitTime > 0) {
            try {
               Thread.sleep(waitTime);
            } catch (InterruptedException ie) {
                // An interrupt only wakes the sleep early. The remaining time is recomputed from
                // timerStart, so the total wait still equals timeout.
                IgnoredException.ignore(ie);
            }
            waitTime = timeout - (System.currentTimeMillis() - timerStart);
        }

        // done waiting, now interrupt the caller
        parent.interrupt();
    }
}
