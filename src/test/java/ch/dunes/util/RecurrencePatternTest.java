/*
 * Tests that RecurrencePattern picks the next run time after a given instant for weekly,
 * per-minute, monthly and daily patterns, all in UTC. It also checks resetting the pattern and
 * rejecting text that is not a time.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class RecurrencePatternTest {

    /**
     * Turns an ISO-8601 instant such as 2008-10-10T12:00:00Z into epoch milliseconds for
     * comparison with computeNextExecution.
     */
    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    void everyWeeksFromAFriday() throws Exception {
        RecurrencePattern pattern = new RecurrencePattern("Mon 18:00:00,Wed 12:00:00", "every-weeks", "UTC");
        // From Friday 2008-10-10 at noon, the first matching slot is the following Monday at
        // 18:00.
        assertEquals(at("2008-10-13T18:00:00Z"), pattern.computeNextExecution(at("2008-10-10T12:00:00Z")));
        // One second past Monday's slot, the next match is Wednesday 2008-10-15 at 12:00.
        assertEquals(at("2008-10-15T12:00:00Z"), pattern.computeNextExecution(at("2008-10-13T18:00:01Z")));
    }

    @Test
    void everyMinutes() throws Exception {
        RecurrencePattern pattern = new RecurrencePattern("30", "every-minutes", "UTC");
        // The number is read as a second within each minute, so from 12:00:00 the next run is
        // 12:00:30.
        assertEquals(at("2008-10-10T12:00:30Z"), pattern.computeNextExecution(at("2008-10-10T12:00:00Z")));
        // At 12:00:45 second 30 has passed, so the run moves to the next minute, 12:01:30.
        assertEquals(at("2008-10-10T12:01:30Z"), pattern.computeNextExecution(at("2008-10-10T12:00:45Z")));
    }

    @Test
    void everyMonthsSkipsMonthsWithoutTheDay() throws Exception {
        RecurrencePattern pattern = new RecurrencePattern("31 18:00:00", "every-months", "UTC");
        // February 2009 has no 31st, so from 10 February the next run skips to 31 March.
        assertEquals(at("2009-03-31T18:00:00Z"), pattern.computeNextExecution(at("2009-02-10T12:00:00Z")));
    }

    @Test
    void resettingAndParsing() throws Exception {
        RecurrencePattern pattern = new RecurrencePattern("18:00:00", "every-days", "UTC");
        // Setting the same mode and time again returns false; a different time returns true and
        // takes effect.
        assertFalse(pattern.setRecurrencePattern(RecurrencePattern.MODE_EVERY_DAYS, "18:00:00"));
        assertTrue(pattern.setRecurrencePattern(RecurrencePattern.MODE_EVERY_DAYS, "19:00:00"));
        assertEquals(at("2008-10-10T19:00:00Z"), pattern.computeNextExecution(at("2008-10-10T12:00:00Z")));
        assertTrue(pattern.setRecurrencePattern(RecurrencePattern.MODE_EVERY_DAYS, "18:30:00,18:10:00"));
        // Times may be listed out of order; the earliest remaining one, 18:10, is chosen.
        assertEquals(at("2008-10-10T18:10:00Z"), pattern.computeNextExecution(at("2008-10-10T12:00:00Z")));
        assertThrows(ParseException.class, () -> new RecurrencePattern("Someday", "every-days", "UTC"));
    }
}
