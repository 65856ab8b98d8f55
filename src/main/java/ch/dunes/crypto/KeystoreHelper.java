package ch.dunes.crypto;

import ch.dunes.util.network.IPHelper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

@SuppressWarnings("deprecation")
public class KeystoreHelper {

   /**
    * Lookup cert thumbprint from X509Cert by doing sha1 checksum
    * 
    * @param cert
    * @return thumbprint
    */
   public static String getThumbprint(final X509Certificate cert) {
      // Both failures return an empty string instead of throwing, so callers cannot tell a missing
      // algorithm from an unencodable certificate.
      try {
         final MessageDigest md = MessageDigest.getInstance("SHA-1");

         // The digest covers the full DER encoding, so any change to the certificate changes the
         // thumbprint.
         final byte[] der = cert.getEncoded();

         md.update(der);
         final byte[] digest = md.digest();

         return hexIt(digest);
      } catch (final NoSuchAlgorithmException e) {
         return "";
      } catch (final CertificateEncodingException e) {
         return "";
      }
   }

   /**
    * Print a byte array in a similar way to OpenSSLs assorted "fingerprint"
    * options.
    */
   public static String hexIt(final byte[] buf) {
      // Example: {0x0A, 0xFF, 0x01} gives "0A:FF:01"; an empty array gives an empty string.
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < buf.length; ++i) {
         // Java bytes are signed, so mask to 0..255; without it, 0xFF would print as ffffffff.
         final int b = buf[i] & 0xff;
         if (i != 0) {
            sb.append(':');
         }
         // Pad values below 16 so every byte takes exactly two hex digits.
         if (b < 16) {
            sb.append('0');
         }
         sb.append(Integer.toHexString(b));
      }
      return sb.toString().toUpperCase();
   }

   /**
    * Unpack "CN=foo,OU=group,O=vmware,C=US" from cn.
    */
   public static String getFromDN(final String dn, final String cn) {
      // Returned for a null dn, for an absent attribute, or for a dn that ends right after the
      // '='.
      final String empty = "( EMPTY )";

      if (dn == null) {
         return empty;
      }

      final String search = cn + "=";
      // Finds the first case-sensitive occurrence of cn + "=" anywhere in dn.
      final int dnpos = dn.indexOf(search);

      if (dnpos < 0) {
         // provided "CN" doesn't exist in dn
         return empty;
      }
      // Ensures at least one character follows the '=' so the charAt below stays in range.
      if (dn.length() < dnpos + search.length() + 1) {
         // invalid dn format - dn ended after search string
         return empty;
      }

      // Commas inside quotes are kept, e.g. CN="a,b",O=x gives a,b. An unterminated quote returns
      // the rest of dn.
      if (dn.charAt(dnpos + search.length()) == '"') {
         // value is quoted - skip the quotes
         final int dnposend = dn.indexOf("\"", dnpos + search.length() + 1);
         if (dnposend < 0) {
            return dn.substring(dnpos + search.length() + 1);
         } else {
            return dn.substring(dnpos + search.length() + 1, dnposend);
         }
      } else {
         // value is not quoted - read until a comma (or end)
         final int dnposend = dn.indexOf(",", dnpos + search.length());
         if (dnposend < 0) {
            // Example: "CN=foo,OU=group" with cn "CN" gives "foo". A last attribute runs to the
            // end of dn.
            return dn.substring(dnpos + search.length());
         } else {
            return dn.substring(dnpos + search.length(), dnposend);
         }
      }
   }

   /**
    * Lookup cn from X509Cert by reading the issuer DN
    */
   public static String getFromIssuerDN(final X509Certificate cert, final String cn) {
      return getFromDN(cert.getIssuerDN().getName(), cn);
   }

   /**
    * Lookup cn from X509Cert by reading the subject DN
    */
   public static String getFromSubjectDN(final X509Certificate cert, final String cn) {
      return getFromDN(cert.getSubjectDN().getName(), cn);
   }

   /**
    * Create a principal for the SSL certificate
    */
   public static X500Principal createX500Principal() {
      // Used as both issuer and subject, so the CN is whatever host name IPHelper reports at call
      // time.
      final X500Principal principal = new X500Principal("CN=" + IPHelper.getHostname() + ", OU=VMware, O=VMware, C=US");
      return principal;
   }

   /**
    * Gets an array of alternative host names to be added as DNS alternative
    * names in the SSL certificate.
    *
    * @return Array of domain names.
    */
   public static String[] getSSLAlternativeDomainNames() {
      return IPHelper.getExternalHostnames();
   }

   /**
    * Gets an array containing external IP addresses for this host.
    *
    * @return Array of IP addresses.
    */
   public static String[] getSSLAlternativeIPAddresses() {
      return IPHelper.getExternalIPAddresses();
   }

   /**
    * Add host names and ip addresses to the list of alternative names in the
    * SSL cert.
    * Both dns and ip names are added for each ip.
    *
    * @param certGen
    */
   public static void fillSSLAlternativeNames(@SuppressWarnings("rawtypes") final X509V3CertificateGenerator certGen) {
      // Order in the extension: all host names, then every IP as a dNSName, then every IP as an
      // iPAddress. Each IP therefore appears twice.
      final ASN1EncodableVector alternativeNames = new ASN1EncodableVector();

      // add dns/domain names
      final String[] domainNames = getSSLAlternativeDomainNames();
      for (final String domainName : domainNames) {
         alternativeNames.add(new GeneralName(GeneralName.dNSName, domainName));
      }

      // add ip addresses as dns name
      final String[] ipAddresses = getSSLAlternativeIPAddresses();
      for (final String ip : ipAddresses) {
         alternativeNames.add(new GeneralName(GeneralName.dNSName, ip));
      }

      // add ip addresses
      for (final String ip : ipAddresses) {
         alternativeNames.add(new GeneralName(GeneralName.iPAddress, ip));
      }
      // Marked non-critical. With no names at all, the extension holds an empty sequence.
      certGen.addExtension(X509Extension.subjectAlternativeName, false, GeneralNames.getInstance(new DERSequence(alternativeNames)));
   }

   /**
    * Gets the alternative names list from a certificate that was created by
    * bouncy castle library This contains all the Subject alternative names that
    * were set in the createcert phase
    *
    * @throws CertificateParsingException
    */
   public static Collection getAlternativeName(final byte[] extVal) throws CertificateParsingException {
      final Collection names = new ArrayList();

      // A null extension value gives an immutable empty list, not an exception.
      if (extVal == null) {
         return Collections.EMPTY_LIST;
      }
      try {
         /* Get the ByteArrayOctectStrng and get the encoded value as a byte array since the get alternative name return this. */
         final byte[] extnValue = DEROctetString.getInstance(ASN1OctetString.fromByteArray(extVal)).getOctets();

         final Enumeration it = DERSequence.getInstance(ASN1OctetString.fromByteArray(extnValue)).getObjects();

         while (it.hasMoreElements()) {
            final GeneralName genName = GeneralName.getInstance(it.nextElement());
            // Each entry is a two-element list of the Integer tag and the value. IP addresses stay
            // as raw octets rather than text.
            final List<Object> list = new ArrayList<Object>();
            list.add(new Integer(genName.getTagNo()));

            switch (genName.getTagNo()) {
            case GeneralName.ediPartyName:
            case GeneralName.x400Address:
            case GeneralName.otherName:
               list.add(genName.getName().toASN1Primitive());
               break;
            case GeneralName.directoryName:
               list.add(X509Name.getInstance(genName.getName()).toString());
               break;
            case GeneralName.dNSName:
            case GeneralName.rfc822Name:
            case GeneralName.uniformResourceIdentifier:
               final String gn = genName.getName().toString();
               list.add(gn);
               break;
            case GeneralName.registeredID:
               list.add(DERObjectIdentifier.getInstance(genName.getName()).getId());
               break;
            case GeneralName.iPAddress:
               final byte[] ipAddrBytes = DEROctetString.getInstance(genName.getName()).getOctets();

               list.add(ipAddrBytes);
               break;
            default:
               throw new IOException("Bad tag number: " + genName.getTagNo());
            }
            names.add(list);
         }
      } catch (final Exception e) {
         // Any parse failure, including an unknown tag, surfaces as CertificateParsingException
         // with the cause attached.
         throw new CertificateParsingException(e.getMessage(), e);
      }
      // Callers get a read-only view of the entries.
      return Collections.unmodifiableCollection(names);
   }
}
