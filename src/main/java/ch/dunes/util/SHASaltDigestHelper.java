package ch.dunes.util;

import ch.dunes.login.Base64;
import ch.dunes.util.security.SecureRandomUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SHA512 salted digest helper class.
 */
public class SHASaltDigestHelper {
	private static final Logger log = LoggerFactory.getLogger(SHASaltDigestHelper.class);

	public final static char SEPARATOR = ':';
	/**
	 * Stored form: TYPE + Base64(salt) + SEPARATOR + Base64(SHA-512 of the UTF-8 password followed
	 * by the salt). The colon inside TYPE is not the separator.
	 */
	public final static String TYPE = "SHA512WithSalt:";

	/**
	 * length of salt in bytes. Increase this to a hard value for greater randomness and
	 * security, at the cost of possibly slowing the algorithm a little.
	 */
	private final static int SEED_LENGTH = 9;

	private SHASaltDigestHelper() {
		throw new UnsupportedOperationException("No instances allowed");
	}

	public static String digest(String password) {
		// Nine random bytes encode to 12 Base64 characters with no padding.
		return digest(password, SecureRandomUtils.nextBytes(SEED_LENGTH));
	}

	/**
	 * Computes the salted digest of the password.
	 * 
	 * @param password
	 * @param salt
	 * @return the new hash for this password
	 */
	private static String digest(String password, byte[] salt) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-512");
			// Password first, then salt. check recomputes in this order, so the order must not
			// change.
			md.update(StringUtil.toUTF8Bytes(password));
			if (salt != null) { md.update(salt); }
			byte[] digest = md.digest();

			StringBuffer buf = new StringBuffer();
			buf.append(TYPE);
			if (salt != null) {
				buf.append(Base64.encode(salt));
				buf.append(SEPARATOR);
			}
			buf.append(Base64.encode(digest));

			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Checks the password against the digest.
	 * 
	 * @param password the password to compare to the expected value
	 * @param digest the digest returned by the digest method
	 * @return true of false depending on whether the digest is valid for this password.
	 */
	public static boolean check(String password, String digest) {
		// if this isn't the expected type, return false;
		if (!digest.startsWith(TYPE)) { return false; }

		// The search starts past TYPE to skip its own colon. -1 means there is no salt part, and
		// the recompute is unsalted.
		int sepPos = digest.indexOf(SEPARATOR, TYPE.length() + 1);

		byte[] salt = sepPos <= 0 ? null : Base64.decode(digest.substring(TYPE.length(), sepPos));

		String newDigest = digest(password, salt);
		// Equal only when the same password and salt reproduce the stored text exactly.
		return digest.equals(newDigest);
	}

}
