/*
 * Fills new arrays from one shared SecureRandom; randomKey just calls randomBytes.
 */
package app.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for keys and nonces.
 */
class RandomSource {
	private static final SecureRandom RANDOM = new SecureRandom();

	static byte[] randomBytes(int count) {
		// A negative count throws NegativeArraySizeException.
		byte[] result = new byte[count];
		RANDOM.nextBytes(result);
		return result;
	}

	static byte[] randomKey(int count) {
		return randomBytes(count);
	}
}
