/*
 * Starts LocalFileCopy, which runs on its own thread, and follows it through the callbacks of a
 * RemoteFileProcessDelegate. Recorder logs each callback and releases a latch on any of the three
 * ending ones, so the test thread can wait for the end whatever the outcome. A normal copy must
 * report start then finish and copy every byte. A missing source or a folder as source must stop
 * the copy, and in the folder case no file may remain open.
 */
package ch.dunes.rcp.local;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.OpenFiles;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteFileProcess;
import ch.dunes.rcp.RemoteFileProcessDelegate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileCopyTest {

    @TempDir
    Path tmp;

    private static class Recorder implements RemoteFileProcessDelegate {
        /**
         * Synchronized because the callbacks run on the copy thread.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the copy thread before the latch counts down and read only after await
         * returns, which makes the value visible to the test thread.
         */
        Exception error;

        public void willStart(RemoteFileProcess process) {
            calls.add("willStart");
        }

        public void didStart(RemoteFileProcess process) {
            calls.add("didStart");
        }

        public void didFinish(RemoteFileProcess process) {
            calls.add("didFinish");
            done.countDown();
        }

        public void didAbort(RemoteFileProcess process, String code) {
            calls.add("didAbort");
            done.countDown();
        }

        public void didStop(RemoteFileProcess process, Exception e) {
            calls.add("didStop");
            error = e;
            done.countDown();
        }
    }

    @Test
    void copiesTheFile() throws Exception {
        // A fixed seed keeps the content the same on each run.
        byte[] data = new byte[50000];
        new java.util.Random(1).nextBytes(data);
        Path source = Files.write(tmp.resolve("source.bin"), data);
        Path destination = tmp.resolve("copy.bin");

        LocalFileCopy copy = new LocalFileCopy(source.toString(), destination.toString());
        Recorder recorder = new Recorder();
        copy.start("copy-1", recorder);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));

        assertEquals(Arrays.asList("willStart", "didStart", "didFinish"), recorder.calls);
        assertArrayEquals(data, Files.readAllBytes(destination));
        // Once finished, the progress counter must have reached the size.
        assertEquals(copy.getSize(), copy.getCurrent());
    }

    @Test
    void missingSourceStops() throws Exception {
        LocalFileCopy copy = new LocalFileCopy(tmp.resolve("missing").toString(), tmp.resolve("copy").toString());
        Recorder recorder = new Recorder();
        copy.start("copy-2", recorder);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));

        // With a missing source no didStart is reported; the error is an RCPException whose
        // message holds 902, and the status is left at -1.
        assertEquals(Arrays.asList("willStart", "didStop"), recorder.calls);
        assertTrue(recorder.error instanceof RCPException);
        assertTrue(recorder.error.getMessage().contains("902"), recorder.error.getMessage());
        assertEquals(-1, copy.getStatus());

        Path destination = tmp.resolve("from-a-folder");
        Recorder fromFolder = new Recorder();
        // A folder given as the source has to end the process as well.
        new LocalFileCopy(tmp.toString(), destination.toString()).start("copy-3", fromFolder);
        assertTrue(fromFolder.done.await(10, TimeUnit.SECONDS));
        // toRealPath needs the destination to exist, so this also expects the failed copy to have
        // created it, and the file must not stay listed in OpenFiles.
        assertFalse(OpenFiles.list().contains(destination.toRealPath()));
    }
}
