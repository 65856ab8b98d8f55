package ch.dunes.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * This is a helper class for string compression and encoding.
 */
public class IOUtils {

	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/**
	 * Only sizes the initial buffers; the streams grow as needed, so the result does not depend on
	 * it.
	 */
	private static final int AVERAGE_COMPRESSION_FACTOR = 2; // Just a "shoot from the hip"

	/**
	 * Compresses the specified byte array.
	 *
	 * @param rawData the byte array, not <code>null</code>
	 * @return the compressed byte array.
	 */
	public static byte[] compress(byte[] rawData) {
		assert rawData != null;

		ByteArrayOutputStream buf = new ByteArrayOutputStream(rawData.length / AVERAGE_COMPRESSION_FACTOR);
		try {
			compressInt(rawData, buf);
		} catch (IOException e) {
			assert false; // this should never happen!
			// ByteArrayOutputStream does not fail on writes, so any IOException here is turned
			// into an AssertionError.
			throw new AssertionError(e);
		}

		return buf.toByteArray();
	}

	private static void compressInt(byte[] rawData, ByteArrayOutputStream buf)
			throws IOException {
		OutputStream compressedOut = new GZIPOutputStream(buf);
                try {
                        compressedOut.write(rawData);
                } finally {
                        // Closing writes the GZIP trailer, so compress reads the buffer only after
                        // this method returns.
                        compressedOut.close();
                }
	}

	/**
	 * Copies until end of stream and closes neither stream.
	 */
	public static void copy(final InputStream input, final OutputStream output)
		throws IOException {
		byte[] buf = new byte[4096];
		int read;
		while ((read = input.read(buf)) != -1) {
			output.write(buf, 0, read);
		}
	}

	/**
	 * Decompresses the specified compressed byte array.
	 *
	 * @param comressedData the compressed byte array, not <code>null</code>
	 * @return the decompressed byte array.
	 */
	public static byte[] decompress(byte[] comressedData) {
		assert comressedData != null;

		ByteArrayInputStream buf = new ByteArrayInputStream(comressedData);
		try {
			return decompressInt(comressedData, buf);
		} catch (IOException e) {
			assert false; // this should never happen!
			// Corrupt or non-GZIP input makes GZIPInputStream throw an IOException, which surfaces
			// as an AssertionError.
			throw new AssertionError(e);
		}
	}

	private static byte[] decompressInt(byte[] comressedData,
		ByteArrayInputStream buf) throws IOException {
		// Starts at twice the input size and doubles whenever full, so read never gets a zero
		// length. For example, 100 compressed bytes start a 200-byte buffer that grows to 400, 800
		// and so on, and the result is trimmed to the bytes actually read.
		byte[] result = new byte[comressedData.length * AVERAGE_COMPRESSION_FACTOR];

		InputStream decompressedIn = new GZIPInputStream(buf);

                try {
                        int offset = 0;
                        int bytesRead = 0;
                        while ((bytesRead = decompressedIn.read(result, offset, result.length - offset)) != -1) {
                                offset += bytesRead;

                                if (offset == result.length) {
                                        result = Arrays.copyOf(result, result.length << 1);
                                }
                        }

                        result = Arrays.copyOf(result, offset);
                } finally {
                        decompressedIn.close();
                }

		return result;
	}

	/**
	 * Decodes the specified base64 encoded txt.
	 *
	 * @param base64Txt the base64 encoded txt
	 * @return the decoded data
	 */
	public static byte[] decode(String base64Txt) {
		// A line length of 0 means the encoded text has no line breaks.
		return new Base64(0).decode(base64Txt);
	}

	/**
	 * Encodes the specified data (which is usually already compressed) as base64 data.
	 *
	 * @param rawData the raw data must not be <code>null</code>.
	 * @return the base64 data.
	 */
	public static String encode(byte[] rawData) {
		return new Base64(0).encodeToString(rawData);
	}

	public static byte[] toUTF8Bytes(String txt) {
		assert txt != null;

		// newEncoder reports malformed input instead of replacing it, so an unpaired surrogate
		// throws IllegalArgumentException rather than being silently substituted.
		CharsetEncoder encoder = UTF8_CHARSET.newEncoder();
		ByteBuffer encoded;

		try {
			encoded = encoder.encode(CharBuffer.wrap(txt));
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException("The character sequence contains invalid code points!", e);
		}

		byte[] result = new byte[encoded.remaining()];
		encoded.get(result);
		return result;
	}

	public static String fromUTF8Bytes(byte[] utf8Bytes) {
		assert utf8Bytes != null;

		// Malformed UTF-8 is reported as IllegalArgumentException instead of being replaced with
		// substitution characters.
		CharsetDecoder decoder = UTF8_CHARSET.newDecoder();
		CharBuffer decoded;

		try {
			decoded = decoder.decode(ByteBuffer.wrap(utf8Bytes));
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException("The byte sequence contains invalid UTF-8 values!", e);
		}

		char[] result = new char[decoded.remaining()];
		decoded.get(result);
		return new String(result);
	}

}
