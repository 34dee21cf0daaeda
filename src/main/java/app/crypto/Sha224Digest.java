package app.crypto;

/**
  * SHA-224 digest.
  */
public class Sha224Digest extends KeyedDigest {

	public Sha224Digest() throws CryptoException {
		// A null state starts a fresh digest.
		this(null);
	}

	public Sha224Digest(byte[] encodedState) throws CryptoException {
		// The name passed is "SHA224", with no hyphen.
		super("SHA224", encodedState);
	}
}
