package app.crypto;

import java.security.MessageDigest;

/**
 * AES-CCM (NIST SP 800-38C) over a whole message in place, without additional data. The nonce is
 * the first nonceLength bytes of params.nonce; the tag is as long as params.aad, into which it is
 * written.
 */
class CcmEngine {

	/**
	 * Encrypts the data in place and writes the tag, or decrypts it and checks the tag against
	 * params.tag.
	 *
	 * @throws CryptoException Decryption found another tag.
	 */
	static void process(GcmParameters params, byte[] data, int offset, int length, boolean forEncryption)
			throws CryptoException {
		int[] roundKeys = new int[64];
		int rounds = KeySchedule.expandKey(params.key, 0, params.key.length, roundKeys, new int[64]);
		int nonceLength = params.nonceLength, tagLength = params.aad.length;

		// The counter block A0: flags q - 1, the nonce, and the counter in the last q bytes.
		byte[] counter = new byte[16];
		counter[0] = (byte)(14 - nonceLength);
		System.arraycopy(params.nonce, 0, counter, 1, nonceLength);

		if (!forEncryption)
			ctr(data, offset, length, counter.clone(), roundKeys, rounds);

		// B0: flags with the tag length, the nonce, and the message length; then CBC-MAC.
		byte[] mac = counter.clone();
		mac[0] = (byte)(8 * ((tagLength - 2) / 2) + 14 - nonceLength);

		ByteArrays.writeLongBuffer(length, mac, nonceLength + 1, 15 - nonceLength);

		KeySchedule.encryptBlock(mac, roundKeys, rounds);

		for (int i = 0; i < length; i += 16) {
			for (int j = 0; j < 16 && i + j < length; j++)
				mac[j] ^= data[offset + i + j];

			KeySchedule.encryptBlock(mac, roundKeys, rounds);
		}

		if (forEncryption)
			ctr(data, offset, length, counter.clone(), roundKeys, rounds);

		KeySchedule.encryptBlock(counter, roundKeys, rounds);

		for (int j = 0; j < tagLength; j++)
			params.aad[j] = (byte)(mac[j] ^ counter[j]);

		if (!forEncryption && !MessageDigest.isEqual(params.aad, params.tag))
			throw new CryptoException("CCM tag mismatch.");
	}

	/**
	 * XORs the key stream of the counter blocks A1, A2, ... into the data.
	 */
	private static void ctr(byte[] data, int offset, int length, byte[] counter, int[] roundKeys, int rounds) {
		for (int i = 0; i < length; i += 16) {
			for (int j = 15; ++counter[j] == 0; j--)
				;

			byte[] stream = counter.clone();
			KeySchedule.encryptBlock(stream, roundKeys, rounds);

			for (int j = 0; j < 16 && i + j < length; j++)
				data[offset + i + j] ^= stream[j];
		}
	}
}
