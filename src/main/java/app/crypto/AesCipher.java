/*
 * Block cipher that expands the key into blockWords once at construction, takes the round count
 * from expandKey, and passes the inherited block with both to KeySchedule.encryptBlock.
 */
package app.crypto;

class AesCipher extends AeadBlockCipher {

	private int[] blockWords = new int[64];

	private int rounds = 10;

	AesCipher(final byte[] key, final byte[] iv, final int mode, final int padding, final int nonceSize) {
		super(iv, 16, 16, mode, padding, nonceSize);
		this.rounds = KeySchedule.expandKey(key, 0, key.length, this.blockWords, new int[64]);
		this.forEncryption = true;
		this.initialized = true;
	}

	@Override
	protected void encryptBlock() {
		KeySchedule.encryptBlock(this.block, this.blockWords, this.rounds);
	}

}
