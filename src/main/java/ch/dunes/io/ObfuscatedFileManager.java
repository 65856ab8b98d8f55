/*
 * Stores a text payload, an owner and an optional version-history XML as named entries of a zip
 * archive, and reads them back into fields. Each entry name is the content name plus a suffix, so
 * one archive can hold several payloads told apart by that name. Writing goes through the private
 * stream writer, reached from a file or from a caller's stream. Reading has a random-access path
 * over a ZipFile and a sequential path over a ZipInputStream, and both fill m_content, m_version,
 * m_versionHistory and contentRead. A charset property in the info entry decides whether the
 * payload is taken as raw UTF-16 bytes or as the older format passed through the inherited read.
 */
package ch.dunes.io;

import ch.dunes.log.IgnoredException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * If Multiple Zip Entries where in the zip file, a name should be given.
 * If a name is given, That entry will be considered as an Obfuscated File.
 */
public class ObfuscatedFileManager extends AbstractObfuscatedFileManager {

    /**
     * Default content name; with it the entries are "dunes-info", "dunes-content" and
     * "dunes-versionhistory".
     */
    private final static String DUNES = "dunes";
    public final static String OWNER_KEY = "owner";
    public final static String X500_OWNER_KEY = "x500_owner";
    /**
     * Java's UTF-16 encoder writes a byte-order mark and then big-endian units, so "ab" becomes 6
     * bytes; the same name decodes them on read.
     */
    public final static String CHAR_SET = "UTF-16";
    /**
     * Chunk size of the copy loop in the stream reader, and the initial capacity of each entry's
     * buffer.
     */
    final static int BUFFER = 2048;
    private File m_file;
    /**
     * After a read this holds the raw entry bytes for new files, or the old-format text re-encoded
     * in UTF-16; it is null until a read succeeds.
     */
    protected byte[] m_content;
    private String legacyString;
    protected String m_versionHistory;
    /**
     * Set only by the old-format branches, and only when the owner property is non-empty;
     * otherwise getOwner returns null.
     */
    private String m_owner;
    private String m_version;
    /**
     * Becomes true only at the end of a read that filled the fields without throwing.
     */
    private boolean contentRead;
    private String contentName = DUNES;

    /**
     * Leaves m_file null, so the file-based readContent() and writeContent(String, ...) need one
     * of the public constructors; the static stream helpers use this one. The writeUnicode flag
     * set here is later stored as the "unicode" property.
     */
    protected ObfuscatedFileManager() {
        super();
        super.writeUnicode = true;
    }

    public ObfuscatedFileManager(String path) {
        this();
        m_file = new File(path);
    }

    public ObfuscatedFileManager(File file) {
        this();
        m_file = file;
    }

    protected String getContentName() {
        return contentName;
    }

    protected String getVersion() {
        return "2.0";
    }

    /**
     * Round-trip demo: writes a two-line text with an owner to a fixed path, reads it back and
     * decodes m_content with CHAR_SET.
     */
    public static void main(String[] args) {
        String content = "This is a simple text to store\nIn 2 lines";
        String path = "C:\\temp\\test.jar";
        String magic = "Ma commpagnie (SA)";
        ObfuscatedFileManager manager = new ObfuscatedFileManager(path);
        try {
            manager.writeContent(content, magic, null);
            manager.readContent();
            String r = new String(manager.getContent(), CHAR_SET);
            System.out.println("CONTENT : \n" + r);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ERROR");
        }
    }

    /**
     * Suffixes on the content name give each entry its own name within the archive.
     */
    private String getInfoEntryName() {
        return getContentName() + "-info";
    }

    private String getContentEntryName() {
        return getContentName() + "-content";
    }

    private String getVersionHistoryEntryName() {
        return getContentName() + "-versionhistory";
    }

    private String getCertificateEntryName() {
        return getContentName() + "-certificate";
    }

    /**
     * A throwaway manager without a file takes the given content name, so the entries are named
     * after it. Closing the zip stream at the end also closes the caller's stream.
     */
    public static void writeContent(OutputStream stream, String contentName, String content, String owner, String versionHistoryXml)
            throws IOException {
        ObfuscatedFileManager ofm = new ObfuscatedFileManager();
        ofm.setContentName(contentName);
        ofm.writeContent(stream, content, owner, versionHistoryXml);
    }

    /**
     * Entries are written as info, then content, then version history; both readers look entries
     * up by name rather than by position.
     */
    private void writeContent(OutputStream stream, String content, String owner, String versionHistoryXml)
            throws IOException {
        ZipOutputStream zos = new ZipOutputStream(stream);
        ZipEntry entry = new ZipEntry(getInfoEntryName());
        zos.putNextEntry(entry);
        Properties prop = new Properties();
        prop.setProperty("creator", "www.vendor.example");
        // A null owner is stored as the empty string, which the readers treat like no owner: the
        // seed stays -1 and m_owner stays unset.
        if (owner != null) {
            prop.setProperty(OWNER_KEY, owner);
        } else {
            prop.setProperty(OWNER_KEY, "");
        }
        prop.setProperty("type", getContentName());
        prop.setProperty("version", getVersion());
        // The charset property is always written, so files from this writer are read back by the
        // new-format branches.
        prop.setProperty("unicode", "" + writeUnicode);
        prop.setProperty("charset", CHAR_SET);
        // Properties.store writes into the current entry without closing the zip stream, so later
        // entries can still be added.
        prop.store(zos, "");

        //content
        if (content != null) {
            entry = new ZipEntry(getContentEntryName());
            // putNextEntry closes the previous entry before starting this one.
            zos.putNextEntry(entry);

            byte[] datas = content.getBytes(CHAR_SET);
            zos.write(datas);

        }

        if (versionHistoryXml != null) {
            entry = new ZipEntry(getVersionHistoryEntryName());
            zos.putNextEntry(entry);
            byte[] datas = versionHistoryXml.getBytes(CHAR_SET);
            zos.write(datas);
        }
        // Closing writes the zip's central directory; without it the output is not a readable
        // archive.
        zos.close();
    }

    public void writeContent(String content, String owner, String versionHistoryXml)
            throws IOException {
        // Opened with append false, so an existing file is truncated. The inner call already
        // closes the zip stream and this stream with it; the finally covers a failure before that
        // point.
        FileOutputStream fos = new FileOutputStream(m_file, false);
        try {
            writeContent(fos, content, owner, versionHistoryXml);
        } finally {
            fos.close();
        }
    }

    /**
     * Synchronized so two reads on the same manager do not interleave their writes to the fields.
     */
    public synchronized void readContent()
            throws IOException {

        String charset = null;
        ZipFile zf = null;
        try {
            // Only a ZipException is turned into "Not a zip file"; other IOExceptions, such as a
            // missing file, propagate unchanged.
            zf = new ZipFile(m_file);
        } catch (ZipException ze) {
            throw new InvalidObfuscatedFileException("Not a zip file");
        }
        try {
            String pwd = null;

            //First read the prop file 
            ZipEntry entry = zf.getEntry(getInfoEntryName());
            // Unlike the stream reader, a missing info entry is fatal here, and the message is the
            // file's absolute path.
            if (entry == null) {
                throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
            }

            Properties prop = new Properties();
            InputStream is = zf.getInputStream(entry);
            prop.load(is);
            pwd = prop.getProperty(OWNER_KEY);
            m_version = prop.getProperty("version");

            if (prop.getProperty("unicode") != null) {
                // Boolean.valueOf is true only for "true" in any case; any other value sets
                // readUnicode to false.
                readUnicode = Boolean.valueOf(prop.getProperty("unicode")).booleanValue();
            }
            if (prop.getProperty("charset") != null) {
                charset = prop.getProperty("charset");
            }
            // No charset property marks an old file, whose content is decoded through the
            // inherited read with a seed derived from the owner.
            if (charset == null) {
                //old file
                entry = zf.getEntry(getContentEntryName());

                if (entry == null) {
                    throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
                }

                is = zf.getInputStream(entry);
                int seed = -1;
                if ((pwd != null) && (pwd.length() > 0)) {
                    // The seed is the owner's length mod 255: "abc" gives 3 and a 300-character
                    // owner gives 45; a null or empty owner keeps -1.
                    seed = pwd.length() % 255;
                    m_owner = pwd;
                }
                StringWriter writer = new StringWriter();
                read(writer, is, seed);
                writer.close();
                is.close();
                // Re-encoded with CHAR_SET, so getContent yields UTF-16 bytes for both formats.
                m_content = writer.toString().getBytes(CHAR_SET);
            } else {
                entry = zf.getEntry(getContentEntryName());

                if (entry == null) {
                    throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
                }
                is = zf.getInputStream(entry);
                // getSize returns -1 when the size is unknown; the value only sets the buffer's
                // starting capacity, which grows as needed.
                int size = (int) entry.getSize();
                if (size == -1) {
                    size = 1024;
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(size);
                // The stream and buffer go to ByteArrayHelper.fillOutputStream with a chunk size
                // of 1024.
                ByteArrayHelper.fillOutputStream(is, buffer, 1024);
                buffer.flush();
                is.close();
                m_content = buffer.toByteArray();
            }

            // Version history follows the same split: old files go through read with seed -1
            // whatever the owner, and new files are decoded as UTF-16. A missing entry leaves
            // m_versionHistory as it was.
            if (charset == null) {
                entry = zf.getEntry(getVersionHistoryEntryName());
                if (entry != null) {
                    is = zf.getInputStream(entry);
                    StringWriter writer = new StringWriter();
                    read(writer, is, -1);
                    writer.close();
                    is.close();
                    m_versionHistory = writer.toString();
                }
            } else {
                entry = zf.getEntry(getVersionHistoryEntryName());
                if (entry != null) {
                    is = zf.getInputStream(entry);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int len;
                    byte[] b = new byte[128];
                    len = is.read(b);
                    while (len != -1) {
                        buffer.write(b, 0, len);
                        len = is.read(b);
                    }
                    buffer.flush();
                    is.close();
                    m_versionHistory = new String(buffer.toByteArray(), CHAR_SET);
                }
            }
            contentRead = true;
        } finally {
            // The ZipFile is closed in the finally, so it is also closed when a missing entry
            // throws.
            zf.close();
        }
    }

    /**
     * Returns a filled manager whose m_file stays null, so only the getters apply to it
     * afterwards.
     */
    public static ObfuscatedFileManager readContent(InputStream inputStream, String contentName)
            throws IOException {
        ObfuscatedFileManager ofm = new ObfuscatedFileManager();
        ofm.setContentName(contentName);
        ofm.readContent(inputStream);
        return ofm;
    }

    private void setContentName(String contentName) {
        this.contentName = contentName;
    }

    private void readContent(InputStream inputStream)
            throws IOException {

        String charset = null;
        // The whole stream is consumed in one pass, and the zip stream is closed before any entry
        // is interpreted.
        ZipInputStream zf = new ZipInputStream(inputStream);
        
        String infoFileName = getInfoEntryName();
        byte[] infoBytes = null;
        String contentFileName = getContentEntryName();
        byte[] contentBytes = null;
        String vhFileName = getVersionHistoryEntryName();
        byte[] vhBytes = null;
        
        ZipEntry entry;
        try {
            // Each entry is read fully into memory, including unrelated ones; if a name repeats,
            // the last copy wins.
            while ((entry = zf.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER);
                try {
                    byte[] data = new byte[BUFFER];
                    int len = 0;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry.
                    while ( (len = zf.read(data, 0, BUFFER)) > 0 ) {
                        out.write(data, 0, len);
                    }
                    out.flush();
                    
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        IgnoredException.ignore(e);
                    }
                }
                
                if (infoFileName.equals(entry.getName())) {
                    infoBytes = out.toByteArray();
                }
                else if (contentFileName.equals(entry.getName())) {
                    contentBytes = out.toByteArray();
                }
                else if (vhFileName.equals(entry.getName())) {
                    vhBytes = out.toByteArray();
                }
            }
        }
        finally {
            zf.close();
        }
        
        String pwd = null;

        // A missing info entry is tolerated here: charset and owner stay null, so the content is
        // decoded as an old file with seed -1.
        if (infoBytes != null) {
            Properties prop = new Properties();
            InputStream is = new ByteArrayInputStream(infoBytes);
            prop.load(is);
            pwd = prop.getProperty(OWNER_KEY);
            m_version = prop.getProperty("version");

            if (prop.getProperty("unicode") != null) {
                readUnicode = Boolean.valueOf(prop.getProperty("unicode")).booleanValue();
            }
            if (prop.getProperty("charset") != null) {
                charset = prop.getProperty("charset");
            }
        }
        // The content entry is required; the exception carries its name, e.g. "dunes-content".
        if (contentBytes == null) {
                // stream-based managers have no file, so name the missing entry
                throw new InvalidObfuscatedFileException(contentFileName);
        }
        else {
            if (charset == null) {
                //old file
                int seed = -1;
                if ((pwd != null) && (pwd.length() > 0)) {
                    // Same seed rule as the file reader: owner length mod 255, or -1 for a null or
                    // empty owner.
                    seed = pwd.length() % 255;
                    m_owner = pwd;
                }
                StringWriter writer = new StringWriter();
                ByteArrayInputStream is = new ByteArrayInputStream(contentBytes);
                read(writer, is, seed);
                writer.close();
                is.close();
                m_content = writer.toString().getBytes(CHAR_SET);
            } 
            else {
                // New-format bytes are kept exactly as stored; only the presence of a charset
                // property is checked, not its value.
                m_content = contentBytes;
            }
        }

        if (charset == null) {
            if (vhBytes != null) {
                ByteArrayInputStream is = new ByteArrayInputStream(vhBytes);
                StringWriter writer = new StringWriter();
                read(writer, is, -1);
                writer.close();
                is.close();
                m_versionHistory = writer.toString();
            }
        } else {
            if (vhBytes != null) {
                // Decoded with CHAR_SET, matching how the writer encoded the XML.
                m_versionHistory = new String(vhBytes, CHAR_SET);
            }
        }
        contentRead = true;
    }

    public String getOwner() {
        return m_owner;
    }

    public byte[] getContent() {
        // Returns the internal array itself, so changes made by the caller alter this manager's
        // content.
        return m_content;
    }

    /**
     * Return the content as a String, or the legacy string if one is set.
     * If the conversion fails, the exception is ignored and null is returned.
     * @return The content as a String
     */
    public String getContentAsString() {
        if (legacyString != null) {
            return legacyString;
        } else {
            try {
                // Before any read m_content is null, and this String constructor then throws
                // NullPointerException.
                return new String(m_content, CHAR_SET);
            } catch (UnsupportedEncodingException e) {
                IgnoredException.ignore(e);
                return null;
            }
        }
    }

    /**
     * Returns the file on which this Obfuscated File Manager works.
     * @return the file on which this Obfuscated File Manager works.
     */
    public File getfile() {
        return m_file;
    }

    /**
     * Returns the version of the content in the file.
     * @return the version of the content in the file.
     */
    public String getContentVersion() {
        return m_version;
    }

    public String getVersionHistoryContent() {
        return m_versionHistory;
    }

    public String getLegacyString() {
        return legacyString;
    }

    public void setLegacyString(String legacyString) {
        this.legacyString = legacyString;
    }
}
