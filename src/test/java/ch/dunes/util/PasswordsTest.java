/*
 * Tests the password helpers. It checks salted digests, and it checks encryption round trips
 * through a key file kept in a temporary directory. It also checks how user tokens encode
 * passwords, compare users and write XML, and how internal tokens are told apart.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordsTest {

    @TempDir
    Path tmp;

    /**
     * Points the encryptor at a key file inside the test's temporary directory and reloads it, so
     * later encrypt and decrypt calls use that file; the file does not exist yet.
     */
    private File useKeyFile() {
        File keyFile = tmp.resolve("security/passwordencryptor.key").toFile();
        System.setProperty("com.vmware.o11n.encryption.file", keyFile.getPath());
        PasswordEncryptor.reload();
        return keyFile;
    }

    @Test
    void saltedDigestChecksOnlyItsPassword() {
        String digest = SHASaltDigestHelper.digest("s3cret");
        assertTrue(SHASaltDigestHelper.check("s3cret", digest));
        assertFalse(SHASaltDigestHelper.check("s3cret!", digest));
        // A digest with an extra prefix no longer checks, even for the right password.
        assertFalse(SHASaltDigestHelper.check("s3cret", "MD5:" + digest));
        // Two digests of the same password differ, because each is salted.
        assertNotEquals(digest, SHASaltDigestHelper.digest("s3cret"));
    }

    @Test
    void encryptorKeepsItsKeyFile() {
        File keyFile = useKeyFile();
        String text = "pässwörd ✓ 密码";
        String encrypted = PasswordEncryptor.encrypt(text);
        assertTrue(keyFile.isFile());
        assertNotEquals(text, encrypted);
        assertEquals(text, PasswordEncryptor.decrypt(encrypted));

        // Reloading reads the key back from the file written by the first encrypt, so decrypting
        // still works only if that key was kept.
        PasswordEncryptor.reload();
        assertEquals(text, PasswordEncryptor.decrypt(encrypted));
    }

    @Test
    void userTokens() {
        assertEquals("admin", UserToken.decodePassword(UserToken.encodePassword("admin")));
        // An encoded string the decoder cannot read is refused rather than decoded to garbage.
        assertThrows(IllegalArgumentException.class, () -> UserToken.decodePassword("003abc"));
        // A 200-character password with Latin accented letters still round-trips, while the
        // Chinese characters below are refused.
        String longPassword = "pässwörd".repeat(25);
        assertEquals(longPassword, UserToken.decodePassword(UserToken.encodePassword(longPassword)));
        assertThrows(IllegalArgumentException.class, () -> UserToken.encodePassword("密码"));

        UserToken bob = new UserToken("Bob", "x");
        // User names compare without regard to case, but the passwords must also be equal.
        assertTrue(bob.sameUser(new UserToken("bob", "x")));
        assertFalse(bob.sameUser(new UserToken("bob", "y")));
        assertFalse(bob.sameUser(new UserToken("ann", "x")));

        useKeyFile();
        // The principal is escaped in its attribute, and the password attribute holds encrypted
        // text that decrypts back to the raw password.
        String xml = new UserToken("a<b'", "pwd&").toXml();
        assertTrue(xml.startsWith("<token><principal v='a&lt;b&apos;'>"), xml);
        String start = "<password v='";
        int from = xml.indexOf(start) + start.length();
        assertEquals("pwd&", PasswordEncryptor.decrypt(xml.substring(from, xml.indexOf('\'', from))));
        // A null password is written as the encryption of an empty string.
        xml = new UserToken("a", (char[]) null).toXml();
        from = xml.indexOf(start) + start.length();
        assertEquals("", PasswordEncryptor.decrypt(xml.substring(from, xml.indexOf('\'', from))));

        assertTrue(InternalUserToken.isInternal(new InternalUserToken()));
        assertFalse(InternalUserToken.isInternal(new UserToken("internal", "other")));
    }
}
