/*
 * Zips a set of files into one archive or extracts an archive into a directory, as one job that
 * runs inline or on its own thread. A static factory fixes the job type and precomputes the file
 * list and total byte count; start or run then executes it, raising a byte counter that other
 * threads can poll against the total for progress. Listeners get numbered events: 100 at start,
 * 10/11 or 20/21 around each entry, -1 when an IOException stops the job, and 200 at the end.
 * Error, result archive and file list are read from the same object afterwards, and the static zip
 * and unzip helpers run that whole sequence synchronously.
 */
package ch.dunes.io.zip;

import ch.dunes.io.FileHelper;
import ch.dunes.log.IgnoredException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * Description: zip and unzip process management
 * </p>
 */
public class ZipProcess implements Runnable {

    // CONSTANTS
    private static final int BUFFER_SIZE = 2048;
    // Members
    private long m_totalSize = -1;
    /**
     * Uncompressed bytes read from sources while zipping, or written to disk while unzipping;
     * compared with m_totalSize to show progress.
     */
    private long m_currentSize = -1;
    private String m_baseDirectory = null;
    /**
     * For zip jobs the flattened list of regular files to add; unzip jobs replace it at run time
     * with the files actually written.
     */
    private Vector m_files = null;
    /**
     * ZipOutputStream level from 0 to 9; the shorter factories pass 4.
     */
    private int m_compressionLevel = 4;
    private int m_processType = PROCESS_TYPE_NONE;
    private static final int PROCESS_TYPE_NONE = 0;
    private static final int PROCESS_TYPE_ZIP = 1;
    private static final int PROCESS_TYPE_UNZIP = 2;
    /**
     * Set to running by start before the thread is launched and back to idle near the end of run,
     * whether or not an error occurred.
     */
    private int m_status = STATUS_IDLE;
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_RUNNING = 1;
    /**
     * IOException caught by the last run; cleared at the start of each run.
     */
    private IOException m_error = null;
    private String m_zipName = null;
    /**
     * Assigned only after a zip job writes every entry.
     */
    private File m_zipFile = null;
    /**
     * Kept most-recently-added first.
     */
    private Vector m_listeners = new Vector();

    private ZipProcess(int type) {
        m_processType = type;
    }

    // -- To zip ---------------------------------------------------------------
    public static ZipProcess getZipProcess(String zipName, String dir,
            int compressionLevel) {
        // The file list and total size are fixed here, so files created under dir after this call
        // are not zipped.
        ZipProcess proc = new ZipProcess(PROCESS_TYPE_ZIP);
        proc.computeZipDirectory(zipName, dir, compressionLevel);
        return proc;
    }

    public static ZipProcess getZipProcess(String zipName, String dir) {
        return getZipProcess(zipName, dir, 4);
    }

    public static ZipProcess getZipProcess(String zipName,
            String baseDirectory, File[] files, int compressionLevel) {
        ZipProcess proc = new ZipProcess(PROCESS_TYPE_ZIP);
        // Each element of files may be a file or a directory; directories are expanded recursively
        // here.
        proc.computeZipFiles(zipName, baseDirectory, files, compressionLevel);
        return proc;
    }

    public static ZipProcess getZipProcess(String zipName,
            String baseDirectory, File[] files) {
        return getZipProcess(zipName, baseDirectory, files, 4);
    }

    // -- To Unzip -------------------------------------------------------------
    public static ZipProcess getUnzipProcess(String zipName, String where)
            throws IOException, ZipException {
        // The archive is opened now to sum entry sizes, so a missing or unreadable archive fails
        // here rather than at run time.
        ZipProcess proc = new ZipProcess(PROCESS_TYPE_UNZIP);
        proc.computeUnzip(zipName, where);
        return proc;
    }

    // -- notification ---------------------------------------------------------
    public void addFileCompressionProcessListener(ZipProcessListener l) {
        // Both branches put the new listener at index 0, so fireProcessEvent notifies listeners in
        // reverse order of adding.
        if (m_listeners.size() == 0)
            m_listeners.add(l);
        else
            m_listeners.insertElementAt(l, 0);
    }

    public void removeFileCompressionProcessListener(ZipProcessListener l) {
        m_listeners.remove(l);
    }

    protected void fireProcessEvent(ZipProcessEvent e) {
        // Listeners run synchronously on the thread executing the job, so time spent in a listener
        // delays the job.
        Iterator iter = m_listeners.iterator();
        while (iter.hasNext()) {
            ZipProcessListener l = (ZipProcessListener) iter.next();
            l.fileProcessEvent(e);
        }
    }

    // -- private setup --------------------------------------------------------
    private void computeZipDirectory(String zipName, String dir,
            int compressionLevel) {
        m_zipName = zipName;
        m_currentSize = 0;
        m_baseDirectory = dir;
        ToCompressElement infos = new ToCompressElement();
        // Entry names are made relative to dir, e.g. dir "/data" and file "/data/a/b.txt" give
        // entry "a/b.txt".
        appendFilesToCompress(new File(dir), infos);
        m_totalSize = infos.size;
        m_files = new Vector(infos.elements);
        m_compressionLevel = compressionLevel;
    }

    private void executeZip() throws IOException {
        // Stream chain is file, Adler32 checksum, buffer, zip; closing zos in the finally closes
        // every layer, also when an entry fails.
        FileOutputStream writer = new FileOutputStream(m_zipName);
        CheckedOutputStream checksum = new CheckedOutputStream(writer,
                new Adler32());
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                checksum));
        try {
            zos.setLevel(m_compressionLevel); // 0..9
            // for all the files
            Iterator iter = m_files.iterator();
            while (iter.hasNext()) {
                File f = (File) iter.next();
                addFileToZip(m_baseDirectory, zos, f);
            }
            zos.flush();
        } finally {
            zos.close();
        }
        // result
        m_zipFile = new File(m_zipName);
    }

    /**
     * Depth-first walk that keeps only non-directories and sums their lengths into the container;
     * empty directories contribute no entries.
     */
    private void appendFilesToCompress(File f, ToCompressElement container) {
        if (f.isDirectory()) {
            File[] sub = f.listFiles();
            for (int i = 0; i < sub.length; i++) {
                File file = sub[i];
                appendFilesToCompress(file, container);
            }
        } else {
            container.add(f);
        }
    }

    /**
     * Compress f if it is a file or all subfiles if it is a directory. Zip
     * entries are stripped of the 'basePath' String.
     */
    private void addFileToZip(String basePath, ZipOutputStream zos, File f)
            throws IOException {
        if (f.isDirectory()) {
            File[] sub = f.listFiles();
            for (int i = 0; i < sub.length; i++) {
                File file = sub[i];
                addFileToZip(basePath, zos, file);
            }
        } else {
            byte[] data = new byte[BUFFER_SIZE];
            BufferedInputStream origin = null;
            String path = f.getAbsolutePath();
            // try to open
            FileInputStream fi = new FileInputStream(path);
            origin = new BufferedInputStream(fi, BUFFER_SIZE);
            // clean the Base Path of the entry name
            String entryName = removeBasePath(basePath, path);
            ZipEntry entry = new ZipEntry(entryName);
            // 10: zip entry started
            fireProcessEvent(new ZipProcessEvent(this, 10, entry));
            // origin is closed even if putNextEntry or a write fails; closeEntry and event 11
            // happen only on success.
            try {
                zos.putNextEntry(entry);
                // zip the file
                int count;
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    zos.write(data, 0, count);
                    // Counts uncompressed bytes read, the same scale as m_totalSize, which sums
                    // File.length.
                    m_currentSize += count;
                }
            } finally {
                origin.close();
            }
            zos.closeEntry();
            // 11: zip entry ended
            fireProcessEvent(new ZipProcessEvent(this, 11, entry));
        }
    }

    private void computeZipFiles(String zipName, String baseDirectory,
            File[] files, int compressionLevel) {
        m_zipName = zipName;
        m_currentSize = 0;
        m_baseDirectory = baseDirectory;
        ToCompressElement infos = new ToCompressElement();
        // Files outside baseDirectory keep their whole path, slashes normalized, as entry name,
        // since removeBasePath returns such paths unchanged.
        for (int i = 0; i < files.length; i++) {
            appendFilesToCompress(files[i], infos);
        }
        m_totalSize = infos.size;
        m_files = new Vector(infos.elements);
        m_compressionLevel = compressionLevel;
    }

    private void computeUnzip(String zipName, String destinationDir)
            throws IOException {
        m_zipName = zipName;
        m_baseDirectory = destinationDir;
        m_currentSize = 0;
        m_totalSize = 0;
        ZipFile zf = new ZipFile(zipName);
        Enumeration loop = zf.entries();
        while (loop.hasMoreElements()) {
            ZipEntry e = (ZipEntry) loop.nextElement();
            // getSize gives the uncompressed size and -1 when it is unknown, which lowers the
            // total.
            m_totalSize += e.getSize();
        }
        zf.close();
    }

    private void executeUnzip() throws IOException, ZipException {
        // Reset so that after the run it lists only files written by this run.
        m_files = new Vector();
        FileInputStream fis = new FileInputStream(m_zipName);
        CheckedInputStream checksum = new CheckedInputStream(fis, new Adler32());
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                checksum));
        // open the Zip file
        // enumerate the entries
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // 20: unzip entry started
                fireProcessEvent(new ZipProcessEvent(this, 20, entry));
                BufferedOutputStream dest = null;
                byte[] data = new byte[BUFFER_SIZE];
                // compute full path of the entry
                String fullPath = addBasePath(m_baseDirectory, entry.getName());
                // refuse entries that would be written outside the destination
                if (m_baseDirectory != null) {
                    // Both sides are canonical and the separator is appended, so base "/out" does
                    // not accept "/out2/x", and an entry resolving to the base itself is also
                    // refused. The ZipException is an IOException, so run stores it and fires -1.
                    // With no base directory, names are used as given and not checked.
                    String basePath = new File(m_baseDirectory).getCanonicalPath()
                            + File.separator;
                    if (!new File(fullPath).getCanonicalPath().startsWith(basePath)) {
                        throw new ZipException("Entry outside of destination : "
                                + entry.getName());
                    }
                }
                // a directory entry only makes its folder
                if (entry.isDirectory()) {
                    // Directory entries only create their folder and are not added to m_files.
                    FileHelper.createDirectoryStructure(fullPath);
                    fireProcessEvent(new ZipProcessEvent(this, 21, entry));
                    continue;
                }
                // try to create the dir structure
                String dir = FileHelper.getDirectory(fullPath);
                // Parent folders are created per file, so entries that come without their own
                // directory entries still extract.
                FileHelper.createDirectoryStructure(dir);
                // try to write
                FileOutputStream fos = new FileOutputStream(fullPath);
                dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                try {
                    // copy
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                        dest.write(data, 0, count);
                        m_currentSize += count;
                    }
                    dest.flush();
                } finally {
                    dest.close();
                }
                File f = new File(fullPath);
                m_files.add(f);
                // 21: unzip entry ended
                fireProcessEvent(new ZipProcessEvent(this, 21, entry));
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }

    // -- execution ------------------------------------------------------------
    public void start(boolean asynchronous) {
        // Status is set to running before the thread starts, so isRunning is already true when
        // start returns and a polling loop does not exit early.
        if (asynchronous) {
            String tName = "";
            if (m_processType == PROCESS_TYPE_ZIP)
                tName = "Zip thread : " + m_zipName;
            else
                tName = "Unzip thread : " + m_zipName;
            Thread t = new Thread(this, tName);
            m_status = STATUS_RUNNING;
            t.start();
        } else
            run();
    }

    public void run() {
        // Calling run directly blocks until done; the error is stored rather than thrown, so
        // callers check hasErrors afterwards. Only IOException is caught.
        m_status = STATUS_RUNNING;
        // 100: process started
        fireProcessEvent(new ZipProcessEvent(this, 100, null));
        m_error = null;
        try {
            if (m_processType == PROCESS_TYPE_ZIP)
                executeZip();
            else if (m_processType == PROCESS_TYPE_UNZIP)
                executeUnzip();
        } catch (IOException ex) {
            // error
            m_error = ex;
            // -1: I/O error
            fireProcessEvent(new ZipProcessEvent(this, -1, null));
        }
        // done
        m_status = STATUS_IDLE;
        // 200: process ended
        fireProcessEvent(new ZipProcessEvent(this, 200, null));
    }

    // -- results --------------------------------------------------------------
    public boolean hasErrors() {
        return m_error != null;
    }

    public IOException getError() {
        return m_error;
    }

    public int getStatus() {
        return m_status;
    }

    public long getTotalSize() {
        return m_totalSize;
    }

    public long getCurrentSize() {
        return m_currentSize;
    }

    public File getResultZipFile() {
        return m_zipFile;
    }

    public boolean isRunning() {
        // Becomes false just before event 200 is fired.
        return this.m_status != STATUS_IDLE;
    }

    public File[] getZippedFiles() {
        // For zip jobs the precomputed input files, for unzip jobs the files extracted by the last
        // run.
        File[] ret = new File[m_files.size()];
        m_files.toArray(ret);
        return ret;
    }

    public Vector getZippedFilesVector() {
        // Returns the vector the job itself uses, not a copy.
        return m_files;
    }

    // -- path helpers ---------------------------------------------------------
    public static String removeBasePath(String base, String path) {
        // A null base returns the path untouched, backslashes included; otherwise both use '/' and
        // base gets a trailing slash, so base "C:\data" and path "C:\data\x.txt" give "x.txt".
        if (base == null)
            return path;
        base = base.replace('\\', '/');
        path = path.replace('\\', '/');
        if (!base.endsWith("/"))
            base = base + '/';
        if (path.startsWith(base)) {
            return path.substring(base.length());
        } else {
            return path;
        }
    }

    public static String addBasePath(String base, String path) {
        if (base == null)
            return path;
        return FileHelper.appendToPath(base, path);
    }

    // -- inner classes --------------------------------------------------------
    private class ToCompressElement {
        /**
         * Collects the file list and the sum of File.length used as the progress total.
         */
        Vector elements = new Vector();
        long size = 0;

        void add(File f) {
            elements.add(f);
            size += f.length();
        }
    }

    public static class TestListener implements ZipProcessListener {
        /**
         * Prints one line per known event code and the stored stack trace for -1; other codes
         * print nothing.
         */
        public void fileProcessEvent(ZipProcessEvent e) {
            switch (e.getType()) {
            case 20:
                System.out.println("Start Unzip : " + e.getZipEntry().getName());
                break;
            case 21:
                System.out.println("End Unzip : " + e.getZipEntry().getName());
                break;
            case 10:
                System.out.println("Start Zip : " + e.getZipEntry().getName());
                break;
            case 11:
                System.out.println("End Zip : " + e.getZipEntry().getName());
                break;
            case -1:
                e.getProcess().getError().printStackTrace();
                break;
            case 100:
                System.out.println("ZIP : STARTED");
                break;
            case 200:
                System.out.println("ZIP :  ENDED");
                break;
            }
        }
    }

    public static File zip(String zipName, String base, File[] files, int cLevel)
            throws IOException {
        // Runs on the calling thread and rethrows the stored IOException; on success returns the
        // archive file.
        ZipProcess proc = getZipProcess(zipName, base, files, cLevel);
        proc.run();
        if (proc.hasErrors()) {
            throw proc.getError();
        } else
            return proc.getResultZipFile();
    }

    public static File[] unzip(String zipName, String where) throws IOException {
        // Runs on the calling thread and rethrows the stored IOException; on success returns the
        // extracted files.
        ZipProcess proc = getUnzipProcess(zipName, where);
        proc.run();
        if (proc.hasErrors()) {
            throw proc.getError();
        } else
            return proc.getZippedFiles();
    }

    // test main
    public static void main(String[] args) {
        // min and max are equal, so each loop below runs once, at level 4.
        int min = 4;
        int max = 4;
        File[] files = {
                new File("C:/VMs/Deployed/nwnsrv_old/linux.vmdk"),
                new File("C:/VMs/Deployed/nwnsrv_old/linux.nvram") };
        System.out.println("ZIP");
        for (int i = min; i < max + 1; i++) {
            try {
                long s = System.currentTimeMillis();
                ZipProcess proc = ZipProcess
                        .getZipProcess("C:\\temp\\VmZiped-" + i + ".zip",
                                "C:/VMs/Deployed/", files, i);
                proc.addFileCompressionProcessListener(new TestListener());
                // Started on its own thread so this loop can print progress every second; the
                // total was computed by the factory and is known before start.
                proc.start(true);
                long total = proc.getTotalSize();
                while (proc.isRunning()) {
                    long cur = proc.getCurrentSize();
                    String progress = "Progress : " + cur + " / " + total
                            + " \t\t - " + (((double) cur / (double) total) * 100.)
                            + " %";
                    System.out.println(progress);
                    if (proc.isRunning()) {
                        Thread.sleep(1000);
                    }
                }
                long e = System.currentTimeMillis();
                File result = proc.getResultZipFile();
                System.out.println("RESULT : " + result + " - time : " + (e - s)
                        + " ms");
            } catch (Exception ex) {
                // Every exception here, interruption of the sleep included, is swallowed.
                IgnoredException.ignore(ex);
            }
        }
        System.out.println("UNZIP");
        for (int i = min; i < max + 1; i++) {
            try {
                long s = System.currentTimeMillis();
                ZipProcess proc = ZipProcess.getUnzipProcess(
                        "C:\\temp\\VmZiped-" + i + ".zip", "C:/temp");
                proc.addFileCompressionProcessListener(new TestListener());
                proc.start(true);
                long total = proc.getTotalSize();
                while (proc.isRunning()) {
                    long cur = proc.getCurrentSize();
                    String progress = "Progress : " + cur + " / " + total
                            + " \t\t - " + (((double) cur / (double) total) * 100.)
                            + " %";
                    System.out.println(progress);
                    if (proc.isRunning()) {
                        Thread.sleep(1000);
                    }
                }
                long e = System.currentTimeMillis();
                // For an unzip job this is the list of files written, not the archive's entries.
                File[] result = proc.getZippedFiles();
                System.out.println("RESULT : " + result.length + " - time : "
                        + (e - s) + " ms");
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
    }
}
