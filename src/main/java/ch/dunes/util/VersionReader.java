/*
 * Loads version metadata once, in the static initializer, from classpath resources, and the static
 * getters only return what that left behind. The platform properties supply the schema version,
 * the app version, the build number and the build date. The packaging properties, when present,
 * then rewrite the version around those platform values and replace the build number. Each source
 * is read in its own try block, so a failure keeps the defaults or the values already set, and the
 * logo is loaded independently.
 */
package ch.dunes.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the version from the properties files available on the classpath.
 *
 */
public class VersionReader {
    /** The VCO version. **/
    private static final String VERSION = "App-Version";

    /** The VCO build. **/
    private static final String BUILD_NUMBER = "Build-Number";

    private static final String DB_VERSION = "Db-Version";

    private static final String BUILD_DATE = "Build-Date";

    private static final String VCO_LOGO_LOCATION = "/com/vmware/o11n/packaging/VCOLogo.properties";

    private static final String PLATFORM_VERSION_FILE_LOCATION = "ch/dunes/util/PlatformVersion.properties";

    private static final String PACKAGING_VERSION_FILE_LOCATION = "com/vmware/o11n/packaging/PackagingVersion.properties";

    private static final Logger log = LoggerFactory.getLogger(VersionReader.class.getName());

    private static String vcoVersion;

    private static String dbSchemaVersion;

    private static String buildNumber;

    private static String buildDate;

    private static String vcoLogo;

    static {
        buildNumber = "000000";
        vcoVersion = "UNKNOWN";
        dbSchemaVersion = "UNKNOWN";

        try {
            // A null result means the resource is absent, which is logged differently from a read
            // error caught below.
            Properties props = loadPropsFromClasspath(PLATFORM_VERSION_FILE_LOCATION);
            // we set to partial read - just in case we could not read the
            // packaging version
            if (props != null) {
                dbSchemaVersion = props.getProperty(DB_VERSION);
                String appVersion = props.getProperty(VERSION);
                // Keeps only the text before the first hyphen, e.g. "7.6.0-SNAPSHOT" becomes
                // "7.6.0". If App-Version is absent, the split throws and the catch below handles
                // it, but dbSchemaVersion has already been assigned.
                appVersion = appVersion.split("-")[0];
                String build = props.getProperty(BUILD_NUMBER);

                // These fields are assigned only after parsing succeeds, so an earlier failure
                // keeps the "000000" and "UNKNOWN" defaults and leaves buildDate null.
                buildNumber = build;
                vcoVersion = appVersion;
                buildDate = props.getProperty(BUILD_DATE);
            } else {
                log.warn("Could not find platform version properties file: " + PLATFORM_VERSION_FILE_LOCATION);
            }
        } catch (Exception ex) {
            log.warn("Error while reading the platform version from properties file: " + PLATFORM_VERSION_FILE_LOCATION, ex);
        }

        try {
            Properties props = loadPropsFromClasspath(PACKAGING_VERSION_FILE_LOCATION);
            if (props != null) {
                String appVersion = props.getProperty(VERSION);
                appVersion = appVersion.split("-")[0];
                String build = props.getProperty(BUILD_NUMBER);
                vcoVersion = String.format("%s.%s (%s.%s)", appVersion, build, vcoVersion, buildNumber);
                buildNumber = build;
            } else {
                log.warn("Could not find packaging version properties file: " + PACKAGING_VERSION_FILE_LOCATION);
            }
        } catch (Exception ex) {
            log.warn("Error while reading the packaging version from properties file: " + PACKAGING_VERSION_FILE_LOCATION, ex);
        }

        try {
            vcoLogo = readLogo(VCO_LOGO_LOCATION);
            if (vcoLogo == null) {
                log.warn("Could not find properties file: {}", VCO_LOGO_LOCATION);
            }
        } catch (Exception ex) {
            log.warn("Error while reading logo from file: " + VCO_LOGO_LOCATION, ex);
        }
    }

    /**
     * Just prevents this class from having a public constructor. This class can only be used statically.
     */
    private VersionReader() {
    }

    /**
     * Resolves the location through this class with a leading slash, while property files go
     * through the context class loader. Returns the text with every line ending in "\n", or null
     * if the resource is missing.
     */
    private static String readLogo(final String location) throws IOException {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        InputStream is = VersionReader.class.getResourceAsStream(location);
        if (is == null) {
            return null;
        }
        // The reader decodes with the platform default charset.
        br = new BufferedReader(new InputStreamReader(is));

        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    /**
     * Retrieves the VCO application version information.
     *
     * @return String with the application version information.
     */
    public static String getVersion() {
        return vcoVersion;
    }

    public static String getDbVersion() {
        return dbSchemaVersion;
    }

    /**
     * Retrieve the VCO application build information.
     *
     * @return String with the application build information.
     */
    public static String getBuild() {
        return buildNumber;
    }

    private static Properties loadPropsFromClasspath(final String url) throws IOException {
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(url);
        if (stream == null) {
            return null;
        }

        try {
            Properties props = new Properties();
            props.load(stream);
            return props;
        } finally {
            stream.close();
        }
    }

    /**
     * Stays null when the platform properties were not read.
     */
    public static String getBuildDate() {
        return buildDate;
    }

    /**
     * Null when the logo resource was missing or could not be read.
     */
    public static String getVCOLogo() {
        return vcoLogo;
    }
}
