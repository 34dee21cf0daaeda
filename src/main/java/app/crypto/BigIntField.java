package app.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A non-negative multi-word integer for the ECDSA and ECDH arithmetic of EcSigner. The value is
 * held in a BigInteger; wordCount is its width in 32-bit words, 0 for an empty value such as the
 * x of the point at infinity.
 */
class BigIntField {
	private static final SecureRandom random = new SecureRandom();

	BigInteger value = BigInteger.ZERO;
	public int wordCount;

	/**
	 * Sets the value with at least minWords words of width; a zero value with minWords 0 is empty.
	 */
	void set(BigInteger v, int minWords) {
		value = v;
		wordCount = Math.max((v.bitLength() + 31) >>> 5, minWords);
	}

	public static void fromBytes(byte[] data, int off, int len, BigIntField out) {
		byte[] b = new byte[len];
		System.arraycopy(data, off, b, 0, len);
		out.set(new BigInteger(1, b), 0);
	}

	public static void copy(BigIntField dst, BigIntField src) {
		dst.set(src.value, src.wordCount);
	}

	public static void add(BigIntField a, BigIntField b, BigIntField out) {
		out.set(a.value.add(b.value), 0);
	}

	public static void addInt(BigIntField a, int n, BigIntField out) {
		out.set(a.value.add(BigInteger.valueOf(n)), 0);
	}

	public static void multiply(BigIntField a, BigIntField b, BigIntField out) {
		out.set(a.value.multiply(b.value), 0);
	}

	public static void mod(BigIntField a, BigIntField m, BigIntField out) {
		out.set(a.value.mod(m.value), 0);
	}

	/**
	 * out = a^-1 mod m; work receives a mod m.
	 */
	public static void modInverse(BigIntField a, BigIntField m, BigIntField work, BigIntField out) {
		mod(a, m, work);
		out.set(work.value.modInverse(m.value), 0);
	}

	public static void shiftRight(BigIntField a, int bits) {
		a.set(a.value.shiftRight(bits), 0);
	}

	/**
	 * Fills a with words random 32-bit words.
	 */
	public static void setRandom(BigIntField a, int words) {
		a.set(new BigInteger(words * 32, random), 0);
	}

	public static int bitLength(BigIntField a) {
		return a.value.bitLength();
	}

	public static boolean isZero(BigIntField a) {
		return a.value.signum() == 0;
	}

	public static boolean isEqual(BigIntField a, BigIntField b) {
		return a.value.equals(b.value);
	}

	public static boolean isGreaterOrEqual(BigIntField a, BigIntField b) {
		return a.value.compareTo(b.value) >= 0;
	}
}
