/*
 * Compares the library's SHA-1, SHA-224, SHA-256, SHA3-224 and SHA-512 digests with the JDK's, and
 * its HMAC-MD5 and HMAC-SHA256 results too. Inputs come at lengths around block boundaries and are
 * filled from a seeded Random, so every run hashes the same bytes. SHA-1 must fail with code 702
 * while ConnectionBase.sha1Allowed is false, and an unknown algorithm name must fail when the
 * object is constructed.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;
import java.util.Random;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class DigestTest {
	// Lengths around the 64-byte block of SHA-1/SHA-2 and the 144-byte rate of SHA3-224.
	private static final int[] LENGTHS = { 0, 3, 55, 56, 64, 143, 144, 1000 };

	private static byte[] data(int length) {
		byte[] data = new byte[length];
		// Seeding with the length makes every input reproducible: equal lengths always give equal
		// bytes.
		new Random(length).nextBytes(data);
		return data;
	}

	private static byte[] jdk(String algorithm, byte[] data) throws Exception {
		return MessageDigest.getInstance(algorithm).digest(data);
	}

	private static byte[] hmac(String algorithm, byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(data);
	}

	@Test
	void digestsEqualTheStandardOnes() throws Exception {
		byte[] longKey = data(200); // longer than the HMAC block, so it is hashed first.

		for (int length : LENGTHS) {
			byte[] d = data(length);
			assertArrayEquals(jdk("SHA-1", d), new Sha1Digest().digestOf(d), "SHA-1 " + length);
			assertArrayEquals(jdk("SHA-224", d), new Sha224Digest().digestOf(d), "SHA-224 " + length);
			assertArrayEquals(jdk("SHA-256", d), new Sha256Digest().digestOf(d), "SHA-256 " + length);
			assertArrayEquals(jdk("SHA3-224", d), new Sha3224Digest().digestOf(d), "SHA3-224 " + length);
			// MessageDigestHash takes the lower-case name "sha512" while the JDK gets "SHA-512",
			// and both must produce the same bytes.
			assertArrayEquals(jdk("SHA-512", d), new MessageDigestHash("sha512", null).digestOf(d));
			assertArrayEquals(hmac("HmacMD5", "key".getBytes(), d), new Md5Mac("key".getBytes()).digestOf(d));
			// Given a key, Sha256Digest must act as HMAC-SHA256. The 200-byte key is longer than
			// the 64-byte block, which exercises the path that hashes the key first.
			assertArrayEquals(hmac("HmacSHA256", longKey, d), new Sha256Digest(longKey).digestOf(d));
		}
	}

	@Test
	void sha1IsRefusedWhileNotAllowed() {
		// The flag is static and shared by every test in the JVM, so the finally block puts it
		// back to true even when the assertion fails.
		ConnectionBase.sha1Allowed = false;

		try {
			ProtocolException ex = assertThrows(ProtocolException.class, () -> new Sha1Digest().digestOf(data(3)));
			assertEquals(702, ex.getCode());
		} finally {
			ConnectionBase.sha1Allowed = true;
		}
	}

	@Test
	void unknownAlgorithmIsRefused() {
		assertThrows(CryptoException.class, () -> new MessageDigestHash("NOSUCH", null));
	}
}
