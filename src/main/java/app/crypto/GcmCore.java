package app.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * AES-GCM (NIST SP 800-38D) for the GCM transforms: whole blocks one at a time, then doFinal for
 * the rest of the message and the tag. Each doFinal starts the next message under the same nonce,
 * or, in SSH mode (RFC 5647), under the nonce with its 64-bit invocation counter incremented.
 */
class GcmCore {
	private final int[] roundKeys = new int[64];
	private int rounds;
	private byte[] hashKey, nonce, aad, tag;
	private int macSize = 16;
	private boolean forEncryption, macEnabled = true, ssh;

	// The state of the current message.
	private byte[] firstCounter, counter, hash;
	private long length;

	/**
	 * @param tag The tag that decryption must find; null when encrypting.
	 * @param macSize The tag's length in bytes.
	 * @param sequence The caller's message number; GCM itself does not use it.
	 */
	void init(byte[] key, byte[] nonce, byte[] aad, byte[] tag, int macSize, long sequence, boolean forEncryption) {
		this.forEncryption = forEncryption;
		init(key, nonce, aad, macSize);
		this.tag = tag;
	}

	/**
	 * Sets a new key and starts a message; the direction and the expected tag stay.
	 */
	void init(byte[] key, byte[] nonce, byte[] aad, int macSize) {
		rounds = KeySchedule.expandKey(key, 0, key.length, roundKeys, new int[64]);
		hashKey = encrypt(new byte[16]);
		setNonce(nonce, aad, tag, macSize);
	}

	/**
	 * Starts a message with a new nonce under the same key.
	 */
	void setNonce(byte[] nonce, byte[] aad, byte[] tag, int macSize) {
		this.nonce = nonce.clone();
		this.aad = aad == null ? new byte[0] : aad;
		this.tag = tag;
		this.macSize = macSize;
		start();
	}

	private void start() {
		hash = new byte[16];

		if (nonce.length == 12) {
			firstCounter = Arrays.copyOf(nonce, 16);
			firstCounter[15] = 1;
		} else {
			ghash(nonce, 0, nonce.length);
			ghash(lengths(0, nonce.length), 0, 16);
			firstCounter = hash;
			hash = new byte[16];
		}

		counter = firstCounter.clone();
		length = 0;
		ghash(aad, 0, aad.length);
	}

	private byte[] encrypt(byte[] block) {
		byte[] result = block.clone();
		KeySchedule.encryptBlock(result, roundKeys, rounds);
		return result;
	}

	private static byte[] lengths(long aadBytes, long dataBytes) {
		byte[] result = new byte[16];
		ByteArrays.writeLongBuffer(aadBytes * 8, result, 0, 8);
		ByteArrays.writeLongBuffer(dataBytes * 8, result, 8, 8);
		return result;
	}

	/**
	 * Multiplies x by y in GCM's field GF(2^128), bits taken most significant first.
	 */
	private static byte[] multiply(byte[] x, byte[] y) {
		byte[] z = new byte[16], v = y.clone();

		for (int i = 0; i < 128; i++) {
			if (((x[i >> 3] >> (7 - (i & 7))) & 1) != 0)
				for (int j = 0; j < 16; j++)
					z[j] ^= v[j];

			boolean carry = (v[15] & 1) != 0;

			for (int j = 15; j > 0; j--)
				v[j] = (byte)(((v[j] & 0xFF) >>> 1) | (v[j - 1] << 7));

			v[0] = (byte)((v[0] & 0xFF) >>> 1);

			if (carry)
				v[0] ^= (byte) 0xE1;
		}

		return z;
	}

	private void ghash(byte[] data, int offset, int count) {
		for (int i = 0; i < count; i += 16) {
			for (int j = 0; j < 16 && i + j < count; j++)
				hash[j] ^= data[offset + i + j];

			hash = multiply(hash, hashKey);
		}
	}

	private byte[] crypt(byte[] input, int offset, int count) {
		byte[] output = new byte[count];

		for (int i = 0; i < count; i += 16) {
			for (int j = 15; j >= 12 && ++counter[j] == 0; j--)
				;

			byte[] stream = encrypt(counter);

			for (int j = 0; j < 16 && i + j < count; j++)
				output[i + j] = (byte)(input[offset + i + j] ^ stream[j]);
		}

		ghash(forEncryption ? output : input, forEncryption ? 0 : offset, count);
		length += count;
		return output;
	}

	/**
	 * Decrypts, or encrypts, one whole block.
	 */
	byte[] processBlock(byte[] block) {
		return crypt(block, 0, block.length);
	}

	/**
	 * Transforms the rest of the message and finishes the tag: encryption keeps it, decryption
	 * compares it with the expected one unless the MAC is switched off.
	 *
	 * @throws CryptoException The tag does not match.
	 */
	byte[] doFinal(byte[] input, int offset, int count) throws CryptoException {
		byte[] output = crypt(input, offset, count);
		ghash(lengths(aad.length, length), 0, 16);

		byte[] computed = encrypt(firstCounter);

		for (int j = 0; j < 16; j++)
			computed[j] ^= hash[j];

		computed = Arrays.copyOf(computed, macSize);
		byte[] expected = tag;

		if (ssh)
			for (int j = 11; j >= 4 && ++nonce[j] == 0; j--)
				;

		start();

		if (forEncryption)
			tag = computed;
		else if (macEnabled && (expected == null || !MessageDigest.isEqual(computed, expected)))
			throw new CryptoException("GCM tag mismatch.");

		return output;
	}

	/**
	 * The tag: the one expected when decrypting, the last one computed when encrypting.
	 */
	byte[] getTag() {
		return tag;
	}

	void setTag(byte[] tag) {
		this.tag = tag;
	}

	void setMacEnabled(boolean enabled) {
		macEnabled = enabled;
	}

	void setSsh(boolean ssh) {
		this.ssh = ssh;
	}
}
