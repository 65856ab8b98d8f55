package ch.dunes.util;

import ch.dunes.login.AbstractUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

import java.util.Random;

/**
 * Basic Token containing credentials, the username and its password.
 * <p>
 * Note: The password should be encrypted
 * </p>
 *
 */
public class UserToken extends AbstractUserToken implements IUsernamePasswordToken {

    /** user name used in the server. */
    private String uName = null;

    /** password in clear. */
    private char[] password = null;

    private static final long serialVersionUID = 2L;

    /**
     * Constructor to create a UserToken using char[] password.
     *
     * @param name
     *            - the username
     * @param psswd
     *            - should be encoded.
     */
    public UserToken(final String name, final char[] psswd) {
        this.uName = name;
        // The array is stored by reference, not copied. A null password stays null here.
        this.password = psswd;
    }

    /**
     * Constructor to create a UserToken.
     *
     * @param name
     *            - the username
     * @param psswd
     *            - should be encoded.
     */
    public UserToken(final String name, final String psswd) {
        this.uName = name;
        if (psswd != null) {
            this.password = psswd.toCharArray();
        } else {
            // A null String password becomes an empty array, so tokens built this way never hold a
            // null password.
            this.password = new char[0];
        }
    }

    /**
     * Get the user name of the UserToken.
     *
     * @return userName
     */
    public String getUserName() {
        return uName;
    }

    /**
     * Get the password.
     *
     * @return the password
     */
    @Override
    public char[] getPassword() {
        return password;
    }

    /**
     * Encode the password to another string (the encoded password should not be the same as the plain
     * password).
     *
     * @param pwd
     *            Password to encode.
     * @return String containing the encoded password
     */
    @Deprecated
    public static String encodePassword(final String pwd) {
        if (pwd == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        Random rnd = new Random(System.currentTimeMillis());
        // Output is a length prefix followed by at least 32 hex pairs. Positions past the end of
        // the password are filled with random values from 0 to 99.
        int realMax = pwd.length();
        int nbDigits = realMax;
        if (nbDigits < 32) {
            nbDigits = 32;
        }

        // keep info on password length, max 999 char or until 999 random could
        // be padded in the password
        if (realMax < 10) {
            result.append("00" + realMax);
        } else if (nbDigits < 100) {
            result.append("0" + realMax);
        } else {
            result.append(realMax);
        }

        int value = 0;
        String toAdd;

        for (int i = 0; i < nbDigits; i++) {
            value = 0;
            if (i < pwd.length()) {
                value = pwd.charAt(i);
                if (value > 0xFF) {
                    throw new IllegalArgumentException("Only Latin-1 characters can be encoded");
                }
            } else {
                value = Math.abs(rnd.nextInt() % 100);
            }
            // Each byte is (char + index) & 0xFF written as two hex digits. Example: 'd' (0x64) at
            // index 1 gives "65". For "admin" the output is 3 + 64 = 67 characters.
            toAdd = Integer.toHexString((value + i) & 0xFF);
            while (toAdd.length() < 2) {
                toAdd = "0" + toAdd;
            }
            result.append(toAdd);
        }

        return result.toString();
    }

    /**
     * decode a encoded password.
     *
     * @param pwd
     *            Password to decode.
     * @return String containing the decoded password
     */
    @Deprecated
    public static String decodePassword(final String pwd) {
        if (pwd == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        // Input shorter than 32 characters is rejected.
        if (pwd.length() < 32) {
            throw new IllegalArgumentException("String too short !");
        }

        int pos = 3;
        // The first three characters give the character count. Each following pair is decoded by
        // subtracting its index, mirroring encodePassword.
        String cnt = pwd.substring(0, 3);
        int i = 0;
        int nbChar = Integer.parseInt(cnt);

        for (i = 0; i < nbChar; i++) {
            String val = pwd.substring(pos, pos + 2);
            int intVal = Integer.parseInt(val, 16);
            intVal = (intVal - i) & 0xFF;
            char c = (char) intVal;
            result.append(c);

            if (pos >= pwd.length()) {
                break;
            }
            pos += 2;
        }

        return result.toString();
    }

    /**
     * Compare 2 passwords encoded or not.
     *
     * @param pa
     *            - password a
     * @param pb
     *            - password b
     *
     * @return boolean true = same password, false = password is different
     */
    public static boolean samePassword(final char[] pa, final char[] pb) {
        // pa and pb = null ; pa and pb = not null ; pa = null and pb = not null
        boolean result = true;
        // Two nulls are equal, exactly one null is not equal, and otherwise the lengths and then
        // every char must match.
        if (!((pa == null) || (pb == null))) {
            // at this point, none are null

            // check length, then check every char;
            if (pa.length == pb.length) {
                for (int i = 0; i < pa.length; i++) {
                    if (pa[i] != pb[i]) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        } else if ((pa == null) && (pb == null)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Check if the userToken is actually the same user.
     *
     * @param user
     *            User Token for the current user.
     *
     * @return boolean True = is the same user, false = user string is different and/or the password is different
     */
    public boolean sameUser(final UserToken user) {
        boolean ok = false;
        String thisUserName = this.getUserName();
        // A null user argument throws NullPointerException.
        String otherUserName = user.getUserName();
        // User names are compared ignoring case. If either name is null the users never match.
        if ((thisUserName != null) && (otherUserName != null)) {
            ok = thisUserName.equalsIgnoreCase(otherUserName);
        }

        if (ok) {
            if ((this.getPassword() != null) && (user.getPassword() != null)) {
                ok = samePassword(this.getPassword(), user.getPassword());
            } else if (this.getPassword() == null && user.getPassword() == null){
                // both null passwords are considered equal
                ok = true;
            } else {
                 ok = false;
            }
        }
        return ok;
    }

    /**
     * Display the credential.
     *
     * @return String
     */
    @Override
    public String toString() {
        return super.toString() + " user : " + this.uName;
    }

    public static void main(final String[] args) {
        System.out.println(encodePassword("admin"));
    }

    @Override
    public Object getCredentials() {
        // Returns the same array that getPassword() returns, not a copy.
        return password;
    }

    @Override
    public Object getPrincipal() {
        return uName;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<token>");
        // String.valueOf turns a null user name into "null". The name is escaped so it cannot end
        // the quoted attribute.
        sb.append("<principal v='" + escapeXmlAttribute(String.valueOf(this.getUserName())) + "'>");
        sb.append("</principal>");
        sb.append("<password v='" + PasswordEncryptor.encrypt(credentialsToString(this.getPassword())) + "'>");
        sb.append("</password>");
        sb.append("</token>");
        return sb.toString();
    }

    /** Escape the characters that would break a quoted XML attribute value. */
    private static String escapeXmlAttribute(final String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    private String credentialsToString(final Object credentials) {
        // A null credential becomes an empty string before encryption.
        if (credentials == null) {
            return "";
        } else if (credentials instanceof String) {
            return (String) credentials;
        } else if (credentials instanceof char[]) {
            return new String((char[]) credentials);
        } else if (credentials instanceof IUsernamePasswordToken) {
            return new String(((IUsernamePasswordToken) credentials).getPassword());
        } else {
            throw new IllegalArgumentException("Unexpected token credentials type encountered: " + credentials.getClass());
        }
    }
}
