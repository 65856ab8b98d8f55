package ch.dunes.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Common part of the obfuscated file managers: the reading of legacy content entries.
 */
public abstract class AbstractObfuscatedFileManager {

    /** Whether the written content is unicode (the "unicode" info property). */
    protected boolean writeUnicode = false;

    /** Whether the read content is unicode, set from the "unicode" info property. */
    protected boolean readUnicode = false;

    /**
     * Decodes a legacy content entry to the end of the stream: a character is two bytes, low byte first, when
     * readUnicode is true, one byte otherwise. When seed is not -1 each character is XOR-ed with it.
     */
    protected void read(Writer out, InputStream in, int seed) throws IOException {
        int c = readUnicode ? UnicodeHelper.readUnicode(in) : in.read();
        while (c != -1) {
            out.write(seed == -1 ? c : c ^ seed);
            c = readUnicode ? UnicodeHelper.readUnicode(in) : in.read();
        }
    }
}
