package ch.dunes.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks an exception that is deliberately swallowed: it is only logged at debug level.
 */
public final class IgnoredException {

    private static final Logger log = LoggerFactory.getLogger(IgnoredException.class);

    private IgnoredException() {
    }

    public static void ignore(Throwable t) {
        ignore("Ignored exception", t);
    }

    public static void ignore(String message, Throwable t) {
        log.debug(message, t);
    }
}
