package ch.dunes.io;

/**
 * An object that can be written to and read from a byte array.
 */
public interface ByteArrayEncoding {

    /**
     * Number of bytes writeByte fills; callers size the target buffer with it.
     */
    int getEncodedByteSize();

    int readByte(byte[] source, int position);

    int writeByte(byte[] target, int position);
}
