package ch.dunes.util;

import ch.dunes.log.IgnoredException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Centralizes the path to filesystem resources that are used by the VSO application to access resources on the file
 * system.
 *
 */
public final class VSOPathConstants {

    /** Name of the system property that defines the installation path. */
    public static final String INSTALL_PATH_PROPERTY = "ch.dunes.install-path";

    /** Name of the VSO configuration file. */
    public static final String CONFIG_FILE = "vmo.properties";

    /** Logs subfolder. */
    public static final String LOGS_FOLDER = "/app-server/logs";

    /** Plugins resources location. */
    public static final String PLUGINS_BASE_DIR = "/app-server/plugins";

    /** Keystore location relative to the installation properties. */
    public static final String KEYSTORE = "/app-server/conf/security/jssecacerts";

    /** Configurator deployed under context /configuration. */
    public static final String CONFIGURATOR_BASE_DIR = "/configuration/jetty/webapps";

    private VSOPathConstants() {

    }

    /**
     * Retrieves the path of the VSO installation directory. The path will be defined by the system property
     * <code>ch.dunes.install-path</code>, or by the JNDI entry of the same name. If neither is set then the property
     * will be set using the following default: %USER_HOME%/Orchestrator.
     *
     * @return Installation path.
     */
    public static String getInstallPath() {

        // Lookup order is the system property, then the JNDI java:comp/env entry, then user.home +
        // "/Orchestrator". A blank value counts as unset.
        String base = System.getProperty(INSTALL_PATH_PROPERTY);
        if (StringUtil.isBlank(base)) {
            try {
                Context env = (Context) new InitialContext().lookup("java:comp/env");
                base = (String) env.lookup(INSTALL_PATH_PROPERTY);
            } catch (NamingException e) {
                // ignore it
                IgnoredException.ignore(e);
            }
        }
        if (StringUtil.isBlank(base)) {
            base = System.getProperty("user.home") + "/Orchestrator";
        }

        // The resolved path is written back to the system property, so later calls take the first
        // branch and skip JNDI.
        System.setProperty(INSTALL_PATH_PROPERTY, base);
        return base;
    }

    /**
     * Gets application server path.
     *
     * @return app server path (the absolute path)
     */
    public static String getAppServerPath() {
        // Every path below is rebuilt from getInstallPath() on each call. Example: install path
        // /opt/o gives /opt/o/app-server/conf/vmo.properties for getConfigFile().
        return getInstallPath() + "/app-server";
    }

    public static String getPasswordEncryptorFileName() {
        // Overrides like this one are checked only for null, so an empty property value is
        // returned as it is.
        String filename = System.getProperty("com.vmware.o11n.encryption.file");
        if (filename == null) {
            filename = getAppServerPath() + "/conf/security/passwordencryptor.key";
        }
        return filename;
    }

    /**
     * Calculates the location of the TrustStore file.
     *
     * @return String
     */
    public static String getKeystoreFile() {
        String ksName = System.getProperty("com.vmware.o11n.jssecacerts.ks");
        if (ksName == null) {
            ksName = getAppServerConfigPath() + "/security/jssecacerts";
        }
        return ksName;
    }

    /**
     * Calculates the location of the VSO properties file.
     *
     * @return String
     */
    public static String getConfigFile() {
        return getAppServerConfigPath() + "/" + CONFIG_FILE;
    }

    /**
     * Get the path to the embedded database fallback license.
     *
     * @return String
     */
    public static String getEmbeddedDatabaseFallbackLicensePath() {
        return getAppServerConfigPath() + "/licenses/license.txt";
    }

    /**
     * @return the absolute path to the directory where config files should be stored
     */
    public static String getAppServerConfigPath() {
        return getAppServerPath() + "/conf";
    }

    public static String getDataPath() {
        return getAppServerPath() + "/data";
    }

    public static String getSSOKeystoreName() {
        String ksName = System.getProperty("com.vmware.o11n.sso.ks");
        if (ksName == null) {
            ksName = getAppServerPath() + "/conf/security/sso.keystore";
        }
        return ksName;
    }

    public static String getSSOPropertyFileName() {
        String ksName = System.getProperty("com.vmware.o11n.sso.property");
        if (ksName == null) {
            ksName = getAppServerPath() + "/conf/sso.properties";
        }
        return ksName;
    }

    public static String getClientCertificatesKeystoreFile() {
        return getAppServerPath() + "/conf/security/clientcerts";
    }

    public static String getCafePropertiesPath() {
        return getAppServerPath() + "/conf/cafe.properties";
    }
}
