package app.crypto;

/**
 * Stream cipher working on 64-byte blocks.
 *
 */
class ChaChaCipher extends AeadBlockCipher {
	private ChaChaCore engine = new ChaChaCore();

	/**
	 * Constructor.
	 * @param keyLow The first half of the key.
	 * @param keyHigh The second half of the key, also passed to the base class.
	 * @param mode The cipher mode.
	 * @param padding The padding.
	 * @param nonce Initial value for the engine.
	 */
	ChaChaCipher(
			byte[] keyLow,
			byte[] keyHigh,
			int mode,
			int padding,
			long nonce) {
		// Block, buffer and nonce sizes are all 64. Only keyHigh reaches the base class, while
		// both keys go to the engine.
		super(keyHigh, 64, 64, mode, padding, 64);
		engine.init(keyLow, keyHigh, nonce);

		// With streaming set, processBytes sends all input to processCtr whatever the mode.
		this.streaming = true;
		this.finished = true;
		this.closed = true;
	}

	/**
	 * Runs the engine on the work buffer.
	 * @throws CryptoException
	 */
	@Override
	protected void run()
		throws CryptoException {
		engine.process(workBuffer);
	}
}
