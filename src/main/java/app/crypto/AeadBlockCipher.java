package app.crypto;

import java.security.GeneralSecurityException;

/**
 * Base of the encrypting transforms: the modes of AeadCipherBase chain in the encryption
 * direction. The block function's hooks are processBlock, which calls encryptBlock, which runs the
 * work buffer through run.
 */
abstract class AeadBlockCipher extends AeadCipherBase {

	protected AeadBlockCipher(byte[] iv, int blockSize, int bufferSize, int mode, int padding, int nonceSize) {
		super(iv, blockSize, bufferSize, mode, padding, nonceSize);
		forEncryption = true;
	}

	@Override
	protected void processBlock() throws CryptoException {
		encryptBlock();
	}

	protected void encryptBlock() throws CryptoException {
		transform();
	}

	@Override
	protected void crypt() throws CryptoException {
		run();
	}

	protected void run() throws CryptoException {
	}

	/**
	 * Starts a new message with the given IV.
	 */
	public void setNonce(byte[] iv, byte[] aad, int macSize) throws CryptoException {
		restart(iv);
	}

	public int processUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
			throws CryptoException, GeneralSecurityException, ReflectiveOperationException {
		return update(input, inputOffset, inputLength, output, outputOffset);
	}

	/**
	 * Takes additional data that is authenticated but not encrypted; a transform without
	 * authentication has nothing to do with it.
	 */
	protected void updateAad(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
	}
}
