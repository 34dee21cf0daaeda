package app.crypto;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * IDEA on one 8-byte block: eight rounds and an output transform over 16-bit words.
 */
class IdeaCore {

	/**
	 * Fills the 52 encryption subkeys from a 16-byte key: eight 16-bit words at a time, the key
	 * rotated left by 25 bits between them.
	 */
	static void expandKey(byte[] key, short[] roundKeys) {
		BigInteger k = new BigInteger(1, Arrays.copyOf(key, 16));
		BigInteger mask = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);

		for (int i = 0; i < 52; i++) {
			if (i > 0 && i % 8 == 0)
				k = k.shiftLeft(25).or(k.shiftRight(103)).and(mask);

			roundKeys[i] = (short) k.shiftRight(112 - 16 * (i % 8)).intValue();
		}
	}

	/**
	 * Multiplication modulo 65537, where the word 0 stands for 65536.
	 */
	private static int mul(int a, short b) {
		long x = a == 0 ? 65536 : a, y = (b & 0xFFFF) == 0 ? 65536 : b & 0xFFFF;
		return (int)((x * y) % 65537) & 0xFFFF;
	}

	private static int add(int a, short b) {
		return (a + b) & 0xFFFF;
	}

	/**
	 * Encrypts the block in place.
	 */
	static void transformBlock(byte[] block, short[] roundKeys) {
		int[] x = new int[4];

		for (int i = 0; i < 4; i++)
			x[i] = (int) ByteArrays.readLongBuffer(block, 2 * i, 2);

		for (int r = 0; r < 48; r += 6) {
			int a = mul(x[0], roundKeys[r]), b = add(x[1], roundKeys[r + 1]);
			int c = add(x[2], roundKeys[r + 2]), d = mul(x[3], roundKeys[r + 3]);
			int t0 = mul(a ^ c, roundKeys[r + 4]);
			int t1 = mul((t0 + (b ^ d)) & 0xFFFF, roundKeys[r + 5]);
			t0 = (t0 + t1) & 0xFFFF;
			x[0] = a ^ t1;
			x[1] = c ^ t1;
			x[2] = b ^ t0;
			x[3] = d ^ t0;
		}

		int[] y = { mul(x[0], roundKeys[48]), add(x[2], roundKeys[49]), add(x[1], roundKeys[50]), mul(x[3], roundKeys[51]) };

		for (int i = 0; i < 4; i++)
			ByteArrays.writeLongBuffer(y[i], block, 2 * i, 2);
	}
}
