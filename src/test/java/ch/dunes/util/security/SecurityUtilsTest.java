/*
 * Tests the security helpers. FileHandlerAccessRights reads rule text and answers whether a path
 * has a right. The factory creates and caches a default rights file under server.home.dir. The
 * tests also cover random string lengths and password token wrapping.
 */
package ch.dunes.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.util.security.FileHandlerAccessRights.Rights;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityUtilsTest {

    @TempDir
    Path tmp;

    @Test
    void accessRightRules() throws IOException {
        File readable = new File("/srv/shared");
        FileHandlerAccessRights rights = new FileHandlerAccessRights();
        // Comment lines are ignored. All rights are first denied from the root, then read is
        // allowed under /srv/shared, then denied again under its secret folder.
        rights.initWithStringContent("# comment\n-rwx /\n+r /srv/shared\n-r /srv/shared/secret\n");
        // Read is granted by the rule on /srv/shared, but write stays denied by the root rule.
        assertTrue(rights.hasRights(new File(readable, "a/b.txt"), Rights.read));
        assertFalse(rights.hasRights(new File(readable, "a/b.txt"), Rights.write));
        // The deeper rule on secret wins over the /srv/shared rule.
        assertFalse(rights.hasRights(new File(readable, "secret/key"), Rights.read));
        assertFalse(rights.hasRights(new File("/srv/other"), Rights.read));
        // A tab may separate rights from the path, and the path may contain a space.
        rights.initWithStringContent("-rwx /\n+r\t/srv/my files\n");
        assertTrue(rights.hasRights(new File("/srv/my files/a.txt"), Rights.read));

        // These cases throw IOException: an unknown sign, an unknown right letter and a rule with
        // no path.
        assertThrows(IOException.class, () -> rights.initWithStringContent("*r /srv"));
        assertThrows(IOException.class, () -> rights.initWithStringContent("+rq /srv"));
        assertThrows(IOException.class, () -> rights.initWithStringContent("+rw"));
    }

    @Test
    void defaultRightsFileIsCreated() throws IOException {
        File conf = tmp.resolve("conf").toFile();
        conf.mkdirs();
        System.setProperty("server.home.dir", tmp.toString());
        // Drops the cached default so the factory reads server.home.dir again; the finally block
        // clears both again so later tests do not reuse this home.
        FileHandlerAccessRightsFactory.invalidateDefault();
        try {
            FileHandlerAccessRights rights = FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights();
            // Asking for the default rights creates conf/js-io-rights.conf when it is missing.
            assertTrue(new File(conf, "js-io-rights.conf").isFile());
            assertFalse(rights.hasRights(new File("/etc/passwd"), Rights.read));
            // The default file grants write under the system temporary directory but not read on
            // /etc/passwd.
            assertTrue(rights.hasRights(new File(System.getProperty("java.io.tmpdir"), "x"), Rights.write));
        } finally {
            System.clearProperty("server.home.dir");
            FileHandlerAccessRightsFactory.invalidateDefault();
        }
    }

    @Test
    void randomStringsHaveTheAskedLength() {
        // Lengths 1 to 39 must come out exact; the URL-safe form must hold no '+' or '/'.
        for (int length = 1; length < 40; length++) {
            assertEquals(length, SecureRandomUtils.nextString(length).length());
            String safe = SecureRandomUtils.nextStringURLSafe(length);
            assertEquals(length, safe.length());
            assertFalse(safe.contains("+") || safe.contains("/"), safe);
        }
    }

    @Test
    void passwordTokens() {
        String token = PasswordTokenUtils.prepare("abc");
        // A prepared token is not taken as a password, and its session id can be read back; a
        // plain string counts as a password and yields no session id.
        assertFalse(PasswordTokenUtils.isPasswordCredentials(token));
        assertTrue(PasswordTokenUtils.isPasswordCredentials("secret"));
        assertEquals("abc", PasswordTokenUtils.extractSessionId(token));
        assertNull(PasswordTokenUtils.extractSessionId("secret"));
    }
}
