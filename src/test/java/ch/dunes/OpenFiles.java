package ch.dunes;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The files this process holds open, as Linux lists them in /proc/self/fd. */
public final class OpenFiles {

    private OpenFiles() {
    }

    /**
     * Works only where /proc/self/fd exists; elsewhere newDirectoryStream throws. The paths are
     * the resolved link targets, so callers compare them with real paths.
     */
    public static List<Path> list() throws IOException {
        List<Path> open = new ArrayList<Path>();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    open.add(Files.readSymbolicLink(descriptor));
                } catch (IOException closedMeanwhile) {
                    // the descriptor of the listing itself
                }
            }
        }
        return open;
    }
}
