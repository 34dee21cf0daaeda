package app.crypto;

class BlockCipherEngine extends AeadCipherBase {
	private int[] key1 = new int[32];
	private int[] key2 = new int[32];
	private int[] key3 = new int[32];

	/**
	 * TripleBlockEngie
	 */
	BlockCipherEngine(byte[] data, byte[] mask, int sChainLen, int sKeyLen, int sKeyStep) {
		super(mask, 8, 8, sChainLen, sKeyLen, sKeyStep);

		KeyUtil.expandKey(data, 0, key1);
		KeyUtil.expandKey(data, 8, key2);

		// With 24 bytes a third key is expanded; otherwise the first key is reused as the third.
		if (data.length == 24) {
			key3 = new int[32];
			KeyUtil.expandKey(data, 16, key3);
		} else {
			key3 = key1;
		}

		initialized = true;
		keyLoaded = true;
	}

	@Override
	protected void transform() {
		// Modes 3 and 4 run the reverse direction; every other mode runs forward.
		if (mode == 4 || mode == 3) {
			CipherCore2.processReverse(block, key1, key2, key3);
		} else {
			CipherCore2.processForward(block, key1, key2, key3);
		}
	}
}
