/*
 * Checks CipherSession against reference results. A session that wraps an AES engine with auto
 * padding must match the JDK's AES/CBC/PKCS5Padding output for the same key and IV. A session that
 * wraps a CCM engine must match CcmEngine.process on the same key, nonce and additional data. A
 * session built from a mode number must pad, and must encrypt differently each time it is built.
 */
package app.crypto;

import static app.crypto.BlockCipherTest.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CipherSessionTest {
	static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");

	@Test
	void sessionDrivesAnEngineThroughDataAdditionalDataAndOutput() throws Exception {
		CipherSession session = new CipherSession();
		session.setAutoPad(true);
		// The trailing 1, 1, 0 are passed as they stand. With auto padding on, the output is
		// expected to equal PKCS#5-padded CBC under KEY and IV16.
		session.initWithEngine(new CipherEngine(new AesCipher(KEY, BlockCipherTest.IV16, 1, 1, 0)));
		session.updateData("attack at dawn".getBytes());

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(BlockCipherTest.IV16));
		assertArrayEquals(cipher.doFinal("attack at dawn".getBytes()), session.getOutput());

		// CCM authenticates the additional data and encrypts the data, without padding.
		byte[] nonce = hex("a99de4ef3bc2b17c8137ad65");
		session = new CipherSession();
		session.setAutoPad(false);
		// The reference below fills a 12-byte tag, which is 96 bits, the figure passed here.
		session.initWithEngine(new CipherEngine(new CcmCipher(new CcmFactory(), KEY, nonce, null, 96, 16)));
		session.updateAad(AeadTest.AAD);
		session.updateData(AeadTest.DATA);

		CcmParameters params = new CcmParameters(new CcmFactory());
		params.key = KEY;
		params.nonce = nonce;
		params.aad = AeadTest.AAD;
		params.tag = new byte[12];
		byte[] expected = AeadTest.DATA.clone();
		// process works in place on the clone, so AeadTest.DATA stays as it is and expected ends
		// up holding what the session should output.
		CcmEngine.process(params, expected, 0, expected.length, true);
		assertArrayEquals(expected, session.getOutput());
	}

	@Test
	void engineForAModeEncryptsUnderAFreshKey() throws Exception {
		byte[] twoEqualBlocks = new byte[32];
		byte[][] outputs = new byte[2][];

		// The two sessions are built the same way, so their outputs can differ only if each one
		// draws its own key.
		for (int i = 0; i < 2; i++) {
			CipherSession session = new CipherSession();
			session.initWithMode(2);
			session.updateData(twoEqualBlocks);
			outputs[i] = session.getOutput();
		}

		// ECB gives equal blocks for equal input; padding adds a whole block.
		assertEquals(48, outputs[0].length);
		// 32 zero bytes are two equal 16-byte blocks, so ciphertext blocks 0 and 1 must match. The
		// 48 is 32 data bytes plus 16 of padding.
		assertArrayEquals(Arrays.copyOf(outputs[0], 16), Arrays.copyOfRange(outputs[0], 16, 32));
		// The second session encrypts the same input, so a different result shows a different key.
		assertFalse(Arrays.equals(outputs[0], outputs[1]));
	}
}
