package ch.dunes.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.OpenFiles;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoHelpersTest {

    @TempDir
    Path tmp;

    @Test
    void byteArrays() {
        byte[] buffer = new byte[64];
        List<Object> values = Arrays.<Object>asList(1451, 7777777777777777L, "hello", -5);
        int written = ByteArrayHelper.write(buffer, 3, values);
        Class<?>[] types = { Integer.class, Long.class, String.class, Integer.class };
        ByteArrayHelper.ListInfo info = ByteArrayHelper.read(buffer, 3, types);
        assertEquals(values, info.list);
        assertEquals(written, info.length);

        ByteArrayHelper.writeInt(buffer, 0, 0x01020304);
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Arrays.copyOf(buffer, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> ByteArrayHelper.writeInt(new byte[6], 3, 1));
        assertThrows(UnsupportedOperationException.class, () -> ByteArrayHelper.write(buffer, 0, Arrays.asList(1.5)));
        assertThrows(UnsupportedOperationException.class, () -> ByteArrayHelper.read(buffer, 0, new Class<?>[] { Double.class }));
    }

    @Test
    void fileHelper() throws Exception {
        File existing = Files.writeString(tmp.resolve("a.txt"), "a").toFile();
        assertEquals(new File(tmp.toFile(), "a.1.txt").getPath(), FileHelper.uniqueName(existing.getPath()));
        Files.writeString(tmp.resolve("Report.TXT"), "r");
        assertEquals(new File(tmp.toFile(), "Report.1.TXT").getPath(), FileHelper.uniqueName(tmp.resolve("Report.TXT").toString()));
        assertEquals(".profile", FileHelper.uniqueName(".profile"));
        assertTrue(FileHelper.identicalDirectories("a.txt", "b.txt"));
        assertFalse(FileHelper.identicalDirectories("a.txt", "/x/a.txt"));
        assertEquals(tmp.resolve("docs/2024/x.txt").toFile(), FileHelper.createUnique(tmp.resolve("docs/2024").toString(), "x.txt"));

        assertEquals("C:/dir/", FileHelper.getDirectory("C:\\dir\\file.txt"));
        assertEquals("/a/", FileHelper.getDirectory("/a/b/"));
        assertEquals("file.txt", FileHelper.getFileName("C:\\dir\\file.txt"));
        assertEquals("b", FileHelper.getFileName("/a/b/"));

        File logs = Files.createDirectories(tmp.resolve("logs/old")).toFile().getParentFile();
        Files.writeString(tmp.resolve("logs/log1.txt"), "one");
        Files.writeString(tmp.resolve("logs/log2.txt"), "two");
        Files.writeString(tmp.resolve("logs/other.txt"), "other");
        FileHelper.copyFiles(logs.getPath(), "log", "txt", tmp.resolve("archive").toString(), "arch", "bak");
        assertEquals("two", Files.readString(tmp.resolve("archive/arch2.bak")));
        String[] archived = new File(tmp.toFile(), "archive").list();
        Arrays.sort(archived);
        assertArrayEquals(new String[] { "arch1.bak", "arch2.bak" }, archived);
        File relative = new File("copied-" + System.nanoTime());
        try {
            FileHelper.copyFiles(logs.getPath(), "log", "txt", relative.getPath(), "arch", "bak");
            assertEquals("one", Files.readString(new File(relative, "arch1.bak").toPath()));
        } finally {
            FileHelper.deleteDirectoryStructure(relative);
        }

        assertTrue(FileHelper.deleteDirectoryStructure(logs));
        assertFalse(logs.exists());

        assertEquals("500 Bytes", FileHelper.getReadableSize(500));
        assertEquals("1.5 KB", FileHelper.getReadableSize(1536));
        assertEquals("3.0 MB", FileHelper.getReadableSize(3 * FileHelper.M_BYTE));
    }

    @Test
    void fileContents() throws Exception {
        String file = tmp.resolve("text.txt").toString();
        FileContentHelper.writeContentToFile(file, "héllo ✓ wörld");
        assertEquals("héllo ✓ wörld", FileContentHelper.getContentOfFile(file));

        Map<String, String> contents = new HashMap<String, String>();
        contents.put("a.txt", "ä");
        contents.put("b/c.txt", "✓ 密码");
        String zip = tmp.resolve("contents.zip").toString();
        FileContentHelper.zipContentsToFile(zip, contents);
        assertEquals(contents, FileContentHelper.unzipContentsOfFile(zip));
        assertThrows(UnsupportedEncodingException.class, () -> FileContentHelper.unzipContentsOfFile(zip, "no-such-charset"));
        assertFalse(OpenFiles.list().contains(Path.of(zip)));
    }

    @Test
    void compressionAndEncoding() {
        byte[] data = "abcdefgh".repeat(2000).getBytes();
        byte[] compressed = IOUtils.compress(data);
        assertTrue(data.length > 2 * compressed.length);
        assertArrayEquals(data, IOUtils.decompress(compressed));

        assertArrayEquals(compressed, IOUtils.decode(IOUtils.encode(compressed)));
        assertThrows(IllegalArgumentException.class, () -> IOUtils.fromUTF8Bytes(new byte[] { (byte) 0xC3, 0x28 }));
    }

    @Test
    void unicodeHelper() throws Exception {
        String text = "<![CDATA[àя]]>";
        assertEquals(text, UnicodeHelper.decodeString(UnicodeHelper.encodeString(text)));
        assertTrue(UnicodeHelper.hasSpecialCharacters("a]]>b"));
        assertTrue(UnicodeHelper.hasSpecialCharacters("a\u0001b"));
        assertFalse(UnicodeHelper.hasSpecialCharacters("plain àя"));
    }
}
