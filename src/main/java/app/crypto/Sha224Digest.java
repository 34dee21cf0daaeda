package app.crypto;

/**
  * SHA-224 digest.
  */
public class Sha224Digest extends KeyedDigest {

	public Sha224Digest() throws CryptoException {
		// A null key gives the plain digest.
		this(null);
	}

	public Sha224Digest(byte[] key) throws CryptoException {
		// The name passed is "SHA224", with no hyphen.
		super("SHA224", key);
	}
}
