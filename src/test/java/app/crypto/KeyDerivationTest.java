/*
 * Rebuilds what KeyDerivationFunction and PbkdfDeriver produce, using JDK primitives. deriveKey
 * must concatenate digest(seed || 4-byte big-endian counter) for counters from 0 and cut the
 * result to the requested length, with SHA-1 by default and SHA-256 after setDigestName.
 * PbkdfDeriver fills a key and then an IV from one stream. With a plain digest name that stream
 * chains iterated digests over salt and info. With an Hmac name it equals PBKDF2, with the info as
 * the password.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.junit.jupiter.api.Test;

class KeyDerivationTest {

	/**
	 * digest(seed || counter) for counters 0, 1, 2 with SHA-1: 60 bytes.
	 */
	private static byte[] counterBlocks(byte[] seed) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (int counter = 0; counter < 3; counter++) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(seed);
			// The counter goes in as four big-endian bytes. Below 256 only the last byte changes.
			out.write(sha1.digest(new byte[] { 0, 0, 0, (byte) counter }));
		}

		return out.toByteArray();
	}

	@Test
	void deriveKeyConcatenatesCounterDigestsAndCutsTheLast() throws Exception {
		byte[] seed = "shared secret".getBytes();
		KeyDerivationFunction kdf = new KeyDerivationFunction();

		// 50 bytes need three 20-byte SHA-1 blocks, with the third cut to 10. 40 bytes need
		// exactly two.
		assertArrayEquals(Arrays.copyOf(counterBlocks(seed), 50), kdf.deriveKey(seed, 50));
		assertArrayEquals(Arrays.copyOf(counterBlocks(seed), 40), kdf.deriveKey(seed, 40));
		// A length of zero gives an empty array.
		assertEquals(0, kdf.deriveKey(seed, 0).length);

		kdf.setDigestName("SHA256");
		// One 32-byte SHA-256 block covers 20 bytes, so only counter 0, as four zero bytes, is
		// needed.
		byte[] expected = MessageDigest.getInstance("SHA-256").digest("shared secret\0\0\0\0".getBytes());
		assertArrayEquals(Arrays.copyOf(expected, 20), kdf.deriveKey(seed, 20));
	}

	@Test
	void nullSeedIsRefused() {
		assertThrows(NullArgumentException.class, () -> new KeyDerivationFunction().deriveKey(null, 16));
	}

	/**
	 * PbkdfDeriver.deriveKey into a 32-byte key and a 16-byte IV, returned as key || IV.
	 */
	private static byte[] deriveKeyAndIv(String algorithm, String salt, int count) throws CryptoException {
		PbkdfDeriver deriver = new PbkdfDeriver();
		deriver.setAlgorithm(algorithm);
		deriver.setSalt(salt);
		deriver.setInfo("password".getBytes());
		byte[] key = new byte[32];
		byte[] iv = new byte[16];
		deriver.deriveKey(count, key, iv);
		// copyOf extends the 32-byte key with zeros to 48 bytes, and the IV then fills bytes 32 to
		// 47.
		byte[] keyAndIv = Arrays.copyOf(key, 48);
		System.arraycopy(iv, 0, keyAndIv, 32, 16);
		return keyAndIv;
	}

	@Test
	void deriveKeyFillsKeyAndIvFromTheIteratedDigest() throws Exception {
		// Each block is digest(previous block || salt || info), digested again count - 1 times.
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// The first block starts from nothing, so its first digest covers only salt || info.
		byte[] block = new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		while (out.size() < 48) {
			sha256.update(block);
			block = sha256.digest("saltpassword".getBytes());
			// Two further digests make count = 3 rounds in all.
			block = sha256.digest(sha256.digest(block));
			out.write(block);
		}

		// 48 bytes need two 32-byte blocks, and the second one is chained from the first.
		assertArrayEquals(Arrays.copyOf(out.toByteArray(), 48), deriveKeyAndIv("SHA256", "salt", 3));
	}

	@Test
	void hmacAlgorithmDerivesPbkdf2() throws Exception {
		byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
			.generateSecret(new PBEKeySpec("password".toCharArray(), "NaCl-salt".getBytes(), 1000, 48 * 8))
			.getEncoded();
		// 48 * 8 bits asks the JDK for 48 bytes, the key and the IV together.
		assertArrayEquals(expected, deriveKeyAndIv("HmacSHA256", "NaCl-salt", 1000));
	}
}
