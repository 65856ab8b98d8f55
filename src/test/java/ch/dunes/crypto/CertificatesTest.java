/*
 * Tests the certificate and keystore code against real files and HSQLDB databases. SSLCertManager
 * should create a host certificate once, persist it, and list the host's names and addresses as
 * subject alternative names. KeystoreHelper should parse distinguished names and format
 * thumbprints. JdbcKeystore should store and replace keystore bytes. KeyStoreManager should keep
 * one identity across instances that share a JdbcKeystore, and sign data so that its exported
 * certificate verifies.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.crypto.jdbc.JdbcKeystore;
import ch.dunes.util.jdbc.DatasourceConnection;
import ch.dunes.util.network.IPHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificatesTest {

    /**
     * Each test gets a fresh directory, so the keystore files and HSQLDB file databases of one
     * test never reach another.
     */
    @TempDir
    Path tmp;

    @Test
    void sslCertificateIsGeneratedOnce() throws Exception {
        File ksFile = tmp.resolve("jssecacerts").toFile();
        SSLCertManager manager = new SSLCertManager(ksFile);
        // The keystore file does not exist yet, so there is no key pair, and
        // generateNewCertificate returns true because it created one.
        assertFalse(manager.hasDefaultKeyPair());
        assertTrue(manager.generateNewCertificate());
        X509Certificate cert = (X509Certificate) manager.getCertificate();
        // The subject CN is the canonical host name; IPHelper falls back to "localhost" when that
        // name cannot be found.
        assertEquals(IPHelper.getHostname(), KeystoreHelper.getFromSubjectDN(cert, "CN"));
        manager.store(ksFile);

        SSLCertManager reloaded = new SSLCertManager(ksFile);
        assertEquals(1, reloaded.size());
        assertEquals(SSLCertManager.getCertFingerPrint("MD5", cert), SSLCertManager.getCertFingerPrint("MD5", reloaded.getCertificate()));
        // The reloaded store holds exactly the stored certificate, as the equal MD5 fingerprints
        // show, so generateNewCertificate returns false and makes no second one.
        assertFalse(reloaded.generateNewCertificate());

        List<Object> dnsNames = new ArrayList<Object>();
        List<String> ipAddresses = new ArrayList<String>();
        Collection<?> names = KeystoreHelper.getAlternativeName(cert.getExtensionValue("2.5.29.17"));
        for (Object name : names) {
            List<?> entry = (List<?>) name;
            // dNSName values are compared as strings; every other entry is taken to be an IP
            // address in raw bytes and turned into text.
            if (entry.get(0).equals(GeneralName.dNSName)) {
                dnsNames.add(entry.get(1));
            } else {
                ipAddresses.add(java.net.InetAddress.getByAddress((byte[]) entry.get(1)).getHostAddress());
            }
        }
        List<String> expectedDns = new ArrayList<String>(Arrays.asList(IPHelper.getExternalHostnames()));
        expectedDns.addAll(Arrays.asList(IPHelper.getExternalIPAddresses()));
        assertEquals(expectedDns, dnsNames);
        // Only the count is compared, one IP entry per external address.
        assertEquals(IPHelper.getExternalIPAddresses().length, ipAddresses.size());
    }

    @Test
    void distinguishedNamesAndThumbprints() throws Exception {
        // Quotes keep a value that contains a comma in one piece and are stripped. A missing key
        // yields the marker "( EMPTY )".
        assertEquals("Doe, John", KeystoreHelper.getFromDN("CN=\"Doe, John\",OU=VMware", "CN"));
        assertEquals("VMware", KeystoreHelper.getFromDN("CN=host,OU=VMware,O=VMware", "OU"));
        assertEquals("( EMPTY )", KeystoreHelper.getFromDN("CN=host", "OU"));

        KeyStoreManager manager = KeystoreDatabase.manager("thumbprint", "secret");
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        manager.exportSelfCertificate(der, false);
        X509Certificate cert = KeyStoreManager.loadCertificate(new ByteArrayInputStream(der.toByteArray()));
        // The thumbprint is 20 uppercase hex pairs joined by colons, the 20-byte length of a SHA-1
        // digest.
        assertTrue(KeystoreHelper.getThumbprint(cert).matches("([0-9A-F]{2}:){19}[0-9A-F]{2}"));
    }

    @Test
    void jdbcKeystore() throws Exception {
        JdbcKeystore keystore = KeystoreDatabase.create("jdbc:hsqldb:file:" + tmp.resolve("db/keystore"));
        // The freshly created table is empty. A second save replaces the stored bytes rather than
        // adding to them.
        assertFalse(keystore.keyStoreExists());
        keystore.saveKeyStore(new byte[] { 1, 2, 3 });
        assertTrue(keystore.keyStoreExists());
        assertArrayEquals(new byte[] { 1, 2, 3 }, keystore.loadKeyStore());
        keystore.saveKeyStore(new byte[] { 4, 5 });
        assertArrayEquals(new byte[] { 4, 5 }, keystore.loadKeyStore());

        JdbcKeystore noTable = new JdbcKeystore(new DatasourceConnection("jdbc:hsqldb:mem:empty", "SA", ""));
        // Without the VMO_Keystore table, loading fails and the failure reaches the caller as an
        // IOException.
        assertThrows(IOException.class, noTable::loadKeyStore);
    }

    @Test
    void keyStoreManagerKeepsItsIdentity() throws Exception {
        JdbcKeystore keystore = KeystoreDatabase.create("jdbc:hsqldb:file:" + tmp.resolve("db/identity"));
        KeyStoreManager first = new KeyStoreManager(keystore, "secret".toCharArray());
        // The first manager on an empty keystore writes one, so the datasource reports it as
        // existing.
        assertTrue(keystore.keyStoreExists());

        KeyStoreManager second = new KeyStoreManager(keystore, "secret".toCharArray());
        // The second manager loads the stored keystore instead of making a new identity, so its
        // name and its certificate, exported with the other flag, are the same as the first's.
        assertEquals(first.getSelfName(), second.getSelfName());
        ByteArrayOutputStream firstCert = new ByteArrayOutputStream();
        first.exportSelfCertificate(firstCert, false);
        ByteArrayOutputStream secondCert = new ByteArrayOutputStream();
        second.exportSelfCertificate(secondCert, true);
        X509Certificate cert = KeyStoreManager.loadCertificate(new ByteArrayInputStream(firstCert.toByteArray()));
        assertEquals(cert, KeyStoreManager.loadCertificate(new ByteArrayInputStream(secondCert.toByteArray())));

        byte[] data = "signed data".getBytes();
        byte[] signature = second.createSignature(data);
        // A signature made by the second manager verifies against the first manager's certificate,
        // so both hold the same private key. Altered data fails verification.
        assertTrue(KeyStoreManager.verifySignature(cert, signature, data));
        assertFalse(KeyStoreManager.verifySignature(cert, signature, "altered data".getBytes()));
    }
}
