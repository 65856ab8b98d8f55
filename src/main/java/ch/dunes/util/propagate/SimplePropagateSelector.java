/*
 * Chooses which install files go into the seed zip. These are the app server conf folder, the
 * plugins folder and two data files, minus four server config files and files ending in tmp or
 * swp. A folder that is excluded is pruned with all its contents.
 */
package ch.dunes.util.propagate;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public class SimplePropagateSelector implements IPropagateSelector {

	/**
	 * Canonical paths are computed once at class load; an IOException stops the remaining paths
	 * from being added.
	 */
	final static HashSet<String> filesToIgnore = new HashSet<String>() {{
		try {
			add(new File(VSOPathConstants.getAppServerPath() + "/conf/catalina.properties").getCanonicalPath());
			add(new File(VSOPathConstants.getAppServerPath() + "/conf/server.xml").getCanonicalPath());
			add(new File(VSOPathConstants.getAppServerPath() + "/conf/log4j.xml").getCanonicalPath());
			add(new File(VSOPathConstants.getAppServerPath() + "/conf/tomcat-users.xml").getCanonicalPath());
		} catch (IOException e) {
			IgnoredException.ignore(e);
		}
	}};

	@Override
	public File[] getFilesToSelect() {

		return new File[] {
				new File(VSOPathConstants.getAppServerPath() + "/conf"),
				new File(VSOPathConstants.getAppServerPath() + "/data/internal.hsqldb.script"),
				new File(VSOPathConstants.getAppServerPath() + "/data/internal.hsqldb.properties"),
				new File(VSOPathConstants.getAppServerPath() + "/plugins"),
		};
	}

	@Override
	public boolean shouldIncludeFile(File file) {
		try {
			String name =  file.getName();
			if(name.endsWith(".tmp")) {
				return false;
			}
                        // Matches any name ending in swp, with or without a dot.
                        if(name.endsWith("swp")) {
				return false;
			}
			// Compared by canonical path, so other spellings of an ignored file still match; a
			// path that cannot be resolved is left out.
			return !filesToIgnore.contains(file.getCanonicalPath());
		} catch (IOException e) {
			IgnoredException.ignore(e);
			return false;
		}

	}

}
