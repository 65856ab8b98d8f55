/*
 * Keeps one RSA identity in a java.security KeyStore under a fixed alias and uses it to sign, to
 * decrypt and to export its certificate. Static helpers add password-derived DES ciphers, RSA
 * encryption to a given public key, certificate parsing and signature checks. The constructor
 * loads the keystore bytes from the datasource, or starts an empty keystore. If the alias has no
 * key entry, it generates a key pair and a self-signed certificate and writes the whole keystore
 * back through the datasource. One password array protects both the keystore and the private key
 * entry, and every later key read uses it again.
 */
package ch.dunes.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The signing and encryption identity kept in a keystore: an RSA key pair with its self-signed certificate.
 */
@SuppressWarnings("deprecation")
public class KeyStoreManager {

   /**
    * Alias under which the key pair and its one-certificate chain are stored; every instance
    * method reads this entry.
    */
   private static final String SELF_ALIAS = "self";

   /**
    * RSA modulus size in bits, used only when a new entry is generated.
    */
   private static final int KEY_SIZE = 2048;

   private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

   /**
    * Ten years of 365 days in milliseconds: 365*10*24*60*60*1000 = 315,360,000,000, which needs
    * the long arithmetic the L suffix forces because it exceeds the int range.
    */
   private static final long VALIDITY_MS = 365L * 10 * 24 * 60 * 60 * 1000;

   private final KeyStore keyStore;

   /**
    * The caller's array itself is held, so changing its contents later changes what key reads and
    * stores use.
    */
   private final char[] password;

   /**
    * Opens the keystore of the datasource, creating and saving the own identity when it has none yet.
    */
   public KeyStoreManager(final KeyStoreDatasource datasource, final char[] password) throws KeyStoreManagerException {
      this.password = password;
      try {
         // The default keystore type is used both for creating and for loading, so saved bytes
         // must be in that same format to load again.
         keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         if (datasource.keyStoreExists()) {
            keyStore.load(new ByteArrayInputStream(datasource.loadKeyStore()), password);
         } else {
            // Loading from null initializes an empty keystore; KeyStore methods throw
            // KeyStoreException until some load call has run.
            keyStore.load(null, password);
         }
         // Taken both for a new keystore and for an existing one without the alias; an existing
         // entry is never regenerated, and only this branch writes to the datasource.
         if (!keyStore.isKeyEntry(SELF_ALIAS)) {
            createSelfEntry();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The complete keystore is serialized with the password and handed to the datasource,
            // not just the new entry.
            keyStore.store(out, password);
            datasource.saveKeyStore(out.toByteArray());
         }
      } catch (final GeneralSecurityException e) {
         // Both checked exception families are wrapped in KeyStoreManagerException, so callers
         // catch one type.
         throw new KeyStoreManagerException(e);
      } catch (final IOException e) {
         throw new KeyStoreManagerException(e);
      }
   }

   private void createSelfEntry() throws GeneralSecurityException {
      final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
      gen.initialize(KEY_SIZE);
      final KeyPair keyPair = gen.generateKeyPair();

      final X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
      // The same principal is set as issuer and subject, which makes the certificate self-signed.
      final X500Principal principal = KeystoreHelper.createX500Principal();
      certGen.setPublicKey(keyPair.getPublic());
      certGen.setIssuerDN(principal);
      certGen.setSubjectDN(principal);
      certGen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
      // The creation time in milliseconds serves as the serial number.
      certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
      // Validity starts one day (24*60*60*1000 = 86,400,000 ms, within int range) before now.
      certGen.setNotBefore(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
      certGen.setNotAfter(new Date(System.currentTimeMillis() + VALIDITY_MS));

      // The certificate is signed with the private key of the pair it certifies, using
      // SHA256withRSA.
      final X509Certificate cert = certGen.generate(keyPair.getPrivate());
      // The entry password is the keystore password, which getSelfPrivateKey relies on when it
      // reads the key back.
      keyStore.setKeyEntry(SELF_ALIAS, keyPair.getPrivate(), password, new Certificate[] { cert });
   }

   private X509Certificate getSelfCertificate() throws KeyStoreException {
      // The cast holds for the entry created by createSelfEntry, which stores an X.509
      // certificate.
      return (X509Certificate) keyStore.getCertificate(SELF_ALIAS);
   }

   private PrivateKey getSelfPrivateKey() throws GeneralSecurityException {
      // Recovers the key with the same password it was stored under.
      return (PrivateKey) keyStore.getKey(SELF_ALIAS, password);
   }

   public String getSelfName() throws KeyStoreException {
      // getName gives the subject in its RFC 2253 string form.
      return getSelfCertificate().getSubjectX500Principal().getName();
   }

   public byte[] createSignature(final byte[] data) throws GeneralSecurityException {
      final Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
      // A new Signature object is made on each call, so calls share no signing state.
      signature.initSign(getSelfPrivateKey());
      signature.update(data);
      return signature.sign();
   }

   /**
    * Writes the own certificate, DER encoded or as PEM text.
    */
   public void exportSelfCertificate(final OutputStream out, final boolean pem) throws GeneralSecurityException, IOException {
      final byte[] der = getSelfCertificate().getEncoded();
      if (pem) {
         // Base64 lines are 64 characters, separated by a bare newline; for example, 1,000 DER
         // bytes give 1,336 characters: 20 full lines and a last line of 56.
         final String text = "-----BEGIN CERTIFICATE-----\n"
               + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
               + "\n-----END CERTIFICATE-----\n";
         out.write(text.getBytes(StandardCharsets.US_ASCII));
      } else {
         out.write(der);
      }
   }

   public Cipher createSelfPrivateCipherDecrypter() throws GeneralSecurityException {
      // The plain "RSA" transformation uses the provider's default mode and padding; it pairs with
      // createPublicKeyCipherEncrypter given the matching public key.
      final Cipher cipher = Cipher.getInstance("RSA");
      cipher.init(Cipher.DECRYPT_MODE, getSelfPrivateKey());
      return cipher;
   }

   public Cipher createSelfSecretCipherDecrypter() throws GeneralSecurityException {
      // The key comes from the keystore password, so it matches createSecretKey called with that
      // same password string.
      return createSecretKeyCipher(Cipher.DECRYPT_MODE, createSecretKey(new String(password)));
   }

   /**
    * A DES key derived from the password.
    */
   public static SecretKey createSecretKey(final String password) throws GeneralSecurityException {
      // SHA-256 of the UTF-8 password gives 32 bytes, of which only the first 8 become the DES key
      // bytes.
      final byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
      return new SecretKeySpec(Arrays.copyOf(digest, 8), "DES");
   }

   public static Cipher createSecretKeyCipher(final int mode, final SecretKey key) throws GeneralSecurityException {
      // Uses the provider's default DES mode and padding; mode picks encryption or decryption.
      final Cipher cipher = Cipher.getInstance("DES");
      cipher.init(mode, key);
      return cipher;
   }

   public static Cipher createPublicKeyCipherEncrypter(final PublicKey key) throws GeneralSecurityException {
      final Cipher cipher = Cipher.getInstance("RSA");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return cipher;
   }

   public static X509Certificate loadCertificate(final InputStream in) throws GeneralSecurityException {
      // Reads one certificate from the stream; the cast holds because the factory is for X.509.
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
   }

   public static boolean verifySignature(final X509Certificate cert, final byte[] signature, final byte[] data)
         throws GeneralSecurityException {
      final Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
      // Only the certificate's public key is used here; its validity dates are not looked at.
      verifier.initVerify(cert.getPublicKey());
      verifier.update(data);
      return verifier.verify(signature);
   }
}
