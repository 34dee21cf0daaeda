package app.crypto;

import java.util.Arrays;

/**
 * Base of the message digests. Data goes in through update, or the block calls that wrap it;
 * digest() finishes the hash. result holds the last finished hash and digestSize its length in
 * bits.
 */
public abstract class Digest {
	protected int digestSize;
	protected byte[] result;

	/**
	 * Starts a fresh hash.
	 */
	public abstract void reset() throws CryptoException;

	protected abstract void update(byte[] input, int offset, int length) throws CryptoException;

	/**
	 * Finishes the hash of the data given so far and returns it.
	 */
	protected abstract byte[] digest() throws CryptoException;

	public void initialize() throws CryptoException {
		reset();
	}

	/**
	 * Hashes input[offset, offset + length) and copies it to output at outputOffset when output is
	 * not null.
	 *
	 * @return The number of bytes hashed.
	 */
	public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset)
		throws CryptoException {
		update(input, offset, length);

		if (output != null)
			System.arraycopy(input, offset, output, outputOffset, length);

		return length;
	}

	public int absorb(byte[] input, int offset, int length, byte[] output, int outputOffset)
		throws CryptoException {
		return transformBlock(input, offset, length, output, outputOffset);
	}

	public int process(byte[] input, int offset, int length, byte[] output, int outputOffset)
		throws CryptoException {
		return transformBlock(input, offset, length, output, outputOffset);
	}

	/**
	 * Hashes the last input and finishes the hash into result.
	 *
	 * @return A copy of the input bytes.
	 */
	public byte[] transformFinalBlock(byte[] input, int offset, int length) throws CryptoException {
		update(input, offset, length);
		result = digest();
		return Arrays.copyOfRange(input, offset, offset + length);
	}

	/**
	 * Hashes input[offset, offset + length) after the data given so far and returns the hash.
	 */
	public byte[] hashBytes(byte[] input, int offset, int length) throws CryptoException {
		transformFinalBlock(input, offset, length);
		return result;
	}

	public byte[] digestOf(byte[] input) throws CryptoException {
		return hashBytes(input, 0, input.length);
	}

	public byte[] digest(byte[] input) throws CryptoException {
		return digestOf(input);
	}
}
