package ch.dunes.util.xml;

import ch.dunes.log.IgnoredException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Helper class to manage xml encoding problem
 * 
 *
 */
public class XmlEncodingHelper {

	/**
	 * Return false if the input string contains a character rejected by
	 * {@link #isValideXmlCharacter(int)}.
	 * 
	 * The string is checked char by char, so surrogate chars
	 * [#xD800-#xDFFF] are rejected.
	 * 
	 * @param value
	 *            the String to test
	 * @return true if every char of the string is in the accepted range
	 */
	public static boolean isValideXmlString(String value) {
		// Reads single UTF-16 units, so a valid supplementary character is rejected here, while
		// convertToValideXmlString keeps it.
		StringReader reader = new StringReader(value);
		try {
			int c = reader.read();
			while (c != -1) {
				if (!isValideXmlCharacter((char) c)) {
					return false;
				}
				c = reader.read();
			}
		} catch (IOException e) {
			IgnoredException.ignore(e);
			// break the method
			return true;
		}
		return true;
	}

	/**
	 * This method check if the given integer is a valide code point in XML:
	 * #x9, #xA, #xD, [#x20-#xD7FF], [#xE000-#xFFFD] or [#x10000-#x10FFFF].
	 * 
	 * @param c
	 * 
	 * @return true if it represent a char supported in XML, otherwise false
	 */
	public static boolean isValideXmlCharacter(int c) {

		// Examples: 0x0 and 0x1F are rejected, tab (0x9) is kept, 0xFFFE is rejected.
		if (c >= 0x0020 && c <= 0xD7FF) {
			return true;
		} else if (c == 0x9) {
			return true;
		} else if (c == 0xA) {
			return true;
		} else if (c == 0xD) {
			return true;
		} else if (c >= 0xE000 && c <= 0xFFFD) {
			return true;
		} else if (c >= 0x10000 && c <= 0x10FFFF) {
			return true;
		}
		return false;
	}

	/**
	 * Use with care, the problem is corrected only for the invalide xml
	 * character. Make sure to encode the given String according to your xml
	 * encoding. This method may change the content of your field
	 * 
	 * @param value
	 *            any string may contain an invalide character
	 * 
	 * @return a string which doesnt contain invalide xml characters.
	 */
	public static String convertToValideXmlString(String value) {
		StringReader reader = new StringReader(value);
		StringWriter writer = new StringWriter();
		int c;
		try {
			c = readCodePoint(reader);
			while (c != -1) {
				// Lone surrogates fall in 0xD800-0xDFFF and are dropped.
				if (isValideXmlCharacter(c)) {
					// toChars splits a supplementary code point back into its pair.
					writer.write(Character.toChars(c));
				}
				c = readCodePoint(reader);
			}
		} catch (IOException e) {
			IgnoredException.ignore(e);
		}
		return writer.getBuffer().toString();
	}

	/**
	 * This method will parse {@code value} on a char by char basis, and trying
	 * to check if the current char is valid or not. If so, the char is appended
	 * to the current {@code buffer} else it is ignored. Use with care, this is
	 * analogous to the
	 * {@link #convertToValideXmlString(String) convertToValideXmlString}
	 * method.
	 * 
	 * @param buffer
	 *            : the destination: A tag must have been opened
	 * @param value
	 *            : the data to be appended
	 */
	public static void appendValideCDATA(StringBuffer buffer, String value) {
		StringReader reader = new StringReader(value);
		StringWriter writer = new StringWriter();
		int c;
		try {
			c = readCodePoint(reader);
			while (c != -1) {
				if (isValideXmlCharacter(c)) {
					writer.write(Character.toChars(c));
				} else {
					// Printed in hex: vertical tab 0x0B prints as "b".
					System.err.println("Found invalide xml character : " + Integer.toString(c, 16));
				}
				c = readCodePoint(reader);
			}
		} catch (IOException e) {
			IgnoredException.ignore(e);
		}
		// Only the filtered text is appended; no CDATA markers are written here.
		buffer.append(writer.getBuffer());
	}

	/**
	 * Reads the next code point, a surrogate pair giving one character.
	 */
	private static int readCodePoint(StringReader reader) throws IOException {
		int c = reader.read();
		if (c != -1 && Character.isHighSurrogate((char) c)) {
			// If the next char is not a low surrogate, reset puts it back so the next call reads
			// it, and the lone high surrogate is returned by itself.
			reader.mark(1);
			int low = reader.read();
			if (low != -1 && Character.isLowSurrogate((char) low)) {
				return Character.toCodePoint((char) c, (char) low);
			}
			reader.reset();
		}
		return c;
	}
}
