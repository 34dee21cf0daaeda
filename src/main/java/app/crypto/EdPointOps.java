package app.crypto;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * EdDSA over edwards25519 and edwards448 (RFC 8032) and the X25519 and X448 functions (RFC 7748),
 * with BigInteger doing the field arithmetic.
 * <p>
 * Ed25519: points are Ed25519Point (extended X, Y, Z, T) and Ed25519AffinePoint (affine);
 * scalars are 32 bytes little-endian, and a hash is reduced into its first 32 bytes.
 * </p>
 * <p>
 * Ed448: points are Ed448Point (extended), Ed448AffinePoint (affine) and the CryptoTables entries;
 * field elements in arrays are 16 words of 28 bits and scalars 14 words of 32 bits, least
 * significant first. The fixed-base products use the tables of CryptoTables: multiplyBase into an
 * Ed448AffinePoint its signed comb, multiplyBase into an Ed448Point its doublings of the base point.
 * </p>
 */
final class EdPointOps {
	private static final BigInteger TWO = BigInteger.valueOf(2);
	private static final BigInteger THREE = BigInteger.valueOf(3);

	/**
	 * A curve a*x^2 + y^2 = 1 + d*x^2*y^2 over GF(p) with a base point of prime order q.
	 */
	private static final class Edwards {
		final BigInteger p;
		final BigInteger a;
		final BigInteger d;
		final BigInteger q;
		final int length;
		final BigInteger[] base;

		Edwards(EcCurve c) {
			p = new BigInteger(1, c.fieldModulus);
			a = new BigInteger(1, c.coeffA);
			d = new BigInteger(1, c.coeffB);
			q = new BigInteger(1, c.order);
			length = (p.bitLength() + 8) / 8;
			base = point(new BigInteger(1, c.baseX), new BigInteger(1, c.baseY));
		}

		BigInteger[] point(BigInteger x, BigInteger y) {
			return new BigInteger[] { x, y, BigInteger.ONE, x.multiply(y).mod(p) };
		}

		/**
		 * The unified addition of Hisil, Wong, Carter and Dawson (2008), which doubles as well.
		 */
		BigInteger[] add(BigInteger[] u, BigInteger[] v) {
			BigInteger pa = u[0].multiply(v[0]);
			BigInteger pb = u[1].multiply(v[1]);
			BigInteger pc = d.multiply(u[3]).multiply(v[3]);
			BigInteger pd = u[2].multiply(v[2]);
			BigInteger e = u[0].add(u[1]).multiply(v[0].add(v[1])).subtract(pa).subtract(pb).mod(p);
			BigInteger f = pd.subtract(pc).mod(p);
			BigInteger g = pd.add(pc).mod(p);
			BigInteger h = pb.subtract(a.multiply(pa)).mod(p);
			return new BigInteger[] { e.multiply(f).mod(p), g.multiply(h).mod(p), f.multiply(g).mod(p),
					e.multiply(h).mod(p) };
		}

		BigInteger[] negate(BigInteger[] u) {
			return new BigInteger[] { p.subtract(u[0]).mod(p), u[1], u[2], p.subtract(u[3]).mod(p) };
		}

		BigInteger[] multiply(BigInteger[] u, BigInteger k) {
			BigInteger[] r = point(BigInteger.ZERO, BigInteger.ONE);

			for (int i = k.bitLength() - 1; i >= 0; i--) {
				r = add(r, r);

				if (k.testBit(i)) {
					r = add(r, u);
				}
			}

			return r;
		}

		BigInteger[] affine(BigInteger[] u) {
			BigInteger zi = u[2].modInverse(p);
			return new BigInteger[] { u[0].multiply(zi).mod(p), u[1].multiply(zi).mod(p) };
		}

		boolean same(BigInteger[] u, BigInteger[] v) {
			return u[0].multiply(v[2]).subtract(v[0].multiply(u[2])).mod(p).signum() == 0
					&& u[1].multiply(v[2]).subtract(v[1].multiply(u[2])).mod(p).signum() == 0;
		}

		/**
		 * y little-endian, with the low bit of x in the top bit of the last byte.
		 */
		void encode(BigInteger[] u, byte[] out) {
			BigInteger[] xy = affine(u);
			toLE(xy[0].testBit(0) ? xy[1].setBit(8 * length - 1) : xy[1], out, 0, length);
		}

		/**
		 * The point of an encoding (RFC 8032, 5.1.3 and 5.2.3), or null if there is none.
		 */
		BigInteger[] decode(byte[] in) {
			BigInteger v = fromLE(in, 0, length);
			boolean sign = v.testBit(8 * length - 1);
			BigInteger y = v.clearBit(8 * length - 1);

			if (y.compareTo(p) >= 0) {
				return null;
			}

			BigInteger yy = y.multiply(y);
			BigInteger w = yy.subtract(BigInteger.ONE).multiply(d.multiply(yy).subtract(a).modInverse(p)).mod(p);
			BigInteger x;

			if (p.testBit(1)) { // p = 3 mod 4
				x = w.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
			} else { // p = 5 mod 8
				x = w.modPow(p.add(THREE).shiftRight(3), p);

				if (!x.multiply(x).mod(p).equals(w)) {
					x = x.multiply(TWO.modPow(p.shiftRight(2), p)).mod(p);
				}
			}

			if (!x.multiply(x).mod(p).equals(w) || (x.signum() == 0 && sign)) {
				return null;
			}

			return point(x.testBit(0) == sign ? x : p.subtract(x), y);
		}
	}

	private static final Edwards ED25519 = new Edwards(EcCurve.ED25519);
	private static final Edwards ED448 = new Edwards(EcCurve.ED448);

	private EdPointOps() {
	}

	// Ed25519

	/**
	 * Reduces a little-endian hash modulo the group order into its first 32 bytes; the rest
	 * becomes zero.
	 */
	static void reduceHash(byte[] hash) {
		BigInteger v = fromLE(hash, 0, hash.length).mod(ED25519.q);
		Arrays.fill(hash, (byte) 0);
		toLE(v, hash, 0, 32);
	}

	/**
	 * out = [r]B.
	 */
	static void multiplyBase(Ed25519Point out, byte[] r) {
		store(out, ED25519.multiply(ED25519.base, fromLE(r, 0, 32)));
	}

	static void encodePoint(byte[] out, Ed25519Point in) {
		ED25519.encode(load(in), out);
	}

	static boolean decodePoint(Ed25519Point out, byte[] in) {
		BigInteger[] u = ED25519.decode(in);

		if (u == null) {
			return false;
		}

		store(out, u);
		return true;
	}

	/**
	 * S = (k * a + r) mod L into sig at off.
	 */
	static void computeResponse(byte[] sig, int off, byte[] k, byte[] a, byte[] r) {
		BigInteger s = fromLE(k, 0, 32).multiply(fromLE(a, 0, 32)).add(fromLE(r, 0, 32)).mod(ED25519.q);
		toLE(s, sig, off, 32);
	}

	/**
	 * out = [s]B - [k]A, which is R for a valid signature.
	 */
	static void computeR(Ed25519AffinePoint out, byte[] k, Ed25519Point a, byte[] s) {
		BigInteger[] sb = ED25519.multiply(ED25519.base, fromLE(s, 0, 32));
		BigInteger[] xy = ED25519.affine(ED25519.add(sb, ED25519.negate(ED25519.multiply(load(a), fromLE(k, 0, 32)))));
		out.x.value = xy[0];
		out.y.value = xy[1];
	}

	static void encodePoint(byte[] out, Ed25519AffinePoint in) {
		ED25519.encode(ED25519.point(in.x.value, in.y.value), out);
	}

	// Ed448 signatures

	/**
	 * Reads 4 * out.length bytes little-endian and stores them reduced modulo q; returns 1 if they
	 * were below q, else 0.
	 */
	static int decodeScalar(int[] out, byte[] in) {
		BigInteger v = fromLE(in, 0, 4 * out.length);
		store(v.mod(ED448.q), out, 0, out.length, 32);
		return v.compareTo(ED448.q) < 0 ? 1 : 0;
	}

	/**
	 * out = the first len bytes of in, little-endian, modulo q.
	 */
	static void decodeWide(int[] out, byte[] in, int len) {
		store(fromLE(in, 0, len).mod(ED448.q), out, 0, out.length, 32);
	}

	/**
	 * acc = (acc + a * (b & mask)) mod q, the mask taken on every word of b.
	 */
	static void scalarMulAdd(int[] acc, int accWords, int[] a, int aWords, int[] b, int bWords, int mask) {
		int[] masked = new int[bWords];

		for (int i = 0; i < bWords; i++) {
			masked[i] = b[i] & mask;
		}

		BigInteger v = value(acc, 0, accWords, 32).add(value(a, 0, aWords, 32).multiply(value(masked, 0, bWords, 32)));
		store(v.mod(ED448.q), acc, 0, accWords, 32);
	}

	static void encodeScalar448(byte[] out, int[] s, int len) {
		toLE(value(s, 0, s.length, 32), out, 0, len);
	}

	/**
	 * out = [k]B with the signed comb of CryptoTables. The digits 2 * bit - 1 of m stand for
	 * 2m - (2^448 - 1); maskWords holds the even, then the odd adjustment that makes this k mod q.
	 */
	static void multiplyBase(Ed448AffinePoint out, int[] k) throws CryptoException {
		CryptoTables.initSeeds();
		CryptoTables.initPoints();
		int n = CryptoTables.combBlocks;
		int t = CryptoTables.combTeeth;
		int s = CryptoTables.combSpacing;
		BigInteger scalar = value(k, 0, 14, 32);
		BigInteger m = scalar.add(value(CryptoTables.maskWords, scalar.testBit(0) ? 14 : 0, 14, 32)).shiftRight(1);
		BigInteger[] r = ED448.point(BigInteger.ZERO, BigInteger.ONE);

		for (int i = 0; i < s; i++) {
			if (i > 0) {
				r = ED448.add(r, r);
			}

			for (int j = 0; j < n; j++) {
				int tab = 0;

				for (int b = 0; b < t; b++) {
					if (m.testBit(s - 1 - i + b * s + j * s * t)) {
						tab |= 1 << b;
					}
				}

				// The table holds the sums whose top digit is +1; the others are their negatives.
				boolean negative = (tab >>> (t - 1)) == 0;
				CombPoint e = CryptoTables.pointTable[(j << (t - 1)) + ((negative ? ~tab : tab) & ((1 << (t - 1)) - 1))];
				BigInteger[] u = { fe(e.x), fe(e.y), BigInteger.ONE, fe(e.t) };
				r = ED448.add(r, negative ? ED448.negate(u) : u);
			}
		}

		storeAffine(out, r);
	}

	static void encodePoint(byte[] out, Ed448AffinePoint in) {
		ED448.encode(point(in), out);
	}

	static boolean decodePoint(Ed448AffinePoint out, byte[] in) {
		BigInteger[] u = ED448.decode(in);

		if (u == null) {
			return false;
		}

		storeAffine(out, u);
		return true;
	}

	/**
	 * out = [s]B from the low bits of s, as the sum of the doublings of B in CryptoTables.cpTable.
	 */
	static void multiplyBase(Ed448Point out, int[] s, int bits) throws CryptoException {
		CryptoTables.initSeeds();
		CryptoTables.initCpTable();
		BigInteger v = value(s, 0, s.length, 32);
		BigInteger[] r = ED448.point(BigInteger.ZERO, BigInteger.ONE);

		for (int i = 0; i < bits; i++) {
			if (v.testBit(i)) {
				r = ED448.add(r, point(CryptoTables.cpTable[i]));
			}
		}

		out.point = r;
	}

	static void toExtended(Ed448Point out, Ed448AffinePoint in) {
		out.point = point(in);
	}

	/**
	 * p = [k]p.
	 */
	static void multiply(Ed448Point p, int[] k) {
		p.point = ED448.multiply(p.point, value(k, 0, k.length, 32));
	}

	/**
	 * Brings p to Z = 1.
	 */
	static void normalize(Ed448Point p) {
		BigInteger[] xy = ED448.affine(p.point);
		p.point = ED448.point(xy[0], xy[1]);
	}

	static boolean samePoint(Ed448Point a, Ed448Point b) {
		return ED448.same(a.point, b.point);
	}

	// Ed448 tables

	static void initSeedPoint(SeedPoint seed) {
		seed.x = new BigInteger(1, EcCurve.ED448.baseX);
		seed.y = new BigInteger(1, EcCurve.ED448.baseY);
	}

	static void fillFromSeed(Ed448AffinePoint out, SeedPoint seed) {
		store(seed.x, out.x, 0, 16, 28);
		store(seed.y, out.y, 0, 16, 28);
	}

	/**
	 * Doubles p.
	 */
	static void doublePoint(Ed448AffinePoint p) {
		BigInteger[] u = point(p);
		storeAffine(p, ED448.add(u, u));
	}

	static void doublePoint(Ed448Point p) {
		p.point = ED448.add(p.point, p.point);
	}

	static void toEntry(TableEntry out, Ed448Point in) {
		store(in.point[0], out.point.x, 0, 16, 28);
		store(in.point[1], out.point.y, 0, 16, 28);
		store(in.point[3], out.point.t, 0, 16, 28);
		store(in.point[2], out.z, 0, 16, 28);
	}

	static void addEntry(Ed448Point p, TableEntry e) {
		p.point = ED448.add(p.point, entry(e));
	}

	static void subEntry(Ed448Point p, TableEntry e) {
		p.point = ED448.add(p.point, ED448.negate(entry(e)));
	}

	static void copy(Ed448AffinePoint dst, Ed448AffinePoint src) {
		copy(dst.x, src.x);
		copy(dst.y, src.y);
	}

	static void copy(Ed448Point dst, Ed448Point src) {
		dst.point = src.point.clone();
	}

	static void copy(CombPoint dst, CombPoint src) {
		copy(dst.x, src.x);
		copy(dst.y, src.y);
		copy(dst.t, src.t);
	}

	static void copy(int[] dst, int[] src) {
		System.arraycopy(src, 0, dst, 0, src.length);
	}

	/**
	 * out = a * b mod p.
	 */
	static void mul(int[] out, int[] a, int[] b) {
		store(fe(a).multiply(fe(b)).mod(ED448.p), out, 0, 16, 28);
	}

	/**
	 * Brings a field element to its least value modulo p.
	 */
	static void reduce(int[] a) {
		store(fe(a).mod(ED448.p), a, 0, 16, 28);
	}

	/**
	 * out[i] = 1 / in[i] for the first n elements.
	 */
	static void invertAll(int[][] out, int[][] in, int n) {
		for (int i = 0; i < n; i++) {
			store(fe(in[i]).modInverse(ED448.p), out[i], 0, 16, 28);
		}
	}

	/**
	 * -1, all bits set, for an element that is zero modulo p and so has no inverse; 0 otherwise.
	 */
	static int zeroMask(int[] a) {
		return fe(a).mod(ED448.p).signum() == 0 ? -1 : 0;
	}

	/**
	 * Reduces the first n words of w, with carry as one more word on top, modulo the number that
	 * the parameters describe: 2^(32 * (size - 1) + offset) minus its low words.
	 */
	static void reduceModulo(int[] w, int n, int carry, ModulusParams params) {
		BigInteger modulus = BigInteger.ONE.shiftLeft(32 * (params.size - 1) + params.offset)
				.subtract(value(params.words, 0, params.length, 32));
		BigInteger v = value(w, 0, n, 32).add(BigInteger.valueOf(carry & 0xffffffffL).shiftLeft(32 * n));
		store(v.mod(modulus), w, 0, n, 32);
	}

	/**
	 * out[off..] = a + factor * c in aWords words, two's complement.
	 */
	static void mulInto(int[] out, int off, int[] a, int aWords, int[] c, int cWords, int factor) {
		BigInteger v = value(a, 0, aWords, 32).add(value(c, 0, cWords, 32).multiply(BigInteger.valueOf(factor)));
		store(v, out, off, aWords, 32);
	}

	// X25519 and X448

	static void x25519(byte[] k, byte[] u, byte[] out) {
		ladder(EcCurve.X25519, k, u, out);
	}

	static void x448(byte[] k, byte[] u, byte[] out) {
		ladder(EcCurve.X448, k, u, out);
	}

	/**
	 * The Montgomery ladder of RFC 7748, section 5, with the scalar clamped to the curve's
	 * cofactor and field size.
	 */
	private static void ladder(EcCurve c, byte[] k, byte[] u, byte[] out) {
		BigInteger p = new BigInteger(1, c.fieldModulus);
		BigInteger a24 = new BigInteger(1, c.coeffA).subtract(TWO).shiftRight(2);
		int bits = p.bitLength();
		BigInteger low = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
		BigInteger n = fromLE(k, 0, out.length).and(low).setBit(bits - 1).andNot(BigInteger.valueOf(c.cofactor - 1));
		BigInteger x1 = fromLE(u, 0, out.length).and(low).mod(p);
		BigInteger x2 = BigInteger.ONE;
		BigInteger z2 = BigInteger.ZERO;
		BigInteger x3 = x1;
		BigInteger z3 = BigInteger.ONE;

		for (int t = bits - 1; t >= 0; t--) {
			boolean bit = n.testBit(t);
			BigInteger[] w = bit ? new BigInteger[] { x3, z3, x2, z2 } : new BigInteger[] { x2, z2, x3, z3 };
			BigInteger a = w[0].add(w[1]);
			BigInteger aa = a.multiply(a).mod(p);
			BigInteger b = w[0].subtract(w[1]);
			BigInteger bb = b.multiply(b).mod(p);
			BigInteger e = aa.subtract(bb);
			BigInteger da = w[2].subtract(w[3]).multiply(a).mod(p);
			BigInteger cb = w[2].add(w[3]).multiply(b).mod(p);
			BigInteger nx3 = da.add(cb).pow(2).mod(p);
			BigInteger nz3 = x1.multiply(da.subtract(cb).pow(2)).mod(p);
			BigInteger nx2 = aa.multiply(bb).mod(p);
			BigInteger nz2 = e.multiply(aa.add(a24.multiply(e))).mod(p);
			x2 = bit ? nx3 : nx2;
			z2 = bit ? nz3 : nz2;
			x3 = bit ? nx2 : nx3;
			z3 = bit ? nz2 : nz3;
		}

		toLE(x2.multiply(z2.modPow(p.subtract(TWO), p)).mod(p), out, 0, out.length);
	}

	// Conversions

	private static BigInteger fromLE(byte[] b, int off, int len) {
		byte[] be = new byte[len];

		for (int i = 0; i < len; i++) {
			be[len - 1 - i] = b[off + i];
		}

		return new BigInteger(1, be);
	}

	private static void toLE(BigInteger v, byte[] out, int off, int len) {
		for (int i = 0; i < len; i++) {
			out[off + i] = (byte) v.shiftRight(8 * i).intValue();
		}
	}

	/**
	 * The number in n words of the given width, least significant first.
	 */
	private static BigInteger value(int[] w, int off, int n, int bits) {
		BigInteger v = BigInteger.ZERO;

		for (int i = n - 1; i >= 0; i--) {
			v = v.shiftLeft(bits).or(BigInteger.valueOf(w[off + i] & (0xffffffffL >>> (32 - bits))));
		}

		return v;
	}

	private static void store(BigInteger v, int[] w, int off, int n, int bits) {
		for (int i = 0; i < n; i++) {
			w[off + i] = (int) (v.shiftRight(bits * i).longValue() & (0xffffffffL >>> (32 - bits)));
		}
	}

	private static BigInteger fe(int[] w) {
		return value(w, 0, 16, 28);
	}

	private static BigInteger[] point(Ed448AffinePoint f) {
		return ED448.point(fe(f.x), fe(f.y));
	}

	private static void storeAffine(Ed448AffinePoint out, BigInteger[] u) {
		BigInteger[] xy = ED448.affine(u);
		store(xy[0], out.x, 0, 16, 28);
		store(xy[1], out.y, 0, 16, 28);
	}

	private static BigInteger[] entry(TableEntry e) {
		return new BigInteger[] { fe(e.point.x), fe(e.point.y), fe(e.z), fe(e.point.t) };
	}

	private static BigInteger[] load(Ed25519Point q) {
		return new BigInteger[] { q.x.value, q.y.value, q.z.value, q.t.value };
	}

	private static void store(Ed25519Point q, BigInteger[] u) {
		q.x.value = u[0];
		q.y.value = u[1];
		q.z.value = u[2];
		q.t.value = u[3];
	}
}
