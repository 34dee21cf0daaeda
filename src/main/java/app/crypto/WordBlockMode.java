package app.crypto;

class WordBlockMode extends AeadBlockCipher {

	private int[] blockWords = new int[64];

	private int rounds = 10;

	WordBlockMode(final byte[] key, final byte[] initializationVector, final int wordsPerBlock, final int initialWordOffset, final int currentWordOffset) {
		super(initializationVector, 16, 16, wordsPerBlock, initialWordOffset, currentWordOffset);
		// expandKey() returns the round count, which replaces the default of 10. The second array
		// is not kept.
		this.rounds = KeySchedule.expandKey(key, 0, key.length, this.blockWords, new int[64]);
		this.forEncryption = true;
		this.initialized = true;
	}

	@Override
	protected void encryptBlock() {
		KeySchedule.encryptBlock(this.block, this.blockWords, this.rounds);
	}

}
