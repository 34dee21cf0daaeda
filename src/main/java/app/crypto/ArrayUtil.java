/*
 * Static byte-array copy helper over System.arraycopy; its private constructor blocks instances.
 */
package app.crypto;

/**
 * Array copies.
 */
final class ArrayUtil {

	private ArrayUtil() {
	}

	static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
	}
}
