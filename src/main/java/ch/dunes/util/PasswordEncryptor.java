/*
 * Encrypts and decrypts short strings with AES in CBC mode and PKCS7 padding, carrying ciphertext
 * as Base64 text. encrypt and decrypt both build their cipher through getCipher, which takes its
 * key material from assureKeyExists. That material is a static cached array of 16 IV bytes
 * followed by the AES key, read from the file named by VSOPathConstants or, when reading fails,
 * generated and written there. The IV comes from this stored material, not from the ciphertext, so
 * a string decrypts only with the key file that encrypted it.
 */
package ch.dunes.util;

import ch.dunes.login.Base64;
import ch.dunes.util.security.SecureRandomUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses a local security key to encrypt text like database password.
 *
 * @see #encrypt(String text)
 * @see #decrypt(String text)
 * @see #reload()
 */
public class PasswordEncryptor
{
    private static final Logger log = LoggerFactory.getLogger(PasswordEncryptor.class);

    /**
     * Leading bytes of the key material that serve as the CBC IV; also the AES block size.
     */
    private static final int IV_LENGTH = 16;
    private static final int AES_BIT_LENGTH = 256;

    /**
     * Cached key material shared by all calls; assigned only under the class lock in
     * assureKeyExists and reload.
     */
    private static byte[] keyBytes;

    private PasswordEncryptor()
    {
        throw new UnsupportedOperationException("No instances allowed");
    }

    /**
     * Produces 16 random IV bytes followed by a 256-bit, 32-byte AES key, 48 bytes in all, in the
     * layout getCipher splits apart.
     */
    private static byte[] generateKey()
    {
        CipherKeyGenerator ckg = new CipherKeyGenerator();
        ckg.init(new KeyGenerationParameters(SecureRandomUtils.getSecureRandom(), AES_BIT_LENGTH));
        byte[] encodedKey = ckg.generateKey();
        byte[] ivData = SecureRandomUtils.nextBytes(IV_LENGTH);

        byte[] bytes = new byte[IV_LENGTH + encodedKey.length];
        System.arraycopy(ivData, 0, bytes, 0, IV_LENGTH);
        System.arraycopy(encodedKey, 0, bytes, IV_LENGTH, encodedKey.length);

        return bytes;
    }

    public static String encrypt(String plainText)
    {
        final BufferedBlockCipher cipher = getCipher(true);

        final byte[] plainTextBytes = StringUtil.toUTF8Bytes(plainText);

        // Sized by getOutputSize so padding fits; 5 plaintext bytes pad to one 16-byte block,
        // which Base64 turns into 24 characters.
        byte[] cipherText = new byte[cipher.getOutputSize(plainTextBytes.length)];
        int outputLen = cipher.processBytes(plainTextBytes, 0, plainTextBytes.length, cipherText, 0);
        try
        {
            // doFinal writes the padded last block; outputLen then holds the exact ciphertext
            // length used to trim the buffer.
            outputLen += cipher.doFinal(cipherText, outputLen);
        }
        catch (CryptoException ce)
        {
            throw new RuntimeException(ce);
        }

        // return String based on the amount of modified data
        return new String(Base64.encode(Arrays.copyOfRange(cipherText, 0, outputLen)));
    } // encrypt

    public static String decrypt(String encrText)
    {
        byte[] encrTextBytes = Base64.decode(encrText);

        final BufferedBlockCipher cipher = getCipher(false);

        // getOutputSize is an upper bound here; doFinal removes the padding, so only outputLenRes
        // bytes become text below.
        byte[] deCipherText = new byte[cipher.getOutputSize(encrTextBytes.length)];
        int outputLenRes = cipher.processBytes(encrTextBytes, 0, encrTextBytes.length, deCipherText, 0);
        try
        {
            outputLenRes += cipher.doFinal(deCipherText, outputLenRes);
        }
        catch (CryptoException ce)
        {
            throw new RuntimeException(ce);
        }

        try
        {
            return new String(deCipherText, 0, outputLenRes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * A new cipher is built per call, so calls share only the key material and no cipher state.
     */
    private static BufferedBlockCipher getCipher(boolean forEncryption)
    {
        byte[] key = assureKeyExists();

        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()),
                new PKCS7Padding());
        // Bytes after the first 16 form the AES key and the first 16 the IV, so a key file must
        // hold 16 IV bytes followed by a key of a valid AES length.
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key, IV_LENGTH, key.length - IV_LENGTH), key, 0, IV_LENGTH));
        return cipher;
    }

    private synchronized static byte[] assureKeyExists()
    {
        // Material shorter than 10 bytes counts as absent, so such a file is overwritten with a
        // new key, and strings encrypted earlier can no longer be decrypted.
        if (keyBytes == null || keyBytes.length < 10)
        {
            keyBytes = readKey();
            if (keyBytes == null || keyBytes.length < 10)
            {
                log.info("Generating new key");
                byte[] local = generateKey();
                writeKey(local);
                keyBytes = local;
            }
        }
        return keyBytes;
    }

    private static byte[] readKey()
    {
        final String fileName = VSOPathConstants.getPasswordEncryptorFileName();
        try
        {
            final byte[] local = FileUtils.readFileToByteArray(new File(fileName));
            log.info("Key was read from " + fileName);
            return local;
        }
        catch (IOException e)
        {
            // Any read failure, including a missing file, yields null and leads to generating a
            // key.
            return null;
        }
    }

    /**
     * Replaces any existing file; on failure a RuntimeException names the absolute path and
     * keyBytes stays unset.
     */
    private static void writeKey(byte[] local)
    {
        final String filename = VSOPathConstants.getPasswordEncryptorFileName();
        String cFilename = filename;
        try
        {
            File file = new File(filename);
            cFilename = file.getAbsolutePath();
            FileUtils.writeByteArrayToFile(file, local);
            log.info("New key was generated and stored to " + cFilename);
        }
        catch (IOException e)
        {
            throw new RuntimeException("cannot store encryption key " + cFilename + " (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Drops the cached key so that it is read again (or generated) on next use.
     */
    public static synchronized void reload()
    {
        // Only the cache is cleared; the next encrypt or decrypt rereads the file, or generates
        // and stores a new key if it is gone.
        keyBytes = null;
    }
}
