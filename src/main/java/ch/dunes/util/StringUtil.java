package ch.dunes.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for Strings
 */
public class StringUtil {
	static Logger log = LoggerFactory.getLogger(StringUtil.class);
	/** Encoding UTF-8. */
	public static final String ENCODING_UTF8 = "UTF-8";
	
	/**
	 * A regex class of single separators: colon, space, slash, underscore, dot, ampersand, hyphen
	 * and at sign. It is used both with split and to test one character at a time.
	 */
	private static String SEPARATOR = "[: /\\_\\.&\\-@]";
	
	private StringUtil() {
		throw new IllegalStateException("StringUtil cannot be instantiated.");
	}
	
	/**
	 * Remove html tag depending on the exceptions list.
	 * Example of input:
	 * 	exception = "a" and "table"
	 * 	<a href="tototo"></a>
	 * 	<strong></strong>
	 * Result:
	 * 	<a href="tototo"></a> remained
	 * 	<strong> deleted
	 * 	</strong> deleted
	 *  
	 * @param input string to be removed html tag
	 * @param exceptions list of the excepted html tag to not be removed.
	 * @return string without the tags that are not in the exceptions list.
	 */
	public static String removeHtmlTag(CharSequence input, CharSequence... exceptions) {

		// Looking for html tag
		Pattern htmlTagRegexp = Pattern.compile("</?[^0-9>][^>]*>");
		// A tag must not start with a digit or '>', so "a <5" and "<>" stay. A space is allowed,
		// so "a < b > c" loses "< b >".
		Matcher htmlTagMatcher = htmlTagRegexp.matcher(input);
		
		// With no exception names, every tag is removed.
		if (exceptions != null && exceptions.length > 0) {
			// Looking for exceptions
			StringBuilder exBuilder = new StringBuilder();
			exBuilder.append("(");
			// Names go into the regex as they are, apart from colons, so they must be written as
			// regex text.
			for (CharSequence exception : exceptions) {
				exBuilder.append(exception + "|");
			}
			// Turns the trailing '|' into ')': "a" and "table" give "(a|table)".
			exBuilder.replace(exBuilder.length() - 1, exBuilder.length(), ")");
			
			// The \b keeps "a" from matching "<abbr>". "<a href>" and "</a>" are kept.
			Pattern exceptionTagPattern = Pattern.compile("<[/\\s]*" + exBuilder.toString().replace(":", "\\:") + "\\b");
			
			// Create result out of input where we remove all tags that are found in the exception list.
			StringBuffer result = new StringBuffer();
			while (htmlTagMatcher.find()) {
				Matcher exceptionTagMatcher = exceptionTagPattern.matcher(htmlTagMatcher.group());
				// quoteReplacement stops '$' or '\' in a kept tag from being read as a group
				// reference.
				if (exceptionTagMatcher.find()) {
					// this tag is an an exception, we add it and do not remove it
					htmlTagMatcher.appendReplacement(result, Matcher.quoteReplacement(htmlTagMatcher.group()));
				} else {
					// this tag is not an exception, we replace it by Nothing
					htmlTagMatcher.appendReplacement(result, "");
				}
			}
			htmlTagMatcher.appendTail(result);
			
			return result.toString();
		} else {
			return htmlTagMatcher.replaceAll("");
		}
	}
	/**
	 * Find next '&' followed by a blank or '<' not followed by '/' or a lowercase letter. 
	 * Replace by '&amp; ' or by '&lt;'
	 * @param input Text to be cleaned up.
	 * @return cleaned up text.
	 */
	public static String cleanupTextContainingHtml(CharSequence input) {
		Pattern ampPattern = Pattern.compile("&[\\s]"); // find free ampersand
		Matcher ampMatcher = ampPattern.matcher(input);
		// The whitespace character is consumed: "a &\nb" becomes "a &amp; b".
		String output = ampMatcher.replaceAll("&amp; "); // change the found to &amp;
												  // no \\n in the replaced string because this will be merged with the
												  // following \\n of the input.

		Pattern ltPattern = Pattern.compile("<([^/a-z])"); // crap starting looking like an HTML tag
		Matcher ltMatcher = ltPattern.matcher(output);
		// "<B>" becomes "&lt;B>" and "a<3" becomes "a&lt;3". A '<' at the very end has no
		// following character and is left alone.
		output = ltMatcher.replaceAll("&lt;$1");
		return output;
	}

	/**
	 * Removes all html tags and attributes with the constraint that the listed tags can
	 * be used without restriction. This method is for removing tags and attributes from
	 * fields that contain otherwise HTML markup. This method is not meant to remove all
	 * HTML tags and attributes from HTML text. Use {@link #removeHtmlTag(CharSequence, CharSequence...)}
	 * for this purpose.
	 * 
	 * @param input  The html text to convert.
	 * 
	 * @return the original text with tags and attributes remooved.
	 */
	public static String toSecureHtml(CharSequence input) {
		if (input == null) {
			return null;
		} else if (input.length() == 0) {
			return "";
		}

		// Order matters: tags outside the list go first, then stray '&' and '<' are escaped, then
		// attributes are dropped from what remains. The allowed-tag check is case-sensitive, so
		// "<B>" is removed.
		String parsedInput = cleanupTextContainingHtml(removeHtmlTag(input, "strong", "b","i", "em", "br", "code"));
		// extract tags that have any attributes
		// that is everything that looks like a non-terminated tag
		Pattern removeAttributePattern = Pattern.compile("(<[a-zA-Z0-9:_-]+)(\\s+[^>]*?)(/?>)");
		// "<b class='x'>" becomes "<b>" and "<br />" becomes "<br/>". Closing tags never match.
		Matcher removeAttributeMatcher = removeAttributePattern.matcher(parsedInput);
		// now change all captured tags and remove attributes
		return removeAttributeMatcher.replaceAll("$1$3");
	}

	/**
	 * Java classes are usually named in camel case.
	 */
	public static String toClassCase(String value) {
		if (value == null) {
			return null;
		}
		return toCamelCase(value);
	}

	/**
	 * In Java field, variable and method names are written in camel case. Test classes
	 * also tend to be named in camel case.
	 */
	public static String toCamelCase(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		// "fooBar" and "foo-bar" both give "FooBar". Empty pieces are skipped.
		String[] words = toUnderscoreCase(value).toLowerCase().split(SEPARATOR);
		for (String w : words) {
			if (w.length() > 0) {
				result.append(w.substring(0, 1).toUpperCase());
				if (w.length() > 1) {
					result.append(w.substring(1).toLowerCase());
				}
			}
		}
		return result.toString();
	}

	/**
	 * Constants are written in uppercase with underscore separating words.
	 */
	public static String toConstantCase(String value) {
		if (value == null) {
			return null;
		}
		return toUnderscoreCase(value).toUpperCase();
	}

	/**
	 * Converting to capitalized first letters with space separating words. This is useful
	 * to convert a message key into a message.
	 */
	public static String toTitleCase(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer result = new StringBuffer(toUnderscoreCase(value));
		int index = result.indexOf("_");
		// Stops when no '_' is found or the first one is at position 0, so a leading underscore
		// leaves every underscore in place. "fooBar" gives "Foo Bar".
		while (index > 0) {
			result.replace(index, index + 1, " ");
			// index + 2 stays in range because toUnderscoreCase never ends in '_' unless the whole
			// result is "_".
			result.replace(index + 1, index + 2, result.substring(index + 1, index + 2).toUpperCase());
			index = result.indexOf("_");
		}
		if (result.length() > 0) {
			result.replace(0, 1, result.substring(0, 1).toUpperCase());
		}
		return result.toString();
	}

	/**
	 * Java methods, means first letter is lowercase.
	 */
	public static String toMethodCase(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer result = new StringBuffer(toCamelCase(value));
		if (result.length() > 0) {
			// "foo_bar" gives "FooBar", then "fooBar".
			result.replace(0, 1, result.substring(0, 1).toLowerCase());
		}
		return result.toString();
	}

	/**
	 * XML names are often like lower case with word separated by a minus sign.
	 */
	public static String toXmlCase(String value) {
		if (value == null) {
			return null;
		}
		return toUnderscoreCase(value).replace("_", "-");
	}

	/**
	 * Words separated by dots.
	 */
	public static String toPointCase(String value) {
		if (value == null) {
			return null;
		}
		return toUnderscoreCase(value).replace("_", ".");
	}

	/**
	 * Return the value with words separated by underscores. Uppercase letters are converted to
	 * lowercase.
	 */
	public static String toUnderscoreCase(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		char c;
		String lastChar = null;
		boolean lastCharIsASeparator = false;
		for (char character : value.toCharArray()) {
			c = character;
			// A run of separators collapses to one '_': "a. b" gives "a_b".
			if (String.valueOf(c).matches(SEPARATOR)) {
				if (lastCharIsASeparator) {
					continue;
				}
				c = '_';
				lastCharIsASeparator = true;
			} else {
				lastCharIsASeparator = false;
			}
			if (String.valueOf(c).matches("[A-Z]")) {
				// An '_' goes before an uppercase letter only after a character that is neither
				// uppercase nor '_'. "fooBar" gives "foo_bar", "a1B" gives "a1_b" and "HTTPServer"
				// gives "httpserver".
				if (lastChar != null && lastChar.matches("([^A-Z_])")) {
					result.append('_');
				}
			}
			result.append(c);
			lastChar = String.valueOf(c);
		}
		
		// delete trailing underscore, do not delete single underscore
		int lastIndex = result.length() - 1;
		// lastIndex > 0 keeps a lone "_". "foo." gives "foo".
		if (lastIndex > 0 && result.lastIndexOf("_") == lastIndex) {
			result.delete(lastIndex, (lastIndex + 1));
		}
		
		return result.toString().toLowerCase();
	}

	/**
	 * This method separate the string by string into vector  
	 */
	public static Vector<String> stringSeparateByString(String source, String separator){
		Vector<String> vector = new Vector<String>();
		// The separator is a set of delimiter characters, and empty tokens are dropped: ("a--b,c",
		// "-,") gives [a, b, c].
		StringTokenizer st = new StringTokenizer(source, separator);
		
		while (st.hasMoreTokens()) {
	       vector.add(st.nextToken());
		}
		return vector;
	}
	
	/**
	 * This method is helper function to generate 
	 * md5 Hash code from the String 
	 */
	public static String toMd5(String text){
		byte[] source;
		String result = null;
		
		if(text==null) return result;
		// getBytes() uses the platform default charset, so non-ASCII text can hash differently
		// between platforms.
		source = text.getBytes();

		try {
			MessageDigest msgDigest =  MessageDigest.getInstance( "MD5" );
			byte[] md5 = msgDigest.digest(source);
			result = ByteHelper.hex2stringLower(md5);
		} catch (NoSuchAlgorithmException e) {
		   log.error("MD5 converter not found.", e);
		   return null;
		}
		return result;
	}
	
	/**
	 * Return true if the String is null or has length 0.
	 */
	public static boolean isBlank(String value) {
		// Whitespace-only text is not blank here; hasText covers that case.
		return value == null || value.length() == 0;
	}
	
	/**
	 * Return true if the String is not null and contains non-whitespace characters.
	 */
	public static boolean hasText(String value) {
		return value != null && value.trim().length() != 0;
	}
	
	/**
	 * Return true if the char[] is null or has length 0.
	 */
	public static boolean isBlank(char[] value) {
		return value == null || value.length == 0;
	}
	
	/**
	 * Add blank character after the comma sign (,) if the comma is not followed by a
	 * blank character
	 */
	public static String addSpaceAfterComma( String value ){
		if (value == null) return null;
		// Limit -1 keeps trailing empty parts, so "a,b," gives "a, b, ".
		String[] array = value.split(",", -1);
		String result = array[0];
		for ( int i=1; i < array.length; i++){
			// Only a space counts: "a,\tb" gives "a, \tb".
			if(array[i].startsWith(" "))
				result = result.concat(",");
			else{
				result = result.concat(", ");
			}
			result = result.concat(array[i]);
		}
		return result;
	}
	
	/**
	 * Converts the string to a byte array in UTF-8 encoding.
	 * 
	 * @param str the string to convert
	 * @return a UTF-8 encoding byte array
	 */
	public static byte[] toUTF8Bytes(String str) {
		try {
			// Null in, null out. UTF-8 is always supported, so the catch is not expected to run.
			return str == null ? null : str.getBytes(ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedOperationException(e);
		}
	}
	
	/**
	 * Constructs a string from the UTF-8 encoded bytes
	 * 
	 * @param bytes byte array holding UTF-8 encoded string
	 * @return a new string
	 */
	public static String fromUTF8Bytes(byte[] bytes) {
		return bytes == null ? null : fromUTF8Bytes(bytes, 0, bytes.length);
	}
	
	/**
	 * Constructs a string from the UTF-8 encoded bytes.
	 * 
	 * @param bytes  byte array holding UTF-8 encoded string
	 * @param offset offset at which to start
	 * @param length length of bytes to use
	 * @return a new string
	 */
	public static String fromUTF8Bytes(byte[] bytes, int offset, int length) {
		try {
			return bytes == null ? null : new String(bytes, offset, length, ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedOperationException(e);
		}
	}
}
