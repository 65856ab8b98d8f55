/*
 * Unchecked wrapper that SSLCertManager uses to rethrow keystore, provider, certificate and I/O
 * failures, keeping the original cause.
 */
package ch.dunes.crypto;

public class SSLCertManagerException extends RuntimeException {

   private static final long serialVersionUID = -6858492305207223513L;

   public SSLCertManagerException(final String message) {
      super(message);
   }

   public SSLCertManagerException(final Throwable cause) {
      super(cause);
   }

   public SSLCertManagerException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
