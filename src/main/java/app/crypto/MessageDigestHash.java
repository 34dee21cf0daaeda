package app.crypto;

import java.security.MessageDigest;

/**
 * Leaves implementation to the underlying JCE provider.
 */
class MessageDigestHash extends Digest {
	private MessageDigest digest = null;
	private String algorithm;
	private String provider;

	/**
	 * digestSize is looked up from the name as given; only the stored copy used for the provider
	 * lookup is uppercased.
	 */
	public MessageDigestHash(String algorithm, String provider)
		throws CryptoException {
		this.provider = provider;
		this.digestSize = CryptoUtil.digestLength(algorithm);
		this.algorithm = algorithm.toUpperCase();
		reset();
	}

	/**
	 * Reset the Digest, even if Finish was not called.
	 */
	@Override
	public void reset() throws CryptoException {
		try {
			if (provider == null)
				digest = MessageDigest.getInstance(algorithm);
			else
				digest = MessageDigest.getInstance(algorithm, provider);
		} catch (Exception ex) {
			throw new CryptoException(ex.getMessage());
		}
	}

	@Override
	protected void update(byte[] value, int offset, int count)
		throws CryptoException {
		try {
			digest.update(value, offset, count);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * Produce output from the previous input.
	 *
	 * @return The digest.
	 */
	@Override
	protected byte[] digest() {
		return digest.digest();
	}
}
