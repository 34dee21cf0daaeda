package app.crypto;

/**
 * A block cipher with an 8-byte block size.
 *
 */
class Cast128Cipher extends AeadCipherBase {
	private int[] expandedKey = new int[16];

	private byte[] rotationKeys = new byte[16];
	private int rounds = 16;

	/**
	 * Constructor.
	 *
	 * @param key The key to expand.
	 * @param iv The IV, passed to the base class.
	 * @param mode The cipher mode, passed to the base class.
	 * @param offset The padding, passed to the base class.
	 * @param nonce The nonce size, passed to the base class.
	 */
	Cast128Cipher(
			byte[] key,
			byte[] iv,
			int mode,
			int offset,
			int nonce) {
		// Block and buffer size are fixed at 8 bytes. expandKey fills expandedKey and rotationKeys and sets
		// the round count.
		super(iv, 8, 8, mode, offset, nonce);
		rounds = Cast128Core.expandKey(key, expandedKey, rotationKeys);

		finished = true;
		closed = true;
	}

	/**
	 * Runs the block cipher on the work buffer.
	 */
	@Override
	protected void crypt() {
		// CFB and OFB always run the block cipher forward.
		if ((mode != 4) && (mode != 3))
			Cast128Core.decryptBlock(workBuffer, expandedKey, rotationKeys, rounds);
		else
			Cast128Core.encryptBlock(workBuffer, expandedKey, rotationKeys, rounds);
	}
}
