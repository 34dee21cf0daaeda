package app.crypto;

/**
 * Keyed digest based on MD5.
 *
 */
class Md5Mac extends KeyedDigest {

	/**
	 * Constructor.
	 * @param key The key.
	 * @throws CryptoException
	 */
	public Md5Mac(byte[] key)
		throws CryptoException {
		// The base class is given the name "MD5" and the key; createDigest builds the digest
		// through CryptoUtil for whatever name it receives.
		super("MD5", key);
	}

	/**
	 * Creates the digest for the given algorithm.
	 * @param algorithm The algorithm name.
	 * @return The digest.
	 * @throws CryptoException
	 */
	@Override
	protected Digest createDigest(String algorithm)
		throws CryptoException {
		return CryptoUtil.newDigest(algorithm);
	}
}
