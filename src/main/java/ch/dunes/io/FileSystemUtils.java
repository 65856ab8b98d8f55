package ch.dunes.io;

import java.io.File;
import java.io.FileNotFoundException;

public final class FileSystemUtils {

	/**
	 * Hidden constructor for utility class.
	 */
	private FileSystemUtils() {
		// hidden constructor
	}


	/**
	 * Returns the directory pointing to the user home. To find the users home the Java system
	 * property <code>user.home</code> or the environment variable <code>HOME</code> is used.
	 * @return the User home directory.
	 * @throws FileNotFoundException if the user home directory cannot be found.
	 */
	public static File getUserHome()
		throws FileNotFoundException {
		String userHome = System.getProperty("user.home");
		// A blank user.home falls back to the HOME environment variable; both values are trimmed
		// before use.
		if (userHome == null || (userHome = userHome.trim()).length() == 0) {
			userHome = System.getenv("HOME");
		}
		if (userHome != null && (userHome = userHome.trim()).length() != 0) {
			File path = new File(userHome);
			if (path.exists() && path.isDirectory()) {
				return path;
			}
			throw new FileNotFoundException("User Home Dir: " + userHome + " does not exist!");
		}
		throw new FileNotFoundException("User Home Dir could not be determined.");
	}

	/**
	 * Validates a name which shall be used on most file systems.
	 *
	 * @param name the name to validate, not <code>null</code>.
	 * @return the validated name.
	 */
	public static String validateNameForFile(String name) {
		// Keeps only ASCII letters, digits and whitespace, e.g. "my-file.txt" becomes "myfiletxt".
		// The result can be empty.
		return name.replaceAll("[^a-zA-Z\\d\\s]", "");
	}

}
