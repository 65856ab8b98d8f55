package ch.dunes.io;

import java.io.IOException;

/**
 * The file is not an obfuscated file, or misses one of its entries.
 */
public class InvalidObfuscatedFileException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidObfuscatedFileException(String message) {
        super(message);
    }
}
