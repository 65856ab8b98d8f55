package ch.dunes.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeystoreDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObfuscatedFilesTest {

    @TempDir
    Path tmp;

    /**
     * Writes one zip entry per map key in the map's iteration order. Closing the stream before
     * toByteArray makes sure the zip's central directory is in the returned bytes.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void singleContentRoundTrips() throws Exception {
        File file = tmp.resolve("content.dar").toFile();
        new ObfuscatedFileManager(file).writeContent("content ✓ 日本", "Acme", "<history/>");
        ObfuscatedFileManager read = new ObfuscatedFileManager(file);
        // readContent must run before the getters, which only report what it loaded.
        read.readContent();
        assertEquals("content ✓ 日本", read.getContentAsString());
        assertEquals("<history/>", read.getVersionHistoryContent());
        // Content written by writeContent reads back as version "2.0". The legacy info entries
        // below carry version=1.0.
        assertEquals("2.0", read.getContentVersion());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The name argument must match between writing and reading. In the legacy case below,
        // "dunes" pairs with the entries dunes-info and dunes-content.
        ObfuscatedFileManager.writeContent(out, "workflow", "streamed", "Acme", null);
        assertEquals("streamed", ObfuscatedFileManager.readContent(new ByteArrayInputStream(out.toByteArray()), "workflow").getContentAsString());

        File notZip = Files.writeString(tmp.resolve("plain.txt"), "not a zip").toFile();
        assertThrows(InvalidObfuscatedFileException.class, () -> new ObfuscatedFileManager(notZip).readContent());
    }

    @Test
    void legacyContentIsDecoded() throws Exception {
        String text = "legacy text";
        // "Acme" has 4 characters, so the seed is 4 % 255 = 4. Each character is XOR-ed with it;
        // for example, 'l' (0x6C) becomes 'h' (0x68). The reader must derive the same seed from
        // owner=Acme.
        int seed = "Acme".length() % 255;
        // One byte per character, since the info entry has no unicode key and read() then takes
        // single bytes.
        byte[] oneByte = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            oneByte[i] = (byte) (text.charAt(i) ^ seed);
        }
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put("dunes-info", "owner=Acme\nversion=1.0\n".getBytes());
        entries.put("dunes-content", oneByte);
        File file = tmp.resolve("legacy.dar").toFile();
        Files.write(file.toPath(), zip(entries));
        ObfuscatedFileManager read = new ObfuscatedFileManager(file);
        read.readContent();
        assertEquals(text, read.getContentAsString());

        String unicode = "日本 ✓";
        ByteArrayOutputStream twoBytes = new ByteArrayOutputStream();
        for (char c : unicode.toCharArray()) {
            // With unicode=true, read() takes two bytes per character, low byte first, so each
            // XOR-ed character is written that way.
            UnicodeHelper.writeUnicode(twoBytes, c ^ seed);
        }
        // Putting values for existing keys keeps their place in the LinkedHashMap, so the info
        // entry still comes before the content.
        entries.put("dunes-info", "owner=Acme\nversion=1.0\nunicode=true\n".getBytes());
        entries.put("dunes-content", twoBytes.toByteArray());
        assertEquals(unicode, ObfuscatedFileManager.readContent(new ByteArrayInputStream(zip(entries)), "dunes").getContentAsString());
    }

    /**
     * One entry of each subclass, with distinct types and ids. The check mark tests that non-ASCII
     * content survives.
     */
    private static List<MultipleObfuscatedFileEntry> entries() {
        MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryElement("Workflow", "id-1");
        element.setContentAsString("first ✓");
        MultipleObfuscatedFileEntry info = new MultipleObfuscatedFileEntryInfo("Info", "id-2");
        info.setContentAsString("second");
        return Arrays.asList(element, info);
    }

    private static byte[] write(MultipleObfuscatedFileManager writer) throws IOException {
        writer.setProperty("TESTME", "a value");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeContent(out, entries());
        return out.toByteArray();
    }

    private static void assertReads(MultipleObfuscatedFileManager reader, byte[] archive) throws IOException {
        // The entries are sorted by id so the checks do not rely on the reader's order; id-1 comes
        // first, then id-2.
        List<MultipleObfuscatedFileEntry> read = new ArrayList<MultipleObfuscatedFileEntry>(reader.readContent(new ByteArrayInputStream(archive)));
        read.sort(Comparator.comparing(MultipleObfuscatedFileEntry::getId));
        assertEquals(2, read.size());
        assertTrue(read.get(0) instanceof MultipleObfuscatedFileEntryElement);
        assertEquals("Workflow", read.get(0).getType());
        assertEquals("first ✓", read.get(0).getContentAsString());
        assertTrue(read.get(1) instanceof MultipleObfuscatedFileEntryInfo);
        assertEquals("Info", read.get(1).getType());
        assertEquals("second", read.get(1).getContentAsString());
        // The property set on the writer has to come back through the reader.
        assertEquals("a value", reader.getProperty("TESTME"));
    }

    @Test
    void multipleEntriesRoundTrip() throws Exception {
        // Both sides have no KeyStoreManager, so the archive is neither signed nor encrypted.
        assertReads(new MultipleObfuscatedFileManager(null), write(new MultipleObfuscatedFileManager(null)));
        List<MultipleObfuscatedFileEntry> withEmptyId = new ArrayList<MultipleObfuscatedFileEntry>(entries());
        withEmptyId.add(new MultipleObfuscatedFileEntryElement("Workflow", ""));
        withEmptyId.get(2).setContentAsString("no id");
        MultipleObfuscatedFileManager writer = new MultipleObfuscatedFileManager(null);
        writer.setProperty("TESTME", "a value");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeContent(out, withEmptyId);
        // A third entry with an empty id is written, yet the reader still returns exactly the two
        // fixed entries.
        assertReads(new MultipleObfuscatedFileManager(null), out.toByteArray());

        Map<String, byte[]> noMeta = new LinkedHashMap<String, byte[]>();
        noMeta.put("DUNES-ENTRY/Workflow/id-1", "x".getBytes());
        assertThrows(InvalidObfuscatedFileException.class,
                () -> new MultipleObfuscatedFileManager(null).readContent(new ByteArrayInputStream(zip(noMeta))));
    }

    @Test
    void signedAndEncryptedEntries() throws Exception {
        KeyStoreManager writerKeys = KeystoreDatabase.manager("writer", "writer-password");
        // Two separate in-memory keystores, each with its own identity and password.
        KeyStoreManager readerKeys = KeystoreDatabase.manager("reader", "reader-password");

        byte[] signed = write(new MultipleObfuscatedFileManager(writerKeys));
        // A reader holding a different keystore still reads an archive signed with the writer's
        // key.
        assertReads(new MultipleObfuscatedFileManager(readerKeys), signed);

        Map<String, byte[]> tampered = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(signed))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals("SIGN/id-1.RSA")) {
                    // Flipping the low bit of one signature byte must make reading fail with an
                    // IOException.
                    data[10] ^= 1;
                }
                tampered.put(entry.getName(), data);
            }
        }
        assertThrows(IOException.class, () -> new MultipleObfuscatedFileManager(readerKeys).readContent(new ByteArrayInputStream(zip(tampered))));

        MultipleObfuscatedFileManager withPassword = new MultipleObfuscatedFileManager(writerKeys);
        // The password equals the reader keystore's password.
        withPassword.setPassword("reader-password");
        assertReads(new MultipleObfuscatedFileManager(readerKeys), write(withPassword));
        MultipleObfuscatedFileManager passwordReader = new MultipleObfuscatedFileManager(null);
        passwordReader.setPassword("reader-password");
        // Both the keystore-backed reader and a reader given the password directly read the
        // password-protected archive back. The password reader also reads an archive written
        // without a password.
        assertReads(passwordReader, write(withPassword));
        assertReads(passwordReader, write(new MultipleObfuscatedFileManager(null)));

        ByteArrayOutputStream readerCertificate = new ByteArrayOutputStream();
        readerKeys.exportSelfCertificate(readerCertificate, false);
        // The reader's own certificate, exported and parsed, names the target owner.
        X509Certificate certificate = KeyStoreManager.loadCertificate(new ByteArrayInputStream(readerCertificate.toByteArray()));
        MultipleObfuscatedFileManager forReader = new MultipleObfuscatedFileManager(writerKeys);
        forReader.setTargetOwner(certificate);
        byte[] archive = write(forReader);
        assertReads(new MultipleObfuscatedFileManager(readerKeys), archive);
        // The reader's keystore opens an archive written for its certificate, but the writer's own
        // keystore fails with an IOException.
        assertThrows(IOException.class, () -> new MultipleObfuscatedFileManager(writerKeys).readContent(new ByteArrayInputStream(archive)));
    }
}
