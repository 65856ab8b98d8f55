/*
 * Unpacks a seed zip bundled with the war into the install folder, once per propagation id.
 * deployFromWarIfNecessary reads the seed properties and the zip. It compares the seed id with the
 * one stored in the installed config and calls deployFromWar only when they differ. deployFromWar
 * extracts each entry and passes properties files to mixProperties. mixProperties merges in
 * missing keys, lets the approach's replacer rewrite values, and stamps the config file with the
 * new id, so the next call returns false.
 */
package ch.dunes.util.propagate;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.LinkedProperties;
import ch.dunes.util.VSOPathConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployFromWar {

	/**
	 * Supplies the property replacer used by mixProperties; the no-arg constructor uses the
	 * default approach.
	 */
	private IWarReplicationApproach approach;

	public Logger log = LoggerFactory
			.getLogger(DeployFromWar.class);

	public DeployFromWar() {
		approach = new DefaultWarReplicationApproach();
	}

	public DeployFromWar(IWarReplicationApproach approach,String propagationMode) {
		this.approach = approach;
	}

	/**
	 * Looks on the context class loader first, then for a file under getVCOWarRoot, and returns
	 * null when neither has it; the caller closes the stream.
	 */
	private InputStream getInputStreamForResource(String resource) throws IOException {
		InputStream is = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(resource);
		if (is != null) {
			return is;
		} else {
			String s = PropagateToWar.getVCOWarRoot();
			File f = new File(s,resource);
			if(!f.exists()) {
				return null;
			}
			return new FileInputStream(f);

		}

	}

	/**
	 * Returns null when the seed properties or zip is missing or an I/O error occurs. Returns
	 * FALSE when the installed config already carries the seed's id, and TRUE after extracting.
	 */
	public Boolean deployFromWarIfNecessary() {
		try {
			InputStream str = getInputStreamForResource(PropagateConstants.PROPAGATE_PROPERTY_LOCATION);
			if (str == null) {
				return null;
			}

			InputStream is = getInputStreamForResource(PropagateConstants.PROPAGATE_ZIP_LOCATION);
			if (is == null) {
				str.close();
				return null;
			}

			// Installed config whose propagation id records the last seed applied.
			File backup = new File(System
					.getProperty(VSOPathConstants.INSTALL_PATH_PROPERTY)
					+ "/app-server/conf/vmo.properties");

			LinkedProperties lp = new LinkedProperties();

			Properties prop = new Properties();
			prop.load(str);
			str.close();

			String warKey = prop.getProperty(PropagateConstants.VCO_PROPAGATE_KEY);

			// A missing or unreadable config is ignored, so deployment goes ahead as on a first
			// start.
			try {
				InputStream vcoReader = new FileInputStream(backup);
				try {
					lp.load(vcoReader);
				} finally {
					vcoReader.close();
				}

				String key = lp.getProperty(PropagateConstants.VCO_PROPAGATE_KEY);

				// An equal id means this seed was already applied.
				if (key != null && key.trim().equals(warKey.trim())) {
					is.close();
					return false;
				}

			} catch (IOException e) {
				IgnoredException.ignore(e);
			}

			String mode = prop.getProperty(PropagateConstants.VCO_PROPAGATE_MODE);

			deployFromWar(is,warKey,mode);
			is.close();
			return Boolean.TRUE;
		} catch (IOException e) {
			IgnoredException.ignore(e);
			return null;
		}
	}

	/**
	 * Extracts entries in stream order under the install path, creating parent folders as needed.
	 */
	private void deployFromWar(InputStream zipFile,String id,String mode) throws IOException {

			String destFolder = VSOPathConstants.getInstallPath();

		try (ZipInputStream zf = new ZipInputStream(new BufferedInputStream(zipFile))) {
			File baseDir = new File(destFolder + File.separator).getCanonicalFile();

			ZipEntry item;
			while ((item = zf.getNextEntry()) != null) {

				// Entries whose canonical path falls outside the install folder, such as one named
				// ../x, are skipped.
				if (!isInsideFolder(baseDir, new File(destFolder + File.separator + item.getName()))) {
					zf.closeEntry();
					continue;
				}

				if (item.isDirectory()) {
					File newdir = new File(destFolder + File.separator + item.getName());
					newdir.mkdirs();
				} else {
					String newfilePath = destFolder + File.separator + item.getName();

					File newFile = new File(newfilePath);
					if(!newFile.getParentFile().exists()) {
						newFile.getParentFile().mkdirs();
					}
					// In provision mode every file is written. Otherwise only absent files and
					// .dar files are, so an existing a.properties is kept but an existing b.dar is
					// replaced.
					if("provision".equals(mode) || !newFile.exists() || newFile.getName().toLowerCase().endsWith(".dar")) {
					log.info("Writing: " + newFile);
					FileOutputStream fos = new FileOutputStream(newfilePath);
					try {
						byte[] buf = new byte[1024];
						int len;
						while ((len = zf.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}
					} finally {
						fos.close();
					}
					}
					// Properties entries are merged into the file on disk by mixProperties, which
					// reads the rest of the current entry.
					if(newfilePath.endsWith(".properties")) {
						mixProperties(zf, newFile, id);
					}
				}
				zf.closeEntry();

			}

		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Adds a trailing separator to the base before the prefix test, so /inst matches /inst/a but
	 * not /inst2/a.
	 */
	private static boolean isInsideFolder(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Keys already in the destination keep their values; only keys it lacks are copied from the
	 * source.
	 */
	private void mixProperties(InputStream source,File destination,String id) throws IOException {
		IPropertyReplacer replacer = approach.getDeployPropertyReplacer();

		LinkedProperties src = new LinkedProperties();
		src.load(source);

		LinkedProperties dest = new LinkedProperties();
		InputStream destinationReader = new FileInputStream(destination);
		try {
			dest.load(destinationReader);
		} finally {
			destinationReader.close();
		}


		Set<?> s = src.keySet();

		boolean changed = false;

		for(Iterator<?> it = s.iterator();it.hasNext();) {
			String k = (String) it.next();
			if(!dest.containsKey(k)) {
				changed = true;
				dest.setProperty(k, src.getProperty(k));
			}
		}

		boolean replaced = replacer.replaceProperties(dest);

		// The config file always gets the seed id, so it is always rewritten and later calls skip
		// this seed.
		if(destination.getName().endsWith(VSOPathConstants.CONFIG_FILE)) {
			dest.put(PropagateConstants.VCO_PROPAGATE_KEY, id);
			changed = true;
		}

		// The file is rewritten only when a key was added, a value replaced or the id stamped.
		if(changed || replaced) {
			log.info("Changing " + destination);
			FileOutputStream fos = new FileOutputStream(destination);
			try {
				dest.store(fos, null);
			} finally {
				fos.close();
			}
		}

	}

	/**
	 * Sets the install path property first, because the config path is built from it.
	 */
	public static void main(String args[]) {
		System.setProperty(VSOPathConstants.INSTALL_PATH_PROPERTY, "/home/someuser/install");
		new DeployFromWar().deployFromWarIfNecessary();
	}
}
