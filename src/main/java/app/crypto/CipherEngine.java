package app.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * The engine that a CipherSession drives: an encrypting transform of this library. Additional
 * data goes to the transform's updateAad; each process call runs its data through the transform
 * as one message, padded to whole blocks (PKCS #7) when auto padding is on; finish hands over what
 * the process(byte[]) calls produced.
 */
class CipherEngine {
	private final AeadBlockCipher transform;
	private boolean autoPad;
	private final ByteBuffer output = new ByteBuffer();

	CipherEngine(AeadBlockCipher transform) {
		this.transform = transform;
	}

	/**
	 * An AES-128 engine in the given block mode (numbered as AbstractBlockCipher numbers them),
	 * with a fresh random key and IV.
	 */
	static CipherEngine create(int mode, boolean autoPad) {
		return new CipherEngine(new AesCipher(RandomSource.randomKey(16), RandomSource.randomBytes(16), mode, 1, 128))
				.withAutoPad(autoPad);
	}

	CipherEngine withAutoPad(boolean autoPad) {
		this.autoPad = autoPad;
		return this;
	}

	void updateAad(byte[] aad) {
		transform.updateAad(aad, 0, aad.length, null, 0);
	}

	private byte[] run(byte[] data) throws CryptoException {
		if (autoPad) {
			int pad = transform.blockSize - data.length % transform.blockSize;
			data = Arrays.copyOf(data, data.length + pad);
			Arrays.fill(data, data.length - pad, data.length, (byte) pad);
		}

		try {
			return transform.doFinal(data, 0, data.length);
		} catch (GeneralSecurityException | ReflectiveOperationException e) {
			throw new CryptoException(e.getMessage());
		}
	}

	void process(byte[] data) throws CryptoException {
		byte[] result = run(data);
		output.append(result, 0, result.length);
	}

	void process(byte[] input, byte[] output) throws CryptoException {
		byte[] result = run(input);
		System.arraycopy(result, 0, output, 0, result.length);
	}

	byte[] finish() {
		byte[] result = output.toByteArray();
		output.remove(0, result.length);
		return result;
	}
}
