/*
 * Tests that PomVersionChanger rewrites an old version to a new one in the POM files under a root
 * directory. In try mode it writes nothing. It counts only the files it changed, reports files it
 * cannot parse, and leaves the copy under .git alone.
 */
package ch.dunes.util.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PomVersionChangerTest {

    /**
     * The old version appears four times: in the parent, in the project, in the o11nVersion
     * property and in the dependency on d. The other dependency's 2.5 must stay.
     */
    private static final String POM = "<project><modelVersion>4.0.0</modelVersion>"
            + "<parent><groupId>g</groupId><artifactId>parent</artifactId><version>1.0.0</version></parent>"
            + "<artifactId>a</artifactId><version>1.0.0</version>"
            + "<properties><o11nVersion>1.0.0</o11nVersion></properties>"
            + "<dependencies><dependency><groupId>g</groupId><artifactId>d</artifactId><version>1.0.0</version></dependency>"
            + "<dependency><groupId>x</groupId><artifactId>other</artifactId><version>2.5</version></dependency></dependencies>"
            + "</project>";

    @TempDir
    Path tmp;

    @Test
    void changesTheOldVersions() throws Exception {
        Path pom = Files.writeString(tmp.resolve("pom.xml"), POM);
        Files.createDirectories(tmp.resolve(".git"));
        // The same POM under .git, used to check that this folder is not walked.
        Path hidden = Files.writeString(tmp.resolve(".git/pom.xml"), POM);

        PomVersionChanger changer = new PomVersionChanger("1.0.0", "2.0.0");
        changer.setRootDir(tmp.toFile());
        // In try mode execute runs without writing, so pom.xml must still equal POM afterwards.
        changer.setTryIt(true);
        changer.execute();
        assertEquals(POM, Files.readString(pom));

        // A POM without the old version, which must not count as changed.
        Files.writeString(tmp.resolve("pom-other.xml"), POM.replace("1.0.0", "3.0"));
        // Unparsable XML, which must be reported as skipped rather than stop the run.
        Files.writeString(tmp.resolve("pom-broken.xml"), "<project>");
        changer.setTryIt(false);
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Captures standard output to read the change report; the finally block restores the
        // console even if execute throws.
        System.setOut(new PrintStream(output, true));
        try {
            changer.execute();
        } finally {
            System.setOut(console);
        }
        assertTrue(output.toString().contains("Changed file count : 1"), output.toString());
        assertTrue(output.toString().contains("Skipped file : " + tmp.resolve("pom-broken.xml")), output.toString());
        String changed = Files.readString(pom);
        assertFalse(changed.contains("1.0.0"), changed);
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of new versions: four.
        assertEquals(4, changed.split("2\\.0\\.0", -1).length - 1, changed);
        assertTrue(changed.contains("<version>2.5</version>"), changed);
        assertEquals(POM, Files.readString(hidden));
    }
}
