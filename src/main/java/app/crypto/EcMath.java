package app.crypto;

import java.math.BigInteger;

/**
 * Point arithmetic of the ECDSA and ECDH curves, in affine coordinates with BigInteger. The
 * methods named Prime work over GF(p), EcCurve.PRIME_FIELD (y^2 = x^3 + ax + b); those named
 * Binary work over GF(2^m), EcCurve.BINARY_FIELD (y^2 + xy = x^3 + ax^2 + b, FIPS 186-4 D.1). The
 * point at infinity is (0, 0), which lies on neither kind of curve while b is not 0; its x is
 * empty. Coordinates come out at the full word width of the field. multiplyOption is the
 * curve's mulConst; the double-and-add here has no variants for it to choose.
 */
final class EcMath {
	private static final BigInteger THREE = BigInteger.valueOf(3);

	private EcMath() {
	}

	/**
	 * (outX, outY) = k * (x, y) over GF(p).
	 */
	public static void scalarMulPrime(BigIntField x, BigIntField y, BigIntField p, BigIntField a, BigIntField k,
			int multiplyOption, BigIntField outX, BigIntField outY) {
		store(multiply(point(x, y), k.value, p.value, a.value, false), p, outX, outY);
	}

	/**
	 * (outX, outY) = k * (x, y) over GF(2^m) with the reduction polynomial f; b is not needed by
	 * the affine formulas.
	 */
	public static void scalarMulBinary(BigIntField x, BigIntField y, BigIntField a, BigIntField b, BigIntField f,
			BigIntField k, int multiplyOption, BigIntField outX, BigIntField outY) {
		store(multiply(point(x, y), k.value, f.value, a.value, true), f, outX, outY);
	}

	/**
	 * (outX, outY) = (x1, y1) + (x2, y2) over GF(p).
	 */
	public static void addPrime(BigIntField x1, BigIntField y1, BigIntField x2, BigIntField y2, BigIntField p,
			BigIntField a, int multiplyOption, BigIntField outX, BigIntField outY) {
		store(add(point(x1, y1), point(x2, y2), p.value, a.value, false), p, outX, outY);
	}

	/**
	 * (outX, outY) = (x1, y1) + (x2, y2) over GF(2^m) with the reduction polynomial f.
	 */
	public static void addBinary(BigIntField x1, BigIntField y1, BigIntField x2, BigIntField y2, BigIntField a,
			BigIntField f, int multiplyOption, BigIntField outX, BigIntField outY) {
		store(add(point(x1, y1), point(x2, y2), f.value, a.value, true), f, outX, outY);
	}

	/**
	 * The value big-endian in len bytes: zeros in front, or only the low-order len bytes.
	 */
	public static byte[] toBytes(BigIntField v, int len) {
		return EcKeyParams.padTo(v.value.toByteArray(), len);
	}

	/**
	 * k * (x, y) on the curve c, or null for the point at infinity.
	 */
	static BigInteger[] multiply(EcCurve c, BigInteger x, BigInteger y, BigInteger k) {
		return multiply(new BigInteger[] { x, y }, k, new BigInteger(1, c.fieldModulus), new BigInteger(1, c.coeffA),
				c.fieldId == EcCurve.BINARY_FIELD);
	}

	/**
	 * Whether (x, y) is a field element pair that satisfies the curve equation of c.
	 */
	static boolean isOnCurve(EcCurve c, BigInteger x, BigInteger y) {
		BigInteger m = new BigInteger(1, c.fieldModulus);
		BigInteger a = new BigInteger(1, c.coeffA);
		BigInteger b = new BigInteger(1, c.coeffB);

		if (c.fieldId == EcCurve.BINARY_FIELD) {
			if (x.bitLength() >= m.bitLength() || y.bitLength() >= m.bitLength()) {
				return false;
			}

			BigInteger xx = gfMul(x, x, m);
			return gfMul(y, y, m).xor(gfMul(x, y, m)).equals(gfMul(xx, x, m).xor(gfMul(a, xx, m)).xor(b));
		}

		return x.compareTo(m) < 0 && y.compareTo(m) < 0
				&& y.multiply(y).subtract(x.pow(3)).subtract(a.multiply(x)).subtract(b).mod(m).signum() == 0;
	}

	private static BigInteger[] point(BigIntField x, BigIntField y) {
		return (x.value.signum() == 0 && y.value.signum() == 0) ? null : new BigInteger[] { x.value, y.value };
	}

	private static void store(BigInteger[] pt, BigIntField modulus, BigIntField outX, BigIntField outY) {
		if (pt == null) {
			outX.set(BigInteger.ZERO, 0);
			outY.set(BigInteger.ZERO, 0);
		} else {
			outX.set(pt[0], modulus.wordCount);
			outY.set(pt[1], modulus.wordCount);
		}
	}

	private static BigInteger[] multiply(BigInteger[] pt, BigInteger k, BigInteger m, BigInteger a, boolean binary) {
		BigInteger[] r = null;

		for (int i = k.bitLength() - 1; i >= 0; i--) {
			r = add(r, r, m, a, binary);

			if (k.testBit(i)) {
				r = add(r, pt, m, a, binary);
			}
		}

		return r;
	}

	/**
	 * The chord and tangent rule; null stands for the point at infinity.
	 */
	private static BigInteger[] add(BigInteger[] p1, BigInteger[] p2, BigInteger m, BigInteger a, boolean binary) {
		if (p1 == null) {
			return p2;
		}

		if (p2 == null) {
			return p1;
		}

		BigInteger x1 = p1[0];
		BigInteger y1 = p1[1];
		BigInteger x2 = p2[0];
		BigInteger y2 = p2[1];
		BigInteger l;

		if (x1.equals(x2)) {
			// P + (-P), or twice a point of order 2
			if (!y1.equals(y2) || (binary ? x1 : y1).signum() == 0) {
				return null;
			}

			l = binary ? x1.xor(divide(y1, x1, m, true))
					: divide(x1.multiply(x1).multiply(THREE).add(a), y1.shiftLeft(1), m, false);
		} else {
			l = binary ? divide(y1.xor(y2), x1.xor(x2), m, true) : divide(y2.subtract(y1), x2.subtract(x1), m, false);
		}

		if (binary) {
			BigInteger x3 = gfMul(l, l, m).xor(l).xor(x1).xor(x2).xor(a);
			return new BigInteger[] { x3, gfMul(l, x1.xor(x3), m).xor(x3).xor(y1) };
		}

		BigInteger x3 = l.multiply(l).subtract(x1).subtract(x2).mod(m);
		return new BigInteger[] { x3, l.multiply(x1.subtract(x3)).subtract(y1).mod(m) };
	}

	private static BigInteger divide(BigInteger n, BigInteger d, BigInteger m, boolean binary) {
		return binary ? gfMul(n, gfInverse(d, m), m) : n.multiply(d.modInverse(m)).mod(m);
	}

	/**
	 * The product of two polynomials below the reduction polynomial f, reduced by f.
	 */
	private static BigInteger gfMul(BigInteger a, BigInteger b, BigInteger f) {
		int m = f.bitLength() - 1;
		BigInteger r = BigInteger.ZERO;

		for (int i = b.bitLength() - 1; i >= 0; i--) {
			r = r.shiftLeft(1);

			if (r.testBit(m)) {
				r = r.xor(f);
			}

			if (b.testBit(i)) {
				r = r.xor(a);
			}
		}

		return r;
	}

	/**
	 * The inverse of a nonzero polynomial a modulo f, by the extended Euclidean algorithm.
	 */
	private static BigInteger gfInverse(BigInteger a, BigInteger f) {
		BigInteger u = a;
		BigInteger v = f;
		BigInteger g1 = BigInteger.ONE;
		BigInteger g2 = BigInteger.ZERO;

		while (u.bitLength() > 1) {
			int j = u.bitLength() - v.bitLength();

			if (j < 0) {
				BigInteger t = u;
				u = v;
				v = t;
				t = g1;
				g1 = g2;
				g2 = t;
				j = -j;
			}

			u = u.xor(v.shiftLeft(j));
			g1 = g1.xor(g2.shiftLeft(j));
		}

		return g1;
	}
}
