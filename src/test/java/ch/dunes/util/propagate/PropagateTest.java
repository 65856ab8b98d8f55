/*
 * Tests propagating an installation into a war and deploying it back. PropagateToWar packs the
 * install directory into seed/deploy.zip with seed/deploy.properties inside the war folder and
 * writes the war. DeployFromWar unpacks that seed into a target installation when its key changes.
 * The tests share one static temporary tree built once before all tests. They switch between
 * installations through the ch.dunes.install-path system property, so each step sets it before
 * acting. The tests also check that no file is left open after success or failure, and that
 * LinkedProperties keeps key order.
 */
package ch.dunes.util.propagate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.OpenFiles;
import ch.dunes.io.FileHelper;
import ch.dunes.util.LinkedProperties;
import ch.dunes.util.VSOPathConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropagateTest {

    /**
     * Static so that the tree written once in installationAndWar is shared by every test.
     */
    @TempDir
    static Path tmp;

    private static String source;

    private static void write(String path, String content) throws IOException {
        Files.createDirectories(tmp.resolve(path).getParent());
        Files.writeString(tmp.resolve(path), content);
    }

    /**
     * Builds a source installation with config, plugin and data files plus a war folder. It points
     * the propagate tool property at that war folder, where the seed files are written.
     */
    @BeforeAll
    static void installationAndWar() throws IOException {
        source = tmp.resolve("install").toString();
        // Holds an old database URL and a port, so deploy tests can see the URL rewritten and the
        // port kept.
        write("install/app-server/conf/vmo.properties", "database.url=jdbc:hsqldb:file:/old/internal.hsqldb\nserver.port=8280\n");
        write("install/app-server/conf/server.xml", "<server/>");
        // A temporary file in conf, which the seed zip must not include.
        write("install/app-server/conf/edit.tmp", "tmp");
        write("install/app-server/conf/sub/x.properties", "a=source\nb=2\n");
        write("install/app-server/plugins/p.dar", "dar");
        write("install/app-server/data/internal.hsqldb.script", "script");
        write("install/app-server/data/internal.hsqldb.properties", "props");
        write("war/META-INF/MANIFEST.MF", "manifest");
        write("war/WEB-INF/lib/licensing-provider.jar", "licence");
        write("war/webview.html", "webview");
        System.setProperty("vco.propagate.tool", tmp.resolve("war").toString());
    }

    /**
     * Reads every zip entry into a map from name to bytes; a repeated name keeps the last entry's
     * bytes.
     */
    private static Map<String, byte[]> entries(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * Loads properties and closes the stream, so no file stays open for the OpenFiles checks.
     */
    private static Properties properties(InputStream in) throws IOException {
        Properties properties = new Properties();
        try (in) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Resets the install path to the source installation first, because deployFromWar changes it.
     * It requires regenerateWarAttachZip to succeed and returns the entries of the war it wrote.
     */
    private static Map<String, byte[]> propagate(IWarReplicationApproach approach, String mode) throws IOException {
        System.setProperty("ch.dunes.install-path", source);
        File war = tmp.resolve(mode + ".war").toFile();
        assertTrue(new PropagateToWar(approach, mode).regenerateWarAttachZip(war));
        return entries(new FileInputStream(war));
    }

    @Test
    void propagateToWar() throws Exception {
        Map<String, byte[]> all = propagate(new DefaultWarReplicationApproach(), "deploy");
        // The licensing provider jar in WEB-INF is left out of the generated war.
        assertEquals(Set.of("META-INF/MANIFEST.MF", "webview.html", "seed/deploy.properties", "seed/deploy.zip"), all.keySet());
        Properties seed = properties(new ByteArrayInputStream(all.get("seed/deploy.properties")));
        assertEquals("deploy", seed.getProperty(PropagateConstants.VCO_PROPAGATE_MODE));
        assertNotNull(seed.getProperty(PropagateConstants.VCO_PROPAGATE_KEY));
        // Only these five files enter the seed zip; server.xml and edit.tmp are left out.
        assertEquals(Set.of("app-server/conf/vmo.properties", "app-server/conf/sub/x.properties", "app-server/plugins/p.dar",
                "app-server/data/internal.hsqldb.script", "app-server/data/internal.hsqldb.properties"),
                entries(new ByteArrayInputStream(all.get("seed/deploy.zip"))).keySet());

        Map<String, byte[]> light = propagate(new LightWarReplicationApproach(), "provision");
        // The light approach also leaves webview.html out of the war.
        assertEquals(Set.of("META-INF/MANIFEST.MF", "seed/deploy.properties", "seed/deploy.zip"), light.keySet());

        // This installation was never created, so regeneration fails; neither the war nor the seed
        // zip may stay open afterwards.
        System.setProperty("ch.dunes.install-path", tmp.resolve("never-started").toString());
        File war = tmp.resolve("never-started.war").toFile();
        assertFalse(new PropagateToWar(new DefaultWarReplicationApproach(), "deploy").regenerateWarAttachZip(war));
        assertFalse(OpenFiles.list().contains(war.toPath().toRealPath()));
        assertFalse(OpenFiles.list().contains(tmp.resolve("war/seed/deploy.zip").toRealPath()));
    }

    @Test
    void deployFromWar() throws Exception {
        propagate(new DefaultWarReplicationApproach(), "deploy");
        // Remembers the seed key so the target's vmo.properties can be matched against it after
        // deployment.
        String seedId = properties(new FileInputStream(tmp.resolve("war/seed/deploy.properties").toFile()))
                .getProperty(PropagateConstants.VCO_PROPAGATE_KEY);
        // A target setting with a local value, to check that deployment keeps it.
        write("target/app-server/conf/sub/x.properties", "a=local\n");
        System.setProperty("ch.dunes.install-path", tmp.resolve("target").toString());

        // The target has no seed key yet, so deployment runs and returns TRUE.
        assertEquals(Boolean.TRUE, new DeployFromWar().deployFromWarIfNecessary());
        assertEquals("dar", Files.readString(tmp.resolve("target/app-server/plugins/p.dar")));
        Properties x = properties(new FileInputStream(tmp.resolve("target/app-server/conf/sub/x.properties").toFile()));
        assertEquals("local", x.getProperty("a"));
        // The local value of a is kept, while b, which the target lacked, comes from the seed.
        assertEquals("2", x.getProperty("b"));
        Properties vmo = properties(new FileInputStream(tmp.resolve("target/app-server/conf/vmo.properties").toFile()));
        // The database URL is rewritten to the data path of this machine, followed by a ';'.
        assertTrue(vmo.getProperty("database.url").startsWith("jdbc:hsqldb:file:" + VSOPathConstants.getDataPath() + "/internal.hsqldb;"));
        assertEquals("8280", vmo.getProperty("server.port"));
        assertEquals(seedId, vmo.getProperty(PropagateConstants.VCO_PROPAGATE_KEY));
        // The stored key now equals the seed key, so a second call does nothing and returns FALSE.
        assertEquals(Boolean.FALSE, new DeployFromWar().deployFromWarIfNecessary());
        for (String file : new String[] { "target/app-server/conf/vmo.properties", "target/app-server/conf/sub/x.properties", "war/seed/deploy.zip" }) {
            assertFalse(OpenFiles.list().contains(tmp.resolve(file).toRealPath()), file);
        }

        // A new key with a seed zip in which one entry climbs out with "../". The deploy must run,
        // write only the inside entry and create nothing outside the target.
        write("war/seed/deploy.properties", PropagateConstants.VCO_PROPAGATE_KEY + "=other\n");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp.resolve("war/seed/deploy.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("out".getBytes());
            zip.putNextEntry(new ZipEntry("app-server/conf/inside.txt"));
            zip.write("in".getBytes());
        }
        assertEquals(Boolean.TRUE, new DeployFromWar().deployFromWarIfNecessary());
        assertTrue(tmp.resolve("target/app-server/conf/inside.txt").toFile().isFile());
        assertFalse(tmp.resolve("outside.txt").toFile().exists());

        // An entry whose parent path is an existing file cannot be written, so deployment fails
        // with null and must still release the zip.
        write("war/seed/deploy.properties", PropagateConstants.VCO_PROPAGATE_KEY + "=third\n");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp.resolve("war/seed/deploy.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("app-server/conf/inside.txt/under-a-file.txt"));
            zip.write("x".getBytes());
        }
        assertNull(new DeployFromWar().deployFromWarIfNecessary());
        assertFalse(OpenFiles.list().contains(tmp.resolve("war/seed/deploy.zip").toRealPath()));
        Files.delete(tmp.resolve("war/seed/deploy.zip"));
        // With the zip gone, deployment also returns null and must release the properties file.
        assertNull(new DeployFromWar().deployFromWarIfNecessary());
        assertFalse(OpenFiles.list().contains(tmp.resolve("war/seed/deploy.properties").toRealPath()));

        assertTrue(FileHelper.deleteDirectoryStructure(tmp.resolve("war/seed").toFile()));
        // With no seed folder at all, there is nothing to deploy and the result is null.
        assertNull(new DeployFromWar().deployFromWarIfNecessary());
    }

    @Test
    void linkedPropertiesKeepTheKeyOrder() throws IOException {
        LinkedProperties properties = new LinkedProperties();
        properties.load(new ByteArrayInputStream("z=1\na=2\nm=3\n".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.store(out, null);
        assertTrue(out.toString().endsWith("z=1\na=2\nm=3\n".replace("\n", System.lineSeparator())), out.toString());

        properties.remove("a");
        out.reset();
        properties.store(out, null);
        assertTrue(out.toString().endsWith("z=1\nm=3\n".replace("\n", System.lineSeparator())), out.toString());
    }
}
