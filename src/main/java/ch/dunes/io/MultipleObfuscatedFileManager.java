package ch.dunes.io;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.log.IgnoredException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class MultipleObfuscatedFileManager extends AbstractObfuscatedFileManager
{

	/**
	 * Metadata key for the owner value. On read, its length seeds the decoding of legacy entries.
	 */
	public final static String OWNER_KEY = "owner";

	/**
	 * Rebuilt on every readContent. The legacy branches and fillEntry append to it.
	 */
	private List<MultipleObfuscatedFileEntry> m_entries;

	private String m_owner;

	private String m_version;

	private X509Certificate readerCertificate;

	private KeyStoreManager keyStoreManager;

	/**
	 * Encrypts each record's bytes in writeContent. Its algorithm name is written as
	 * "cipher-algorithm".
	 */
	private Cipher writerCipher;

	/**
	 * Decrypts record bytes in fillEntry. readContent may replace it according to the metadata.
	 */
	private Cipher readerCipher;

	/**
	 * On write, these user properties are copied after the built-in keys, so a user key such as
	 * "type" overrides the built-in value. On read, the map is cleared and then holds all of the
	 * metadata.
	 */
	private Properties m_properties = new Properties();

	/**
	 * Subject name of the target certificate, written as "target-owner".
	 */
	private String targetName;

	protected MultipleObfuscatedFileManager()
	{
		// prevent from direct instanciation
	}
	
	public MultipleObfuscatedFileManager(KeyStoreManager keyStoreManager)
	{
		this();
		this.keyStoreManager = keyStoreManager;
	}

	/**
	 * Derives both the encrypting and the decrypting cipher from the same password, so an archive
	 * written with it can be read back with it.
	 */
	public void setPassword(String password) throws Exception
	{
		if (password == null || password.length() == 0)
		{
			throw new IllegalArgumentException("Password null or too short");
		}
		else
		{
			writerCipher = KeyStoreManager.createSecretKeyCipher(Cipher.ENCRYPT_MODE, KeyStoreManager
					.createSecretKey(password));
			readerCipher = KeyStoreManager.createSecretKeyCipher(Cipher.DECRYPT_MODE, KeyStoreManager
					.createSecretKey(password));
		}
	}

	/**
	 * Switches writing to public-key encryption for the certificate's key. Clearing readerCipher
	 * stops a password cipher from being reused, so readContent chooses a decrypter from the
	 * metadata. A null certificate turns off encryption and the "target-owner" property.
	 */
	public void setTargetOwner(X509Certificate certificate) throws Exception
	{
		readerCipher = null;
		if (certificate != null)
		{
			writerCipher = KeyStoreManager.createPublicKeyCipherEncrypter(certificate.getPublicKey());
			targetName = certificate.getSubjectDN().getName();
		}
		else
		{
			writerCipher = null;
			targetName = null;
		}
	}

	public void setProperty(String key, String value)
	{
		m_properties.setProperty(key, value);
	}
	
	public String getProperty(String key)
	{
		return m_properties.getProperty(key);
	}

	protected String getContentName()
	{
		return "dunes";
	}

	protected String getVersion()
	{
		return "1.0";
	}

	/**
	 * Only whether the owner value is present matters here. The value "true" has length 4, so a
	 * reader derives seed 4 from it.
	 */
	public void setObfuscate(boolean obfuscate)
	{
		if (obfuscate)
		{
			m_owner = "true";
		}
		else
		{
			m_owner = null;
		}
	}

	/**
	 * Round-trip demo with no key store, so nothing is signed, encrypted or certified. It writes
	 * two records and one property, then reads them back with a second manager and prints them.
	 */
	public static void main(String[] args)
	{
		String file = "C:\\temp\\test.jar";
		MultipleObfuscatedFileManager manager = new MultipleObfuscatedFileManager(null);

		Vector elements = new Vector();
		MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryElement("Workflow",
				"1E8080808080808080808080808080808080808001097593283089723a662753a");
		element.setContentAsString("This is a simple content !");
		elements.add(element);
		element = new MultipleObfuscatedFileEntryElement("PolicyTemplate",
				"1E8080808080808080808080808080808080808001097593283089723a662753b");
		element.setContentAsString("This is another content with another value!");
		elements.add(element);

		manager.setProperty("TESTME", "This is a value");

		try
		{
			manager.writeContent(new FileOutputStream(file), elements);

			MultipleObfuscatedFileManager manager2 = new MultipleObfuscatedFileManager(null);
			List ret = manager2.readContent(new FileInputStream(file));

			System.out.println("PROP :" + manager2.getProperty("TESTME"));

			Iterator iter = ret.iterator();
			while (iter.hasNext())
			{
				MultipleObfuscatedFileEntry ent = (MultipleObfuscatedFileEntry) iter.next();
				System.out.println(ent.getType() + ":" + ent.getId());
				System.out.println(ent.getContentAsString());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.out.println("ERROR");
		}
	}

	/**
	 * With the default content name this is "dunes-info", which readContent parses as plain
	 * properties. The "-meta-inf" entry below is parsed as XML.
	 */
	private String getInfoEntryNameOld()
	{
		return getContentName() + "-info";
	}
	
	private String getInfoEntryName()
	{
		return getContentName() + "-meta-inf";
	}

	private String getContentEntryName()
	{
		return getContentName() + "-content";
	}
	
	private String getOwnerCertificateName()
	{
		return "owner.cer";
	}

	protected void writeContent(OutputStream outStream,List<MultipleObfuscatedFileEntry> entries) throws IOException
	{
		ZipOutputStream zos = new ZipOutputStream(outStream);

		try
		{
			// The metadata goes first, but readContent buffers the whole zip, so the reader does
			// not depend on this order.
			ZipEntry entry = new ZipEntry(getInfoEntryName());
			zos.putNextEntry(entry);
			Properties prop = new Properties();

			if (keyStoreManager != null)
			{
				try
				{
					// If the key store cannot report its own name, the creator is recorded as
					// "Unknown".
					prop.setProperty("creator", keyStoreManager.getSelfName());
				}
				catch (KeyStoreException e)
				{
					prop.setProperty("creator", "Unknown");
				}
				prop.setProperty("certificate-type", "RSA");
			}

			if (m_owner != null)
			{
				prop.setProperty(OWNER_KEY, m_owner);
			}
			else
			{
				prop.remove(OWNER_KEY);
			}
			prop.setProperty("type", getContentName());
			prop.setProperty("version", getVersion());
			// Written as "true" or "false", and readContent parses it with Boolean.parseBoolean.
			prop.setProperty("signed", "" + (keyStoreManager != null));

			if (writerCipher != null)
			{
				prop.setProperty("cipher-algorithm", writerCipher.getAlgorithm());
			}

			if (targetName != null)
			{
				prop.setProperty("target-owner", targetName);
			}

			Enumeration keys = m_properties.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				prop.setProperty(key, m_properties.getProperty(key));
			}

			// readContent's new-style path reads this entry back with loadFromXML.
			prop.storeToXML(zos, "UTF-16");

			if (entries != null)
			{
				Iterator<MultipleObfuscatedFileEntry> iter = entries.iterator();
				while (iter.hasNext())
				{
					MultipleObfuscatedFileEntry element = iter.next();
					entry = new ZipEntry(element.getContentEntryName());
					zos.putNextEntry(entry);
					// The signature is computed over the bytes as stored (after encryption), so
					// fillEntry can verify the raw zip data before decrypting it.
					byte[] dataForSignature = element.getContentAsData();

					if (writerCipher != null)
					{
						try
						{
							dataForSignature = writerCipher.doFinal(dataForSignature);
						}
						catch (Exception e)
						{
							throw new IOException("Unable to crypt data", e);
						}
					}
					zos.write(dataForSignature);

					if (keyStoreManager != null)
					{
						try
						{
							byte[] sign = keyStoreManager.createSignature(dataForSignature);
							ZipEntry signEntry = new ZipEntry(element.getSignatureEntryName());
							zos.putNextEntry(signEntry);
							zos.write(sign);
						}
						catch (IOException e)
						{
							// Rethrown unchanged so the generic catch below does not wrap it a
							// second time.
							throw e;
						}
						catch (Exception e)
						{
							throw new IOException("Unable to create Signature file.", e);
						}
					}
				}
			}

			if (keyStoreManager != null)
			{
				try
				{
					// The certificate is exported into a buffer and copied into "owner.cer".
					// readContent loads it into readerCertificate for signature checks.
					ByteArrayOutputStream certDataStream = new ByteArrayOutputStream();
					entry = new ZipEntry(getOwnerCertificateName());
					zos.putNextEntry(entry);
					keyStoreManager.exportSelfCertificate(certDataStream, false);
					byte[] certData = certDataStream.toByteArray();
					zos.write(certData);
				}
				catch (Exception e)
				{
					throw new IOException("Unable to write certificate to file", e);
				}
			}
		}
		finally
		{
			zos.close();
		}
	}

	/**
	 * Reads every entry's bytes into memory, keyed by ZipEntry. Hashtable enumeration does not
	 * follow insertion order, so readContent sees entries in hash order, not zip order.
	 */
	private static final Hashtable<ZipEntry,byte[]> readEntries(ZipInputStream in) throws IOException
	{
		Hashtable<ZipEntry,byte[]> result = new Hashtable<ZipEntry,byte[]>();
		ZipEntry ze = in.getNextEntry();
		while (ze != null)
		{
			byte[] datas = readInputStream(in);
			result.put(ze, datas);
			ze = in.getNextEntry();
		}
		return result;
	}

	/**
	 * Linear scan comparing names case-insensitively. It returns the first match in hash order, or
	 * null when nothing matches or the table is null.
	 */
	private static ZipEntry findEntry(Hashtable<ZipEntry,byte[]> entries, String entry)
	{
		if (entries != null)
		{
			Enumeration<ZipEntry> enu = entries.keys();
			while (enu.hasMoreElements())
			{
				ZipEntry ze = enu.nextElement();
				if (ze.getName().equalsIgnoreCase(entry))
				{
					return ze;
				}
			}
		}
		return null;
	}

	private static byte[] findData(Hashtable<ZipEntry,byte[]> entries, String entry)
	{
		if (entries != null)
		{
			Enumeration<ZipEntry> enu = entries.keys();
			while (enu.hasMoreElements())
			{
				ZipEntry ze = enu.nextElement();
				if (ze.getName().equalsIgnoreCase(entry))
				{
					return entries.get(ze);
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as above, but matches by the given entry's name rather than by object identity.
	 */
	private static byte[] findData(Hashtable<ZipEntry,byte[]> entries, ZipEntry entry)
	{
		if (entries != null)
		{
			Enumeration<ZipEntry> enu = entries.keys();
			while (enu.hasMoreElements())
			{
				ZipEntry ze = enu.nextElement();
				if (ze.getName().equalsIgnoreCase(entry.getName()))
				{
					return entries.get(ze);
				}
			}
		}
		return null;
	}

	public List<MultipleObfuscatedFileEntry> readContent(InputStream source) throws IOException
	{

		boolean oldStyle = false, signed = false;
		String encryptionAlgorithm = null;

		// Resetting both collections keeps properties and records from an earlier read from mixing
		// into this one.
		m_properties.clear();
		m_entries = new Vector<MultipleObfuscatedFileEntry>();

		ZipInputStream input = new ZipInputStream(source);
		Hashtable<ZipEntry,byte[]> entries = readEntries(input);

		ZipEntry entry;
		InputStream is;
		String pwd = null;

		Properties prop = new Properties();
		// search for info
		entry = findEntry(entries, getInfoEntryNameOld());
		// If both exist, the old-style "-info" entry wins; it is parsed as plain properties, the
		// new-style entry as XML.
		if (entry == null)
		{ // new style
			entry = findEntry(entries, getInfoEntryName());

			if (entry == null)
			{
				throw new InvalidObfuscatedFileException("Missing dunes-info informations");
			}

			is = new ByteArrayInputStream(findData(entries, entry));
			prop.loadFromXML(is);
			oldStyle = false;
			is.close();
		}
		else
		{
			is = new ByteArrayInputStream(findData(entries, entry));
			prop.load(is);
			oldStyle = true;
			is.close();
		}

		if (prop.getProperty("signed") != null)
		{
			signed = Boolean.parseBoolean(prop.getProperty("signed"));
		}

		if (prop.getProperty("cipher-algorithm") != null)
		{
			try
			{
				encryptionAlgorithm = prop.getProperty("cipher-algorithm");
				// Any algorithm name other than "DES" is treated as public-key encryption and
				// decrypted with the key store's private key. Any failure while creating the
				// cipher becomes an IOException.
				if (encryptionAlgorithm.equals("DES"))
				{
					// a cipher from setPassword is kept, else the key store's password is used
					if (readerCipher == null || !readerCipher.getAlgorithm().equals("DES"))
					{
						readerCipher = keyStoreManager.createSelfSecretCipherDecrypter();
					}
				}
				else
				{
					readerCipher = keyStoreManager.createSelfPrivateCipherDecrypter();
				}
			}
			catch (Exception e)
			{
				throw new IOException("Unable to created Decrypter Cipher", e);
			}
		}

		pwd = prop.getProperty(OWNER_KEY);
		m_version = prop.getProperty("version");

		if (prop.getProperty("unicode") != null)
		{
			// readUnicode changes only when the metadata carries a "unicode" value.
			readUnicode = Boolean.valueOf(prop.getProperty("unicode"));
		}

		// Afterwards getProperty returns built-in keys such as "version" as well as the writer's
		// own properties.
		m_properties.putAll(prop);

		try
		{
			// Loaded before any content is processed, because fillEntry's signature check uses
			// readerCertificate.
			ZipEntry certEntry = findEntry(entries, getOwnerCertificateName());
			if (certEntry != null)
			{
				InputStream in = new ByteArrayInputStream(findData(entries, certEntry));
				readerCertificate = KeyStoreManager.loadCertificate(in);
				in.close();
			}
		}
		catch (Exception e)
		{
			throw new IOException("Unable to write certificate to file ", e);
		}

		// The seed stays -1 without an owner. Otherwise it is the owner's length mod 255: "true"
		// gives 4, and a 300-character owner gives 45. Only the legacy "ENTRY" and "INFO" branches
		// use it.
		int seed = -1;
		if (pwd != null && pwd.length() > 0)
		{
			seed = pwd.length() % 255;
			// An empty or absent owner leaves m_owner as it was before the read.
			m_owner = pwd;
		}

		// search for contents
		Enumeration<ZipEntry> loop = entries.keys();
		while (loop.hasMoreElements())
		{
			ZipEntry ze = loop.nextElement();
			String name = ze.getName();

			// Names look like "PREFIX/type/id", and the first token is skipped.
			// "DUNES-ENTRY/Workflow/abc" gives type "Workflow" and id "abc". If the type or id is
			// missing, NoSuchElementException is thrown and the entry is skipped. Metadata,
			// "SIGN/..." and "owner.cer" entries match no prefix and are ignored.
			if (name.startsWith("ENTRY"))
			{
				StringTokenizer tokens = new StringTokenizer(name, "/");
				tokens.nextElement();
				try
				{
					is = new ByteArrayInputStream(findData(entries, ze));

					String type = tokens.nextToken();
					String id = tokens.nextToken();

					StringWriter writer = new StringWriter();
					// Legacy bytes are turned into text with the owner-derived seed. The text is
					// stored as the legacy string, which getContentAsString returns directly.
					read(writer, is, seed);
					writer.close();
					is.close();
					MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryElement(type,id);
					element.setLegacyStringContent(writer.toString());
					m_entries.add(element);
				}
				catch (NoSuchElementException e)
				{
					IgnoredException.ignore(e);
				}
			}
			else if (name.startsWith("INFO"))
			{
				StringTokenizer tokens = new StringTokenizer(name, "/");
				tokens.nextElement();
				try
				{
					is = new ByteArrayInputStream(findData(entries, ze));

					String type = tokens.nextToken();
					String id = tokens.nextToken();
					StringWriter writer = new StringWriter();
					read(writer, is, seed);
					writer.close();
					is.close();
					MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryInfo(type,id);
					element.setLegacyStringContent(writer.toString());
					m_entries.add(element);
				}
				catch (NoSuchElementException e)
				{
					IgnoredException.ignore(e);
					// skip it
				}
			}
			else if (name.startsWith("DUNES-ENTRY"))
			{
				StringTokenizer tokens = new StringTokenizer(name, "/");
				tokens.nextElement();
				try
				{
					String type = tokens.nextToken();
					String id = tokens.nextToken();

					MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryElement(type, id);
					// fillEntry adds the record to m_entries itself, only after verification and
					// decryption succeed.
					fillEntry(entries, ze, element);
				}
				catch (NoSuchElementException e)
				{
					IgnoredException.ignore(e);
					// skip it
				}
			}
			else if (name.startsWith("DUNES-INFO"))
			{
				StringTokenizer tokens = new StringTokenizer(name, "/");
				tokens.nextElement();
				try
				{
					String type = tokens.nextToken();
					String id = tokens.nextToken();

					MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryInfo(type, id);
					fillEntry(entries, ze, element);
				}
				catch (NoSuchElementException e)
				{
					IgnoredException.ignore(e);
					// skip it
				}
			} // else, omit
		}

		return m_entries;
	}

	/**
	 * Given a ZipInputStream, reading ends at the end of the current entry, so each readEntries
	 * call collects one entry's bytes.
	 */
	public static byte[] readInputStream(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(inputStream, out, 10240);
		return out.toByteArray();
	}

	/**
	 * With a key store manager, a missing signature entry or a failed check throws IOException and
	 * aborts the whole read. Decryption happens only when readerCipher is set and the metadata
	 * names an algorithm, so a password cipher is never applied to an archive written without
	 * encryption.
	 */
	private void fillEntry(Hashtable<ZipEntry,byte[]> entries, ZipEntry zipEntry, MultipleObfuscatedFileEntry entry)
			throws IOException
	{
		try
		{
			byte[] entryData = findData(entries, zipEntry);

			// TEST SIGNATURE
			if (keyStoreManager != null)
			{
				String signName = entry.getSignatureEntryName();
				ZipEntry signZipEntry = findEntry(entries, signName);
				if (signZipEntry == null)
				{
					throw new IOException("Unable to find signature for entry : " + entry.getType() + " : "
							+ entry.getId());
				}
				byte[] signData = findData(entries, signZipEntry);
				try
				{
					// Checks against the raw stored bytes, the same bytes writeContent signed.
					if (!KeyStoreManager.verifySignature(this.readerCertificate, signData, entryData))
					{
						throw new IOException("Unable to verify signature for entry : " + entry.getType() + " : "
								+ entry.getId());
					}
				}
				catch (Exception e)
				{
					throw new IOException("Unable to verify signature for entry : " + entry.getType() + " : "
							+ entry.getId(), e);
				}
			}
			// DECRYPT DATA
			try
			{
				if (readerCipher != null && m_properties.getProperty("cipher-algorithm") != null)
				{
					entryData = readerCipher.doFinal(entryData);
				}
				entry.setContentAsData(entryData);
				m_entries.add(entry);
			}
			catch (Exception e)
			{
				throw new IOException("Unable to decrypt data entry ", e);
			}
		}
		catch (NoSuchElementException e)
		{
			IgnoredException.ignore(e);
			// skip it
		}
	}

	public String getOwner()
	{
		return m_owner;
	}

	public List getEntries()
	{
		return m_entries;
	}

	/**
	 * The "version" string from the last read's metadata; null before any read or when the key is
	 * absent.
	 */
	public String getContentVersion()
	{
		return m_version;
	}

	public X509Certificate getReaderCertificate()
	{
		return readerCertificate;
	}

}
