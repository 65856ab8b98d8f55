/*
 * Tests small utilities in this package: duration and date formatting, time zone shifts, random
 * sleeps and id generation. It also covers string case changes and HTML filtering, version
 * reading, localized messages, a timer that interrupts its creator, and a TimerTask that calls a
 * method by name. The time zone test changes the JVM-wide default and restores it in finally.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void timeHelper() {
        // 3723000 ms is 3600000 + 120000 + 3000, giving 1 h 2 m 3 s in two-digit fields; with the
        // second flag true, 1500 ms is shown as seconds with milliseconds, and a negative duration
        // gives "N/A".
        assertEquals("01h 02m 03s", TimeHelper.formatDuration(3723000, false, false));
        assertEquals("01.500s", TimeHelper.formatDuration(1500, true, false));
        assertEquals("N/A", TimeHelper.formatDuration(-2000, false, false));

        Date date = new Date(1234567890000L);
        // The string form must parse back to the same Date, and text that does not parse gives
        // null instead of an exception.
        assertEquals(date, TimeHelper.dateFromString(TimeHelper.stringFromDate(date)));
        assertNull(TimeHelper.dateFromString("not a date"));

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        try {
            // Zurich is one hour ahead of GMT in January and two hours ahead in July, so each
            // direction of conversion is checked with both offsets.
            long winter = 1232020800000L; // 2009-01-15T12:00:00Z
            long summer = 1247659200000L; // 2009-07-15T12:00:00Z
            assertEquals(winter + 3600000, TimeHelper.gmtToLocal(winter));
            assertEquals(summer + 7200000, TimeHelper.gmtToLocal(summer));
            assertEquals(summer, TimeHelper.localToGmt(summer + 7200000));
            assertEquals(winter, TimeHelper.localToGmt(winter + 3600000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void randomSleepNearTheNanosecondLimit() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // Thread.sleep(long, int) refuses nanoseconds above 999999, so repeated sleeps with an
            // upper bound just under that check that the values randomSleep builds stay in range.
            ThreadHelper.randomSleep(0, 999990);
        }
    }

    @Test
    void uniqueIds() {
        assertNotEquals(new UUID(), new UUID());
        // Ids are expected to be 25 characters long and not to begin with 0.
        assertEquals(25, UUID.getDunesUniqueId().length());
        assertFalse(UUID.getDunesUniqueId().startsWith("0"));
    }

    @Test
    void stringCases() {
        assertEquals("HelloWorld", StringUtil.toCamelCase("hello_world"));
        assertEquals("helloWorld", StringUtil.toMethodCase("hello world"));
        // Each comma is followed by exactly one space, an existing space is not doubled, and a
        // trailing comma also gets one.
        assertEquals("a, b, c, ", StringUtil.addSpaceAfterComma("a,b, c,"));
        assertEquals("HELLO_WORLD", StringUtil.toConstantCase("helloWorld"));
        assertEquals("hello-world", StringUtil.toXmlCase("HelloWorld"));
        assertEquals("Hello World", StringUtil.toTitleCase("hello_world"));
        // The MD5 of "abc" as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.toMd5("abc"));
        // b and i tags survive with their attributes removed; script, iframe and img tags are
        // dropped, while the text between them is kept.
        assertEquals("<b>bold</b>x<i>it</i>",
                StringUtil.toSecureHtml("<b>bold</b><script>x</script><i class='a'>it</i>"));
        assertEquals("<b>x</b>y", StringUtil.toSecureHtml("<b title='a/b'>x</b><iframe>y</iframe><img width=10>"));
    }

    @Test
    void versionFromTheShippedResource() {
        assertTrue(VersionReader.getVersion().matches("\\d+(\\.\\d+)*"), VersionReader.getVersion());
        // The build number comes from the resource on the test class path.
        assertEquals("1", VersionReader.getBuild());
    }

    @Test
    void localizedStrings() {
        Localizator localizator = new Localizator(null, "ch.dunes.util.messages");
        // Arguments fill the message in order, and a missing key comes back as its name in
        // brackets.
        assertEquals("Hello Ann, you have 3 messages", localizator.getResourceString("greeting", "Ann", 3));
        assertEquals("[missing]", localizator.getResourceString("missing"));
    }

    @Test
    void timeKeeperInterruptsItsCreator() {
        // TimeKeeper interrupts the thread that created it after 100 ms, which cuts the ten-second
        // sleep short.
        new TimeKeeper(100);
        assertThrows(InterruptedException.class, () -> Thread.sleep(10000));
    }

    public static class Ticker {
        /**
         * The latch starts at two, so the timer must run the task at least twice before the await
         * succeeds.
         */
        final CountDownLatch ticked = new CountDownLatch(2);

        public void tick() {
            ticked.countDown();
        }
    }

    @Test
    void invocationTaskCallsTheMethod() throws Exception {
        Ticker ticker = new Ticker();
        // A daemon timer does not keep the JVM alive, and the test cancels it once the ticks are
        // seen.
        Timer timer = new Timer(true);
        timer.schedule(new InvocationTask(ticker, "tick"), 0, 10);
        assertTrue(ticker.ticked.await(5, TimeUnit.SECONDS));
        timer.cancel();
    }
}
