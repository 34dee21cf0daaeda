package app.crypto;

import java.math.BigInteger;

/**
 * Domain parameters of an elliptic curve, big-endian: order is the prime order n of the base
 * point and fieldModulus the modulus of the field, the prime p or for a binary field its reduction
 * polynomial. EcSigner works modulo order for k, r and s and modulo fieldModulus for the
 * coordinates.
 * <p>
 * fieldId 24577 marks a curve y^2 = x^3 + ax + b over GF(p) and 24578 a curve y^2 + xy = x^3 +
 * ax^2 + b over GF(2^m) in polynomial basis (FIPS 186-4, D.1). The RFC 8032 and RFC 7748 curves
 * have fieldId 0; coeffA and coeffB hold a and d of the Edwards curves and A of the Montgomery
 * curves, whose arithmetic is in EdPointOps. mulConst is handed to EcMath's multiplications; the
 * plain double-and-add there has no variants, so it is 0.
 */
public class EcCurve {
	static final int PRIME_FIELD = 24577;
	static final int BINARY_FIELD = 24578;

	public static final EcCurve P256 = new EcCurve(PRIME_FIELD, 1,
			"ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
			"ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
			"ffffffff00000001000000000000000000000000fffffffffffffffffffffffc",
			"5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
			"6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296",
			"4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5");

	public static final EcCurve P384 = new EcCurve(PRIME_FIELD, 1,
			"fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff",
			"ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973",
			"fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000fffffffc",
			"b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef",
			"aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7",
			"3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f");

	public static final EcCurve P521 = new EcCurve(PRIME_FIELD, 1,
			"1ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
			"1fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffa51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409",
			"1fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffc",
			"51953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00",
			"c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3dbaa14b5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66",
			"11839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e662c97ee72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650");

	public static final EcCurve B163 = new EcCurve(BINARY_FIELD, 2,
			"800000000000000000000000000000000000000c9",
			"40000000000000000000292fe77e70c12a4234c33",
			"1",
			"20a601907b8c953ca1481eb10512f78744a3205fd",
			"3f0eba16286a2d57ea0991168d4994637e8343e36",
			"d51fbc6c71a0094fa2cdd545b11c5c0c797324f1");

	public static final EcCurve B233 = new EcCurve(BINARY_FIELD, 2,
			"20000000000000000000000000000000000000004000000000000000001",
			"1000000000000000000000000000013e974e72f8a6922031d2603cfe0d7",
			"1",
			"66647ede6c332c7f8c0923bb58213b333b20e9ce4281fe115f7d8f90ad",
			"fac9dfcbac8313bb2139f1bb755fef65bc391f8b36f8f8eb7371fd558b",
			"1006a08a41903350678e58528bebf8a0beff867a7ca36716f7e01f81052");

	public static final EcCurve B283 = new EcCurve(BINARY_FIELD, 2,
			"800000000000000000000000000000000000000000000000000000000000000000010a1",
			"3ffffffffffffffffffffffffffffffffffef90399660fc938a90165b042a7cefadb307",
			"1",
			"27b680ac8b8596da5a4af8a19a0303fca97fd7645309fa2a581485af6263e313b79a2f5",
			"5f939258db7dd90e1934f8c70b0dfec2eed25b8557eac9c80e2e198f8cdbecd86b12053",
			"3676854fe24141cb98fe6d4b20d02b4516ff702350eddb0826779c813f0df45be8112f4");

	public static final EcCurve B409 = new EcCurve(BINARY_FIELD, 2,
			"2000000000000000000000000000000000000000000000000000000000000000000000000000000008000000000000000000001",
			"10000000000000000000000000000000000000000000000000001e2aad6a612f33307be5fa47c3c9e052f838164cd37d9a21173",
			"1",
			"21a5c2c8ee9feb5c4b9a753b7b476b7fd6422ef1f3dd674761fa99d6ac27c8a9a197b272822f6cd57a55aa4f50ae317b13545f",
			"15d4860d088ddb3496b0c6064756260441cde4af1771d4db01ffe5b34e59703dc255a868a1180515603aeab60794e54bb7996a7",
			"61b1cfab6be5f32bbfa78324ed106a7636b9c5a7bd198d0158aa4f5488d08f38514f1fdf4b4f40d2181b3681c364ba0273c706");

	public static final EcCurve B571 = new EcCurve(BINARY_FIELD, 2,
			"80000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000425",
			"3ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffe661ce18ff55987308059b186823851ec7dd9ca1161de93d5174d66e8382e9bb2fe84e47",
			"1",
			"2f40e7e2221f295de297117b7f3d62f5c6a97ffcb8ceff1cd6ba8ce4a9a18ad84ffabbd8efa59332be7ad6756a66e294afd185a78ff12aa520e4de739baca0c7ffeff7f2955727a",
			"303001d34b856296c16c0d40d3cd7750a93d1d2955fa80aa5f40fc8db7b2abdbde53950f4c0d293cdd711a35b67fb1499ae60038614f1394abfa3b4c850d927e1e7769c8eec2d19",
			"37bf27342da639b6dccfffeb73d69d78c6c27a6009cbbca1980f8533921e8a684423e43bab08a576291af8f461bb2a8b3531d2f0485c19b16e2f1516e23dd3c1a4827af1b8ac15b");

	private static final String P25519 = "7fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffed";
	private static final String L25519 = "1000000000000000000000000000000014def9dea2f79cd65812631a5cf5d3ed";
	private static final String P448 =
			"fffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
	private static final String Q448 =
			"3fffffffffffffffffffffffffffffffffffffffffffffffffffffff7cca23e9c44edb49aed63690216cc2728dc58f552378c292ab5844f3";

	/** edwards25519 of RFC 8032: a = -1, d = -121665/121666. */
	public static final EcCurve ED25519 = new EcCurve(0, 8, P25519, L25519,
			"7fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffec",
			"52036cee2b6ffe738cc740797779e89800700a4d4141d8ab75eb4dca135978a3",
			"216936d3cd6e53fec0a4e231fdd6dc5c692cc7609525a7b2c9562d608f25d51a",
			"6666666666666666666666666666666666666666666666666666666666666658");

	/** edwards448 of RFC 8032: a = 1, d = -39081. */
	public static final EcCurve ED448 = new EcCurve(0, 4, P448, Q448,
			"1",
			"fffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffffffffffffffffffffffffffffffffffffffffffffffff6756",
			"4f1970c66bed0ded221d15a622bf36da9e146570470f1767ea6de324a3d3a46412ae1af72ab66511433b80e18b00938e2626a82bc70cc05e",
			"693f46716eb6bc248876203756c9c7624bea73736ca3984087789c1e05a0c2d73ad3ff1ce67c39c4fdbd132c4ed7c8ad9808795bf230fa14");

	/** curve25519 of RFC 7748: A = 486662, base u = 9. */
	public static final EcCurve X25519 = new EcCurve(0, 8, P25519, L25519, "76d06", null, "9", null);

	/** curve448 of RFC 7748: A = 156326, base u = 5. */
	public static final EcCurve X448 = new EcCurve(0, 4, P448, Q448, "262a6", null, "5", null);

	/** The curves that EcKeyParams.forKeySize picks from by their field size. */
	static final EcCurve[] WEIERSTRASS = { P256, P384, P521, B163, B233, B283, B409, B571 };

	public byte[] order;
	public byte[] fieldModulus;
	public byte[] coeffA;
	public byte[] coeffB;
	public byte[] baseX;
	public byte[] baseY;
	public int cofactor;
	public int fieldId;
	public int mulConst = 0;

	private EcCurve(int fieldId, int cofactor, String fieldModulus, String order, String a, String b, String x, String y) {
		this.fieldId = fieldId;
		this.cofactor = cofactor;
		this.fieldModulus = bytes(fieldModulus);
		this.order = bytes(order);
		this.coeffA = bytes(a);
		this.coeffB = bytes(b);
		this.baseX = bytes(x);
		this.baseY = bytes(y);
	}

	private static byte[] bytes(String hex) {
		return hex == null ? null : EcKeyParams.padTo(new BigInteger(hex, 16).toByteArray(), (hex.length() + 1) / 2);
	}

	/**
	 * The size of the field in bits: that of p, or the degree m of the polynomial.
	 */
	public int bitLength() {
		int bits = new BigInteger(1, fieldModulus).bitLength();
		return fieldId == BINARY_FIELD ? bits - 1 : bits;
	}

	/**
	 * Whether the domain parameters of a curve over GF(p) or GF(2^m) are all present and its base
	 * point lies on it. The RFC 8032 and RFC 7748 curves are fixed and always valid.
	 */
	public boolean isValidCurve() {
		if (fieldId == 0) {
			return true;
		}

		for (byte[] v : new byte[][] { order, fieldModulus, coeffA, coeffB, baseX, baseY }) {
			if (v == null || v.length == 0) {
				return false;
			}
		}

		return EcMath.isOnCurve(this, new BigInteger(1, baseX), new BigInteger(1, baseY));
	}

	/**
	 * Reads a big-endian field element; a value at or above the modulus is reduced by it.
	 */
	public static void decodeField(byte[] data, BigIntField modulus, BigIntField out) {
		BigIntField.fromBytes(data, 0, data.length, out);

		if (BigIntField.isGreaterOrEqual(out, modulus)) {
			BigIntField.mod(out, modulus, out);
		}
	}
}
