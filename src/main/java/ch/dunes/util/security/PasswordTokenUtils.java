package ch.dunes.util.security;

/**
 * Static methods to prefix/un-prefix password token. The token can be used as
 * a credential in substitution for the user password.
 * 
 * 
 */
public class PasswordTokenUtils {

    private static final String TOKEN_PREFIX = "T#";

    /**
     * Adds a "T#" prefix to the give session id token so that it looks like a
     * cred parameter password token.
     */
    public static String prepare(String sessionId) {

        return TOKEN_PREFIX + sessionId;
    }

    /**
     * Checks if the given credentials are a password or a session token.
     */
    public static boolean isPasswordCredentials(String credentials) {

        // null counts as a password, so extractSessionId returns null for it.
        return credentials == null || !credentials.startsWith(TOKEN_PREFIX);
    }

    /**
     * Return the session id extracted from the given credentials if they are
     * token or null otherwise.
     */
    public static String extractSessionId(String credentials) {

        // "T#abc" gives "abc"; "T#" alone gives an empty string.
        return isPasswordCredentials(credentials) ? null : credentials.substring(TOKEN_PREFIX.length());
    }

}
