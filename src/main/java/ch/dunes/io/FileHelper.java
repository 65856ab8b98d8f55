/*
 * Static helpers for file names, paths and simple file I/O. uniqueName finds a free name by
 * inserting a counter before the extension, and createUnique and moveUnique use it to create or
 * rename files. extension and name split a name at its last dot. Many path helpers turn
 * backslashes into '/' before searching, while appendSeparator and directory use the platform
 * separator. Collections are persisted with Java serialization, and sizes are formatted with the
 * shared 1024-based constants.
 */
package ch.dunes.io;

import ch.dunes.log.IgnoredException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * FileHelper
 */
@SuppressWarnings({ "SameParameterValue" })
public class FileHelper {

	/** static limit values */
	public static final long K_BYTE = 1024;
	// Values are 1,048,576 and 1,073,741,824; declaring them long keeps the products from
	// overflowing int.
	public static final long M_BYTE = K_BYTE * 1024;
	public static final long G_BYTE = M_BYTE * 1024;

	// Resolves a free name through uniqueName and creates an empty file there; the class lock
	// keeps another synchronized caller from choosing the same name in between.
	public static synchronized File createUnique(final String filename) throws IOException {
		final File f = new File(uniqueName(filename));
		f.createNewFile();
		return f;
	}

	public static synchronized File createUnique(final String path, String filename) throws IOException {
		final File p = new File(path);
		// Creates the directory chain when it is missing; FileNotFoundException means the path is
		// neither a directory nor could be created.
		if (!p.isDirectory() && !p.mkdirs()) {
			throw new FileNotFoundException();
		}
		// Platform separators in the name become underscores so the file lands directly in path,
		// e.g. "a/b.txt" becomes "a_b.txt" where the separator is '/'.
		filename = filename.replace(File.separatorChar, '_');
		return createUnique(appendSeparator(path) + filename);
	}

	public static synchronized File moveUnique(final File file, final String path, final String filename)
			throws IOException {
		final String newFilename = appendSeparator(path) + filename;
		// When the file already has exactly this absolute name it is returned as is, not renamed
		// to a numbered copy.
		if (newFilename.equals(file.getAbsolutePath())) {
			return file;
		}
		final File newFile = new File(uniqueName(newFilename));
		boolean renamedOk = false;
		// renameTo is attempted up to three times; if none succeeds a FileNotFoundException is
		// thrown.
		for (int i = 0; (i < 3) && !renamedOk; i++) {
			if (file.renameTo(newFile)) {
				renamedOk = true;
			}
		}
		if (renamedOk) {
			return newFile;
		}
		throw new FileNotFoundException();
	}

	public static synchronized File moveUnique(final File file, final String path) throws IOException {
		return moveUnique(file, path, file.getName());
	}

	public static String extension(final String filename) {
		// Returns the lowercased text after the last dot, or "" when there is no dot or the dot is
		// last: "Report.TXT" gives "txt", and "a." gives "".
		final int i = filename.lastIndexOf(".");
		if ((i < 0) || (i == filename.length() - 1)) {
			return "";
		}
		return filename.substring(i + 1, filename.length()).toLowerCase();
	}

	public static String name(final String filename) {
		// A dot at index 0 does not count, so ".profile" stays whole, while "a.b.c" becomes "a.b".
		final int i = filename.lastIndexOf(".");
		if (i < 1) {
			return filename;
		}
		return filename.substring(0, i);
	}

	public static String uniqueName(final String filename) {
		return uniqueName(filename, "");
	}

	public static String uniqueName(String filename, String infix) {
		String extension = extension(filename);
		if (extension.length() > 0) {
			// Keeps the suffix in its original case, dot included, because extension() lowercased
			// it: "Doc.PDF" splits into "Doc" and ".PDF".
			extension = filename.substring(name(filename).length());
			filename = name(filename);
		}
		if (infix.length() > 0) {
			infix = "." + infix;
		}
		// If "log.txt" exists, tries "log.1.txt", then "log.2.txt" and so on, returning the first
		// that is absent. With infix "bak" the candidates are "log.bak.txt", then "log.bak.1.txt".
		if (exists(filename + infix + extension)) {
			int i = 1;
			while (true) {
				if (!exists(filename + infix + "." + i + extension)) {
					break;
				} else {
					i++;
				}
			}
			return filename + infix + "." + i + extension;
		}
		return filename + infix + extension;
	}

	public static boolean exists(final String filename) {
		return new File(filename).exists();
	}

	public static final String getHomeDir(final String subdir) {
		final StringBuffer sb = new StringBuffer();
		// Builds user.home, the fixed ".xnap" folder and an optional subdir, each followed by a
		// separator. Returns "" rather than null when the directory cannot be created.
		sb.append(System.getProperty("user.home"));
		sb.append(File.separatorChar);
		sb.append(".xnap");
		sb.append(File.separatorChar);
		if (subdir.length() > 0) {
			sb.append(subdir);
			sb.append(File.separatorChar);
		}
		final String dir = sb.toString();
		final File file = new File(dir);
		if (!file.isDirectory()) {
			if (!file.mkdirs()) {
				return "";
			}
		}
		return dir;
	}

	public static final String getHomeDir() {
		return getHomeDir("");
	}

	public static String getTempDir() {
		// The "temp.dir" property takes precedence over java.io.tmpdir; the result uses forward
		// slashes and is null only when neither property is set.
		String ret = System.getProperty("temp.dir");
		if (ret == null) {
			ret = System.getProperty("java.io.tmpdir");
		}
		if (ret != null) {
			return convertPathToDunesFileSystem(ret);
		}
		return null;
	}

	public static String appendSeparator(final String dir) {
		// An empty string stays empty, so joining it with a name yields a relative name.
		if ((dir.length() > 0) && !dir.endsWith(File.separator)) {
			return dir + File.separator;
		}
		return dir;
	}

	public static String directory(String dir) {
		dir = dir.trim();
		// A blank input falls back to the working directory.
		if (dir.length() == 0) {
			dir = System.getProperty("user.dir");
		}
		return appendSeparator(dir);
	}

	public static String directories(String dirs) {
		// Splits on ';', drops blank entries, makes each absolute and rejoins them with ';'. The
		// trailing ';' from the loop is cut, so " a ; ;b" gives the absolute forms of a and b
		// joined by one ';'.
		final StringTokenizer st = new StringTokenizer(dirs, ";");
		final StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens()) {
			final String s = st.nextToken().trim();
			if (s.length() > 0) {
				final File f = new File(s);
				sb.append(f.getAbsolutePath());
				sb.append(";");
			}
		}
		dirs = sb.toString();
		return dirs.length() > 0 ? dirs.substring(0, dirs.length() - 1) : "";
	}

	public static void shorten(final File file, final long bytes) {
		try {
			final RandomAccessFile f = new RandomAccessFile(file, "rw");
			try {
				// Removes the given number of bytes from the end, clamped at length zero. Every
				// IOException, including one thrown on opening, goes to IgnoredException.ignore
				// and is not rethrown.
				f.setLength(Math.max(f.length() - bytes, 0));
			} catch (IOException e) {
				IgnoredException.ignore(e);
			} finally {
				try {
					f.close();
				} catch (IOException e) {
					IgnoredException.ignore(e);
				}
			}
		} catch (IOException e) {
			IgnoredException.ignore(e);
		}
	}

	public static void writeProperties(final File file, final Properties props) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Overwrites the file. Errors from store propagate, while errors on close are passed
			// to IgnoredException.ignore.
			props.store(out, "This file was automatically generated.");
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				IgnoredException.ignore(e);
			}
		}
	}

	public static void readBinary(final File file, final Collection c) throws IOException {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// Expects the layout writeBinary produces: an int count followed by that many objects.
			// Null objects and objects whose class cannot be loaded are skipped, so c may gain
			// fewer entries than the count.
			final int size = in.readInt();
			for (int i = 0; i < size; i++) {
				try {
					final Object o = in.readObject();
					if (o != null) {
						c.add(o);
					}
				} catch (ClassNotFoundException e) {
					IgnoredException.ignore(e);
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				IgnoredException.ignore(e);
			}
		}
	}

	public static void writeBinary(final File file, final Collection c) throws IOException {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file));
			// The count is written first so that readBinary knows how many readObject calls to
			// make.
			out.writeInt(c.size());
			final Iterator i = c.iterator();
			while (i.hasNext()) {
				out.writeObject(i.next());
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				IgnoredException.ignore(e);
			}
		}
	}

	public static String getDirectory(String p) {
		// Normalises to '/', strips trailing slashes and returns everything up to and including
		// the last slash. "c:\\tmp\\x.txt" gives "c:/tmp/", "/a" gives "/", and both "x.txt" and
		// "/" give null.
		p = p.replace('\\', '/');
		int i = p.lastIndexOf("/");
		while (i == p.length() - 1 && i != -1) {
			p = p.substring(0, p.length() - 1);
			i = p.lastIndexOf("/");
		}
		if (i == -1) {
			return null; //no slash characters...
		}
		if (i == 0 && p.length() <= 1)
		{
			return null;
		}
		String result = null;
		if (i == 0 && p.length() > 1) {
			result = "/";
		} else {
			result = p.substring(0, i + 1);
		}
		if (result.charAt(result.length() - 1) == ':') {
			result = null; //root folder
		}
		return result;
	}

	public static String getFileName(String p) {
		// Uses the same normalisation and returns the text after the last slash: "a/b/" gives "b",
		// a slash-free string comes back whole, and "/" gives "".
		p = p.replace('\\', '/');
		int i = p.lastIndexOf("/");
		while (i == p.length() - 1 && i != -1) {
			p = p.substring(0, p.length() - 1);
			i = p.lastIndexOf("/");
		}
		if (i == -1) {
			return p; //no slash characters...
		}
		if (i == 0 && p.length() <= 1)
		{
			return null;
		}
		return p.substring(i + 1, p.length());
	}

	public static String getReadableBinaryValue(final long size) {
		// Below 1024 the raw count is shown. Larger values are truncated, not rounded, to two
		// decimals: 1100 / 1024 = 1.074, giving "1.07K".
		if (size < K_BYTE) {
			return size + "";
		}
		if (size < M_BYTE) {
			return (int) (size / (double) K_BYTE * 100) / 100D + "K";
		}
		if (size < G_BYTE) {
			return (int) (size / (double) M_BYTE * 100) / 100D + "M";
		}
		return (int) (size / (double) G_BYTE * 100) / 100D + "G";
	}

	@SuppressWarnings({ "SpellCheckingInspection" })
	public static String getReadableSize(final long size) {
		// Same truncation with unit words: 5,000,000 / 1,048,576 = 4.768, giving "4.76 MB".
		if (size < K_BYTE) {
			return size + " Bytes";
		}
		if (size < M_BYTE) {
			return (int) (size / (double) K_BYTE * 100) / 100D + " KB";
		}
		if (size < G_BYTE) {
			return (int) (size / (double) M_BYTE * 100) / 100D + " MB";
		}
		return (int) (size / (double) G_BYTE * 100) / 100D + " GB";
	}

	@SuppressWarnings({ "SpellCheckingInspection" })
	public static String getReadableSpeed(final double speed) {
		// Uses the same 1024 steps; below 1024 the double is printed without scaling.
		if (speed < K_BYTE) {
			return speed + " bites/s";
		}
		if (speed < M_BYTE) {
			return (int) (speed / K_BYTE * 100) / 100D + " Kb/s";
		}
		if (speed < G_BYTE) {
			return (int) (speed / M_BYTE * 100) / 100D + " Mb/s";
		}
		return (int) (speed / G_BYTE * 100) / 100D + " Gb/s";
	}

	public static String appendToPath(final String path, final String other) {
		// Joins the two parts with exactly one '/' between them, so "c:\\a\\" and "/b" give
		// "c:/a/b", and a null other leaves a trailing slash. path must be non-empty because its
		// last character is read.
		String a = path.replace('\\', '/');
		String b = other != null ? other.replace('\\', '/') : null;
		if (b == null) {
			b = "";
		}
		if (a.charAt(a.length() - 1) == '/') {
			a = a.substring(0, a.length() - 1);
		}
		if (b.length() > 0 && b.charAt(0) == '/') {
			b = b.substring(1, b.length());
		}
		return a + '/' + b;
	}

	public static void main(final String[] args) {
		try {
			// Console demo that prints existence, canonical form, directory and name for a
			// hard-coded Windows path, then isAbsolutePath results for a relative path and a
			// rooted path.
			final String name = "c:\\tmp\\test\\capitalsinnamefolder\\capletfile.txt";
			final File f = new File(name);
			final File f2 = new File(f.getCanonicalPath());
			System.out.println("File " + name + " exists:" + (f.exists() ? "yes" : "no"));
			System.out.println("\nCanonical: " + f.getCanonicalPath());
			System.out.println("Path: " + getDirectory(name));
			System.out.println("Name: " + f.getName());
			System.out.println("is absolute : " + name + " ->" + FileHelper.isAbsolutePath(name));

			System.out.println("\nCanonical: " + f2.getCanonicalPath());
			System.out.println("Path: " + getDirectory(f2.getPath()));
			System.out.println("Name: " + f2.getName());

			final String fixedName = FileHelper.getProperCapitalLetters(name);
			System.out.println("\nCanonical: " + fixedName);
			System.out.println("Path: " + getDirectory(fixedName));
			System.out.println("Name: " + getFileName(fixedName));

			final String name2 = "tmp/test3.txt";
			System.out.println("is absolute : " + name2 + " ->" + FileHelper.isAbsolutePath(name2));

			final String name3 = "/tmp/test3.txt";
			System.out.println("is absolute : " + name3 + " ->" + FileHelper.isAbsolutePath(name3));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void createDirectoryStructure(final String fullPath) {
		final File f = new File(fullPath);
		// The result of mkdirs is ignored, so callers get no signal when it fails.
		f.mkdirs();
	}

	public static boolean deleteDirectoryStructure(final String fullPath) {
		final File dir = new File(fullPath);
		return deleteDirectoryStructure(dir);
	}

	public static boolean deleteDirectoryStructure(final File dir) {
		boolean ok = true;

		// Deletes children first, then the directory itself. Once ok turns false, the &&
		// short-circuit skips all further deletes. A missing path or a plain file returns true
		// without deleting anything.
		if (dir.exists() && dir.isDirectory()) {
			final File[] content = dir.listFiles();
			for (int i = 0; i < content.length; i++) {
				if (content[i].isDirectory()) {
					ok = ok && deleteDirectoryStructure(content[i]);
				} else if (content[i].isFile()) {
					ok = ok && content[i].delete();
				}
			}
			ok = ok && dir.delete();
		}
		return ok;
	}

	// -------------------------------------------------------------
	private static boolean createDirectory(final File dir) {
		// Creates missing ancestors recursively before the directory itself; only the result of
		// the final mkdir is returned.
		if (dir.getParentFile() == null || dir.getParentFile().exists()) {
			return dir.mkdir();
		}
		createDirectory(dir.getParentFile());
		return dir.mkdir();
	}

	// -------------------------------------------------------------
	public static String getExtension(final File f) {
		final String fName = f.getName();
		// Unlike extension(), keeps the case, and returns "" only when there is no dot.
		final int index = fName.lastIndexOf('.');
		if (index != -1) {
			return fName.substring(index + 1, fName.length());
		}

		return "";
	}

	// -------------------------------------------------------------
	public static String getExtension(final String path) {
		// Searches the whole path, so a dot in a directory name counts: "v1.2/readme" gives
		// "2/readme".
		final int index = path.lastIndexOf('.');
		if (index != -1) {
			return path.substring(index + 1, path.length());
		}

		return "";
	}

	// -------------------------------------------------------------
	public static String getNameWithoutExtension(final File f) {
		final String fName = f.getName();
		// Cuts at the last dot even at index 0, so ".profile" gives "", unlike name().
		final int index = fName.lastIndexOf('.');
		if (index != -1) {
			return fName.substring(0, index);
		}
		return fName;
	}

	// -------------------------------------------------------------
	public static String getNameWithoutExtension(final String path) {
		final int index = path.lastIndexOf('.');
		if (index != -1) {
			return path.substring(0, index);
		}
		return path;
	}

	// -------------------------------------------------------------
	public static void copyFile(final File in, final File out) throws FileNotFoundException, IOException {
		final FileInputStream fis = new FileInputStream(in);
		try {
			final FileOutputStream fos = new FileOutputStream(out);
			try {
				// Copies in 1 KB chunks and overwrites the target. Nested finally blocks close
				// both streams even if a read or write fails.
				final byte[] buf = new byte[1024];
				int i = 0;
				while ((i = fis.read(buf)) != -1) {
					fos.write(buf, 0, i);
				}
				fos.flush();
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}

	// -------------------------------------------------------------
	public static void writeStringToFile(final String in, final File out) throws FileNotFoundException, IOException {
		final FileOutputStream fos = new FileOutputStream(out);
		try {
			// Without a charset argument the writer uses the platform default encoding. It is
			// flushed before fos is closed so that buffered characters reach the file.
			final OutputStreamWriter writer = new OutputStreamWriter(fos);
			writer.write(in);
			writer.flush();
		} finally {
			fos.close();
		}
	}

	// -------------------------------------------------------------
	public static void copyFiles(
		final String baseDirectory, final String fileBaseName, final String fileExt, final String targetDirectory,
		final String targetBaseName, final String targetExt) throws IOException {
		// Open Base Directory and list files starting with fileBaseName and having the extension fileExt
		final File baseDir = new File(baseDirectory);
		// Copies each regular file directly inside baseDirectory whose base name starts with
		// fileBaseName and whose extension equals fileExt exactly, case-sensitive. The prefix and
		// extension are replaced: with "rep", "txt", "out", "rep", "csv", the file "rep_01.txt"
		// becomes "out/rep_01.csv".
		if (!baseDir.exists()) {
			throw new FileNotFoundException("Directory doesn't exists : " + baseDirectory);
		}
		if (!baseDir.isDirectory()) {
			throw new IOException("Base directory Not a directory : " + baseDirectory);
		}

		final File targetDir = new File(targetDirectory);
		// A missing target directory is created together with its ancestors; an existing
		// non-directory is rejected.
		if (!targetDir.exists()) {
			createDirectory(targetDir);
		} else if (!targetDir.isDirectory()) {
			throw new IOException("Target directory Not a directory : " + targetDirectory);
		}

		final File[] allSources = baseDir.listFiles();
		for (int i = 0; i < allSources.length; i++) {
			final File sourceFile = allSources[i];
			if (sourceFile.isFile()) {
				final String fName = getNameWithoutExtension(sourceFile);
				final String ext = getExtension(sourceFile);
				if (fName.startsWith(fileBaseName) && ext.equals(fileExt)) {
					final String rest = fName.substring(fileBaseName.length(), fName.length());
					final String targetFileName = targetBaseName + rest + "." + targetExt;
					final File targetFullPath = new File(targetDir, targetFileName);
					copyFile(sourceFile, targetFullPath);
				}
			}
		}

	}

	// -------------------------------------------------------------
	public static String getProperCapitalLetters(final String fullPath) {
		final File f = new File(fullPath);
		try {
			// The canonical path is the form the file system reports, which on case-insensitive
			// systems can restore the stored letter case. On an IOException the input is returned
			// unchanged.
			return f.getCanonicalPath();
		} catch (IOException e) {
			IgnoredException.ignore(e);
			return fullPath;
		}
	}

	// -------------------------------------------------------------
	public static String convertPathToDunesFileSystem(final String path) {
		return path.replace('\\', '/');
	}

	// -------------------------------------------------------------
	public static String convertPathToLocalFileSystem(final String path) {
		// Replaces '/' with the first character of file.separator; backslashes already in the path
		// stay as they are.
		final String sep = System.getProperty("file.separator");
		final char c = sep.charAt(0);
		return path.replace('/', c);
	}

	// -------------------------------------------------------------
	public static boolean identicalDirectories(final String dir1, final String dir2) {
		// Compares only the parent part from getDirectory, so "a/x.txt" and "a\\y.txt" match. Two
		// slash-free names both give null and are therefore equal.
		final String directory1 = getDirectory(dir1);
		final String directory2 = getDirectory(dir2);
		if (Objects.equals(directory1, directory2)) {
			return true;
		}
		return false;
	}

	// -------------------------------------------------------------
	public static boolean isAbsolutePath(final String path) {
		// True for a drive form such as "c:/" or "c:\\" (":/" at index 1) or for a leading slash.
		// Null and empty give false, and so does "tmp/test3.txt".
		if (path != null && path.length() > 0) {
			final String realPath = path.replace('\\', '/');
			if (realPath.indexOf(":/") == 1) {
				return true;
			}
			if (realPath.charAt(0) == '/') {// For unix
				return true;
			}
		}
		return false;
	}

	// -------------------------------------------------------------
	public static String[] dirsAsList(String dirPath) {
		Vector<String> dirs = new Vector<String>();
		if (dirPath != null) {
			dirPath = dirPath.replace('\\', '/');
			// StringTokenizer drops empty segments, so "/a//b/" gives {"a", "b"}; a null input
			// gives an empty array.
			StringTokenizer tokenizer = new StringTokenizer(dirPath, "/");
			while (tokenizer.hasMoreTokens()) {
				String currDir = tokenizer.nextToken();
				dirs.add(currDir);
			}
		}
		return dirs.toArray(new String[dirs.size()]);
	}

}
