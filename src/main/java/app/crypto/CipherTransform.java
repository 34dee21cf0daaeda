package app.crypto;

import java.security.GeneralSecurityException;

/**
 * A cipher transform that runs bytes from an input buffer into an output buffer.
 */
public interface CipherTransform {
	/**
	 * @return Whether the transform has finished.
	 */
	boolean isFinished();

	/**
	 * Processes the input and writes the result to the output buffer.
	 *
	 * @return The number of bytes processed.
	 */
	int processBytes(
			byte[] inputBuffer,
			int inOff,
			int inputLength,
			byte[] outputBuffer,
			int outOff)
			throws CryptoException, GeneralSecurityException, ReflectiveOperationException;
}
