/*
 * Builds a war that carries a seed for a later redeployment. regenerateWarAttachZip first writes a
 * seed properties file and a seed zip of selected install files into the war root. It then packs
 * the whole war root into the output file, so the seed travels inside it. Both walks are
 * breadth-first: a queue of files, a set of canonical paths already seen, and a selector that can
 * prune any file or folder. The war root is resolved once and cached in a static field, and
 * DeployFromWar reads the same value.
 */
package ch.dunes.util.propagate;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PropagateToWar {

	private IWarReplicationApproach approach;

	/**
	 * Once getVCOWarRoot has returned a value, that value does not change for the life of the
	 * class.
	 */
	private static String vcoWarRoot = null;

	private String propagatonMode;

	/**
	 * Read when the object is constructed, so the install path property must be set before
	 * construction.
	 */
	private File root = new File(System.getProperty(VSOPathConstants.INSTALL_PATH_PROPERTY));

	public PropagateToWar(IWarReplicationApproach approach,String mode) {
		this.approach = approach;
		this.propagatonMode = mode;
	}

	public PropagateToWar() {
		this(new DefaultWarReplicationApproach(),"deploy");
	}

	/**
	 * For root /inst, the file /inst/app-server/conf/a.properties gives
	 * app-server/conf/a.properties; a file outside root keeps its absolute path.
	 */
	private String getRelativeName(File f) {
		return root.toURI().relativize(f.toURI()).getPath();
	}

	private String getRelativeWarName(File f) {
		return new File(getVCOWarRoot())
			.toURI()
			.relativize(f.toURI()).
			getPath();
	}

	/**
	 * Tries the vco.propagate.tool property first. Next it tries three levels above this class's
	 * code source, kept only if that folder holds META-INF. Last it falls back to deploy/vco under
	 * the app server path. For a jar at /war/WEB-INF/lib/x.jar, the second step yields /war.
	 */
	static String getVCOWarRoot() {
		if(vcoWarRoot == null && System.getProperty("vco.propagate.tool") != null) {
			vcoWarRoot = System.getProperty("vco.propagate.tool");
		}

		if(vcoWarRoot == null) {
			try {
				ProtectionDomain protectionDomain = PropagateToWar.class.getProtectionDomain();
				CodeSource codeSource = protectionDomain.getCodeSource();
				URL location = codeSource.getLocation();
				URI uri = new URI(location.toString());

				vcoWarRoot = new File(uri.getPath(),"../../..").getCanonicalPath();
				if(!new File(vcoWarRoot,"META-INF").exists()) {
					vcoWarRoot = null;
				}
			} catch (Exception e2) {
				IgnoredException.ignore(e2);
			}
		}

		if(vcoWarRoot == null) {
			vcoWarRoot = new File(VSOPathConstants.getAppServerPath(),
			"/deploy/vco").getAbsolutePath();
		}

		return vcoWarRoot;
	}

	/**
	 * Returns false if either seed file or the output cannot be written, and true once every
	 * selected file is packed.
	 */
	public boolean regenerateWarAttachZip(File outputWarName) {
		IFileSelector selector = approach.getWarSelector();
		byte []buf = new byte[1024];

		try (FileOutputStream zip = new FileOutputStream(outputWarName);
				ZipOutputStream out = new ZipOutputStream(zip)) {

			HashSet<String> testedFiles = new HashSet<String>();
			LinkedList<File> filesToCheck = new LinkedList<File>();

			String warRoot = getVCOWarRoot();

			// the whole war root is taken
			filesToCheck.add(new File(warRoot));

			// The seed files are written before the walk, so the walk packs them into the war.
			if(!createProperty(new File(warRoot,PropagateConstants.PROPAGATE_PROPERTY_LOCATION))) {
				return false;
			}
			if(!createZip(new File(warRoot,PropagateConstants.PROPAGATE_ZIP_LOCATION))) {
				return false;
			}

			while(!filesToCheck.isEmpty()) {
				File f = filesToCheck.removeFirst();

				String path = f.getCanonicalPath();

				// Skipping an excluded folder also skips everything below it. The seen set stops
				// repeats when two paths resolve to the same canonical path.
				if(!selector.shouldIncludeFile(f) || testedFiles.contains(path)) {
					continue;
				}
				testedFiles.add(path);

				if(f.isDirectory()) {
					File []add = f.listFiles();

					if(add != null) {
						for(File x: add) {
							filesToCheck.add(x.getCanonicalFile());
						}
					}
				} else {
					FileInputStream in = new FileInputStream(f);
					try {
						// Entry names are relative to the war root.
						out.putNextEntry(new ZipEntry(getRelativeWarName(f)));

						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						out.closeEntry();
					} finally {
						in.close();
					}
				}
			}
			return true;
		} catch (IOException e) {
			IgnoredException.ignore(e);
			return false;
		}
	}

	/**
	 * The id mixes the identity hash, the current time and a hash of the system properties, so
	 * separate runs get distinct ids and DeployFromWar applies each seed once.
	 */
	private boolean createProperty(File property) {

		property.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(property)) {

			Properties prop = new Properties();
			prop.setProperty(PropagateConstants.VCO_PROPAGATE_MODE, propagatonMode);
			prop.setProperty(PropagateConstants.VCO_PROPAGATE_KEY, "vCO" + System.identityHashCode(this) + System.currentTimeMillis() +
					System.getProperties().toString().hashCode());
			prop.store(fos, null);
			return true;
		} catch (IOException e) {
			IgnoredException.ignore(e);
			return false;
		}

	}

	/**
	 * Starts from the propagate selector's roots and names each entry relative to the install root
	 * taken from the install path property.
	 */
	private boolean createZip(File zip) {
		zip.getParentFile().mkdirs();

		IPropagateSelector selector = approach.getPropagateSelector();
		byte []buf = new byte[1024];

		try (FileOutputStream fos = new FileOutputStream(zip);
				ZipOutputStream out = new ZipOutputStream(fos)) {

			HashSet<String> testedFiles = new HashSet<String>();
			LinkedList<File> filesToCheck = new LinkedList<File>();

			File []toAdd = selector.getFilesToSelect();
			for(File f: toAdd) {
				filesToCheck.add(f.getCanonicalFile());
			}


			while(!filesToCheck.isEmpty()) {
				File f = filesToCheck.removeFirst();

				String path = f.getCanonicalPath();

				if(!selector.shouldIncludeFile(f) || testedFiles.contains(path)) {
					continue;
				}
				testedFiles.add(path);

				if(f.isDirectory()) {
					File []add = f.listFiles();

					if(add != null) {
						for(File x: add) {
							filesToCheck.add(x.getCanonicalFile());
						}
					}
				} else {
					FileInputStream in = new FileInputStream(f);
					try {
						out.putNextEntry(new ZipEntry(getRelativeName(f)));

						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						out.closeEntry();
					} finally {
						in.close();
					}
				}
			}
			return true;
		} catch (IOException e) {
			IgnoredException.ignore(e);
			return false;
		}
	}

	/**
	 * Prints usage and exits with status 100.
	 */
	private static void helpAndExit() {
		System.out.println("");
		System.out.println("Usage: propagate FILE MODE SET");
		System.out.println("Create war fail that can be used to propagate vCO.");
		System.out.println("");
		System.out.println("FILE: The location of the war file to be generated (should end with vco.war)");
		System.out.println("MODE: The deployment modes - currently 'deploy' and 'provision'.");
		System.out.println("SET: The files to include. Currently the allowed options are 'all' and 'light'.");
		System.out.println("");
		System.exit(100);
	}

	/**
	 * Expects output file, mode and set; any other argument count or unknown set exits through
	 * helpAndExit.
	 */
	public static void main(String[] args) {
		if(args.length != 3) {
			helpAndExit();
		}

		File outputFile = new File(args[0]);
		IWarReplicationApproach approach = null;
		if("all".equals(args[2])) {
			approach = new DefaultWarReplicationApproach();
		} else if("light".equals(args[2])) {
			approach = new LightWarReplicationApproach();
		} else {
			helpAndExit();
		}

		// Set before construction, because the root field reads it then.
		System.setProperty(VSOPathConstants.INSTALL_PATH_PROPERTY, "../..");

		boolean done = new PropagateToWar(approach,args[1]).regenerateWarAttachZip(outputFile);
		if(!done) {
			System.out.println("\nNOT DONE - probably you haven't run the server yet.");
		} else {
			System.out.println("\nDONE.");
		}
	}
}
