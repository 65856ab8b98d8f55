package ch.dunes.crypto;

import java.io.IOException;

/**
 * Where a KeyStoreManager keeps the bytes of its keystore.
 */
public interface KeyStoreDatasource {

   byte[] loadKeyStore() throws IOException;

   void saveKeyStore(byte[] data) throws IOException;

   boolean keyStoreExists();
}
