/*
 * Checks the block and stream cipher cores that run through AeadCipherBase, against the JDK's
 * Cipher, published vectors or their own inverse. DATA is 48 bytes, three AES blocks or six 8-byte
 * blocks, so no mode needs padding for it. Each transform is built from a key, an IV or null, a
 * block mode number and further integers, and run over the whole input in one call. Where the JDK
 * has no cipher to compare with, a mode whose encryption and decryption are the same operation is
 * run twice to get the input back.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The block transforms and their cores, in the modes that AeadCipherBase runs.
 */
class BlockCipherTest {
	static final byte[] DATA = "Forty-eight bytes of plain text, three blocks!!!".getBytes();
	static final byte[] IV8 = hex("0001020304050607");
	static final byte[] IV16 = hex("000102030405060708090a0b0c0d0e0f");

	static byte[] hex(String text) {
		return HexFormat.of().parseHex(text);
	}

	/**
	 * The key's algorithm name is the part of the transformation before the first slash; a null IV
	 * is for ECB, which takes none.
	 */
	static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		SecretKeySpec spec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));

		if (iv == null)
			cipher.init(Cipher.ENCRYPT_MODE, spec);
		else
			cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));

		return cipher.doFinal(data);
	}

	/**
	 * Feeds the whole input in one call and checks that every byte came out, so a transform that
	 * held back a partial block fails here.
	 */
	static byte[] run(AeadCipherBase transform, byte[] data) throws Exception {
		byte[] output = new byte[data.length];
		assertEquals(data.length, transform.processBytes(data, 0, data.length, output, 0));
		return output;
	}

	// Block mode numbers with the feedback size that selects full-block or 8-bit CFB and OFB.
	static final Object[][] MODES = {
		{ 2, 0, "ECB" }, { 1, 0, "CBC" }, { 3, 0, "CFB" }, { 3, 8, "CFB8" }, { 4, 0, "OFB" }, { 4, 8, "OFB8" } };

	@Test
	void aesEncryptsInEveryModeAsTheJdk() throws Exception {
		for (String key : new String[] { "2b7e151628aed2a6abf7158809cf4f3c", "8e73b0f7da0e6452c810f32b809079e562f8ead2522c6b7b",
				"603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4" })
			assertArrayEquals(jdk("AES/ECB/NoPadding", hex(key), null, DATA), run(new AesCipher(hex(key), null, 2, 1, 0), DATA));

		byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");

		for (Object[] mode : MODES) {
			String name = (String) mode[2];
			// The JDK helper gets no IV for ECB; every other mode uses the same 16-byte IV as the
			// transform.
			byte[] expected = jdk("AES/" + name + "/NoPadding", key, name.equals("ECB") ? null : IV16, DATA);
			assertArrayEquals(expected, run(new AesCipher(key, IV16, (int) mode[0], 1, (int) mode[1]), DATA), name);
		}

		// Counter mode takes any length; ECB leaves a partial block to the caller.
		byte[] odd = Arrays.copyOf(DATA, 45);
		// Mode 6 is counter mode: 45 bytes end in a 13-byte partial block, and all 45 still come
		// out.
		assertArrayEquals(jdk("AES/CTR/NoPadding", key, IV16, odd), run(new AesCipher(key, IV16, 6, 1, 0), odd));
		// Of 20 bytes, ECB returns only the one full 16-byte block; the other 4 are left to the
		// caller.
		assertEquals(16, new AesCipher(key, null, 2, 1, 0).processBytes(DATA, 0, 20, new byte[20], 0));
	}

	@Test
	void tripleDesDecryptsInEveryModeWhatTheJdkEncrypted() throws Exception {
		byte[] key = hex("0123456789abcdeffedcba987654321089abcdef01234567");

		for (Object[] mode : MODES) {
			String name = (String) mode[2];

			if (name.equals("OFB8"))
				continue;

			// The JDK encrypts and the transform must return the plain text, with the 8-byte IV in
			// every mode but ECB.
			byte[] cipherText = jdk("DESede/" + name + "/NoPadding", key, name.equals("ECB") ? null : IV8, DATA);
			assertArrayEquals(DATA, run(new TripleDesCipher(key, IV8, (int) mode[0], 1, (int) mode[1]), cipherText), name);
		}

		// A 16-byte key takes its first half again as the third key.
		byte[] threeKeys = Arrays.copyOf(key, 24);
		// Bytes 0 to 8 are copied to 16 to 24, so the JDK gets the first, the second and the first
		// key again.
		System.arraycopy(key, 0, threeKeys, 16, 8);
		byte[] cipherText = jdk("DESede/ECB/NoPadding", threeKeys, null, DATA);
		assertArrayEquals(DATA, run(new TripleDesCipher(Arrays.copyOf(key, 16), null, 2, 1, 0), cipherText));
	}

	@Test
	void cast128DecryptsTheRfcVectorsCbcAndCfb() throws Exception {
		// RFC 2144, B.1: 128, 80 and 40-bit keys; the shorter two run 12 rounds.
		String[][] vectors = { { "0123456712345678234567893456789A", "238B4FE5847E44B2" },
				{ "01234567123456782345", "EB6A711A2C02271B" }, { "0123456712", "7AC816D16E9B302E" } };

		for (String[] vector : vectors)
			assertArrayEquals(hex("0123456789ABCDEF"), run(new Cast128Cipher(hex(vector[0]), null, 2, 1, 0), hex(vector[1])));

		// CBC decrypts with the block cipher, CFB runs it forward; vectors of another implementation.
		byte[] key = hex(vectors[0][0]);
		assertArrayEquals("CAST-128 in CBC mode!!!!".getBytes(),
				run(new Cast128Cipher(key, IV8, 1, 1, 0), hex("3843338b0eef209a1555558b2a569679fa5296ed0b2f770f")));
		assertArrayEquals("CAST-128 in CFB mode, 29 b".getBytes(),
				run(new Cast128Cipher(key, IV8, 3, 1, 0), hex("66cecf8ed8728694fbca93f04b30d126dcbf8d40714781706acd")));
	}

	@Test
	void ideaEncryptsTheStandardVectorAndOfbRoundTrips() throws Exception {
		byte[] key = hex("00010002000300040005000600070008");
		assertArrayEquals(hex("11FBED2B01986DE5"), run(new IdeaCipher(key, null, 2, 1, 0), hex("0000000100020003")));

		// OFB XORs the data with a keystream that doesn't depend on it, so a second run with the
		// same key and IV restores the input.
		byte[] once = run(new IdeaCipher(key, IV8, 4, 1, 0), DATA);
		assertArrayEquals(DATA, run(new IdeaCipher(key, IV8, 4, 1, 0), once));
	}

	@Test
	void xteaEncryptsTheReferenceVectorAndCounterModeRoundTrips() throws Exception {
		assertArrayEquals(hex("dee9d4d8f7131ed9"), run(new XteaCipher(new byte[16], null, 2, 1, 32, 0), new byte[8]));

		byte[] key = hex("0123456712345678234567893456789A");
		byte[] odd = Arrays.copyOf(DATA, 45);
		// Counter mode also takes 45 bytes, ending in a 5-byte partial block, and a second run
		// undoes the first.
		byte[] once = run(new XteaCipher(key, IV8, 6, 1, 32, 0), odd);
		assertArrayEquals(odd, run(new XteaCipher(key, IV8, 6, 1, 32, 0), once));
	}

	@Test
	void chachaStreamEqualsTheJdk() throws Exception {
		byte[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
		// 100 bytes run past one 64-byte ChaCha block, so the block counter has to advance.
		byte[] data = Arrays.copyOf(DATA, 100);

		// The 64-bit nonce goes little-endian after four zero bytes of the JDK's 96-bit nonce.
		Cipher cipher = Cipher.getInstance("ChaCha20");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"),
				new ChaCha20ParameterSpec(hex("000000000807060504030201"), 0));

		// The 32-byte key is passed as two 16-byte halves, and the 64-bit nonce as a long.
		ChaChaCipher chacha = new ChaChaCipher(Arrays.copyOf(key, 16), Arrays.copyOfRange(key, 16, 32), 2, 1, 0x0102030405060708L);
		assertArrayEquals(cipher.doFinal(data), run(chacha, data));
	}
}
