/*
 * Formats byte arrays as hexadecimal text using commons-codec.
 */
package ch.dunes.util;

import org.apache.commons.codec.binary.Hex;

/**
 * Helpers for byte arrays.
 */
public class ByteHelper {

	private ByteHelper() {
	}

	public static String hex2stringLower(byte[] bytes) {
		// True selects lowercase, so {10, -1} gives "0aff".
		return Hex.encodeHexString(bytes, true);
	}
}
