/*
 * Holds one named content record for a multi-entry archive: its data as bytes, an optional legacy
 * text, and per-entry properties. Subclasses supply the base name, which is combined with type and
 * id into the archive path "base/type/id". The signature path "SIGN/id.RSA" depends only on the
 * id. When read back, the legacy text takes precedence over the bytes.
 */
package ch.dunes.io;

import ch.dunes.log.IgnoredException;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public abstract class MultipleObfuscatedFileEntry
{
	public final static String SIGN_BASE = "SIGN";

	/**
	 * Raw content. setContentAsString fills it with UTF-16 bytes, and getContentAsString decodes
	 * it the same way.
	 */
	private byte[] datas;

	private String type;

	private String id;

	/**
	 * Text recovered from old-style entries. When set, getContentAsString returns it and ignores
	 * datas.
	 */
	private String legacyString;

	private Properties m_properties=new Properties();

	public MultipleObfuscatedFileEntry(String type, String id)
	{
		this.id = id;
		this.type = type;
	}

	public abstract String getBaseName();

	/**
	 * Returns the legacy text if set, otherwise datas decoded as UTF-16, otherwise null. A decode
	 * failure also yields null.
	 */
	public String getContentAsString()
	{
		if (legacyString != null)
		{
			return legacyString;
		}
		if (datas != null)
		{
			try
			{
				return new String(datas, "UTF-16");
			}
			catch (UnsupportedEncodingException e)
			{
				IgnoredException.ignore(e);
				return null;
			}
		}
		return null;
	}

	public byte[] getContentAsData()
	{
		return datas;
	}

	public void setContentAsString(String content)
	{
		try
		{
			// Java's "UTF-16" encoder prefixes a byte-order mark, so "A" becomes 4 bytes. The
			// UTF-16 decode in getContentAsString consumes that mark again.
			datas = content.getBytes("UTF-16");
		}
		catch (UnsupportedEncodingException e)
		{
			IgnoredException.ignore(e);
		}
	}

	public void setContentAsData(byte[] content)
	{
		datas = content;
	}

	public String getContentEntryName()
	{
		// For example, type "Workflow" and id "x" give "<base>/Workflow/x".
		return getBaseName() + "/" + getType() + "/" + getId();
	}

	public String getSignatureEntryName()
	{
		return SIGN_BASE + "/" + getId() + ".RSA";
	}
	
	public String getId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public void setProperty(String key, String value)
	{
		m_properties.setProperty(key, value);
	}
	
	public String getProperty(String key)
	{
		return m_properties.getProperty(key);
	}

	public void addProperties(Properties prop)
	{
		m_properties.putAll(prop);
	}

	public Properties getProperties()
	{
		return m_properties;
	}

	/**
	 * A missing version or a value below 2 counts as legacy: "1" gives true and "2" gives false. A
	 * non-numeric value makes parseInt throw NumberFormatException.
	 */
	public boolean isLegacyEntry()
	{
		String value = m_properties.getProperty("entry-encoding-version");
		if (value != null)
		{
			int latest = Integer.parseInt(value);
			if (latest < 2)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{ // no encoding version means a legacy entry
			return true;
		}
	}

	public String getLegacyString()
	{
		return legacyString;
	}
	public void setLegacyStringContent(String string)
	{
		this.legacyString = string;
	}
}
