package ch.dunes.util.security;

import ch.dunes.util.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * Utils for generating of cryptographic resistant pseudo random values based on
 * the configured SecureRandom. Note that internally cached {@link SecureRandom}
 * is used that is thread safe.
 * </p>
 * 
 */
public class SecureRandomUtils {

    /** Hash algorithm used for {@link SecureRandom}. */
    private static final String ALGORITH_SECURE_RANDOM = "SHA1PRNG";

    /** Instance of secure random to use. */
    private static final SecureRandom sRandom;
    static {
        try {
            // A missing algorithm fails class initialization, leaving the class unusable.
            sRandom = SecureRandom.getInstance(ALGORITH_SECURE_RANDOM);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructor for SeureRandomUtil. This utility class should not have a
     * public or default constructor.
     */
    private SecureRandomUtils() {

        throw new IllegalStateException("StringUtil cannot be instantiated.");
    }

    /**
     * Return the current static instance for {@link SecureRandom}.
     */
    public static SecureRandom getSecureRandom() {
        // Returns the shared instance, not a copy.
        return sRandom;
    }

    /**
     * Generates a pseudo random int value.
     */
    public static int nextInt() {
        return sRandom.nextInt();
    }

    /**
     * Return an int pseudo random value. The value is in between 0 (inclusive)
     * and n (exclusive).
     */
    public static int nextInt(int n) {
        // n must be positive, otherwise SecureRandom throws IllegalArgumentException.
        return sRandom.nextInt(n);
    }

    /**
     * Generates a pseudo random long value.
     */
    public static long nextLong() {
        return sRandom.nextLong();
    }

    /**
     * Generate a String of length <b>length</b> which is not guaranteed to be
     * URL safe (may contains + and and / favor {@link #nextStringURLSafe(int)}
     * to generate an URL safe string).
     */
    public static String nextString(int length) {
        // Base64 yields 4 characters per 3 bytes. Length 10 uses 8 bytes, which encode to 11
        // characters plus one pad; the first 10 are kept, so padding never reaches the result.
        byte[] randomBytes = new byte[((length + 1) * 3) / 4];
        sRandom.nextBytes(randomBytes);
        return StringUtil.fromUTF8Bytes(Base64.encodeBase64(randomBytes, false, false), 0, length);
    }

    /**
     * Generate a String of length <b>length</b> of type base64 encoded, guaranteed
     * to be URL safe (not containing "+" and "/").
     */
    public static String nextStringURLSafe(int length) {
        // number of random bytes so that their base64 encoding has at least
        // the requested number of characters
        int len = length * 3 / 4;
        // In case the length is 4*n+1 then the  random byte length 
        // must be increased to produce enough characters
        if (length % 4 == 1) {
            // Length 5: 3 bytes give only 4 characters, 4 bytes give 6.
            len++;
        }
        byte[] randomBytes = new byte[len];
        sRandom.nextBytes(randomBytes);

        byte[] res = Base64.encodeBase64URLSafe(randomBytes);
        // Base64 output is ASCII, so byte count equals character count.
        return StringUtil.fromUTF8Bytes(res, 0, length);
    }

    /**
     * Generate a pseudo random byte array using {@link SecureRandom}.
     */
    public static void nextBytes(byte[] bytes) {
        sRandom.nextBytes(bytes);
    }

    /**
     * Generate a new pseudo random byte array with the given size using
     * {@link SecureRandom}.
     */
    public static byte[] nextBytes(int length) {
        byte[] bytes = new byte[length];
        nextBytes(bytes);
        return bytes;
    }
}
