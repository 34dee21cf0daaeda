package app.crypto;

/**
 * The DES key schedule (FIPS 46-3).
 */
class DesKeySchedule {
	private static final byte[] PC1 = {
		57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
		10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
		63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
		14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

	private static final byte[] PC2 = {
		14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
		23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
		41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
		44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

	private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

	/**
	 * Picks bits of value, which is width bits wide, in the order of the table; positions count
	 * from 1 at the most significant bit, as the standard numbers them.
	 */
	static long permute(long value, int width, byte[] table) {
		long result = 0;

		for (byte position : table)
			result = (result << 1) | ((value >>> (width - position)) & 1);

		return result;
	}

	/**
	 * Expands the 8 key bytes at offset into the 16 round keys of 48 bits, each as two words of
	 * 24 bits: key[2 * round] and key[2 * round + 1].
	 */
	static void expandKey(byte[] data, int offset, int[] key) {
		long cd = permute(ByteArrays.readLongBuffer(data, offset, 8), 64, PC1);
		long c = cd >>> 28, d = cd & 0xFFFFFFF;

		for (int round = 0; round < 16; round++) {
			int s = SHIFTS[round];
			c = ((c << s) | (c >>> (28 - s))) & 0xFFFFFFF;
			d = ((d << s) | (d >>> (28 - s))) & 0xFFFFFFF;
			long k = permute((c << 28) | d, 56, PC2);
			key[2 * round] = (int)(k >>> 24);
			key[2 * round + 1] = (int)(k & 0xFFFFFF);
		}
	}
}
