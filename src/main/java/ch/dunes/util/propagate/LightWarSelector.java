/*
 * Excludes any file or folder whose name contains one of three fragments; excluding a folder
 * prunes its whole subtree.
 */
package ch.dunes.util.propagate;

import java.io.File;

public class LightWarSelector implements IFileSelector {

	@Override
	public boolean shouldIncludeFile(File file) {
		if(file.getName().contains("licensing-provider")) {
			return false;
		}
		if(file.getName().contains("webview")) {
			return false;
		}
		if(file.getName().contains("jboss-4.2.2.GA")) {
			return false;
		}
		return true;
	}

}
