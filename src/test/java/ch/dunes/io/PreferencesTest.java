/*
 * Exercises the preference and configuration readers in this package against files in a JUnit
 * temporary folder. One test writes and rereads user preferences, and round-trips rectangles and
 * colors through their string forms. The others check key=value parsing, rereading of a file after
 * its timestamp moves, and change detection by timestamp. Modification times are pushed forward by
 * hand so that each rewrite is seen as newer.
 */
package ch.dunes.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesTest {

    @TempDir
    Path tmp;

    @Test
    void preferencesInTheUserHome() throws Exception {
        String home = System.getProperty("user.home");
        // user.home is JVM-wide, so it points at the temporary folder only inside the try and is
        // restored in finally; the stored file is expected under .vmware/app.cfg there.
        System.setProperty("user.home", tmp.toString());
        try {
            Preferences prefs = new Preferences("app");
            prefs.put("KEY", "value");
            prefs.store();
            assertTrue(tmp.resolve(".vmware/app.cfg").toFile().isFile());

            // A second instance is used so the value must come back from disk, not from the first
            // object's memory.
            Preferences read = new Preferences("app");
            read.load();
            assertEquals("value", read.get("KEY"));
        } finally {
            System.setProperty("user.home", home);
        }

        Rectangle rectangle = new Rectangle(1, 2, 30, 40);
        assertEquals(rectangle, Preferences.extractRectanglePreferences(Preferences.computeRectanglePreferences(rectangle)));
        Color color = new Color(10, 20, 30, 40);
        assertEquals(color, Preferences.extractColorPreferences(Preferences.computeColorPreferences(color)));
        // Both the hex and the semicolon form give an opaque color, since new Color(r, g, b) has
        // alpha 255; hex 0a, 14 and 1e are 10, 20 and 30.
        assertEquals(new Color(10, 20, 30), Preferences.extractColorPreferences("#0a141e"));
        assertEquals(new Color(10, 20, 30), Preferences.extractColorPreferences("10;20;30"));
    }

    @Test
    void configurationFile() throws Exception {
        File file = Files.writeString(tmp.resolve("test.conf"), "a=1\nb = two\n").toFile();
        ConfigurationFileReader reader = new ConfigurationFileReader(file);
        assertEquals("1", reader.get("a"));
        // Spaces around the equals sign are trimmed, so "b = two" yields "two".
        assertEquals("two", reader.get("b"));
        // A missing file gives an empty dictionary rather than an exception.
        assertTrue(new ConfigurationFileReader(new File(tmp.toFile(), "missing.conf")).dictionary().isEmpty());
    }

    @Test
    void dynamicPreferencesFollowTheFile() throws Exception {
        File file = Files.writeString(tmp.resolve("dyn.properties"), "n=1\n").toFile();
        DynamicPreferences prefs = new DynamicPreferences(file.getPath());
        assertEquals(1, prefs.getInteger("n", 0));

        Files.writeString(file.toPath(), "n=2\nbad=x\n");
        // The time is pushed forward because a rewrite within the file system's timestamp
        // resolution could keep the old time and go unseen.
        file.setLastModified(file.lastModified() + 5000);
        assertEquals(2, prefs.getInteger("n", 0));
        // A value that is not a number falls back to the default for getInteger, while getString
        // still returns the raw text.
        assertEquals(7, prefs.getInteger("bad", 7));
        assertEquals("x", prefs.getString("bad", null));
        assertTrue(prefs.getBoolean("absent", true));

        Files.writeString(file.toPath(), "bad=y\n");
        file.setLastModified(file.lastModified() + 10000);
        // Once n is gone from the file the default comes back, so keys are not kept from an
        // earlier load.
        assertEquals(0, prefs.getInteger("n", 0));
    }

    @Test
    void timestampHelperSeesModifications() throws Exception {
        File file = Files.writeString(tmp.resolve("watched.txt"), "1").toFile();
        FileTimestampHelper helper = new FileTimestampHelper(file);
        // Nothing has changed since construction, so false; after the bump refresh reports true
        // once, then false again until the next change.
        assertFalse(helper.refresh());
        file.setLastModified(file.lastModified() + 5000);
        assertTrue(helper.refresh());
        assertFalse(helper.refresh());
    }
}
