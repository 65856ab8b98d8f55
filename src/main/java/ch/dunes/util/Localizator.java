package ch.dunes.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * class for resource Bundle localisation.
 */

public class Localizator
{
	/** resources */
	private ResourceBundle resourceBundle = null;

	private void loadResourceBundle(ClassLoader loader, String path)
	{
		if (loader == null)
		{
			loader = getClass().getClassLoader();
		}
		if (resourceBundle == null)
		{
			try
			{
				// Resolved once for the default locale at construction; later changes of the
				// default locale do not reload it.
				resourceBundle = PropertyResourceBundle.getBundle(path, Locale.getDefault(),loader);

			}
			catch (MissingResourceException e)
			{
				// A missing bundle makes the constructor fail rather than leave an empty
				// Localizator.
				throw new RuntimeException("WARNING : Localization propery file : " + path + " , unable to load", e);
			}
		}
	}

	/**
	 * Localizator constructor
	 *
	 * @param loader
	 * 		class loader to use
	 * @param resourcePath
	 * 		resource bundle to use
	 */
	public Localizator(ClassLoader loader, String resourcePath)
	{
		super();
		loadResourceBundle(loader, resourcePath);

	}

	public boolean hasKey(String key)
	{
		boolean ok = false;
		try
		{
			// getString throws MissingResourceException for an absent key; it is caught and
			// reported as false.
			ok = ((resourceBundle != null) && (resourceBundle.getString(key) != null));
		}
		catch (Exception e)
		{
			ok = false;
		}
		return ok;
	}

	/**
	 * get the String for the key
	 *
	 * @param key
	 * 		the key to search
	 *
	 * @return the string if exists or '[' + key value + ']'
	 */
	public String getResourceString(String key)
	{
		String result = null;

		if (resourceBundle != null)
		{
			try
			{
				return resourceBundle.getString(key);
			}
			catch (Exception e)
			{
				// A missing key yields "[key]" rather than an exception, so gaps stay visible in
				// the shown text.
				result = "[" + key + "]";
			}
		}
		if (result == null)
		{
			result = "[" + key + "]";
		}
		return result;
	}

	public Locale getLocale()
	{
		if (resourceBundle != null)
		{
			return resourceBundle.getLocale();
		}
		else
		{
			return Locale.getDefault();
		}
	}

	/**
	 * get the String for the key andd format it with parameters
	 *
	 * @param key
	 * 		the key to search
	 *
	 * @return the string if exists or '[' + key value + ']'
	 */
	public String getResourceString(String key, Object... args)
	{
		String result = null;

		if (resourceBundle != null)
		{
			try
			{
				String mess = resourceBundle.getString(key);
				// A malformed pattern also falls back to "[key]".
				return MessageFormat.format(mess, args);
			}
			catch (Exception e)
			{
				result = "[" + key + "]";
			}
		}
		if (result == null)
		{
			result = "[" + key + "]";
		}
		return result;
	}

	/**
	 * fill the given table with all resources for all key available
	 *
	 * @param table
	 * 		table to fill
	 */
	public void fillTable(Hashtable table)
	{
		// Relies on the constructor having loaded the bundle; keys from parent bundles are
		// included.
		Enumeration keys = resourceBundle.getKeys();
		while (keys.hasMoreElements())
		{
			String k = (String) keys.nextElement();
			String val = resourceBundle.getString(k);
			table.put(k, val);
		}
	}
}
