package app.crypto;

import java.security.MessageDigest;

/**
 * AES-CCM (NIST SP 800-38C) over a whole message in place, with the additional data params.aad
 * (none when null or empty). The nonce is the first nonceLength bytes of params.nonce; the tag is
 * as long as params.tag.
 */
class CcmEngine {

	/**
	 * Encrypts the data in place and writes the tag into params.tag, or decrypts it and checks the
	 * tag against params.tag.
	 *
	 * @throws CryptoException Decryption found another tag.
	 */
	static void process(CcmParameters params, byte[] data, int offset, int length, boolean forEncryption)
			throws CryptoException {
		int[] roundKeys = new int[64];
		int rounds = KeySchedule.expandKey(params.key, 0, params.key.length, roundKeys, new int[64]);
		int nonceLength = params.nonceLength, tagLength = params.tag.length;
		byte[] aad = params.aad == null ? new byte[0] : params.aad;

		// The counter block A0: flags q - 1, the nonce, and the counter in the last q bytes.
		byte[] counter = new byte[16];
		counter[0] = (byte)(14 - nonceLength);
		System.arraycopy(params.nonce, 0, counter, 1, nonceLength);

		if (!forEncryption)
			ctr(data, offset, length, counter.clone(), roundKeys, rounds);

		// B0: flags with the tag length, the nonce, and the message length; then CBC-MAC.
		byte[] mac = counter.clone();
		mac[0] = (byte)((aad.length > 0 ? 64 : 0) + 8 * ((tagLength - 2) / 2) + 14 - nonceLength);

		ByteArrays.writeLongBuffer(length, mac, nonceLength + 1, 15 - nonceLength);

		KeySchedule.encryptBlock(mac, roundKeys, rounds);

		// The additional data after its length (two bytes, or 0xFFFE and four bytes from 0xFF00
		// on), then the data, each padded with zeros to whole blocks.
		int prefix = aad.length == 0 ? 0 : aad.length < 0xFF00 ? 2 : 6;
		int header = (prefix + aad.length + 15) / 16 * 16;
		byte[] input = new byte[header + length];
		ByteArrays.writeLongBuffer(aad.length < 0xFF00 ? aad.length : 0xFFFE00000000L | aad.length, input, 0, prefix);
		System.arraycopy(aad, 0, input, prefix, aad.length);
		System.arraycopy(data, offset, input, header, length);

		for (int i = 0; i < input.length; i += 16) {
			for (int j = 0; j < 16 && i + j < input.length; j++)
				mac[j] ^= input[i + j];

			KeySchedule.encryptBlock(mac, roundKeys, rounds);
		}

		if (forEncryption)
			ctr(data, offset, length, counter.clone(), roundKeys, rounds);

		KeySchedule.encryptBlock(counter, roundKeys, rounds);

		byte[] tag = forEncryption ? params.tag : new byte[tagLength];

		for (int j = 0; j < tagLength; j++)
			tag[j] = (byte)(mac[j] ^ counter[j]);

		if (!forEncryption && !MessageDigest.isEqual(tag, params.tag))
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
