/*
 * Excludes only files or folders whose name contains licensing-provider, pruning such folders
 * whole.
 */
package ch.dunes.util.propagate;

import java.io.File;

public class SimpleWarSelector implements IFileSelector {

	@Override
	public boolean shouldIncludeFile(File file) {
		if(file.getName().contains("licensing-provider")) {
			return false;
		}
		return true;
	}
}
