package ch.dunes.util.propagate;

import java.io.File;

/**
 * Supplies the roots to walk. Each root must still pass shouldIncludeFile.
 */
public interface IPropagateSelector extends IFileSelector {

	/** It will take all files which are allowed by the selector and all allowed subfiles.
	 *
	 * If the file is a folder by default all children are included.
	 */
	public File[] getFilesToSelect();

}
