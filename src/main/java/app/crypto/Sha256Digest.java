/*
 * SHA256 digest, keyed when a key is given; the no-argument form passes null.
 */
package app.crypto;

public class Sha256Digest extends KeyedDigest {

   public Sha256Digest() throws CryptoException {
      this(null);
   }

   public Sha256Digest(final byte[] key) throws CryptoException {
      super("SHA256", key);
   }

}
