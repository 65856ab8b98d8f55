/*
 * Checks how RemoteFile is built from a directory listing line, and how it survives its own byte
 * encoding and Java serialization. The listing cases cover name, size and rights, and how the
 * folder path and the name are joined. The encoding case writes into a buffer sized by
 * getEncodedByteSize and reads it back into an empty instance.
 */
package ch.dunes.io.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class RemoteFileTest {

    @Test
    void parsesAListLine() {
        RemoteFile dir = new RemoteFile("host", "/srv/files/", "drwxr-xr-x 2 user group 4096 Jan 1 10:00 docs");
        assertTrue(dir.isDirectory());
        assertEquals("/srv/files/docs", dir.getFullPath());
        assertEquals("docs", dir.getName());
        assertEquals(4096, dir.length());
        // The folder ends with "files" but the name "iles" is still appended after a slash, while
        // a folder path that already ends with "/a.txt" is not extended again.
        assertEquals("/srv/files/iles", new RemoteFile("host", "/srv/files", "-rw-r--r-- 1 u g 10 Jan 1 10:00 iles").getFullPath());
        assertEquals("/srv/files/a.txt", new RemoteFile("host", "/srv/files/a.txt", "-rw-r--r-- 1 u g 10 Jan 1 10:00 a.txt").getFullPath());

        RemoteFile file = new RemoteFile("host", "/srv/files/", "-rw-r--r-- 1 u g 10 Jan 1 10:00 a.txt");
        assertTrue(file.canRead());
        assertTrue(file.canWrite());
        // Write access follows the owner's w bit, so with "-r--r--r--" canWrite is false.
        assertFalse(new RemoteFile("host", "/srv/files/", "-r--r--r-- 1 u g 10 Jan 1 10:00 a.txt").canWrite());

        // A line without the listing fields, such as the "total" header, is refused.
        assertThrows(IllegalArgumentException.class, () -> new RemoteFile("host", "/srv", "total 12"));
        // With the group field missing, the expected full path is just the folder plus a slash.
        assertEquals("/srv/", new RemoteFile("host", "/srv", "-rw-r--r-- 1 u 10 Jan 1 10:00 a.txt").getFullPath());
    }

    @Test
    void encodedForms() throws Exception {
        // The last four arguments line up with the getters checked below: not a directory, length
        // 1234, access rights 0x0F0F and file system type 1.
        RemoteFile file = new RemoteFile("host", false, "/srv/files/a.txt", 1234, 0x0F0F, 1);

        byte[] buffer = new byte[file.getEncodedByteSize()];
        file.writeByte(buffer, 0);
        RemoteFile read = new RemoteFile();
        // readByte returns the number of bytes it consumed, which must equal the encoded size.
        assertEquals(buffer.length, read.readByte(buffer, 0));
        assertEquals(file, read);
        assertEquals(file.hashCode(), read.hashCode());
        assertEquals(1234, read.length());
        assertEquals(0x0F0F, read.getAccessRights());
        assertFalse(read.isDirectory());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(file);
        }
        // Besides being equal, the deserialized copy must keep the length, the rights and the file
        // system type.
        RemoteFile copy = (RemoteFile) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(file, copy);
        assertEquals(1234, copy.length());
        assertEquals(0x0F0F, copy.getAccessRights());
        assertEquals(1, copy.getFileSystemType());
    }
}
