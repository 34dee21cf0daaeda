package app.crypto;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Base class for block cipher modes: ECB (2), CBC (1), CFB (3), OFB (4),
 * buffered CBC (5), counter mode (6) and streaming.
 *
 */
abstract class AbstractBlockCipher implements CipherTransform {
	protected boolean finished = false;
	protected boolean closed = false;

	protected int
		blockSize = 0,
		bufferSize = 0,
		nonceSize = 0;

	protected byte[]
		workBuffer = null,
		key = null;

	protected int
		mode = 2,
		padding = 1;

	protected boolean streaming = false;

	// Held back input for mode 5:
	protected byte[]
		pending = null;

	protected int
		pendingLength = 0;

	protected int
		outputLength = 0;

	protected AbstractBlockCipher(
			byte[] key,
			int blockSize,
			int bufferSize,
			int mode, // The cipher mode to use.
			int padding,
			int nonceSize) {
		this.blockSize = blockSize;

		this.bufferSize = bufferSize;
		this.nonceSize = nonceSize;
		this.mode = mode;
		this.padding = padding;
		// The key is cloned, so later changes to the caller's array do not affect this cipher;
		// null stays null.
		this.key = (key != null) ? key.clone() : null; // Can be null.
		workBuffer = new byte[this.blockSize];
		// Room for two blocks, which mode 5 holds back between calls.
		pending = new byte[this.blockSize * 2];
		pendingLength = 0;
		outputLength = 0;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Processes the input and writes the result to the output buffer.
	 *
	 * @returns  The number of bytes processed.
	 */
	@Override
	public int processBytes(
			byte[] inputBuffer,
			int inOff,
			int inputLength,
			byte[] outputBuffer,
			int outOff)
			 throws CryptoException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, ShortBufferException {
		try {
			if ((inOff + inputLength) > inputBuffer.length)
				throw new Exception("Input offset and length combination goes beyond bounds of array.");

			// The output check uses the full input length even when fewer bytes are processed, so
			// the output must be at least that long.
			if ((outOff + inputLength) > outputBuffer.length)
				throw new Exception("Output offset and length combination goes beyond bounds of array.");

			if (streaming) {
				processCtr(
					inputBuffer,
					inOff,
					inputLength,
					outputBuffer,
					outOff);

				return inputLength;
			}

			// CFB, OFB and mode 6 with padding 1 take any length. The other modes drop the tail:
			// with 8-byte blocks, 20 bytes processes 16, and the caller keeps the last 4.
			if (mode == 4 || mode == 3 || (mode == 6 && padding == 1))
				return dispatch(inputBuffer, inOff, inputLength, outputBuffer, outOff);

			// Round the length down to whole blocks.
			int fullBlocks = inputLength / blockSize;
			inputLength = fullBlocks * blockSize;
			return dispatch(inputBuffer, inOff, inputLength, outputBuffer, outOff);
		} catch (final Throwable ex) {
			// The generic cast is erased, so the original Throwable propagates unchanged, checked
			// exceptions included; the bounds failures above surface as plain Exception.
			throw rethrowUnchecked(ex);
		}
	}

	/**
	 * Calls the processing method of the current mode.
	 *
	 * @return The number of bytes processed.
	 * @throws CryptoException
	 */
	public int dispatch(
			byte[] inputBuffer,
			int inOff,
			int inputLength,
			byte[] outputBuffer,
			int outOff)
			 throws CryptoException {
		if (mode == 2)
			processEcb(inputBuffer, inOff, inputLength, outputBuffer, outOff);
		else if (mode == 1)
			processCbc(inputBuffer, inOff, inputLength, outputBuffer, outOff);
		else if (mode == 3) {
			if (nonceSize == 8)
				processCfb8(inputBuffer, inOff, inputLength, outputBuffer, outOff);
			else
				processCfbFull(inputBuffer, inOff, inputLength, outputBuffer, outOff);
		} else if (mode == 4) {
			if (nonceSize == 8)
				processOfb8(inputBuffer, inOff, inputLength, outputBuffer, outOff);
			else
				processOfbFull(inputBuffer, inOff, inputLength, outputBuffer, outOff);
		} else if (mode == 5)
			return bufferPartial(inputBuffer, inOff, inputLength, outputBuffer, outOff);
		else if (mode == 6)
			processSic(inputBuffer, inOff, inputLength, outputBuffer, outOff);

		// Reports the full length for every mode except 5, including mode numbers that match no
		// branch and process nothing.
		return inputLength;
	}

	/**
	 * Called by dispatch for mode 5.
	 * Keeps up to the last two blocks pending and runs CBC on whole blocks before them.
	 */
	protected int bufferPartial(
			byte[] buffer,
			int offset,
			int count,
			byte[] cryptBuffer,
			int outOff)
			 throws CryptoException {
		int n = 0;

		// Example: block 8, pending 4, count 20: 24 exceeds 16, so n = 8; 16 does not exceed 16,
		// so 8 bytes are encrypted and 16 stay pending.
		while (pendingLength + count - n > (2 * blockSize))
			n += blockSize;

		if (n > 0) {
			byte[] b = new byte[pendingLength + count];
			System.arraycopy(pending, 0, b, 0, pendingLength);
			System.arraycopy(buffer, offset, b, pendingLength, count);

			processCbc(b, 0, n, cryptBuffer, outOff);
			pendingLength = b.length - n;
			System.arraycopy(b, n, pending, 0, pendingLength);
		} else {
			// pending + count is at most two blocks here, so the pending array always has room.
			System.arraycopy(buffer, offset, pending, pendingLength, count);
			pendingLength += count;
		}

		// Returns only the bytes encrypted in this call, which can be 0.
		return n;
	}

	/**
	 * Example: {0x00, 0xFF} becomes {0x01, 0x00}; all-0xFF wraps to all zeros.
	 */
	protected void incrementCounter(byte[] counter) {
		// Big-endian increment.
		for (int j = counter.length - 1; j >= 0; j--) {
			counter[j] = (byte)((counter[j] + 1) & 0xFF);

			if (counter[j] != 0)
				return; // no carry.
		}
	}

	protected abstract void processEcb(
			byte[] input,
			int inputOffset,
			int length,
			byte[] output,
			int outputOffset) throws CryptoException;

	protected abstract void processCbc(
			byte[] input,
			int inputOffset,
			int length,
			byte[] output,
			int outputOffset) throws CryptoException;

	/**
	 * CFB with a nonce size other than 8.
	 */
	protected abstract void processCfbFull(
			byte[] input,
			int inputOffset,
			int length,
			byte[] output,
			int outputOffset) throws CryptoException;

	/**
	 * CFB with a nonce size of 8.
	 */
	protected abstract void processCfb8(
			byte[] input,
			int inputOffset,
			int length,
			byte[] output,
			int outputOffset) throws CryptoException;

	/**
	 * OFB with a nonce size other than 8.
	 */
	protected abstract void processOfbFull(
			byte[] input,
			int inputOffset,
			int length,
			byte[] output,
			int outputOffset) throws CryptoException;

	/**
	 * OFB with a nonce size of 8.
	 */
	protected abstract void processOfb8(
			byte[] input,
			int inputOffset,
			int length,
			byte[] output,
			int outputOffset) throws CryptoException;

	/**
	 * Used when streaming is set.
	 */
	protected abstract void processCtr(
			byte[] input,
			int inputOffset,
			int length,
			byte[] output,
			int outputOffset) throws CryptoException;

	/**
	 * Used for mode 6.
	 */
	protected abstract void processSic(
			byte[] input,
			int inputOffset,
			int length,
			byte[] output,
			int outputOffset) throws CryptoException;

	@SuppressWarnings("all")
	private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws E {
		throw (E)e;
	}
}
