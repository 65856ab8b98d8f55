package ch.dunes.util.security;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allow to manage several file handler acces rights.
 * 
 */
public class FileHandlerAccessRights {

	private static final Logger log = LoggerFactory.getLogger(FileHandlerAccessRights.class);

	/**
	 * Answer for a file that no rule covers: every right is denied.
	 */
	private static final boolean DEFAULT_RIGHTS = false;

	/**
	 * Possible access rights to manage.
	 * 
	 */
	public enum Rights {
		/**
		 * Read Access Right
		 */
		read('r'),
		/**
		 * Write Access Right
		 */
		write('w'),
		/**
		 * Execute Access Right
		 */
		execute('x');

		char charValue;

		Rights(char c) {
			charValue = c;
		}
	}

	/**
	 * Define how rights in an {@link AccessRightItem} is handled within a
	 * Configuration object.
	 * 
	 */
	public enum Mode {
		/**
		 * Allow the access rights
		 */
		add,
		/**
		 * Disallow the access rights
		 */
		remove
	}

	/**
	 * Rules in file order, guarded by synchronizing on this list; later matching rules override
	 * earlier ones.
	 */
	private final ArrayList<AccessRightItem> items = new ArrayList<AccessRightItem>();

	private boolean loaded = false;

	/**
	 * Init a new {@link FileHandlerAccessRights} from a file
	 * 
	 * @param f
	 * @throws IOException
	 */
	public void initWithFile(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			initWithInputStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Init a new {@link FileHandlerAccessRights} from a input stream
	 * 
	 * @param inStream
	 * @throws IOException
	 */
	public void initWithInputStream(InputStream inStream) throws IOException {

		if (inStream == null) {
			throw new NullPointerException("input stream cannot be null");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(inStream, out, 0x80);

		// Decoded with the platform default charset.
		initWithStringContent(new String(out.toByteArray()));

	}

	/**
	 * Init a new {@link FileHandlerAccessRights} from a text content
	 * 
	 * @param content
	 * @throws IOException
	 */
	public void initWithStringContent(String content) throws IOException {
		if (content == null) {
			throw new NullPointerException("Content cannot be null");
		}
		String[] patterns = content.split("\n|\r");
		int linenumber;
		// Clearing and refilling under the lock keeps hasRights from seeing a half-built list.
		synchronized (items) {
			items.clear();

			linenumber = 1;
			for (String string : patterns) {
				// clean spaces
				string = string.trim();
				// remove extra carriage backs chars
				string.replace("\n|\r", "");
				if (string.length() > 0) {
					parseNewLine(linenumber, string);
				}
				linenumber++;
			}
			// Always grant full access to the JVM temporary directory
			AccessRightItem item = new AccessRightItem(Mode.add, new File(System.getProperty("java.io.tmpdir")), "rxw");
			items.add(item);
			loaded = true;
		}
	}

	/**
	 * Line format: '+' or '-', up to three of r, w, x, one space or tab, then the path. Example:
	 * "+rw /tmp" gives mode add, rights "rw", root /tmp.
	 */
	private void parseNewLine(int linenumber, String line) throws IOException {
		if (line.startsWith("#") || line.isEmpty()) {
			return;
		}

		int i = line.indexOf(' ');
		int tab = line.indexOf('\t');
		// The separator is whichever of space or tab comes first.
		if (i == -1 || (tab != -1 && tab < i)) {
			i = tab;
			if (i == -1) {
				throw new IOException("Missing ' ' or '<tab>' at line :" + linenumber);
			}
		}

		char type = line.charAt(0);
		Mode mode = null;

		if (type == '+') {
			mode = Mode.add;
		} else if (type == '-') {
			mode = Mode.remove;
		} else {
			throw new IOException("First character must be either a + or - at at line : " + linenumber);
		}

		// May be empty, as in "+ /data"; such a rule grants nothing in either mode.
		String value = line.substring(1, i);

		if (!value.matches("^[rwx]{0,3}$")) {
			throw new IOException("Badly formatted access rights : " + value + " at line " + linenumber
					+ " must match : '^[rwx]{0,3}$'");
		}

		// Everything after the first separator, so paths may contain spaces.
		String path = line.substring(i + 1);
		AccessRightItem item = new AccessRightItem(mode, new File(path), value);
		items.add(item);
	}

	/**
	 * @param f
	 * @param right
	 * @return true when the right is given to the file
	 */
	public boolean hasRights(File f, Rights right) {
		// Every rule whose root is the file or one of its ancestors is applied in list order, and
		// the last one wins regardless of how specific it is. Example: "+r /data" followed by "-r
		// /" denies read on /data/x.
		boolean result = DEFAULT_RIGHTS;

		synchronized (items) {
			for (AccessRightItem ari : items) {
				if (ari.isFileInBase(f)) {
					// A remove rule denies the rights it lists and grants the others: "-w /x"
					// still grants read on /x.
					result = ari.hasRight(right);
				}
			}
		}

		return result;
	}

	/**
	 * Assert that the specified file access is allowed.
	 * 
	 * @param f
	 *            the file to be accessed.
	 * @param right
	 *            the access right to check
	 * 
	 * @throws IOException
	 *             throw if the access to the file is not allowed.
	 */
	public void assertRights(File f, Rights right) throws IOException {
		if (!hasRights(f, right)) {
			throw new IOException("Permission denied on file '" + f.getAbsolutePath() + "' , right " + right
					+ " not allowed");
		}
	}

	/**
	 * @param f
	 * @return true when this object has a rule for relative rule for this file
	 */
	public boolean isManagingFile(File f) {
		synchronized (items) {
			for (AccessRightItem ari : items) {
				if (ari.isFileInBase(f)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true when configuration has previously been given
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Invalidate all previously loaded configurations
	 */
	public void invalidate() {
		synchronized (items) {
			loaded = false;
			items.clear();
		}
	}

	private static class AccessRightItem {

		/**
		 * Two backslashes, the start of a Windows network path.
		 */
		private static final String UNC_PREFIX = "\\\\";

		public File root;
		public String accessRights;
		public Mode mode;

		public AccessRightItem(Mode m, File base, String access) throws IOException {

			if (base == null) {
				throw new NullPointerException("Root cannot be null");
			}
			if (m == null) {
				throw new NullPointerException("Mode cannot be null");
			}
			mode = m;
			root = getAbsoluteOrCanonicalFile(base);
			accessRights = access;
		}

		/**
		 * @param file
		 * @return getCanonicalFile in most cases. getAbsoluteFile if network
		 *         path (UNC)
		 * 
		 * @throws IOException
		 */
		private File getAbsoluteOrCanonicalFile(File file) throws IOException {
			File result;
			// Network paths keep their absolute form; other paths are canonicalized, resolving "."
			// and ".." segments.
			if (file.getAbsolutePath().startsWith(UNC_PREFIX)) {
				result = file.getAbsoluteFile();
			} else {
				result = file.getCanonicalFile();
			}
			return result;
		}

		public boolean hasRight(Rights value) {
			// Empty rights mean no right, whatever the mode.
			if (accessRights == null || accessRights.length() == 0) {
				return false;
			}

			boolean result = accessRights.indexOf(value.charValue) != -1;

			if (mode == Mode.add) {
				return result;
			} else if (mode == Mode.remove) {
				return !result;
			} else {
				// Not reached: the constructor rejects a null mode and Mode has only two values.
				throw new IllegalStateException("Mode '" + mode + "' not handled");
			}
		}

		/**
		 * True when the file or any ancestor equals the root; each ancestor is canonicalized
		 * before comparing. An IOException counts as not covered.
		 */
		public boolean isFileInBase(File file) {
			try {
				// get real canonical file
				File canonical = getAbsoluteOrCanonicalFile(file);

				if (canonical.equals(root)) {
					return true;
				}
				File parent = canonical.getParentFile();

				while (parent != null) {
					if (getAbsoluteOrCanonicalFile(parent).equals(root)) {
						return true;
					}
					parent = parent.getParentFile();
				}
			} catch (IOException e) {
				log.error("cannot check " + file, e);
			}

			return false;
		}
	}
}
