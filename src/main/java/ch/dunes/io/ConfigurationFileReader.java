package ch.dunes.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages reading configuration file and returning a dictionary with keys
 * and values defined in it.
 * Example how to use it in a application :
 * 	ConfigurationFileReader newReader = new ConfigurationFileReader( new File("C:\\Temp\\Test.conf"));
 * 	Dictionary result = newReader.dictionary();
 *
 */
public class ConfigurationFileReader {

  private static Logger log = LoggerFactory.getLogger(ConfigurationFileReader.class);

  // File path, name
  protected File filePath = null;

  /** Conf dictionary */
  protected final Properties properties;


  /**
   * Leaves filePath null and the properties empty; nothing is read until loadFile is called.
   */
  public ConfigurationFileReader () {
    this.properties = new Properties();
  }

  /** Creates a new instance of ConfigurationFileReader */
  public ConfigurationFileReader (File path) {
    this();
    // A null path gives an empty reader without any read attempt or warning.
    if( null != path ) {
      this.filePath = path;
      this.readFile();
    }
  }

  /** Return the dictionary of readed file
   * @return Dictionary with keys and values defined in the file, according to the
   * properties file syntax
   */
  public Dictionary dictionary() {
    return this.properties;
  }

  public String get(String key) {
      if (dictionary() == null) {
        return null;
      }
      // The cast fails with ClassCastException if a non-String value was put through dictionary().
      return (String)dictionary().get(key);
  }

  public void put(String key, String value) {
    if (dictionary() != null) {
       // Properties rejects a null key or value with NullPointerException.
       dictionary().put(key,value);
    }
  }

  public Enumeration getKeysEnumeration() {
    return dictionary().keys();
  }


  // Read the configuration file
  private void readFile() {
    loadFile(this.filePath);
  }

  /**
   * Loads Properties from file and replaces current data.
   * Read errors are logged, not thrown.
   */
  protected void loadFile(File aFile) {

    FileInputStream inputStream = null;

    try {
      // A null file throws NullPointerException here, which is not caught.
      if (aFile.exists()) {
        inputStream = new FileInputStream(aFile);

        try {
          // Clear Properties file and load data
          this.properties.clear();
          this.properties.load(inputStream);

        }
        finally {
          inputStream.close();
        }
      } else {
        // Missing file is only logged
        log.warn("Cannot find file" + this.filePath );
      }
    }
    catch(IOException e){
      // Read errors are only logged
      log.warn("Error while reading file " + this.filePath, e);
    }
  }


  /** Entry point to execute class directly
   * @param args Arguments
   */
  public static void main(String[] args) {
    Dictionary result = null;
    Enumeration myEnum = null;
    ConfigurationFileReader newReader = new ConfigurationFileReader( new File("C:\\Temp\\Test.conf"));
    result = newReader.dictionary();

    myEnum = result.keys();
    while (myEnum.hasMoreElements())
    {
        String key = (String)myEnum.nextElement();

        System.out.println(key + " = " + result.get(key));
    }

    System.out.println("RESULT :\n" + newReader.dictionary());
  }


}
