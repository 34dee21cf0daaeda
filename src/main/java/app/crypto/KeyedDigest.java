package app.crypto;

/**
 * A digest named by its algorithm ("SHA256", "MD5", ...). With a key it is the HMAC of that
 * digest (RFC 2104).
 */
public class KeyedDigest extends Digest {
	private final Digest inner;
	private byte[] innerPad; // key ^ 0x36 per byte, null without a key.
	private byte[] outerPad; // key ^ 0x5c per byte.

	public KeyedDigest(String algorithm, byte[] key) throws CryptoException {
		inner = createDigest(algorithm);
		digestSize = inner.digestSize;

		if (key != null) {
			// HMAC block: 128 bytes for SHA-384 and SHA-512, 64 for the shorter digests.
			int blockSize = digestSize > 256 ? 128 : 64;

			if (key.length > blockSize) {
				key = inner.digestOf(key);
				inner.reset();
			}

			innerPad = new byte[blockSize];
			outerPad = new byte[blockSize];

			for (int i = 0; i < blockSize; i++) {
				byte b = i < key.length ? key[i] : 0;
				innerPad[i] = (byte)(b ^ 0x36);
				outerPad[i] = (byte)(b ^ 0x5c);
			}
		}

		reset();
	}

	/**
	 * Creates the digest for the given algorithm.
	 */
	protected Digest createDigest(String algorithm) throws CryptoException {
		return CryptoUtil.newDigest(algorithm);
	}

	@Override
	public void reset() throws CryptoException {
		inner.reset();

		if (innerPad != null)
			inner.update(innerPad, 0, innerPad.length);
	}

	@Override
	protected void update(byte[] input, int offset, int length) throws CryptoException {
		inner.update(input, offset, length);
	}

	@Override
	protected byte[] digest() throws CryptoException {
		byte[] hash = inner.digest();

		if (outerPad != null) {
			inner.reset();
			inner.update(outerPad, 0, outerPad.length);
			inner.update(hash, 0, hash.length);
			hash = inner.digest();
		}

		reset();
		return hash;
	}
}
