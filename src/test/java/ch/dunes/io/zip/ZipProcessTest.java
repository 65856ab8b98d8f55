/*
 * Drives ZipProcess through its static zip and unzip helpers and through process objects, which
 * are either run directly or started asynchronously with listeners. The sources helper builds a
 * folder with a file and a subfolder. Entries are named relative to a base folder, so the round
 * trip can be checked by entry name and by content. Further tests check two things: an entry whose
 * name leaves the destination is refused, and failing runs do not leave the archive listed in
 * OpenFiles.
 */
package ch.dunes.io.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.OpenFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipProcessTest {

    @TempDir
    Path tmp;

    /**
     * Returns a.txt and the sub folder itself, not b.txt, so zipping has to walk into folders to
     * reach sub/b.txt.
     */
    private File[] sources() throws Exception {
        Files.createDirectories(tmp.resolve("src/sub"));
        Path a = Files.writeString(tmp.resolve("src/a.txt"), "alpha");
        Files.writeString(tmp.resolve("src/sub/b.txt"), "beta");
        return new File[] { a.toFile(), tmp.resolve("src/sub").toFile() };
    }

    @Test
    void zipThenUnzip() throws Exception {
        String zip = tmp.resolve("out.zip").toString();
        // Entry names are taken relative to the src base, which is why they come out without a src
        // prefix.
        File result = ZipProcess.zip(zip, tmp.resolve("src").toString(), sources(), 9);

        List<String> names = new ArrayList<String>();
        try (ZipFile zf = new ZipFile(result)) {
            zf.stream().forEach(e -> names.add(e.getName()));
        }
        // Sorted because the order of entries inside the archive is not what is being asserted.
        Collections.sort(names);
        assertEquals(Arrays.asList("a.txt", "sub/b.txt"), names);
        // Given only the archive and the base folder, the process zips the whole folder.
        ZipProcess whole = ZipProcess.getZipProcess(tmp.resolve("whole.zip").toString(), tmp.resolve("src").toString());
        whole.run();
        try (ZipFile zf = new ZipFile(whole.getResultZipFile())) {
            assertNotNull(zf.getEntry("sub/b.txt"));
        }

        File[] files = ZipProcess.unzip(zip, tmp.resolve("dest").toString());
        assertEquals(2, files.length);
        assertEquals("alpha", Files.readString(tmp.resolve("dest/a.txt")));
        assertEquals("beta", Files.readString(tmp.resolve("dest/sub/b.txt")));

        // This archive has an explicit folder entry before its file, which unzip must accept while
        // still creating folder/f.txt; it goes into the same dest as the first unzip.
        File withFolder = tmp.resolve("folder.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(withFolder))) {
            out.putNextEntry(new ZipEntry("folder/"));
            out.putNextEntry(new ZipEntry("folder/f.txt"));
            out.write("f".getBytes());
        }
        ZipProcess.unzip(withFolder.getPath(), tmp.resolve("dest").toString());
        assertEquals("f", Files.readString(tmp.resolve("dest/folder/f.txt")));
    }

    @Test
    void asynchronousProcessReportsItsSteps() throws Exception {
        // Synchronized because the listener is called from the process thread while the test
        // thread reads the list.
        List<Integer> types = Collections.synchronizedList(new ArrayList<Integer>());
        CountDownLatch ended = new CountDownLatch(1);
        ZipProcess process = ZipProcess.getZipProcess(tmp.resolve("out.zip").toString(), tmp.resolve("src").toString(), sources());
        process.addFileCompressionProcessListener(e -> {
            types.add(e.getType());
            // Type 200 is the event that releases the latch, so the test waits for it instead of
            // polling the process.
            if (e.getType() == 200) {
                ended.countDown();
            }
        });
        process.start(true);
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertFalse(process.isRunning());
        assertFalse(process.hasErrors());
        // The whole sequence of type codes is compared, so adding, dropping or reordering events
        // in ZipProcess changes this result.
        assertEquals(Arrays.asList(100, 10, 11, 10, 11, 200), types);
    }

    @Test
    void entryOutsideTheDestinationIsRefused() throws Exception {
        File zip = tmp.resolve("evil.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The "../" prefix would place the file next to dest, directly in the temporary
            // folder.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("evil".getBytes());
        }
        ZipProcess process = ZipProcess.getUnzipProcess(zip.getPath(), tmp.resolve("dest").toString());
        process.run();
        // The process form records the refusal as an error and the static form throws
        // ZipException; neither may write the file outside dest.
        assertTrue(process.hasErrors());
        assertThrows(ZipException.class, () -> ZipProcess.unzip(zip.getPath(), tmp.resolve("dest").toString()));
        assertFalse(tmp.resolve("outside.txt").toFile().exists());
    }

    @Test
    void failedRunsLeaveNoFileOpen() throws Exception {
        Path zip = tmp.resolve("out.zip");
        File[] missing = { tmp.resolve("missing.txt").toFile() };
        assertThrows(IOException.class, () -> ZipProcess.zip(zip.toString(), tmp.toString(), missing, 9));
        // toRealPath fails on a path that does not exist, so this also expects the failed zip to
        // have left out.zip on disk.
        assertFalse(OpenFiles.list().contains(zip.toRealPath()));

        ZipProcess.zip(zip.toString(), tmp.resolve("src").toString(), sources(), 9);
        // A folder sits where unzip must write the file a.txt, which makes the extraction fail.
        Files.createDirectories(tmp.resolve("dest/a.txt"));
        assertThrows(IOException.class, () -> ZipProcess.unzip(zip.toString(), tmp.resolve("dest").toString()));
        assertFalse(OpenFiles.list().contains(zip.toRealPath()));
    }
}
