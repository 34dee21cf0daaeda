/*
 * Runs the base cipher's 8-byte block through three DES key schedules that the constructor expands
 * once; transform encrypts for modes 3 and 4 and decrypts for any other mode.
 */
package app.crypto;

class TripleDesCipher extends AeadCipherBase {
	private int[] key1 = new int[32];
	private int[] key2 = new int[32];
	private int[] key3 = new int[32];

	/**
	 * Triple DES (EDE) with a 16 or 24-byte key.
	 */
	TripleDesCipher(byte[] data, byte[] iv, int mode, int padding, int nonceSize) {
		super(iv, 8, 8, mode, padding, nonceSize);

		DesKeySchedule.expandKey(data, 0, key1);
		DesKeySchedule.expandKey(data, 8, key2);

		if (data.length == 24) {
			key3 = new int[32];
			DesKeySchedule.expandKey(data, 16, key3);
		} else {
			// Any key length other than 24 reuses the first schedule as the third, so a 16-byte
			// key acts as K1-K2-K1.
			key3 = key1;
		}

		initialized = true;
		keyLoaded = true;
	}

	@Override
	protected void transform() {
		if (mode == 4 || mode == 3) {
			TripleDesCore.encryptBlock(block, key1, key2, key3);
		} else {
			TripleDesCore.decryptBlock(block, key1, key2, key3);
		}
	}
}
