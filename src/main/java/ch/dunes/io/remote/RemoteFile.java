/*
 * Describes a file or directory on some host as a slash-separated path plus size, directory flag,
 * rights bits and a file system type. It can be built from a local File, from explicit values, or
 * from one line of a LIST-style directory listing. The path-taking constructors turn backslashes
 * into forward slashes, so getName, getParent and the path helpers only look for '/'. Equality,
 * hashing and ordering use host and then path, so two objects for one path on one host are equal
 * whatever their size or rights. The fields travel through Java externalization or the
 * ByteArrayHelper encoding, each with its own fixed field order.
 */
package ch.dunes.io.remote;

import ch.dunes.io.ByteArrayEncoding;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.IOConstants;
import ch.dunes.log.IgnoredException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The base class representing a regular shared object (file, directory, or
 * other type of FS objects to be added at some point.)
 */
public class RemoteFile implements Externalizable, IOConstants, Comparable,
        ByteArrayEncoding {
    public static final long serialVersionUID = 2L;
    private String fullPath = null;
    private long length = 0;
    private boolean isDir = false;
    /**
     * Bit mask read by canRead (bits 0xF00) and canWrite (bits 0xF0); the File and listing
     * constructors set it with the masks 0xFF0F and 0xF0FF.
     */
    private int accessRights = 0;
    /**
     * 0 for unix-like and 1 for Windows when set by getLocalFileSystemType; other constructors
     * store whatever the caller passes.
     */
    private int fsType = 0;
    private String host = null;
    /** Path Separator */
    public static final String SEPARATOR = "/";
    /** Path Separator as a character*/
    public static final char SEPARATOR_CHAR = '/';
    /** regex matching characters that cannot be part of a path name */
    private static final String UNAUTHORIZED_STRING = "[;\"'*?<>|]";

    /**
     * Empty constructor, used for deserialization.
     * @see #RemoteFile(File)
     * @see #RemoteFile(String,String)
     * @see #RemoteFile(String,File,int,int)
     */
    public RemoteFile() {
    }

    /**
     * @param f the file representing this object.
     */
    public RemoteFile(File f) {
        // A null owner makes the two-argument constructor look up the local host name.
        this(f, null);
    }

    /**
     * @param f the file representing the object
     * @param hostowner
     *            the host owning the file represented by this object.
     */
    public RemoteFile(File f, String hostowner) {
        this.isDir = f.isDirectory();
        this.length = f.length();
        this.host = hostowner;
        if (this.host == null) {
            try {
                // Any failure of the lookup falls back to "localhost", so host is not null once
                // this constructor ends.
                this.host = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (Exception ex) {
                this.host = "localhost";
            }
        }
        // 0xF00F has none of the bits canRead or canWrite test; a readable but not writable file
        // ends with 0xF00F | 0xFF0F = 0xFF0F, so canRead is true and canWrite false.
        accessRights = 0xF00F;
        if (f.canRead()) {
            this.accessRights |= 0xFF0F;
        }
        if (f.canWrite()) {
            this.accessRights |= 0xF0FF;
        }
        // The file is local here, so its file system type is taken from the JVM's own operating
        // system.
        fsType = getLocalFileSystemType();
        // Absolute path with separators normalized, e.g. C:\a\b becomes C:/a/b.
        String realPath = f.getAbsolutePath();
        if (realPath.indexOf("\\") != -1) {
            realPath = realPath.replace('\\', '/');
        }
        this.fullPath = realPath;
    }

    /**
     * A bare path: a non-directory of length 0 with rights 0, so canRead and canWrite both return
     * false.
     */
    public RemoteFile(String host, String fullPath) {
        this(host, false, fullPath, 0, 0, 0);
    }

    public RemoteFile(String host, boolean isDir, String fullPath, long length,
            int accessRights, int fsType) {
        this.isDir = isDir;
        this.length = length;
        this.host = host;
        this.accessRights = accessRights;
        this.fsType = fsType;
        if (fullPath.matches(UNAUTHORIZED_STRING)) {
            throw new IllegalArgumentException("Path cannot contains "
                    + UNAUTHORIZED_STRING);
        }
        String realPath = fullPath;
        if (realPath.indexOf("\\") != -1) {
            realPath = realPath.replace('\\', '/');
        }
        this.fullPath = realPath;
    }

    /**
     * Unlike the other File constructor, this one requires the file to exist and takes rights and
     * type from the caller instead of probing them.
     */
    public RemoteFile(String host, File file, int accessRights, int fsType)
            throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        } else {
            isDir = file.isDirectory();
            length = file.length();
            this.host = host;
            this.accessRights = accessRights;
            this.fsType = fsType;
            String realPath = file.getAbsolutePath();
            if (realPath.indexOf("\\") != -1) {
                realPath = realPath.replace('\\', '/');
            }
            this.fullPath = realPath;
        }
    }

    /**
     * Host is given, path is rootPath joined with the listing's name token, rights bits come only
     * from the owner read/write flags, and fsType stays 0.
     */
    public RemoteFile(String host, String rootPath, String lsCmdLine) {
        this.host = host;
        Properties parse = parseListCommandLine(lsCmdLine);
        isDir = parse.getProperty("isDirectory") != null;
        if (parse.getProperty("canRead") != null) {
            this.accessRights |= 0xFF0F;
        }
        if (parse.getProperty("canWrite") != null) {
            this.accessRights |= 0xF0FF;
        }
        String name = parse.getProperty("name");
        this.fullPath = appendFullPath(rootPath, name);
        // A missing or non-numeric size token makes parseLong throw; the exception is ignored and
        // length stays 0.
        try {
            length = Long.parseLong(parse.getProperty("size"));
        } catch (RuntimeException e) {
            IgnoredException.ignore(e);
        }
    }

    /**
     * Parse a line provided by a LIST command.
     */
    public Properties parseListCommandLine(String line)
            throws IllegalArgumentException {
        Properties result = new Properties();
        // Only directory ('d') and regular file ('-') lines are accepted; other leading characters
        // throw IllegalArgumentException.
        if ((line.charAt(0) != 'd') && (line.charAt(0) != '-')) {
            throw new IllegalArgumentException("Bad line");
        }
        int pos = 0;
        // StringTokenizer skips runs of spaces, so aligned columns still count correctly:
        // "-rw-r--r-- 1 usr grp 120 Jan 1 10:00 a.txt" gives attributs, user usr, group grp, size
        // 120 and name a.txt, while tokens 1 and 5 to 7 are skipped.
        StringTokenizer tokenizer = new StringTokenizer(line, " ");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            switch (pos) {
            case 0:
                parseAttributs(result, token);
                break;
            case 2:
                result.setProperty("user", token);
                break;
            case 3:
                result.setProperty("group", token);
                break;
            case 4:
                result.setProperty("size", token);
                break;
            case 8:
                result.setProperty("name", token);
                break;
            default:
                break;
            }
            pos += 1;
        }
        return result;
    }

    /**
     * Only the first three characters are read: type, owner read and owner write; strings shorter
     * than three characters set no flags.
     */
    private void parseAttributs(Properties result, String attr) {
        result.setProperty("attributs", attr);
        // parse them
        if (attr.length() < 3) {
            return;
        }
        if (attr.charAt(0) == 'd') {
            result.setProperty("isDirectory", "true");
        }
        if (attr.charAt(1) == 'r') {
            result.setProperty("canRead", "true");
        }
        if (attr.charAt(2) == 'w') {
            result.setProperty("canWrite", "true");
        }
    }

    /**
     * Joins a listing name onto a directory path; a null name is treated as "" and "." returns the
     * path unchanged, before any trailing slash is stripped.
     */
    private String appendFullPath(String path, String name) {
        String base = path.replace('\\', '/');
        String child = (name == null) ? null : name.replace('\\', '/');
        if (child == null) {
            child = "";
        }
        if (child.equals(".")) {
            return base;
        }
        if (base.charAt(base.length() - 1) == '/') {
            base = base.substring(0, base.length() - 1);
        }
        // ".." drops the last segment, so "/a/b" gives "/a" and "/a" gives "".
        if (child.equals("..")) {
            int in = base.lastIndexOf('/');
            if (in != -1) {
                return base.substring(0, in);
            }
            return "";
        }
        if (child.startsWith("/")) {
            child = child.substring(1, child.length());
        }
        // A name equal to the last segment is not appended again: "/a/b" with "b" stays "/a/b",
        // while "/a/" with "/c" gives "/a/c".
        int in = base.lastIndexOf('/');
        if ((in != -1) && base.substring(in + 1).equals(child)) {
            return base;
        }
        return base + '/' + child;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isDirectory() {
        return isDir;
    }

    public boolean isFile() {
        return !isDir;
    }

    public int getAccessRights() {
        return accessRights;
    }

    public int getFileSystemType() {
        return fsType;
    }

    public String getHost() {
        return host;
    }

    public long length() {
        return length;
    }

    /**
     * Text after the last '/', the whole path when there is none, and "" when the path ends in
     * '/'.
     */
    public String getName() {
        int i = fullPath.lastIndexOf("/");
        if (i != -1) {
            return fullPath.substring(i + 1, fullPath.length());
        } else {
            return fullPath;
        }
    }

    /**
     * "/a" gives "" just like a path with no slash at all.
     */
    public String getParent() {
        int i = fullPath.lastIndexOf("/");
        if (i != -1) {
            return fullPath.substring(0, i);
        } else {
            return "";
        }
    }

    /**
     * Puts exactly one slash between the parts without resolving "." or ".."; "/a/" with "/b"
     * gives "/a/b" and a null other gives "/a/".
     */
    public String pathByAppending(String other) {
        String base = getFullPath();
        if (other == null) {
            other = "";
        }
        if (base.charAt(base.length() - 1) == '/') {
            base = base.substring(0, base.length() - 1);
        }
        if (other.startsWith("/")) {
            other = other.substring(1, other.length());
        }
        return base + "/" + other;
    }

    /**
     * Equal means same host and same full path; length, type and rights are ignored, which keeps
     * it consistent with hashCode.
     */
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof RemoteFile)) {
            return false;
        }
        return this.compareTo(obj) == 0;
    }

    public int hashCode() {
        return 31 * getHost().hashCode() + getFullPath().hashCode();
    }

    /**
     * Compares by host, then by full path.
     */
    public int compareTo(Object obj) {
        // Any object that is not a RemoteFile, null included, makes this object sort first with
        // -1.
        if ((obj == null) || !(obj instanceof RemoteFile)) {
            return -1;
        }
        RemoteFile other = (RemoteFile) obj;
        int ret = this.getHost().compareTo(other.getHost());
        if (ret == 0) {
            ret = this.getFullPath().compareTo(other.getFullPath());
        }
        return ret;
    }

    /**
     * readExternal must read in exactly this order; it differs from the order writeByte uses.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.fullPath);
        out.writeObject(this.host);
        out.writeLong(this.length);
        out.writeBoolean(this.isDir);
        out.writeInt(this.accessRights);
        out.writeInt(this.fsType);
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        this.fullPath = (String) in.readObject();
        this.host = (String) in.readObject();
        this.length = in.readLong();
        this.isDir = in.readBoolean();
        this.accessRights = in.readInt();
        this.fsType = in.readInt();
    }

    /**
     * Any os.name starting with "win" once lowercased yields 1; every other name yields 0.
     */
    private static int getLocalFileSystemType() {
        boolean unixLikeOS = true;
        String os = System.getProperty("os.name").toLowerCase();
        if (os != null) {
            if (os.startsWith("win")) {
                unixLikeOS = false;
            } else {
                unixLikeOS = true;
            }
        }
        // 0: unix-like, 1: windows
        return unixLikeOS ? 0 : 1;
    }

    public String toString() {
        if (isDirectory()) {
            return "directory://" + host + ":" + getFullPath();
        } else {
            return "file://" + host + ":" + getFullPath() + " -- " + length()
                    + " bytes";
        }
    }

    // byte array serialization
    public int getEncodedByteSize() {
        // Null host or path is replaced by "" as a side effect, the same replacement writeByte
        // makes. The total is each string's length plus STRING_OFFSET, plus one long and three
        // ints.
        if (this.host == null) {
            this.host = "";
        }
        if (this.fullPath == null) {
            this.fullPath = "";
        }
        return (this.fullPath.length() + ByteArrayHelper.STRING_OFFSET)
                + (this.host.length() + ByteArrayHelper.STRING_OFFSET)
                + ByteArrayHelper.LONG_BYTE_COUNT + ByteArrayHelper.INT_BYTE_COUNT
                + ByteArrayHelper.INT_BYTE_COUNT + ByteArrayHelper.INT_BYTE_COUNT;
    }

    public int readByte(byte[] source, int sourcePosition) {
        // The types must follow the order writeByte adds the values: path, host, length, fsType,
        // accessRights, then the directory flag as an Integer.
        Class[] clazz = new Class[6];
        clazz[0] = String.class;
        clazz[1] = String.class;
        clazz[2] = Long.class;
        clazz[3] = Integer.class;
        clazz[4] = Integer.class;
        clazz[5] = Integer.class;
        ByteArrayHelper.ListInfo info = ByteArrayHelper.read(source,
                sourcePosition, clazz);
        this.fullPath = (String) info.list.get(0);
        this.host = (String) info.list.get(1);
        this.length = ((Long) info.list.get(2)).longValue();
        this.fsType = ((Integer) info.list.get(3)).intValue();
        this.accessRights = ((Integer) info.list.get(4)).intValue();
        // Only the value 1 means directory, matching the 1 or 0 writeByte stores.
        this.isDir = ((Integer) info.list.get(5)).intValue() == 1;
        // Returns the position just past this record, so a caller can decode the next one from
        // there.
        return sourcePosition + info.length;
    }

    public int writeByte(byte[] target, int targetStartPosition) {
        if (this.host == null) {
            this.host = "";
        }
        if (this.fullPath == null) {
            this.fullPath = "";
        }
        {
            Vector toEncode = new Vector(6);
            toEncode.add(fullPath);
            toEncode.add(this.host);
            toEncode.add(new Long(this.length));
            toEncode.add(new Integer(this.fsType));
            toEncode.add(new Integer(this.accessRights));
            // The directory flag goes out as Integer 1 or 0, which readByte turns back into a
            // boolean.
            toEncode.add(new Integer(this.isDir ? 1 : 0));
            return ByteArrayHelper.write(target, targetStartPosition,
                    toEncode);
        }
    }

    /**
     * True when any bit of 0xF0 is set; the File constructor and the listing constructor set these
     * bits through 0xF0FF when writing is allowed.
     */
    public boolean canWrite() {
        // TODO : check user/group/world
        return (this.accessRights & 0xF0) > 0;
    }

    /**
     * True when any bit of 0xF00 is set, which 0xFF0F sets when reading is allowed.
     */
    public boolean canRead() {
        // TODO : check user/group/world
        return (this.accessRights & 0xF00) > 0;
    }
}
