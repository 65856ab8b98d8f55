package ch.dunes.io;

import ch.dunes.log.IgnoredException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Helpers for encoding and decoding integers, longs, strings and byte arrays in byte buffers.
 */
public class ByteArrayHelper {

    /**
     * the count of byte for a integer
     */
    public static final int INT_BYTE_COUNT = 4;
    /**
     * Size in bytes of an encoded long.
     */
    public static final int LONG_BYTE_COUNT = 8;
    public static final String STRING_CHAR_NAME = "us-ascii";
    /**
     * Both offsets equal INT_BYTE_COUNT, the 4-byte length prefix written before string and byte
     * array content.
     */
    public static final int STRING_OFFSET = 4;
    public static final int BYTE_ARRAY_OFFSET = 4;

    /**
     * Bits per byte, used as the shift step when splitting or joining values.
     */
    private static final int BYTE_LENGTH = 8;

    /**
     * Runs each encoding style 1000000 times and prints progress markers only; all results are
     * discarded.
     */
    public static void main(String[] args) {
        int testCount = 1000000;

        {
            System.out.println("First test");
            int i = 0;
            for (i = 0; i < testCount; i++) {
                int ret = 0;

                byte[] array = new byte[1024];
                writeInt(array, 0, 1451);
                writeLong(array, 4, 7777777777777777L);
                // The 34-char string takes 4 + 34 = 38 bytes, so the next int goes at 12 + 38 =
                // 50.
                int written = writeString(array, 12, "hello la terre !! ca va la vie ??!");
                writeInt(array, 12 + written, 7777);
                ret = readInt(array, 0);
                readLong(array, 4);
                StringInfo info = readString(array, 12);
                ret = readInt(array, 12 + info.length);
            }
        }

        {
            System.out.println("Second test");
            int i = 0;
            for (i = 0; i < testCount; i++) {

                List list = null;
                byte[] array = new byte[1024];
                list = new Vector(4);
                list.add(new Integer(1451));
                list.add(new Long(7777777777777777L));
                list.add("hello la terre !! ca va la vie ??!");
                list.add(new Integer(7777));
                write(array, 0, list);
                Class[] cls = {Integer.class, Long.class, String.class, Integer.class};
                read(array, 0, cls);
            }

        }

        System.out.println("Finish");

    }

    /**
     * Encode the given object in the array
     *
     * @param buffer where the bytes will be written
     * @param pos    the position in the buffer
     * @param list   the list of objects, actually only Int, Long and String are encoded
     * @return the length of the stream writen
     * @throws UnsupportedOperationException if an object is not an Integer, Long or String
     */
    public static int write(byte[] buffer, int pos, List list) throws UnsupportedOperationException {
        // Values are written back to back with no type tag, so read() needs the same classes in
        // the same order. Elements before an unsupported one are already in the buffer when the
        // exception is thrown, and a null element also throws.
        Iterator iterator = list.iterator();

        int wPos = pos;
        int len = 0;
        while (iterator.hasNext()) {
            Object o = iterator.next();
            int off = 0;
            if (o instanceof Integer) {
                off = writeInt(buffer, wPos, ((Integer) o).intValue());
            } else if (o instanceof Long) {
                off = writeLong(buffer, wPos, ((Long) o).longValue());
            } else if (o instanceof String) {
                off = writeString(buffer, wPos, (String) o);
            } else {
                throw new UnsupportedOperationException("Cannot encode class : " + o.getClass().getName());
            }
            len += off;
            wPos += off;
        }

        return len;
    }

    /**
     * Write the integer to the given buffer at the given position, least significant byte first
     * (little endian): byte pos holds bits 0-7, byte pos+3 holds bits 24-31.
     *
     * @param buffer the array of byte where the integer must be written
     * @param pos    the position into the buffer for starting wirte the integer
     * @param n      the integer to encode in the given buffer
     * @return the size in bytes of a integer
     * @throws IndexOutOfBoundsException if buffer.length < pos + 4
     */
    public static int writeInt(byte[] buffer, int pos, int n) {

        // Checked before any byte is written, so the buffer is untouched on failure.
        if (buffer.length < (pos + INT_BYTE_COUNT)) {
            throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing int at :" + pos);
        }
        for (int t = 0; t < INT_BYTE_COUNT; t++) {
            // The mask keeps exactly the selected 8 bits, so negative values need no special case:
            // -1 becomes FF FF FF FF, and 0x12345678 becomes 78 56 34 12.
            buffer[pos + t] = (byte) ((n >> (t * BYTE_LENGTH)) & 0xFF);
        }
        return INT_BYTE_COUNT;
    }

    /**
     * Write the long to the given buffer at the given position, least significant byte first
     * (little endian): byte pos holds bits 0-7, byte pos+7 holds bits 56-63.
     *
     * @param buffer the array of byte where the long must be written
     * @param pos    the position into the buffer for starting wirte the long
     * @param n      the long to encode in the given buffer
     * @return the size in bytes of a long
     * @throws IndexOutOfBoundsException if buffer.length < pos + 8
     */
    public static int writeLong(byte[] buffer, int pos, long n) {
        if (buffer.length < (pos + LONG_BYTE_COUNT)) {
            throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing long at :" + pos);
        }
        for (int t = 0; t < LONG_BYTE_COUNT; t++) {
            // The shift is done on the long itself, so shifts of 32 to 56 reach the upper bytes.
            buffer[pos + t] = (byte) ((n >> (t * BYTE_LENGTH)) & 0xFF);
        }
        return LONG_BYTE_COUNT;
    }

    /**
     * Encode the given string in a array of bytes, keeping the low byte of each char.
     * Errors (including a too small buffer) are ignored.
     *
     * @param buffer   where the bytes will be written
     * @param pos      the position in the buffer
     * @param aString the String to encode
     * @return the total lenght of the stream writen ( string length + integer). See writeInt.
     * @see ByteArrayHelper#writeInt(byte[], int, int)
     */
    public static int writeString(byte[] buffer, int pos, String aString) {
        int writen = 0;
        try {
            int strLen = aString.length();
            // The prefix holds the char count, which equals the byte count only because exactly
            // one byte is written per char.
            writen = INT_BYTE_COUNT + strLen;

            // This exception is caught below like any other, so a too small buffer still returns 4
            // + length with nothing written. A null string returns 0.
            if (buffer.length < (pos + writen)) {
                throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing String.length (" + writen + ") at :" + pos);
            }

            // write the sting length
            writeInt(buffer, pos, strLen);

            // write the string value
            aString.getBytes(0, aString.length(), buffer, pos + INT_BYTE_COUNT);
        }
        catch (Exception e) {
            IgnoredException.ignore("Error Encoding String", e);
        }
        return writen;
    }

    /**
     * Encode the given string in a array of bytes US-ASCII FORMAT
     *
     * @param buffer   where the bytes will be written
     * @param pos      the position in the buffer
     * @param aString the String to encode
     * @return the total lenght of the stream writen ( string length + integer). See writeInt.
     * @throws IndexOutOfBoundsException if buffer.length < pos + 4 + encoded length
     * @see ByteArrayHelper#writeInt(byte[], int, int)
     */
    public static int writeString1(byte[] buffer, int pos, String aString) {
        int writen = 0;
        try {
            // With US-ASCII, each char outside that set is encoded as '?', so the byte count still
            // matches the char count.
            byte[] content = aString.getBytes(STRING_CHAR_NAME);
            int strLen = content.length;
            writen = INT_BYTE_COUNT + strLen;

            // Unlike writeString, only UnsupportedEncodingException is caught, so this exception
            // reaches the caller.
            if (buffer.length < (pos + writen)) {
                throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing String.length (" + writen + ") at :" + pos);
            }

            // write the string length
            writeInt(buffer, pos, strLen);

            // write the string value
            System.arraycopy(content, 0, buffer, pos + INT_BYTE_COUNT, strLen);
        }
        catch (UnsupportedEncodingException e) {
            IgnoredException.ignore("Error Encoding String", e);
        }
        return writen;
    }

    /**
     * Encode the given byte array
     *
     * @param buffer     where the bytes will be written
     * @param pos        the position in the buffer
     * @param byteArray the byte array to encode
     * @return the total lenght of the stream writen ( array length + integer). See writeInt.
     * @throws IndexOutOfBoundsException if buffer.length < pos + 4 + byteArray.length
     * @see ByteArrayHelper#writeInt(byte[], int, int)
     */
    public static int writeByteArray(byte[] buffer, int pos, byte[] byteArray) {
        // An empty array writes only the 4-byte prefix and returns 4.
        int writen = 0;
        int strLen = byteArray.length;
        writen = INT_BYTE_COUNT + strLen;

        if (buffer.length < (pos + writen)) {
            throw new IndexOutOfBoundsException("buffer too small (" + buffer.length + ") for storing byte.length (" + writen + ") at :" + pos);
        }

        // write the array length
        writeInt(buffer, pos, strLen);

        // write the array value
        System.arraycopy(byteArray, 0, buffer, pos + INT_BYTE_COUNT, byteArray.length);

        return writen;
    }

    /**
     * No bounds check: fewer than 4 bytes after pos throws ArrayIndexOutOfBoundsException. The
     * 0xFF mask stops sign extension: bytes FF FF FF FF read back as -1.
     */
    public static int readInt(byte[] buffer, int pos) {
        int t = 0;
        int result = 0;
        for (t = 0; t < INT_BYTE_COUNT; t++) {
            result |= ((buffer[pos + t] & 0xFF) << (t * BYTE_LENGTH));
        }

        return result;
    }

    public static long readLong(byte[] buffer, int pos) {
        int t = 0;
        long result = 0;
        for (t = 0; t < LONG_BYTE_COUNT; t++) {
            // The mask must be a long (0xFFL): with an int operand, shifts of 32 and more wrap
            // around and bytes 4-7 would overwrite bits 0-31.
            result |= ((buffer[pos + t] & 0xFFL) << (t * BYTE_LENGTH));
        }

        return result;
    }

    //US-ASCII ENCODING
    public static StringInfo readString1(byte[] buffer, int pos) {
        String result = null;
        int len = 0;

        try {
            int readLen = readInt(buffer, pos);
            len = readLen + INT_BYTE_COUNT;
            result = new String(buffer, pos + INT_BYTE_COUNT, readLen, STRING_CHAR_NAME);
        }
        catch (UnsupportedEncodingException e) {
            IgnoredException.ignore("Error Decoding String", e);
        }

        return new StringInfo(len, result);
    }

    // each byte becomes a char with a zero high byte
    public static StringInfo readString(byte[] buffer, int pos) {
        // Decodes what writeString produced. If readInt fails, length is 0; if only the decoding
        // fails, length is already 4 + readLen and string is null.
        String result = null;
        int len = 0;

        try {
            int readLen = readInt(buffer, pos);
            len = readLen + INT_BYTE_COUNT;

            result = new String(buffer, 0, pos + INT_BYTE_COUNT, readLen);
        }
        catch (Exception e) {
            IgnoredException.ignore("Error Decoding String", e);
        }

        return new StringInfo(len, result);
    }

    /**
     * Nothing is caught: a negative or too large length prefix throws to the caller.
     */
    public static byte[] readByteArray(byte[] buffer, int pos) {
        byte[] result = null;

        int readLen = readInt(buffer, pos);

        result = new byte[readLen];
        System.arraycopy(buffer, pos + INT_BYTE_COUNT, result, 0, readLen);

        return result;
    }

    /**
     * Uses isAssignableFrom, so Object, Number, Comparable or Serializable also match the Integer
     * branch, which is checked first, and read 4 bytes.
     */
    public static ListInfo read(byte[] buffer, int pos, Class[] clazz) {

        int rPos = pos;
        int len = 0;

        Vector result = new Vector(clazz.length);

        for (int i = 0; i < clazz.length; i++) {
            int off = 0;
            Class c = clazz[i];
            if (c.isAssignableFrom(Integer.class)) {
                int ret = readInt(buffer, rPos);
                off = INT_BYTE_COUNT;
                result.add(new Integer(ret));
            } else if (c.isAssignableFrom(Long.class)) {
                long ret = readLong(buffer, rPos);
                off = LONG_BYTE_COUNT;
                result.add(new Long(ret));
            } else if (c.isAssignableFrom(String.class)) {
                StringInfo ret = readString(buffer, rPos);
                // String length is variable, so the offset comes from the decoded prefix rather
                // than a fixed size.
                off = ret.length;
                result.add(ret.string);
            } else {
                throw new UnsupportedOperationException("Cannot encode class : " + c.getName());
            }
            rPos += off;
            len += off;
        }
        return new ListInfo(len, result);
    }

    /**
     * Shows each byte as 8 chars, bit 0 first, 'X' for 1 and '_' for 0, between '|' separators:
     * the byte 0x05 gives "|X_X_____|".
     */
    public static String toStringBuffer(byte[] buffer, int pos, int len) {

        StringBuffer result = new StringBuffer("|");

        for (int i = pos; i < (pos + len); i++) {
            int t = 0;
            byte value = buffer[i];
            for (t = 0; t < BYTE_LENGTH; t++) {

                int bVal = (value >> t) & 0x01;
                if (bVal == 1) {
                    result.append('X');
                } else {
                    result.append('_');
                }
            }
            result.append('|');
        }

        return result.toString();
    }

    /**
     * length is the number of buffer bytes consumed, prefix included, not the string's char count.
     */
    public static class StringInfo {
        public String string;
        public int length;

        private StringInfo(int l, String s) {
            this.string = s;
            this.length = l;
        }
    }

    public static class ListInfo {

        public List list;
        public int length;

        private ListInfo(int l, List ls) {
            this.list = ls;
            this.length = l;
        }
    }

    /**
     * Closes neither stream. bufferSize must be at least 1: a zero-length read returns 0 and never
     * -1.
     */
    public static void fillOutputStream(InputStream input, OutputStream out, int bufferSize) throws IOException {
        byte[] buff = new byte[bufferSize];
        int len = input.read(buff);
        while (len != -1) {
            out.write(buff, 0, len);
            len = input.read(buff);
        }
    }


}
