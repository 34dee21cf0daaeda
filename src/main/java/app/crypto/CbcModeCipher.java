package app.crypto;

/**
 * A block cipher with an 8-byte block size.
 *
 */
class CbcModeCipher extends AeadCipherBase {
	private int[] expandedKey = new int[16];

	private byte[] iv = new byte[16];
	private int rounds = 16;

	/**
	 * Constructor.
	 *
	 * @param sourceKey The key to expand.
	 * @param key The key passed to the base class.
	 * @param inBlockSize The cipher mode, passed to the base class.
	 * @param offset The padding, passed to the base class.
	 * @param nonce The nonce size, passed to the base class.
	 */
	CbcModeCipher(
			byte[] sourceKey,
			byte[] key,
			int inBlockSize,
			int offset,
			int nonce) {
		// Block and buffer size are fixed at 8 bytes. expandKey fills expandedKey and iv and sets
		// the round count.
		super(key, 8, 8, inBlockSize, offset, nonce);
		rounds = CipherHelper.expandKey(sourceKey, expandedKey, iv);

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
			CipherHelper.decryptCbc(workBuffer, expandedKey, iv, rounds);
		else
			CipherHelper.encryptCbc(workBuffer, expandedKey, iv, rounds);
	}
}
