package ch.dunes.util.maven;

import ch.dunes.log.IgnoredException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Util class for changing version of all maven pom.xml found in maven project
 * This tool only alter pom.xml file in any dependecy, project , parent elements
 * and the o11nVersion entry of properties elements.
 * If the version is found the file is rewritten with indentation.
 * Original file is overwritten.
 *
 */
public class PomVersionChanger {

	/**
	 * Version to switch from
	 */
	private String oldVersion;
	/**
	 * Version to switch to
	 */
	private String newVersion;
	/**
	 * Root directory where maven project sit
	 */
	private File rootDir;

	/**
	 * If it try the version change without applying on file
	 */
	private boolean tryIt = true;

	/**
	 * Transformation used to save the new file
	 */
	private Transformer transformer;

	/**
	 * Files rewritten during the last execute call. It is cleared at the start of each run, so the
	 * reported count covers one run only.
	 */
	private final Vector<File> treatedFile = new Vector<File>();

	/**
	 * Versions are compared by exact string equality with the text of the version elements, so
	 * surrounding whitespace or a different suffix prevents a match.
	 */
	public PomVersionChanger(String oldVersion, String newVersion) {
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
	}

	/**
	 * @return the newVersion
	 */
	public String getNewVersion() {
		return newVersion;
	}

	/**
	 * @return the oldVersion
	 */
	public String getOldVersion() {
		return oldVersion;
	}

	/**
	 * @param rootDir
	 *            the rootDir to set
	 */
	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	/**
	 * @return the rootDir
	 */
	public File getRootDir() {
		return rootDir;
	}

	/**
	 * @param tryIt
	 *            the tryIt to set
	 */
	public void setTryIt(boolean tryIt) {
		this.tryIt = tryIt;
	}

	/**
	 * @return the tryIt
	 */
	public boolean isTryIt() {
		return tryIt;
	}

	/**
	 * rootDir must be set first. With tryIt left at its default of true, matches are only printed
	 * and no file is written, so the count stays zero.
	 */
	public void execute() {
		treatedFile.clear();
		System.out.println("Applying changes on directory : " + rootDir.getAbsolutePath());
		checkAndChange(rootDir);

		System.out.println("Changed file count : " + treatedFile.size());
	}

	/**
	 * Lazy init of the transformer
	 */
	protected Transformer retriveTransformer() {
		// Created once and reused for every rewritten file. Output is indented, so a rewritten pom
		// has its whole layout reformatted, not just the version text.
		if (transformer == null) {
			try {
				TransformerFactory factory = TransformerFactory.newInstance();
				transformer = factory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Unable to create ransformer", e);
			}
		}
		return transformer;
	}

	/**
	 * Recursive visitor that call itself on directory and operate on maven
	 * files
	 *
	 * @param file
	 *            current file or directory
	 */
	private void checkAndChange(File file) {

		// Files directly in the root directory are handled too; only subdirectories go through the
		// hidden-name filter.
		File clildren[] = file.listFiles();
		for (File child : clildren) {
			if (child.isDirectory()) {

				// check directory
				if (matchMavenDirectory(child)) {
					// recurse
					checkAndChange(child);
				}
			} else {

				// check file
				if (matchMavenFile(child)) {

					computeMaventFile(child);
				}
			}
		}

	}

	/**
	 * Names starting with a dot, such as .git, are not descended into. Hidden files are still
	 * checked.
	 */
	private boolean matchMavenDirectory(File file) {
		// ignore hidden directory
		return !file.getName().startsWith(".");
	}

	/**
	 * Accepts e.g. pom.xml and pom-release.xml but not parent-pom.xml.
	 */
	private boolean matchMavenFile(File file) {
		// check name equal to pom**.xml
		return file.getName().startsWith("pom") & file.getName().endsWith(".xml");
	}

	private void computeMaventFile(File file) {
		DocumentBuilderFactory factoryBuilder = DocumentBuilderFactory.newInstance();
		InputStream in = null;
		try {
			// no external entities or DTDs are resolved
			factoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factoryBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			in = new FileInputStream(file);
			DocumentBuilder builder = factoryBuilder.newDocumentBuilder();
			// parse xml content
			Document xmlDocument = builder.parse(in);

			// The file is overwritten in place. When no version matched nothing is written, so
			// untouched poms keep their formatting.
			boolean needWrite = modifyPomDocument(file, xmlDocument);
			if (needWrite) {
				Source source = new DOMSource(xmlDocument);
				Result result = new StreamResult(file);
				// modify file on disk
				retriveTransformer().transform(source, result);
				treatedFile.add(file);
			}
		} catch (Exception ex) {
			// files that cannot be read, parsed or rewritten are skipped and reported
			System.out.println("Skipped file : " + file.getAbsolutePath() + " : " + ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					IgnoredException.ignore(e);
				}
			}
		}
	}

	/**
	 * really check and modify fileVersionElement in diffent maven entry :
	 * <ul>
	 * <li>dependency</li>
	 * <li>parent</li>
	 * <li>project</li>
	 * <li>properties (o11nVersion)</li>
	 * </ul>
	 *
	 * @return true if the file has to be rewritten
	 */
	private boolean modifyPomDocument(File currentFile, Document xmlDocument) {

		// Tag lookups search the whole document, so nested elements of the same name, e.g.
		// dependencies inside plugins, are included.
		int needWriting = 0;

		NodeList parentList = xmlDocument.getElementsByTagName("parent");
		for (int i = 0; i < parentList.getLength(); i++) {
			Element elm = (Element) parentList.item(i);

			if (findAndReplaceVerison(currentFile, elm, "version")) {
				needWriting++;
			}
		}

		// getElementsByTagName is recursive, so a project element also sees the version elements
		// inside its parent and dependencies. Whichever one still matches first in document order
		// is replaced in this pass.
		parentList = xmlDocument.getElementsByTagName("project");
		for (int i = 0; i < parentList.getLength(); i++) {
			Element elm = (Element) parentList.item(i);

			if (findAndReplaceVerison(currentFile, elm, "version")) {
				needWriting++;
			}
		}

		parentList = xmlDocument.getElementsByTagName("dependency");
		for (int i = 0; i < parentList.getLength(); i++) {
			Element elm = (Element) parentList.item(i);

			if (findAndReplaceVerison(currentFile, elm, "version")) {
				needWriting++;
			}
		}

		parentList = xmlDocument.getElementsByTagName("properties");
		for (int i = 0; i < parentList.getLength(); i++) {
			Element elm = (Element) parentList.item(i);

			if (findAndReplaceVerison(currentFile, elm, "o11nVersion")) {
				needWriting++;
			}
		}

		// if any entry set to be rewrited - the file will be rewrited
		return (needWriting > 0);
	}

	/**
	 * Try to find a version in element with given tag name.<br/>
	 * If a version is equal to the old version defined, the version is
	 * replace by the new one (only when not in test mode).
	 *
	 * @return true if the version was replaced
	 */
	private boolean findAndReplaceVerison(File currentFile, Element element, String elementName) {
		// Returns at the first matching descendant, so each call replaces at most one version.
		// Further matches under the same element are left for the other passes.
		NodeList parentList = element.getElementsByTagName(elementName);
		for (int i = 0; i < parentList.getLength(); i++) {
			Element versionElement = (Element) parentList.item(i);

			String value = versionElement.getTextContent();
			// check version
			if (value != null && value.equals(oldVersion)) {

				// test mode only reports the match
				if (tryIt) {
					System.out.println("(Test) Replacing version in element");
					// print node
					for (Node n = element; n != null; n = n.getParentNode()) {
						System.out.print("<" + n.getNodeName() + "> ");
					}
					System.out.println("");
					System.out.println("in file : " + currentFile.getAbsolutePath());
					// In test mode false is returned, so the file is never marked for rewriting.
					return false;
				} else {
					System.out.println(
							"(REAL) Replacing version in element '" + element.getNodeName() + "' in file : " + currentFile.getAbsolutePath());
					versionElement.setTextContent(newVersion);
					// File to rewrite
					return true;
				}
			}

		}
		return false;
	}

	public static void main(String[] args) {
		// Example run: replaces 4.1.1-SNAPSHOT with 6.0.0-SNAPSHOT below the directory two levels
		// up from the working directory, in test mode only.
		PomVersionChanger changer = new PomVersionChanger("4.1.1-SNAPSHOT", "6.0.0-SNAPSHOT");
		changer.setRootDir(new File("../.."));
		changer.setTryIt(true);
		changer.execute();

	}

}
