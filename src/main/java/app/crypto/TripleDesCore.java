package app.crypto;

/**
 * Triple DES (EDE) on one 8-byte block, with round keys from DesKeySchedule.expandKey.
 */
class TripleDesCore {
	private static final byte[] IP = new byte[64];
	private static final byte[] FP = new byte[64];
	private static final byte[] E = new byte[48];

	private static final byte[] P = {
		16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
		2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

	// The eight S-boxes, four rows of sixteen 4-bit entries each.
	private static final String[] S = {
		"E4D12FB83A6C5907", "0F74E2D1A6CB9538", "41E8D62BFC973A50", "FC8249175B3EA06D",
		"F18E6B34972DC05A", "3D47F28EC01A69B5", "0E7BA4D158C6932F", "D8A13F42B67C05E9",
		"A09E63F51DC7B428", "D709346A285ECBF1", "D6498F30B12C5AE7", "1AD069874FE3B52C",
		"7DE3069A1285BC4F", "D8B56F03472C1AE9", "A690CB7DF13E5284", "3F06A1D8945BC72E",
		"2C417AB6853FD0E9", "EB2C47D150FA3986", "421BAD78F9C5630E", "B8C71E2D6F09A453",
		"C1AF92680D34E75B", "AF427C9561DE0B38", "9EF528C3704A1DB6", "432C95FABE17608D",
		"4B2EF08D3C975A61", "D0B7491AE35C2F86", "14BDC37EAF680592", "6BD814A7950FE23C",
		"D2846FB1A93E50C7", "1FD8A374C56B0E92", "7B419CE206ADF358", "21E74A8DFC90356B" };

	static {
		// IP reads the even bit positions of each byte column, then the odd ones; FP undoes it.
		for (int i = 0; i < 64; i++) {
			int row = i / 8;
			IP[i] = (byte)((row < 4 ? 58 + 2 * row : 57 + 2 * (row - 4)) - 8 * (i % 8));
			FP[IP[i] - 1] = (byte)(i + 1);
		}

		// E copies each 4-bit group of the half block with a neighbouring bit on each side.
		for (int i = 0; i < 48; i++)
			E[i] = (byte)((4 * (i / 6) + i % 6 + 31) % 32 + 1);
	}

	private static long des(long block, int[] key, boolean decrypt) {
		long lr = DesKeySchedule.permute(block, 64, IP);
		long l = lr >>> 32, r = lr & 0xFFFFFFFFL;

		for (int round = 0; round < 16; round++) {
			int k = decrypt ? 15 - round : round;
			long x = DesKeySchedule.permute(r, 32, E) ^ ((long) key[2 * k] << 24 | key[2 * k + 1]);
			long s = 0;

			for (int box = 0; box < 8; box++) {
				int six = (int)(x >>> (42 - 6 * box)) & 0x3F;
				int row = ((six >> 4) & 2) | (six & 1);
				s = (s << 4) | Character.digit(S[4 * box + row].charAt((six >> 1) & 0xF), 16);
			}

			long next = l ^ DesKeySchedule.permute(s, 32, P);
			l = r;
			r = next;
		}

		return DesKeySchedule.permute((r << 32) | l, 64, FP);
	}

	private static void run(byte[] block, int[] first, boolean firstDecrypts, int[] second, int[] third) {
		long value = des(ByteArrays.readLongBuffer(block, 0, 8), first, firstDecrypts);
		value = des(value, second, !firstDecrypts);
		value = des(value, third, firstDecrypts);

		ByteArrays.writeLongBuffer(value, block, 0, 8);
	}

	/**
	 * Decrypts the block in place: DES decryption under key3, encryption under key2, decryption
	 * under key1. The decrypting transforms run it for ECB and CBC.
	 */
	static void decryptBlock(byte[] block, int[] key1, int[] key2, int[] key3) {
		run(block, key3, true, key2, key1);
	}

	/**
	 * Encrypts the block in place: DES encryption under key1, decryption under key2, encryption
	 * under key3. The decrypting transforms run it for the key stream of CFB and OFB.
	 */
	static void encryptBlock(byte[] block, int[] key1, int[] key2, int[] key3) {
		run(block, key1, false, key2, key3);
	}
}
