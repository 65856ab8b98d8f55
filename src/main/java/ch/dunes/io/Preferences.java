/*
 * Keeps key/value settings from the inherited properties store in a file under a fixed
 * dot-directory of the user home, named after the constructor's path plus ".cfg". load() reads
 * that file if it exists, and store() creates the directory and overwrites the file. On top of
 * single values, lists are packed into one ";"-joined string and split back, and helpers map
 * rectangles, dimensions and colours to and from such lists.
 */
package ch.dunes.io;

import ch.dunes.log.IgnoredException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds a local properties file, usually for application configuration.
 * The properties file will be held in the user home directory: <code>~/.[namespace]/[path].cfg</code>
 */
public class Preferences extends ConfigurationFileReader {

    private static final Logger log = LoggerFactory.getLogger(Preferences.class);
    /**
     * The path to the configuration file, relative to the namespace directory (it will be appended by .cfg)
     */
    private String filePath = null;
    /**
     * Directory name under the user home that holds every Preferences file.
     */
    private static String DUNES_NAME = ".vmware";
    /**
     * List separator; an item that itself contains ";" comes back as two items.
     */
    private static String PREF_SEPARATOR = ";";
    public static String EXT_NAME = ".cfg";

    // -------------------------------------------------------------------------
    // Constructors :
    // -------------------------------------------------------------------------
    /** 
     * Creates a preferences file with the specified <code>path</code>. The path will be 
     * transformed in a file <code>[userhome]/.[namespace]/[path].cfg</code>
     */
    public Preferences(String path) {
        // Rejected because getFile concatenates the path, and null + ".cfg" would silently name a
        // file "null.cfg".
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null !!");
        }
        filePath = path;
    }

    /**
     * The create flag decides whether parent directories are made: store passes true and load
     * passes false.
     */
    private File getFile(boolean create) throws IOException {
        return getPreferencesFile(create, filePath + EXT_NAME);
    }

    /**
     * Returns the configuration file with the given name in the namespace directory.
     */
    public static File getPreferencesFile(boolean createDirs, String fileName)
            throws FileNotFoundException {

        // A fileName of "test.cfg" resolves to the user home, then DUNES_NAME, then test.cfg.
        File file = new File(new File(FileSystemUtils.getUserHome(), DUNES_NAME),
                fileName);
        if (createDirs) {
            // Creates any missing parent directories and leaves existing ones as they are.
            file.getParentFile().mkdirs();
        }
        return file;
    }

    public void load() throws IOException {
        File file = getFile(false);
        log.debug("Loading preferences from " + file.getAbsolutePath() + " ...");
        // A missing file is not an error: values already held stay in place and only a message is
        // logged.
        if (file.exists()) {
            loadFile(file);
            log.info("Loaded preferences file: " + file.getAbsolutePath());
        } else {
            log.info("Preferences file " + file.getAbsolutePath() + " does not exist.");
        }
    }

    private void writeFile(File aFile) throws IOException {
        // Append false truncates, so the whole property set replaces the file's previous contents.
        FileOutputStream outStream = new FileOutputStream(aFile, false);
        try {
            properties.store(outStream, "Application Preference File");
        } finally {
            outStream.close();
        }
    }

    /**
     * Writes (save) current preferences to the local file.
     */
    public void store() throws IOException {
        File file = getFile(true);
        writeFile(file);
    }

    /**
     * Demo: stores two keys, reloads them into a fresh instance from test.cfg and prints KEY1.
     */
    public static void main(String[] args) {
        Preferences prefs = new Preferences("test");

        prefs.put("KEY1", "this is a key");
        prefs.put("KEY2", "this is another key");

        try {
            prefs.store();
            prefs = new Preferences("test");
            prefs.load();
            System.out.println("KEY-1 : " + prefs.get("KEY1"));
        } catch (Exception e) {
            System.out.println("Error ");
            e.printStackTrace();
        }
    }

    /**
     * Each element is cast to String, so another type throws ClassCastException; a null or empty
     * collection leaves the key unchanged.
     */
    public void putAll(String key, Collection values) {
        if ((values != null) && (values.size() > 0)) {
            Iterator loop = values.iterator();
            String[] vals = new String[values.size()];
            int pos = 0;
            while (loop.hasNext()) {
                vals[pos] = (String) loop.next();
                pos++;
            }
            putAll(key, vals);
        }
    }

    public void putAll(String key, String[] values) {
        String result = computePreferences(values);
        // computePreferences returns null only for a null array, so an array of only empty items
        // stores "".
        if (result != null) {
            put(key, result);
        }
    }

    public String[] getAll(String key) {
        String[] toReturn = null;
        // A missing key gives null, while a stored "" gives an empty array because the tokenizer
        // finds no tokens.
        String val = get(key);
        if (val != null) {
            toReturn = extractPreferences(val);
        }

        return toReturn;
    }

    public void remove(String key) {
        // A null key, or the absence of a dictionary, does nothing.
        if ((key != null)) {
            if (dictionary() != null) {
                dictionary().remove(key);
            }
        }
    }

    public static String[] extractPreferences(String value) {
        if (value == null) {
            return null;
        }
        // StringTokenizer skips empty tokens: "a;;b" gives {"a", "b"}, and ";" gives an empty
        // array.
        StringTokenizer i = new StringTokenizer(value, PREF_SEPARATOR);
        String[] result = new String[i.countTokens()];
        int pos = 0;
        while (i.hasMoreTokens()) {
            result[pos] = i.nextToken();
            pos++;
        }
        return result;
    }

    public static String computePreferences(String[] values) {
        if (values == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer("");
        boolean start = true;
        for (int t = 0; t < values.length; t++) {
            // Null, empty and literal "null" items are dropped and the separator goes only between
            // kept items: {"a", "", null, "null", "b"} gives "a;b".
            if ((values[t] != null) && (values[t].length() > 0)
                    && (!values[t].equals("null"))) {
                if (start) {
                    start = false;
                } else {
                    buffer.append(PREF_SEPARATOR);
                }
                buffer.append(values[t]);
            }
        }
        return buffer.toString();
    }

    public static String computeRectanglePreferences(Rectangle rec) {
        // Rectangle(10, 20, 300, 400) gives "10;20;300;400"; rec must be non-null.
        String[] values = new String[]{rec.x + "", rec.y + "", rec.width + "", rec.height + ""};
        return computePreferences(values);
    }

    public static Rectangle extractRectanglePreferences(String pref) {
        Rectangle result = null;
        try {
            String[] values = extractPreferences(pref);
            // A null pref, fewer than four items or a non-number throws inside the try and yields
            // null; any items after the fourth are ignored.
            int x = Integer.parseInt(values[0]);
            int y = Integer.parseInt(values[1]);
            int w = Integer.parseInt(values[2]);
            int h = Integer.parseInt(values[3]);
            result = new Rectangle(x, y, w, h);
        } catch (Exception e) {
            result = null;
            IgnoredException.ignore(e);
        }
        return result;
    }

    public static String computeDimensionPreferences(Dimension size) {
        String[] values = new String[]{size.width + "", size.height + ""};
        return computePreferences(values);
    }

    public static Dimension extractDimensionPreferences(String pref) {
        Dimension result = null;
        try {
            String[] values = extractPreferences(pref);
            // Same rule with two items: "640;480" gives a 640 by 480 Dimension, and a bad value
            // yields null.
            int w = Integer.parseInt(values[0]);
            int h = Integer.parseInt(values[1]);
            result = new Dimension(w, h);
        } catch (Exception e) {
            result = null;
            IgnoredException.ignore(e);
        }
        return result;
    }

    public static String computeColorPreferences(Color c) {
        if (c == null) {
            // A null colour is stored as "", which extractColorPreferences maps back to null.
            return "";
        }
        // Alpha is always stored as the fourth item, so translucency survives a round trip.
        String[] values = new String[]{c.getRed() + "", c.getGreen() + "", c.getBlue() + "", c.getAlpha() + ""};
        return computePreferences(values);
    }

    public static Color extractColorPreferences(String pref) {

        // pref must be non-null here.
        if (pref.equals("")) {
            return null;
        }
        Color result = null;
        // "#ff8000" gives red 255, green 128, blue 0 at full opacity. This branch is outside the
        // try, so a short or non-hex string throws to the caller.
        if (pref.startsWith("#")) {
            int r = Integer.parseInt(pref.substring(1, 3), 16);
            int g = Integer.parseInt(pref.substring(3, 5), 16);
            int b = Integer.parseInt(pref.substring(5, 7), 16);
            result = new Color(r, g, b);
        } else {
            try {
                String[] values = extractPreferences(pref);
                int r = Integer.parseInt(values[0]);
                int g = Integer.parseInt(values[1]);
                int b = Integer.parseInt(values[2]);
                // Three-item values default to opaque; with a fourth item, "0;0;255;128" gives
                // half-transparent blue. Out-of-range components make Color throw, which the catch
                // turns into null.
                int a = 255;
                if (values.length > 3) {
                    a = Integer.parseInt(values[3]);
                }
                result = new Color(r, g, b, a);
            } catch (Exception e) {
                result = null;
                IgnoredException.ignore(e);
            }
        }
        return result;
    }
}
