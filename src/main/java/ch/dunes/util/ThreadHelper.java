package ch.dunes.util;

import java.io.PrintStream;
import java.util.Random;

public class ThreadHelper {

    public static final double RATE = 0.1;

    public ThreadHelper() {}

    /**
     * Sleep the given time (in MS) with 10% more at most.
     *
     * @param time
     * @throws InterruptedException
     */
    @Deprecated
    public static void randomSleep(final long time) throws InterruptedException {
        // Zero or negative times return at once without sleeping.
        if (time <= 0) {
            return;
        }
        randomSleep(time, 0);
    }

    /**
     * Sleep the given time (in MS and ns) with 10% more at most.
     *
     * @param time
     * @param nano
     * @throws InterruptedException
     */
    @Deprecated
    public static void randomSleep(final long time, final int nano) throws InterruptedException {
        // The offsets come from a remainder of a signed random value, so each one lies strictly
        // between -10% and +10% of its input, not only above it.
        long off = 0;
        int off2 = 0;
        Random rand = new Random(System.currentTimeMillis());
        // time > 10 keeps (long) (time * RATE) at 1 or more, so the remainder never divides by
        // zero. For 11 to 19 ms the divisor is 1 and the offset is always 0.
        if (time > 10) {
            off = rand.nextLong() % (long) (time * RATE);
        }
        if (nano > 10) {
            off2 = rand.nextInt() % (int) (nano * RATE);
        }
        // The cap keeps the nanosecond argument within the 0..999999 range that Thread.sleep
        // accepts.
        Thread.sleep(time + off, Math.min(nano + off2, 999999));
    }

    /**
     * Dump the current thread stack trace in the given PrintStream.
     *
     * @param out
     */
    public static void dumpStackTrace(final PrintStream out) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        out.println("Dump thread stack : " + Thread.currentThread().getName());
        // Index 0 is normally the getStackTrace frame itself, so it is left out of the dump.
        for (int i = 1; i < elements.length; i++) {
            out.println(elements[i]);
        }
    }
}
