/*
 * Checked exception type for keystore management failures; it only forwards an optional message
 * and cause to Exception's constructors.
 */
package ch.dunes.crypto;

@SuppressWarnings("nls")
public class KeyStoreManagerException extends Exception {

   public KeyStoreManagerException() {
   }

   public KeyStoreManagerException(final String message) {
      super(message);
   }

   public KeyStoreManagerException(final Exception exception) {
      super(exception);
   }

   public KeyStoreManagerException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
