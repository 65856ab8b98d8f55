package ch.dunes.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digest of a string, as lowercase hexadecimal.
 */
public class Md5 {

	private final String source;

	private String digest;

	public Md5(String source) {
		this.source = source;
	}

	public void processString() {
		digest = DigestUtils.md5Hex(StringUtil.toUTF8Bytes(source));
	}

	public String getStringDigest() {
		return digest;
	}
}
