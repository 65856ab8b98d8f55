package ch.dunes.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

/**
 * This class helps to monitor the mod time of a file.
 */
public class FileTimestampHelper {

	private File
		file;

	private long
		lastModified;

	private long
		lastTimestampHelperRefresh;

	/**
	 * Five minutes, in milliseconds.
	 */
	private long
		fileCheckInterval = 5 * 60 * 1000;

	/**
	 * Creates a FileTimestampHelper for the specified file.
	 * @param file a File
	 */
	public FileTimestampHelper(File file) {
		this.file = file;
		// Records the current mod time, so later refreshes report only changes made after
		// construction.
		refresh();
	}

	/**
	 * Creates a FileTimestampHelper for the specified file and a specified fileCheckInterval.
	 * @param file a File
	 * @param fileCheckInterval a long
	 * @deprecated
	 */
	@Deprecated
	public FileTimestampHelper(File file, long fileCheckInterval) throws FileNotFoundException {
		this(file);
		this.fileCheckInterval = fileCheckInterval;
	}

	/**
	 * Checks to see if the mod time of the file has been changed and updates the filemanagers
	 * information.
	 * @return true if the file has changed since the last check, false otherwise
	 */
	public boolean refresh() {
		lastTimestampHelperRefresh = System.currentTimeMillis();
		long modified;
		try {
			modified = file.lastModified();
		} catch (Exception e) {
			// A missing file gives 0 from lastModified, and any exception is treated the same way.
			modified = 0;
		}
		// Only a newer stamp counts as a change, but a lower one is still stored. After a deletion
		// (stamp 0), the file reappearing is reported as changed.
		boolean returnValue = modified > lastModified;
		lastModified = modified;
		return returnValue;
	}

	/**
	 * Returns the file.
	 * @return a File
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the last modification stamp.
	 * @return a long
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Returns the last refresh time of this timestamp helper.
	 * @return a long
	 */
	public long getLastTimestampHelperRefresh() {
		return lastTimestampHelperRefresh;
	}

	/**
	 * @deprecated use #refresh()
	 */
	@Deprecated
	public boolean checkModified() {
		return refresh();
	}

	/**
	 * Returns true if the file should be checked again for modification, false otherwise.
	 * The return value depends on:
	 *
	 * <ul>
	 * <li> Interval between checks has passed.
	 * </ul>
	 * @deprecated does not fit a pull pattern usage
	 * @return true if the file should be checked again for modification, false otherwise
	 */
	@Deprecated
	public boolean needCheckModified() throws FileNotFoundException {
		// The interval is measured from the last refresh, not from the last detected change.
		return (new Date().getTime() - lastTimestampHelperRefresh) > fileCheckInterval;
	}

	/**
	 * @deprecated does not belong to FileTimestampHelper
	 */
	@Deprecated
	public long getFileCheckInterval() {
		return fileCheckInterval;
	}

	/**
	 * This function sets the check interval of the file.
	 * @param fileCheckInterval a long
	 * @deprecated
	 */
	@Deprecated
	public void setFileCheckInterval(long fileCheckInterval) {
		this.fileCheckInterval = fileCheckInterval;
	}

	/**
	 * @deprecated does not belong to FileTimestampHelper
	 */
	@Deprecated
	public long getLastCheck() {
		// Returns the file's mod time, not the time of the last refresh.
		return lastModified;
	}

}
