package ch.dunes.util.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory class handle loading of the default {@code
 * FileHandlerAccessRights} object.<br>
 * <br>
 * That object is load using a configuration file named {@code
 * js-io-rights.conf}.<br>
 * That file contain a list of defined right like this :<br>
 * <br>
 * +rw C:/Windows/Temp<br>
 * +r C:/Windows/System32<br>
 * -rx C:/boot.ini<br>
 * ...<br>
 * <br>
 * - indicate that the right will be retired to the current set of right<br>
 * + indicate that the right will be add to the current set of right<br>
 * <br>
 * 
 */
public class FileHandlerAccessRightsFactory {

	private static final Logger log = LoggerFactory.getLogger(FileHandlerAccessRightsFactory.class);

	/**
	 * Single shared instance; locking on it serializes lazy loading and invalidation.
	 */
	private static final FileHandlerAccessRights defaultHandler = new FileHandlerAccessRights();

	/**
	 * Return the default file handler. This method create the default
	 * FileHandlerAccessRights with the following rules :
	 * 
	 * <pre>
	 * <code>
	 * (1) -rxw / (DENY ALL)
	 * (2) +rxw tempDir (ALLOW WRITE/EXEC/READ in JVM temp dir)
	 * </code>
	 * </pre>
	 * 
	 * User can change this default configuration by defining a configuration
	 * file thanks ot the property : {@code com.vmware.js.io-access-definition}.
	 * 
	 * Here are some examples of what you can write inside this access rights
	 * file.
	 * 
	 * <pre>
	 * # all defined rules 
	 * # a list of defined right like this :
	 * #
	 * # +rw C:/Windows/Temp<br>
	 * # +r C:/Windows/System32<br>
	 * # -rx C:/boot.ini<br>
	 * ...<br>
	 * <br>
	 * # - indicate that the right will be retired to the current set of right<br>
	 * # + indicate that the right will be add to the current set of right
	 * </pre>
	 * 
	 * @return the default file handler.
	 */
	public static FileHandlerAccessRights getDefaultFileHandlerAccessRights() {
		// Loads on the first call and again after invalidateDefault.
		synchronized (defaultHandler) {
			if (!defaultHandler.isLoaded()) {
				try {
					// Precedence: the file named by this property, then conf/js-io-rights.conf
					// under server.home.dir, created if absent, else deny all.
					String path = System.getProperty("com.vmware.js.io-access-definition");
					File fileToRead = null;
					if (path != null) {
						File f = new File(path);
						if (!f.exists()) {

							log.error("property 'com.vmware.js.io-access-definition' point to a non-existing file : "
									+ path);
							// Loaded before throwing, so later calls get a deny-all handler
							// instead of retrying.
							defaultHandler.initWithStringContent("-rxw /");
							throw new RuntimeException(
									"property 'com.vmware.js.io-access-definition' point to a non-existing file : "
											+ path);
						}
						fileToRead = f;

					} else if (System.getProperty("server.home.dir") != null) {
						String confPath = System.getProperty("server.home.dir") + "/conf/js-io-rights.conf";
						File defaultFile = new File(confPath);

						if (!defaultFile.exists()) {
							createDefaultFile(confPath);
						}
						fileToRead = defaultFile;
					}

					if (fileToRead != null) {
						defaultHandler.initWithFile(fileToRead);
						log.info("Javascript IO Security configuraiton file : " + fileToRead.getAbsolutePath());
					} else {
						// The user did not provide any specific defaults,
						// we'll use default one.
						defaultHandler.initWithStringContent("-rwx /");
					}
				} catch (IOException e) {
					log.error("Cannot initialize Javascript File access rights", e);

					// loaded stays false here, so the next call tries to load again.
					throw new RuntimeException(
							"Unable to initialize default FileHandlerAccessRights, reason : " + e.getMessage(), e);
				}
			}
		}
		return defaultHandler;
	}

	/**
	 * The resource name has no leading slash, so it is looked up in this class's package. Writing
	 * fails with an IOException if the conf directory does not exist.
	 */
	private static void createDefaultFile(String confPath) throws IOException {
		String osName = System.getProperty("os.name");
		String defaultResourceName;
		if (osName.startsWith("Windows")) {
			defaultResourceName = "js-io-rights-windows.conf";
		} else {
			defaultResourceName = "js-io-rights-default.conf";
		}

		File dest = new File(confPath).getCanonicalFile();
		try (InputStream fis = FileHandlerAccessRightsFactory.class.getResourceAsStream(defaultResourceName);
				FileOutputStream fos = new FileOutputStream(dest)) {

			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
			fos.flush();
		}
	}

	/**
	 * Invalidate and reset the initial settings of the result of the DEFAULT
	 * handler returned by the call of
	 * {@link FileHandlerAccessRightsFactory#getDefaultFileHandlerAccessRights()}.
	 */
	public static void invalidateDefault() {
		synchronized (defaultHandler) {
			defaultHandler.invalidate();
		}
	}
}
