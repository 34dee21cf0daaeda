/*
 * Encrypt-only AEAD transform: the constructor marks the base cipher ready for encryption and
 * initialises GcmCore with the key, IV, extra data, MAC size and sequence number, then sets the
 * ssh flag. Blocks, final data and the tag all come from that engine, setNonce restarts it for a
 * new message, and setTag always throws ProtocolException.
 */
package app.crypto;

/**
 * Encrypt-only GCM cipher. All work is passed to GcmCore, and getTag() returns the authentication
 * tag.
 */
class GcmEncryptor extends AeadBlockCipher implements AeadTransform {

	private GcmCore engine = new GcmCore();

	final AesGcmFactory owner;

	GcmEncryptor(final AesGcmFactory owner, final byte[] protectionKey, final byte[] initVec, final byte[] extra, final int iMacSize, final long sequence, final boolean ssh) {
		super(initVec, 16, 16, 1, 1, 16);
		this.owner = owner;
		this.forEncryption = true;
		this.initialized = true;
		this.aead = true;
		this.engine.init(protectionKey, initVec, extra, null, iMacSize, sequence, true);
		this.engine.setSsh(ssh);
	}

	@Override
	public void setNonce(final byte[] iv, final byte[] aad, final int macSize) {
		this.engine.setNonce(iv, aad, null, macSize);
	}

	@Override
	protected void encryptBlock() throws CryptoException {
		// The block field is reassigned to whatever processBlock returns, not filled in place.
		this.block = this.engine.processBlock(this.block);
	}

	@Override
	public byte[] doFinal(final byte[] input, final int pos, final int leftOver) throws CryptoException {
		return this.engine.doFinal(input, pos, leftOver);
	}

	@Override
	public byte[] getTag() {
		return this.engine.getTag();
	}

	@Override
	public void setTag(final byte[] tag) {
		throw new ProtocolException("Encrypt cannot set tag.");
	}

}
