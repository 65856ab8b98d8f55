package ch.dunes.io.zip;

import java.util.zip.ZipEntry;

/**
 * Progress of a zip process: 100 started, 10/11 zip entry started/ended, 20/21 unzip entry started/ended,
 * -1 I/O error, 200 ended.
 */
public class ZipProcessEvent {

    private final ZipProcess process;
    private final int type;
    private final ZipEntry entry;

    public ZipProcessEvent(ZipProcess process, int type, ZipEntry entry) {
        this.process = process;
        this.type = type;
        this.entry = entry;
    }

    public int getType() {
        return type;
    }

    public ZipEntry getZipEntry() {
        return entry;
    }

    public ZipProcess getProcess() {
        return process;
    }
}
