package app.crypto;

/**
 * Base of the AEAD cipher factories: sizes in bits with their legal ranges, the key, the nonce
 * and the tag, and the encryptors and decryptors that a factory creates.
 */
abstract class AeadParametersBase {
	protected int blockSize;
	protected int keySize;
	// The tag's size in bits; the MAC size and the tag length are other names for it.
	protected int tagSize;
	protected int nonceSize;

	protected KeySizeSpec[] legalBlockSizes;
	protected KeySizeSpec[] legalKeySizes;
	protected KeySizeSpec[] legalNonceSizes;

	protected byte[] key;
	protected byte[] nonce;
	protected byte[] tag;

	public abstract void generateKey() throws CryptoException;

	public abstract void generateNonce();

	public abstract AeadTransform createEncryptor(byte[] key, byte[] iv, byte[] aData) throws CryptoException;

	public abstract AeadTransform createDecryptor(byte[] key, byte[] iv, byte[] aData, byte[] tag) throws CryptoException;

	private static void checkSize(int bits, KeySizeSpec[] legal, String what) throws CryptoException {
		for (KeySizeSpec spec : legal)
			if (spec.contains(bits))
				return;

		throw new CryptoException("Invalid " + what + " size: " + bits + " bits.");
	}

	public void setKey(byte[] key) throws CryptoException {
		checkSize(key.length * 8, legalKeySizes, "key");
		this.key = key.clone();
		keySize = key.length * 8;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce.clone();
	}

	public void setNonceSize(int bits) throws CryptoException {
		checkSize(bits, legalNonceSizes, "nonce");
		nonceSize = bits;
	}

	public int getNonceSize() {
		return nonceSize;
	}

	public void setMacSize(int bits) {
		tagSize = bits;
	}

	public int getMacBits() {
		return tagSize;
	}

	public void setTagLength(int bits) {
		tagSize = bits;
	}

	public int getTagLength() {
		return tagSize;
	}
}
