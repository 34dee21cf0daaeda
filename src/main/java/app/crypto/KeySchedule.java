package app.crypto;

/**
 * AES (FIPS 197): the key expansion and the encryption of one 16-byte block.
 */
class KeySchedule {
	private static final int[] SBOX = new int[256];

	static {
		// p runs through the field's non-zero elements as powers of 3, q through their inverses.
		int p = 1, q = 1;

		do {
			p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q &= 0xFF;

			if ((q & 0x80) != 0)
				q ^= 0x09;

			int x = q ^ (q << 1) ^ (q << 2) ^ (q << 3) ^ (q << 4);
			SBOX[p] = (x ^ (x >> 8) ^ 0x63) & 0xFF;
		} while (p != 1);

		SBOX[0] = 0x63;
	}

	private static int xtime(int b) {
		return ((b << 1) ^ ((b & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
	}

	private static int subWord(int w) {
		return SBOX[w >>> 24] << 24 | SBOX[(w >>> 16) & 0xFF] << 16 | SBOX[(w >>> 8) & 0xFF] << 8 | SBOX[w & 0xFF];
	}

	/**
	 * Expands a 16, 24 or 32-byte key into round-key words: encryption in the order the rounds use
	 * them, and decryption with the rounds reversed.
	 *
	 * @return The number of rounds: 10, 12 or 14.
	 */
	static int expandKey(byte[] key, int offset, int length, int[] encryption, int[] decryption) {
		int words = length / 4;
		int rounds = words + 6;
		int rcon = 1;

		for (int i = 0; i < words; i++)
			encryption[i] = (key[offset + 4 * i] & 0xFF) << 24 | (key[offset + 4 * i + 1] & 0xFF) << 16
					| (key[offset + 4 * i + 2] & 0xFF) << 8 | (key[offset + 4 * i + 3] & 0xFF);

		for (int i = words; i < 4 * (rounds + 1); i++) {
			int t = encryption[i - 1];

			if (i % words == 0) {
				t = subWord(Integer.rotateLeft(t, 8)) ^ (rcon << 24);
				rcon = xtime(rcon);
			} else if (words > 6 && i % words == 4) {
				t = subWord(t);
			}

			encryption[i] = encryption[i - words] ^ t;
		}

		for (int r = 0; r <= rounds; r++)
			System.arraycopy(encryption, 4 * (rounds - r), decryption, 4 * r, 4);

		return rounds;
	}

	/**
	 * Encrypts the 16-byte block in place.
	 */
	static void encryptBlock(byte[] block, int[] words, int rounds) {
		addRoundKey(block, words, 0);

		for (int r = 1; r <= rounds; r++) {
			byte[] t = new byte[16];

			// SubBytes and ShiftRows; byte i is row i % 4 of column i / 4.
			for (int i = 0; i < 16; i++)
				t[i] = (byte) SBOX[block[(i + 4 * (i % 4)) % 16] & 0xFF];

			for (int c = 0; c < 16; c += 4) {
				int a0 = t[c] & 0xFF, a1 = t[c + 1] & 0xFF, a2 = t[c + 2] & 0xFF, a3 = t[c + 3] & 0xFF;

				if (r < rounds) {
					int all = a0 ^ a1 ^ a2 ^ a3;
					block[c] = (byte)(a0 ^ all ^ xtime(a0 ^ a1));
					block[c + 1] = (byte)(a1 ^ all ^ xtime(a1 ^ a2));
					block[c + 2] = (byte)(a2 ^ all ^ xtime(a2 ^ a3));
					block[c + 3] = (byte)(a3 ^ all ^ xtime(a3 ^ a0));
				} else {
					System.arraycopy(t, c, block, c, 4);
				}
			}

			addRoundKey(block, words, r);
		}
	}

	private static void addRoundKey(byte[] block, int[] words, int round) {
		for (int i = 0; i < 16; i++)
			block[i] ^= words[4 * round + i / 4] >>> (24 - 8 * (i % 4));
	}
}
