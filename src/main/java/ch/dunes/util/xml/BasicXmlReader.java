package ch.dunes.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * basic functionality of a xml reader using SAX Parser. Inheritors of this
 * class must implement the following methods: preProcessDocument,
 * processStartElement, processEndElement, postProcessDocument
 * 
 *
 */
public abstract class BasicXmlReader implements ContentHandler {

	/** The parser we run */
	protected XMLReader parser = null;

	/** the input to read from */
	protected InputSource input = null;

	/**
	 * Hidden folder under the user home checked first by getOveridePath.
	 */
	private static final String dunesPathName = ".vmware";

	/**
	 * Save the last exception.
	 */
	private Exception error;

	/**
	 * Reads the xml file.
	 * 
	 * 
	 * @param path
	 *            path to the xml file
	 * @return 0 if all looked out, -1 in case of any problem
	 */
	public int parseWithPath(String path) {

		// Cleared first so hasError reflects only this call; exceptions are stored here and -1 is
		// returned instead of throwing.
		error = null;
		File over = new File(path);
		try {

			loadByPath(over.getAbsolutePath());

			return 0;

		} catch (Exception e) {

			error = e;

			return -1;

		}

	}

	/**
	 * Reads the xml file.
	 * 
	 * 
	 * @param resourceName
	 *            what file to look for. ( first place )
	 * @return 0 if all looked out, -1 in case of any problem
	 */
	public int parseWithName(String resourceName) {

		error = null;
		// first try to find out, if there is a file in the users home
		File over = getOveridePath(resourceName);

		try {

			if (over != null) {

				loadByPath(over.getAbsolutePath());

			} else {
				loadByResource(resourceName);
			}

			return 0;

		} catch (Exception e) {

			error = e;

			return -1;

		}

	}

	/**
	 * Reads the xml file from the classpath resource $(resourceName).
	 * 
	 * 
	 * @param resourceName
	 *            what to search for.
	 * @return 0 if all looked out, -1 in case of any problem
	 */
	public int parseWithResource(String resourceName) {

		error = null;
		try {

			loadByResource(resourceName);

			return 0;

		} catch (Exception e) {

			error = e;

			return -1;

		}

	}

	/**
	 * Reads the xml file from the inputsource.
	 * 
	 * @param in
	 *            non null input source.
	 * @param encoding
	 *            specify encoding.
	 * 
	 * @return 0 if succeeded -1 to sport a failure.
	 */
	public int parseFromInputStream(InputStream in, String encoding) {

		error = null;
		try {

			loadByStream(in, encoding);

			return 0;

		} catch (Exception e) {

			error = e;

			return -1;

		}

	}

	/**
	 * Reads the xml file from content string value.
	 * 
	 * @param content
	 *            the contents to parse in.
	 * 
	 * @return 0 if all looked out, -1 in case of any problem
	 */
	public int parseWithContent(String content) {

		error = null;
		try {

			loadByContent(content);

			return 0;

		} catch (Exception e) {

			error = e;

			return -1;

		}

	}

	/**
	 * @return true when error occurs
	 */
	public boolean hasError() {

		return error != null;

	}

	/**
	 * Gets the last error.
	 * 
	 * 
	 * @return error as exception if any.
	 */
	public Exception getError() {

		return error;

	}

	/**
	 * The Over path means the path in the users home directory. Going just one
	 * level deep. The user has to have a folder named ".vmware". Falls back to
	 * the current directory.
	 */
	public static File getOveridePath(String resourceName) {

		// For "a.xml": first <user.home>/.vmware/a.xml, then ./a.xml relative to the working
		// directory.
		String ext = File.separator + dunesPathName + File.separator + resourceName;
		String path = System.getProperty("user.home") + ext;
		File file = new File(path);
		if (!file.exists()) {

			file = new File("." + File.separator + resourceName);

			System.out.println("Searching file at : " + file.getAbsolutePath());
			if (!file.exists()) {

				return null;

			}

		}

		return file;

	}

	/**
	 * Turns off resolution of external entities on the given reader, ignoring
	 * features the parser does not know.
	 */
	private static void disableExternalEntities(XMLReader reader) {

		// Features the parser rejects are skipped, so such a parser keeps its own default for
		// them.
		String[] features = { "http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities" };
		for (String feature : features) {
			try {
				reader.setFeature(feature, false);
			} catch (SAXException e) {
				// feature not supported by this parser, keep its default
			}
		}

	}

	/**
	 * Loads contents by resource.
	 * 
	 * @param resourceName
	 *            the name of the resource to load from
	 */
	private void loadByResource(String resourceName) throws FileNotFoundException, SAXException, IOException {

		// getClass() resolves relative to the subclass's package; a missing resource yields a null
		// stream.
		InputStream stream = getClass().getResourceAsStream(resourceName);

		parser = XMLReaderFactory.createXMLReader();

		// Set before parse so that it applies to this document.
		disableExternalEntities(parser);

		parser.setContentHandler(this);

		input = new InputSource(stream);

		parser.parse(input);

	}

	/**
	 * Loads contents by file
	 * 
	 * @param path
	 *            the file path to parse in.
	 */
	public void loadByPath(String path) throws FileNotFoundException, SAXException, IOException {

		// A fresh parser per load; parser and input are replaced on each call, so one instance
		// handles one parse at a time.
		parser = XMLReaderFactory.createXMLReader();

		disableExternalEntities(parser);

		parser.setContentHandler(this);

		// A character stream is read with the platform default charset; the encoding in the XML
		// declaration is not used to decode it.
		input = new InputSource(new FileReader(path));

		parser.parse(input);

	}

	/**
	 * Loads contents by string
	 * 
	 * @param content
	 *            the contents to parse in.
	 */
	public void loadByContent(String content) throws SAXException, IOException {

		parser = XMLReaderFactory.createXMLReader();

		disableExternalEntities(parser);

		parser.setContentHandler(this);

		input = new InputSource(new StringReader(content));

		parser.parse(input);

	}

	/**
	 * Loads contents from stream and specified encoding
	 * 
	 * @param in
	 *            stream.
	 * @param encoding
	 *            specified encoding.
	 */
	public void loadByStream(InputStream in, String encoding) throws SAXException, IOException {

		parser = XMLReaderFactory.createXMLReader();

		disableExternalEntities(parser);

		parser.setContentHandler(this);

		// A byte stream lets the parser detect the encoding from the document; a non-null encoding
		// overrides that.
		input = new InputSource(in);

		if (encoding != null) {

			input.setEncoding(encoding);

		}

		parser.parse(input);

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */

	public void characters(char[] ch, int start, int length) throws SAXException {

		// not handled at the moment;

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */

	public void endDocument() throws SAXException {

		postProcessDocument();

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */

	public void startDocument() throws SAXException {

		preProcessDocument();

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */

	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Subclasses receive only the local name; uri and qName are dropped.
		processEndElement(localName);

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// Same here: only the local name and attributes are passed on.
		processStartElement(localName, attributes);

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */

	public void endPrefixMapping(String prefix) throws SAXException {

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String,
	 *      java.lang.String)
	 */

	public void processingInstruction(String target, String data) throws SAXException {

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */

	public void setDocumentLocator(Locator locator) {

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */

	public void skippedEntity(String name) throws SAXException {

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * 
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String,
	 *      java.lang.String)
	 */

	public void startPrefixMapping(String prefix, String uri) throws SAXException {

	}

	/**
	 * will be called before a start element is called to handle. <br>
	 * 
	 * 
	 * @param localName
	 *            which XML tag
	 * @param a
	 *            vetorator onto attribs.
	 */
	protected abstract void processStartElement(String localName, Attributes a) throws SAXException;

	/**
	 * will be called in case of element end is encountered.
	 * 
	 * @param localName
	 *            which XML tag
	 */
	protected abstract void processEndElement(String localName) throws SAXException;

	/**
	 * will be called in case of document end is encountered
	 */
	protected abstract void postProcessDocument() throws SAXException;

	/**
	 * will be called in case of start document.
	 */
	protected abstract void preProcessDocument() throws SAXException;

}
