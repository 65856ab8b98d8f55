package ch.dunes.io.zip;

/**
 * Receives the progress events of a zip process.
 */
public interface ZipProcessListener {

    void fileProcessEvent(ZipProcessEvent e);
}
