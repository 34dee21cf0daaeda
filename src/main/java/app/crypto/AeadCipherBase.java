package app.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Block-buffering transform base: runs the modes of AbstractBlockCipher through a block function
 * that a subclass supplies, and takes data block by block (update) and at the end (finish).
 *
 * The block function works on the field block. Its hooks call one another, so a subclass overrides
 * the one it needs: processBlock calls decrypt, which calls transform, which runs crypt on the
 * work buffer. Transforms built on this class decrypt; AeadBlockCipher turns the chaining around
 * for encryption.
 */
abstract class AeadCipherBase extends AbstractBlockCipher {
	protected byte[] block;

	protected boolean
		forEncryption = false,
		initialized = false,
		keyLoaded = false,
		// GCM and CCM transforms: update hands whole blocks to the block function, unchained.
		authenticated = false,
		aead = false,
		canTransformMultipleBlocks = false,
		canReuseTransform = false,
		chained = false,
		supportsProcessPart = false,
		symmetric = false;

	// The chaining value of CBC, CFB and OFB, and the counter of mode 6; starts as the IV.
	private byte[] register;

	protected AeadCipherBase(byte[] iv, int blockSize, int bufferSize, int mode, int padding, int nonceSize) {
		super(iv, blockSize, bufferSize, mode, padding, nonceSize);
		block = new byte[blockSize];
		restart(iv);
	}

	protected void restart(byte[] iv) {
		register = Arrays.copyOf(iv == null ? new byte[0] : iv, blockSize);
	}

	protected void processBlock() throws CryptoException {
		decrypt();
	}

	protected void decrypt() throws CryptoException {
		transform();
	}

	protected void transform() throws CryptoException {
		System.arraycopy(block, 0, workBuffer, 0, blockSize);
		crypt();
		System.arraycopy(workBuffer, 0, block, 0, blockSize);
	}

	protected void crypt() throws CryptoException {
	}

	/**
	 * Runs the block function on blockSize bytes of data from offset.
	 *
	 * @return The result, in the array that block holds afterwards.
	 */
	private byte[] cryptBlock(byte[] data, int offset) throws CryptoException {
		System.arraycopy(data, offset, block, 0, blockSize);
		processBlock();
		return block;
	}

	/**
	 * Starts a new message with the given IV; the key stays.
	 */
	public void initCipher(byte[] key, byte[] iv, byte[] aad, int macSize) {
		restart(iv);
	}

	/**
	 * Starts a new message with the given nonce.
	 */
	public void reinit(byte[] nonce, byte[] aad, byte[] tag, int tagLength) throws CryptoException {
		restart(nonce);
	}

	/**
	 * Transforms the whole blocks of the input.
	 *
	 * @return The number of bytes written.
	 */
	public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
			throws CryptoException, GeneralSecurityException, ReflectiveOperationException {
		if (!authenticated && !aead)
			return processBytes(input, inputOffset, inputLength, output, outputOffset);

		int length = inputLength - inputLength % blockSize;
		processEcb(input, inputOffset, length, output, outputOffset);
		return length;
	}

	protected byte[] finish(byte[] input, int inputOffset, int inputLength)
			throws CryptoException, GeneralSecurityException, ReflectiveOperationException {
		return doFinal(input, inputOffset, inputLength);
	}

	/**
	 * Transforms the last input of a message.
	 *
	 * @return The bytes transformed.
	 */
	protected byte[] doFinal(byte[] input, int inputOffset, int inputLength)
			throws CryptoException, GeneralSecurityException, ReflectiveOperationException {
		byte[] output = new byte[inputLength];
		return Arrays.copyOf(output, update(input, inputOffset, inputLength, output, 0));
	}

	@Override
	protected void processEcb(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws CryptoException {
		for (int i = 0; i < length; i += blockSize)
			System.arraycopy(cryptBlock(input, inputOffset + i), 0, output, outputOffset + i, blockSize);
	}

	@Override
	protected void processCbc(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws CryptoException {
		for (int i = 0; i < length; i += blockSize) {
			if (forEncryption) {
				for (int j = 0; j < blockSize; j++)
					register[j] ^= input[inputOffset + i + j];
				System.arraycopy(cryptBlock(register, 0), 0, register, 0, blockSize);
				System.arraycopy(register, 0, output, outputOffset + i, blockSize);
			} else {
				byte[] plain = cryptBlock(input, inputOffset + i);
				for (int j = 0; j < blockSize; j++)
					plain[j] ^= register[j];
				System.arraycopy(input, inputOffset + i, register, 0, blockSize);
				System.arraycopy(plain, 0, output, outputOffset + i, blockSize);
			}
		}
	}

	@Override
	protected void processCfbFull(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws CryptoException {
		feedback(input, inputOffset, length, output, outputOffset, blockSize, false);
	}

	@Override
	protected void processCfb8(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws CryptoException {
		feedback(input, inputOffset, length, output, outputOffset, 1, false);
	}

	@Override
	protected void processOfbFull(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws CryptoException {
		feedback(input, inputOffset, length, output, outputOffset, blockSize, true);
	}

	@Override
	protected void processOfb8(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws CryptoException {
		feedback(input, inputOffset, length, output, outputOffset, 1, true);
	}

	/**
	 * CFB and OFB with segments of the given size: the register shifts left by a segment and takes
	 * in the ciphertext (CFB) or the key stream (OFB).
	 */
	private void feedback(byte[] input, int inputOffset, int length, byte[] output, int outputOffset,
			int segment, boolean ofb) throws CryptoException {
		for (int i = 0; i < length; i += segment) {
			byte[] stream = cryptBlock(register, 0);
			System.arraycopy(register, segment, register, 0, blockSize - segment);

			for (int j = 0; j < segment; j++) {
				byte next = stream[j];

				if (i + j < length) {
					byte in = input[inputOffset + i + j];
					byte out = (byte)(in ^ stream[j]);
					output[outputOffset + i + j] = out;

					if (!ofb)
						next = forEncryption ? out : in;
				}

				register[blockSize - segment + j] = next;
			}
		}
	}

	/**
	 * The block function of a streaming transform makes its own key stream: each block of input
	 * goes through it whole, the last one padded with zeros.
	 */
	@Override
	protected void processCtr(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws CryptoException {
		for (int i = 0; i < length; i += blockSize) {
			byte[] result = cryptBlock(Arrays.copyOfRange(input, inputOffset + i, inputOffset + i + blockSize), 0);
			System.arraycopy(result, 0, output, outputOffset + i, Math.min(blockSize, length - i));
		}
	}

	@Override
	protected void processSic(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws CryptoException {
		for (int i = 0; i < length; i += blockSize) {
			byte[] stream = cryptBlock(register, 0);
			incrementCounter(register);

			for (int j = 0; j < blockSize && i + j < length; j++)
				output[outputOffset + i + j] = (byte)(input[inputOffset + i + j] ^ stream[j]);
		}
	}
}
