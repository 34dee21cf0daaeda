package app.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ChaCha20 key stream in 64-byte blocks, with a 256-bit key given as two halves and a 64-bit
 * nonce, the block counter starting at 0. The JDK's ChaCha20 computes it: its 96-bit nonce is
 * four zero bytes and then the 64-bit nonce, little-endian as ChaCha reads its words.
 */
class ChaChaCore {
	private Cipher cipher;

	void init(byte[] keyLow, byte[] keyHigh, long nonce) {
		byte[] key = new byte[keyLow.length + keyHigh.length];
		System.arraycopy(keyLow, 0, key, 0, keyLow.length);
		System.arraycopy(keyHigh, 0, key, keyLow.length, keyHigh.length);

		byte[] iv = new byte[12];

		for (int i = 4; i < 12; i++, nonce >>>= 8)
			iv[i] = (byte) nonce;

		try {
			cipher = Cipher.getInstance("ChaCha20");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(iv, 0));
		} catch (GeneralSecurityException e) {
			throw new ProtocolException(e);
		}
	}

	/**
	 * XORs the next block of key stream into the 64-byte block.
	 */
	void process(byte[] block) throws CryptoException {
		try {
			cipher.update(block, 0, block.length, block, 0);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
