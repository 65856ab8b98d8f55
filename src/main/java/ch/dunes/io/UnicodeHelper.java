/*
 * Helpers for 16-bit values: they read and write one as two little-endian bytes, and turn a string
 * into four hex digits per char and back. hasSpecialCharacters flags text that contains CDATA
 * markers or that XmlEncodingHelper does not accept.
 */
package ch.dunes.io;

import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UnicodeHelper {

    public static int readUnicode(InputStream in) throws IOException {
        int a = in.read();
        if (a == -1) {
            return -1;
        }
        int b = in.read();
        if (b == -1) {
            return -1;
        }
        // Low byte first: 0x41 then 0x00 gives 0x0041. It returns -1 if the stream ends before
        // either byte, so an odd trailing byte is dropped.
        return ((a & 0xff) | ((b & 0xff) << 8));
    }

    public static void writeUnicode(OutputStream out, int value) throws IOException {
        // Writes 0x1234 as 0x34 then 0x12; bits above the low 16 are discarded.
        out.write(((value >>> 0) & 0xff));
        out.write(((value >>> 8) & 0xff));
    }

    public static String encodeString(String source) {
        if (source == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(source.length() * 4);
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // Lowercase hex padded to four digits: 'A' gives "0041" and 'é' gives "00e9".
            String hexval = Integer.toString(c, 16);
            for (int j = 0; j < 4 - hexval.length(); j++) {
                buffer.append("0");
            }

            buffer.append(hexval);
        }
        return buffer.toString();
    }

    public static String decodeString(String source) throws IOException {
        if (source == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(source.length() / 4 + 1);
        // A trailing group shorter than four is skipped, so "00410" decodes to "A"; non-hex digits
        // throw NumberFormatException.
        for (int i = 0; i <= source.length() - 4; i += 4) {
            String base = source.substring(i, i + 4);
            char ch1 = (char) Integer.parseInt(base, 16);
            buffer.append(ch1);
        }
        return buffer.toString();
    }

    public static boolean hasSpecialCharacters(String source) {
        if (source == null) {
            return false;
        }
        // CDATA start or end markers count as special before the validity check is even reached.
        if (source.indexOf("<![CDATA[") != -1) {
            return true;
        }

        if (source.indexOf("]]>") != -1) {
            return true;
        }

        if (XmlEncodingHelper.isValideXmlString(source)) {
            return false;
        }
        return true;
    }

    /**
     * Demo round trip of a CDATA-wrapped string through encodeString and decodeString.
     */
    public static void main(String[] args) {
        try {
            String input = "<![CDATA[àя]]>";
            System.out.println("BEFORE : " + input);
            String out = encodeString(input);
            System.out.println("TEST : " + out);

            String result = decodeString(out);
            System.out.println("RESULT : " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
