package app.crypto;

/**
 * Stream cipher working on 64-byte blocks.
 *
 */
class WrappedCipher extends AeadBlockCipher {
	private CipherCore engine = new CipherCore();

	/**
	 * Constructor.
	 * @param keyDecrypt Key material for the engine.
	 * @param keyEncrypt Key material for the engine and the base class.
	 * @param mode The cipher mode.
	 * @param padding The padding.
	 * @param nonce Initial value for the engine.
	 */
	WrappedCipher(
			byte[] keyDecrypt,
			byte[] keyEncrypt,
			int mode,
			int padding,
			long nonce) {
		// Block, buffer and nonce sizes are all 64. Only keyEncrypt reaches the base class, while
		// both keys go to the engine.
		super(keyEncrypt, 64, 64, mode, padding, 64);
		engine.init(keyDecrypt, keyEncrypt, nonce);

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
