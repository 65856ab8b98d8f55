/*
 * Keeps one RSA server key and self-signed X.509 certificate in a JCA keystore under a fixed
 * alias. The constructor registers the Bouncy Castle provider and loads the keystore from a file,
 * or starts with an empty one. createNewCertificate and generateNewCertificate replace that entry
 * only while it is absent or still the default certificate, as isDefaultKeyPair and
 * hasDefaultKeyPair decide. Changes stay in memory until store writes the whole keystore back to a
 * file. One password, read from a system property, guards both the keystore file and the key
 * entry.
 */
package ch.dunes.crypto;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 *
 * SSL Certificate Manager
 *
 */
public class SSLCertManager {

   /**
    * Every lookup, delete and insert in this class uses this single alias, so the keystore holds
    * at most one managed server entry.
    */
   private static final String VCO_CERTIFICATE_ALIAS = "dunes";

   /**
    * RSA modulus length in bits for newly generated key pairs.
    */
   private static final int KEY_SIZE = 2048;
   private static final String SIGNATURE_ALGORITHME = "SHA1withRSA";

   /**
    * 365 * 10 = 3650 days, which ignores leap days.
    */
   private static int CA_VALIDITY_DAYS = 365 * 10;

   /**
    * Read once when the class loads, falling back to a built-in value when the property is unset.
    * It is used both as the keystore integrity password and as the key-entry protection password,
    * so loading and storing must both use the same value.
    */
   public final static char[] ksPassword = System.getProperty("ch.dunes.ssl.keystore.password", "dunesdunes").toCharArray();

   private final KeyStore keyStore;

   /**
    * Constructor
    *
    * @param ksFile
    */
   public SSLCertManager(final File ksFile) throws SSLCertManagerException {
      FileInputStream fin = null;
      // The provider must be registered before createNewCertificate asks for provider "BC" by
      // name, or those calls fail with NoSuchProviderException.
      addBouncyCastleProvider();

      try {
         keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         if (ksFile.exists()) {
            try {
               fin = new FileInputStream(ksFile);
               // The file must have been written with ksPassword, or load fails and the error
               // surfaces as SSLCertManagerException.
               keyStore.load(fin, ksPassword);
            } catch (final EOFException eofException) {
               // An EOFException here, for example from an empty file, is treated as "no keystore
               // yet": the keystore is initialised empty and immediately written back, so the file
               // becomes loadable next time.
               keyStore.load(null, ksPassword);
               store(ksFile);
            }
         } else {
            // With no file, the keystore lives only in memory until store is called.
            keyStore.load(null);
         }
      } catch (final NoSuchAlgorithmException noSuchAlgExc) {
         throw new SSLCertManagerException(noSuchAlgExc);
      } catch (final CertificateException certException) {
         throw new SSLCertManagerException(certException);
      } catch (final IOException iOException) {
         throw new SSLCertManagerException(iOException);
      } catch (final KeyStoreException keyStoreException) {
         throw new SSLCertManagerException(keyStoreException);
      } finally {
         // The input stream is closed on every path; a failure to close is also reported as
         // SSLCertManagerException.
         if (fin != null) {
            try {
               fin.close();
            } catch (final IOException ioExc) {
               throw new SSLCertManagerException(ioExc);
            }
         }
      }
   }

   @SuppressWarnings("unchecked")
   private void addBouncyCastleProvider() throws SSLCertManagerException {
      try {
         // Loaded by reflection, so a missing Bouncy Castle library shows up as an
         // SSLCertManagerException with a message rather than a linkage error.
         final Class<Provider> bouncyCastleProviderClazz = (Class<Provider>) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
         if (bouncyCastleProviderClazz != null) {
            final Provider bouncyCastleProvider = bouncyCastleProviderClazz.newInstance();
            // Security.addProvider returns -1 and changes nothing if a provider with the same name
            // is already installed, so building several managers does not stack duplicates.
            Security.addProvider(bouncyCastleProvider);
         }
      } catch (final ClassNotFoundException e) {
         throw new SSLCertManagerException("Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : " + e.getMessage(), e);
      } catch (final InstantiationException e) {
         throw new SSLCertManagerException("Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : " + e.getMessage(), e);
      } catch (final IllegalAccessException e) {
         throw new SSLCertManagerException("Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : " + e.getMessage(), e);
      }
   }

   /**
    * Returns true if the DUNES SSL certificate is currently set to its default
    * value or if no DUNES certificate is set, and false otherwise.
    */
   public boolean isDefaultKeyPair() throws SSLCertManagerException {
      try {
         // Starts as true so that an empty alias counts as default.
         boolean isDefaultKeyPair = true;
         final Certificate certificate = keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
         if (certificate != null) {
            // the default DUNES certificate has constant MD5 fingerPrint
            final String fingerprint = getCertFingerPrint("MD5", certificate);
            // getCertFingerPrint yields colon-separated uppercase hex, so an MD5 digest (16 bytes)
            // gives 16 pairs joined by 15 colons, the same layout as this constant; any other
            // certificate makes the method return false.
            isDefaultKeyPair = "90:E2:BC:67:13:61:1E:37:38:7A:E0:22:0A:C2:85:BE".equals(fingerprint); //$NON-NLS-1$
         }
         return isDefaultKeyPair;
      } catch (final KeyStoreException e) {
         throw new SSLCertManagerException(e);
      } catch (final CertificateEncodingException e) {
         throw new SSLCertManagerException(e);
      } catch (final NoSuchAlgorithmException e) {
         throw new SSLCertManagerException(e);
      }
   }

   /**
    * Returns true if the DUNES certificate is currently set to any value.
    */
   public boolean hasDefaultKeyPair() throws SSLCertManagerException {
      try {
         // True for any certificate under the alias, default or not.
         return null != keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
      } catch (final KeyStoreException e) {
         throw new SSLCertManagerException(e);
      }
   }

   /**
    * Returns the DUNES certificate from the keystore.
    */
   public Certificate getCertificate() throws KeyStoreException {
      return keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
   }

   /**
    * Creates and returns a new, self-signed server certificate and puts it into
    * the in-memory keystore (the keystore file is not written).
    */
   X509Certificate[] createNewCertificate(final boolean appendExternalNames) throws SSLCertManagerException {
      final PublicKey pub;
      final PrivateKey priv;

      // The certificate can only be updated if it is currently unset,
      // or it is set to the default certificate.
      if (!isDefaultKeyPair() && hasDefaultKeyPair()) {
         // Cases: no entry gives isDefault true, so generation goes ahead; the default certificate
         // also goes ahead; any other certificate gives isDefault false and hasDefault true, so
         // null is returned and the entry is kept.
         return null;
      }

      try {

         final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BC");
         gen.initialize(KEY_SIZE);
         final KeyPair keyPair = gen.generateKeyPair();
         pub = keyPair.getPublic();
         priv = keyPair.getPrivate();

         final X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
         certGen.setPublicKey(pub);

         final X500Principal principal = KeystoreHelper.createX500Principal();

         // Issuer and subject are the same host-based principal, which makes the certificate
         // self-signed.
         certGen.setIssuerDN(principal);
         certGen.setSubjectDN(principal);
         certGen.setSignatureAlgorithm(SIGNATURE_ALGORITHME);
         // The serial is the current time in milliseconds, so two certificates made in the same
         // millisecond share a serial.
         certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));

         // The 24L forces long arithmetic: 3650 * 86,400,000 = 315,360,000,000 ms, which would not
         // fit in an int.
         final long validityMs = CA_VALIDITY_DAYS * 24L * 60L * 60L * 1000L; // ms
         // Backdated by 86,400,000 ms (one day), so clients whose clocks run slightly behind still
         // accept the certificate.
         final Date dateBefore = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000); // leeway
         final Date dateAfter = new Date(System.currentTimeMillis() + validityMs);

         certGen.setNotBefore(dateBefore);
         certGen.setNotAfter(dateAfter);

         // Add default extensions
         certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
         // Both extensions are marked critical, limiting the key to signing and key encipherment
         // for TLS server authentication.
         certGen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));

         // add the alternative names
         if (appendExternalNames) {
            // Adds the host names and IP addresses from KeystoreHelper as subject alternative
            // names.
            KeystoreHelper.fillSSLAlternativeNames(certGen);
         }

         // Create the new cert and put it into the keystore.
         final X509Certificate[] cert = new X509Certificate[1];
         // Signed with the new key's own private half through the "BC" provider.
         cert[0] = certGen.generate(priv, "BC");
         keyStore.deleteEntry(VCO_CERTIFICATE_ALIAS);
         // The chain has only the self-signed certificate, and the private key is protected with
         // ksPassword; nothing reaches disk until store is called.
         keyStore.setKeyEntry(VCO_CERTIFICATE_ALIAS, priv, ksPassword, cert);

         return cert;

      } catch (final NoSuchAlgorithmException e) {
         throw new SSLCertManagerException(e);
      } catch (final NoSuchProviderException e) {
         throw new SSLCertManagerException(e);
      } catch (final CertificateEncodingException e) {
         throw new SSLCertManagerException(e);
      } catch (final InvalidKeyException e) {
         throw new SSLCertManagerException(e);
      } catch (final IllegalStateException e) {
         throw new SSLCertManagerException(e);
      } catch (final SignatureException e) {
         throw new SSLCertManagerException(e);
      } catch (final KeyStoreException e) {
         throw new SSLCertManagerException(e);
      }
   }

   /**
    * Generates a new ssl certificate for dunes, and saves it to the keystore.
    * @return true if certificate was successfully generated and entered into
    *         keystore.
    */
   public boolean generateNewCertificate() throws SSLCertManagerException {
      final X509Certificate[] certs = createNewCertificate(true);
      // False only when createNewCertificate returned null because a non-default certificate was
      // already present.
      return (certs != null) && (certs.length > 0);
   }

   /**
    * Writes the whole in-memory keystore to the file, replacing what was there, protected with
    * ksPassword.
    */
   public void store(final File keystoreFile) throws SSLCertManagerException {
      OutputStream kStream = null;
      try {
         kStream = new FileOutputStream(keystoreFile);
         keyStore.store(kStream, ksPassword);
      } catch (final KeyStoreException storeException) {
         throw new SSLCertManagerException(storeException);
      } catch (final NoSuchAlgorithmException noSuchAlgExc) {
         throw new SSLCertManagerException(noSuchAlgExc);
      } catch (final CertificateException certException) {
         throw new SSLCertManagerException(certException);
      } catch (final IOException iOException) {
         throw new SSLCertManagerException(iOException);
      } finally {
         if (kStream != null) {
            try {
               kStream.close();
            } catch (final IOException ioExc) {
               throw new SSLCertManagerException(ioExc);
            }
         }
      }
   }

   public int size() throws SSLCertManagerException {
      try {
         // Counts every alias in the keystore, not only the managed one.
         return keyStore.size();
      } catch (final KeyStoreException e) {
         throw new SSLCertManagerException(e);
      }
   }

   /**
    * Digests the certificate's DER encoding with the named algorithm and formats it with
    * KeystoreHelper.hexIt, so bytes 0x0A, 0xFF become "0A:FF".
    */
   public static String getCertFingerPrint(final String algorithm, final Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
      final byte[] certBytes = cert.getEncoded();
      final MessageDigest md = MessageDigest.getInstance(algorithm);
      final byte[] digestString = md.digest(certBytes);
      return KeystoreHelper.hexIt(digestString);
   }
}
