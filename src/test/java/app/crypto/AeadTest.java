/*
 * Checks the AES-GCM and CCM transforms in both directions, against the JDK's own GCM and against
 * fixed vectors. The plain text is the first 37 bytes of BlockCipherTest.DATA, so each message is
 * two full 16-byte blocks plus a 5-byte tail, which lets the tests split work between update and
 * final calls. jdkGcm gives the reference output, cipher text followed by the tag, under the
 * shared key and additional data with a chosen nonce and tag length. The factory tests go through
 * AeadCipherFactory and FipsGcmCipher, including how a decryptor goes on after a refused tag.
 */
package app.crypto;

import static app.crypto.BlockCipherTest.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The GCM and CCM transforms and the AEAD cipher factory.
 */
class AeadTest {
	/**
	 * A 16-byte AES key, a 12-byte nonce and 20 bytes of additional data, shared by the GCM tests.
	 */
	static final byte[] KEY = hex("feffe9928665731c6d6a8f9467308308");
	static final byte[] NONCE = hex("cafebabefacedbaddecaf888");
	static final byte[] AAD = hex("feedfacedeadbeeffeedfacedeadbeefabaddad2");
	static final byte[] DATA = Arrays.copyOf(BlockCipherTest.DATA, 37);

	/**
	 * Joins the arrays in order, so separately returned cipher text, final bytes and tag can be
	 * compared with the JDK's single output.
	 */
	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (byte[] part : parts)
			out.writeBytes(part);

		return out.toByteArray();
	}

	static byte[] jdkGcm(int tagBits, byte[] nonce) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(tagBits, nonce));
		cipher.updateAAD(AAD);
		// The JDK returns cipher text and tag as one array: 37 bytes plus 16 for a 128-bit tag, or
		// plus 12 for a 96-bit tag.
		return cipher.doFinal(DATA);
	}

	@Test
	void gcmEncryptorEqualsTheJdkAndAesGcmCipherDecryptsIt() throws Exception {
		// A 96-bit nonce is the counter's start; any other length is hashed into it.
		for (byte[] nonce : new byte[][] { NONCE, hex("000102030405060708090a0b0c0d0e0f") }) {
			GcmEncryptor encryptor = new GcmEncryptor(new AesGcmFactory(), KEY, nonce, AAD, 16, 0, false);
			byte[] blocks = new byte[32];
			// Only the two whole blocks, 32 of the 37 bytes, come out of the update; the 5-byte
			// tail waits for doFinal.
			assertEquals(32, encryptor.processUpdate(DATA, 0, 37, blocks, 0));
			byte[] expected = jdkGcm(128, nonce);
			// 32 bytes from update, 5 from doFinal and the 16-byte tag give the 53 bytes the JDK
			// produces.
			assertArrayEquals(expected, concat(blocks, encryptor.doFinal(DATA, 32, 5), encryptor.getTag()));

			// Splits the reference at byte 37 into the cipher text and the 16-byte tag the
			// decryptor is built with.
			byte[] cipherText = Arrays.copyOf(expected, 37), tag = Arrays.copyOfRange(expected, 37, 53);
			AesGcmCipher decryptor = new AesGcmCipher(new AesGcmFactory(), KEY, nonce, AAD, tag, 0, true);
			assertEquals(32, decryptor.update(cipherText, 0, 37, blocks, 0));
			assertArrayEquals(DATA, concat(blocks, decryptor.doFinal(cipherText, 32, 5)));

			// A wrong tag is refused, unless the MAC is switched off.
			tag[0] ^= 1;
			AesGcmCipher wrong = new AesGcmCipher(new AesGcmFactory(), KEY, nonce, AAD, tag, 0, true);
			assertThrows(CryptoException.class, () -> wrong.doFinal(cipherText, 0, 37));
			assertArrayEquals(DATA, new AesGcmCipher(new AesGcmFactory(), KEY, nonce, AAD, tag, 0, false).doFinal(cipherText, 0, 37));
		}
	}

	@Test
	void gcmInSshModeCountsTheNonceUpAfterEachMessage() throws Exception {
		// The last constructor argument, false in the previous test, turns on the per-message
		// nonce counting.
		GcmEncryptor encryptor = new GcmEncryptor(new AesGcmFactory(), KEY, NONCE, AAD, 16, 0, true);
		encryptor.doFinal(DATA, 0, 37);
		byte[] second = encryptor.doFinal(DATA, 0, 37);

		byte[] next = NONCE.clone();
		// The second message uses the nonce plus one in its last byte; that byte is 0x88 here, so
		// nothing carries into byte 10.
		next[11]++;
		assertArrayEquals(jdkGcm(128, next), concat(second, encryptor.getTag()));
	}

	@Test
	void factoryEncryptsAndDecryptsThroughTheJdkWithTagsOfTheNonceSize() throws Exception {
		AeadCipherFactory factory = new AeadCipherFactory("aes-gcm", null);
		AeadTransform encryptor = factory.createEncryptor(KEY, NONCE, AAD);
		// The factory's encryptor is used as a JceAeadMode to encrypt all 37 bytes in one call.
		byte[] cipherText = ((JceAeadMode) encryptor).doFinal(DATA, 0, 37);
		byte[] tag = encryptor.getTag();
		// The tag is 96 bits, 12 bytes like the nonce, so the JDK output compared is 37 + 12 = 49
		// bytes.
		assertArrayEquals(jdkGcm(96, NONCE), concat(cipherText, tag));

		FipsGcmCipher decryptor = (FipsGcmCipher) factory.createDecryptor(KEY, NONCE, AAD, tag);
		assertArrayEquals(DATA, decryptor.finish(cipherText, 0, 37));

		// After a refused tag, the next message starts afresh with its own nonce.
		byte[] wrong = tag.clone();
		wrong[0] ^= 1;
		FipsGcmCipher refusing = (FipsGcmCipher) factory.createDecryptor(KEY, NONCE, AAD, wrong);
		assertThrows(AEADBadTagException.class, () -> refusing.finish(cipherText, 0, 37));
		byte[] nonce = hex("000102030405060708090a0b"), next = jdkGcm(96, nonce);
		// The reference for the new nonce is split the same way: bytes 37 to 49 are its 12-byte
		// tag, and 96 is the tag length in bits.
		refusing.reinit(nonce, AAD, Arrays.copyOfRange(next, 37, 49), 96);
		assertArrayEquals(DATA, refusing.finish(next, 0, 37));

		// A 16-byte tag, where the factory's tags are 12 bytes, fails with a ProtocolException and
		// its code rather than with the bad-tag exception above.
		ProtocolException e = assertThrows(ProtocolException.class,
				() -> ((FipsGcmCipher) factory.createDecryptor(KEY, NONCE, AAD, new byte[16])).finish(cipherText, 0, 37));
		assertEquals(2001, e.getCode());
	}

	@Test
	void factoryRefusesKeyAndNonceSizesOutsideItsLegalSizes() throws Exception {
		AeadCipherFactory factory = new AeadCipherFactory("aes-gcm", null);
		// Keys of 15 and 33 bytes, one short of 16 and one past 32, are refused, and so are nonce
		// sizes of 64 and 100 bits.
		assertThrows(CryptoException.class, () -> factory.setKey(new byte[15]));
		assertThrows(CryptoException.class, () -> factory.setKey(new byte[33]));
		assertThrows(CryptoException.class, () -> factory.setNonceSize(64));
		assertThrows(CryptoException.class, () -> factory.setNonceSize(100));

		// A 128-bit nonce is accepted, and a key generated afterwards is 32 bytes long.
		factory.setNonceSize(128);
		factory.generateKey();
		assertEquals(32, factory.key.length);
	}

	@Test
	void ccmEncryptsAsAnotherImplementationAndRefusesAWrongTag() throws Exception {
		byte[] key = hex("73d51abbd89cb8196f0efb6892f94d68"), nonce = hex("a99de4ef3bc2b17c8137ad65");
		byte[] message = hex("6452474b9ef3765e24e9a88173724dddfb04b01dcceb0c8aead641c58dad569581baeea87c");
		byte[] expected = hex("df4516d8a29ba8948342c695845564461dcd582106bcc41125d30d491a32756d"
				+ "481ab9cea11a7d94aa4920e52b1f3661c9");

		// A 96-bit nonce, and a tag as long as the nonce. The additional data changes only the tag,
		// and the next message on the same transform starts without the first one's data; data
		// given to update is held for doFinal.
		CcmCipher ccm = new CcmCipher(new CcmFactory(), key, nonce, null, 96, 16);
		ccm.updateAad(AAD, 0, AAD.length, null, 0);
		// With the additional data, the 37 cipher text bytes equal the first 37 of the reference
		// made without it; only the 12-byte tag differs.
		assertArrayEquals(concat(Arrays.copyOf(expected, 37), hex("2e75fbf277966a0f71b23807")),
				concat(ccm.doFinal(message, 0, message.length), ccm.getTag()));
		// Update returns 0 bytes: the first 32 are held back, and doFinal on the last 5 yields all
		// 37 plus the tag, 49 bytes with it.
		assertEquals(0, ccm.processUpdate(message, 0, 32, new byte[32], 0));
		assertArrayEquals(expected, concat(ccm.doFinal(message, 32, 5), ccm.getTag()));

		// NIST SP 800-38C, example 3: a 64-bit tag over 20 bytes of additional data.
		CcmParameters params = new CcmParameters(new CcmFactory());
		params.key = hex("404142434445464748494a4b4c4d4e4f");
		params.nonce = hex("101112131415161718191a1b");
		params.aad = hex("000102030405060708090a0b0c0d0e0f10111213");
		params.tag = hex("484392fbc1b09951");
		// CcmEngine decrypts in place, so a copy is decrypted and the original cipher text stays
		// intact for the wrong-tag run below.
		byte[] cipherText = hex("e3b201a9f5b71a7a9b1ceaeccd97e70b6176aad9a4428aa5"), data = cipherText.clone();
		CcmEngine.process(params, data, 0, 24, false);
		assertArrayEquals(hex("202122232425262728292a2b2c2d2e2f3031323334353637"), data);

		// Flipping one bit of the expected tag is enough for the same input to be refused.
		params.tag[0] ^= 1;
		assertThrows(CryptoException.class, () -> CcmEngine.process(params, cipherText, 0, 24, false));
	}
}
