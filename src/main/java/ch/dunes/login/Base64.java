package ch.dunes.login;

/**
 * Standard Base64 encoding, the encoded form being characters.
 */
public class Base64 {

    private Base64() {
    }

    public static char[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
