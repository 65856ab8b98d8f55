/*
 * Rewrites known properties whose value contains a marker with a fixed replacement.
 */
package ch.dunes.util.propagate;

import ch.dunes.util.LinkedProperties;
import ch.dunes.util.VSOPathConstants;

public class SimpleDeployPropertyReplacer implements IPropertyReplacer {

	/**
	 * Each row holds key, substring to look for and full replacement; the table is built at class
	 * load, so the data path is read then.
	 */
	private static final String SEARCH_AND_REPLACE_PROPERTIES[][] =
	{{"database.url","jdbc:hsqldb:file","jdbc:hsqldb:file:" + VSOPathConstants.getDataPath() + "/internal.hsqldb;shutdown=false;hsqldb.lock_file=false;hsqldb.write_delay=false;hsqldb.applog=1"}
	};

	@Override
	public boolean replaceProperties(LinkedProperties mix) {
		boolean changed = false;
		for(String []s : SEARCH_AND_REPLACE_PROPERTIES) {
			if(mix.containsKey(s[0])) {
				String value = mix.getProperty(s[0]);
				// A matching value is replaced whole, not only the matching part.
				if(value.contains(s[1])) {
					mix.setProperty(s[0], s[2]);
					changed = true;
				}
			}
		}
		return changed;
	}

}
