package app.crypto;

/**
 * XTEA on one 8-byte block: a 128-bit key as four words and a given number of cycles (32 in the
 * published definition), big-endian.
 */
class XteaCore {
	private static final int DELTA = 0x9E3779B9;

	private static int word(byte[] data, int offset) {
		return (int) ByteArrays.readLongBuffer(data, offset, 4);
	}

	static void expandKey(byte[] key, int[] state) {
		for (int i = 0; i < 4; i++)
			state[i] = word(key, 4 * i);
	}

	/**
	 * Encrypts the block in place.
	 */
	static void transformBlock(byte[] block, int[] key, int rounds) {
		int v0 = word(block, 0), v1 = word(block, 4), sum = 0;

		for (int i = 0; i < rounds; i++) {
			v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
			sum += DELTA;
			v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
		}

		ByteArrays.writeLongBuffer(v0, block, 0, 4);
		ByteArrays.writeLongBuffer(v1, block, 4, 4);
	}
}
