/*
 * Serves typed settings from a properties file that is reread whenever its modification time
 * changes, so edits take effect on the next lookup without a restart. Each getter first runs the
 * reload check, then parses the raw string and falls back to the caller's default when the key is
 * absent or unparsable. A missing or unreadable file leaves previously loaded values in place and
 * prints one warning until a load succeeds again.
 */
package ch.dunes.io;

import ch.dunes.log.IgnoredException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DynamicPreferences {
	private Properties prop = new Properties();
    /**
     * Starts at -1 so the first check differs from the file's time and forces a load.
     */
    private long fileDate   = -1;

    /**
     * Limits console warnings to one per run of failures; a successful load resets it.
     */
    private boolean alreadyWarn = false;
    private String m_path = null;

    public DynamicPreferences(final String path)
    {
        super();

        m_path = path;
    }

	public String getConfigurationFilePath() {
		return m_path;
	}

	// Reloads the properties when the file modification date changed
	private void checkAndLoad() {
        File f = new File(this.getConfigurationFilePath());
        if (!f.exists())
        {
          if (!alreadyWarn) {
            System.err.println("Property file : " + this.getConfigurationFilePath() + " not found !");
            alreadyWarn = true;
          }
          return;
        }

        if (!f.canRead()) {
          if (!alreadyWarn) {
            System.err.println("Property file : " + this.getConfigurationFilePath() + " cannot read !");
            alreadyWarn = true;
          }

          return;
        }

        if (f.lastModified() != fileDate) {
          try{
            InputStream  is = new FileInputStream(f);
            try{
              // Clearing first makes keys removed from the file disappear instead of lingering
              // from the previous load.
              prop.clear();
              prop.load(is);
            }
            finally {
              is.close();
            }
            // The time is stored only after a successful load, so a failed read is retried on the
            // next call.
            fileDate = f.lastModified();
            alreadyWarn = false;
          }
          catch (FileNotFoundException e){
            IgnoredException.ignore("Error Encoding String", e);
          }
          catch(IOException e){
            if (!alreadyWarn) {
              IgnoredException.ignore(e);
              alreadyWarn = true;
            }
          }


        }
    }

    public int getInteger(String name, int defaultValue) {
      checkAndLoad();
  		String value = prop.getProperty(name);
  		int result = defaultValue;

      try{
  		    // An absent key gives null, which parseInt rejects, so the catch keeps the default;
  		    // "12a" also gives the default.
  		    result = Integer.parseInt(value);
      }
      catch(Exception ex){
        IgnoredException.ignore("Error Encoding String", ex);
      }
  		return result;
	}

  public long getLong(String name, long defaultValue) {
    checkAndLoad();
    String value = prop.getProperty(name);
    long result = defaultValue;

    try{
        result = Long.parseLong(value);
    }
    catch(Exception ex){
      IgnoredException.ignore("Error Encoding String", ex);
    }

    return result;
  }


    public double getDouble(String name, double defaultValue) {
      checkAndLoad();
  		String value = prop.getProperty(name);
  		double result = defaultValue;

      try{
  		    result = Double.parseDouble(value);
      }
      catch(Exception ex){
        IgnoredException.ignore("Error Encoding String", ex);
      }
  		return result;
	}

	public String getString(String name, String defaultValue) {
        checkAndLoad();
		String value = prop.getProperty(name);
		if (value == null) {
			return defaultValue;
		}

		return value;
	}

	public boolean getBoolean(String name, boolean defaultValue) {
        checkAndLoad();
		String value = prop.getProperty(name);
		boolean result = defaultValue;
    try{
			// Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" give
			// false rather than the default.
			result = value == null ? defaultValue : Boolean.valueOf(value);
    }
    catch(Exception ex){
      IgnoredException.ignore("Error Encoding String", ex);
    }
		return result;
	}
}
