package app.crypto;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The key of an EcSigner: its curve, its size in bits and the key parts that the curve uses.
 * ECDSA and ECDH keys, over GF(p) or GF(2^m), hold the public point in pointX and pointY and the
 * private scalar in privateKey, big-endian. Ed25519 and Ed448 keys hold the RFC 8032 private key
 * in privateSeed and the encoded public key in publicKey; X25519 and X448 keys hold the RFC 7748
 * public key in publicKey.
 */
public class EcKeyParams {
	public int keySize = 256;
	public byte[] pointX;
	public byte[] pointY;
	public byte[] privateKey;
	public byte[] privateSeed;
	public byte[] publicKey;
	private EcCurve curve;

	public EcCurve getCurve() {
		return curve;
	}

	/**
	 * Sets the curve, and the key size to the size of its field.
	 */
	public void setCurve(EcCurve curve) {
		this.curve = curve;
		keySize = curve.bitLength();
	}

	public boolean isEd25519() {
		return curve == EcCurve.ED25519;
	}

	public boolean isEd448() {
		return curve == EcCurve.ED448;
	}

	public boolean isX25519() {
		return curve == EcCurve.X25519;
	}

	public boolean isX448() {
		return curve == EcCurve.X448;
	}

	public boolean isEdwards() {
		return isEd25519() || isEd448();
	}

	/**
	 * Whether a key is here: a curve and a public part.
	 */
	public boolean isSet() {
		return curve != null && (pointX != null || publicKey != null);
	}

	/**
	 * The length of an encoded public key in bytes; the RFC 8032 encoding has one bit more, the
	 * sign of x.
	 */
	public int getEncodedLength() {
		return curve == null ? 0 : (curve.bitLength() + (isEdwards() ? 8 : 7)) / 8;
	}

	/**
	 * Windows CNG makes keys of the NIST prime curves only.
	 */
	public boolean supportsCng() {
		return keySize == 256 || keySize == 384 || keySize == 521;
	}

	/**
	 * Checks the curve and the key parts. An ECDSA or ECDH key needs a public point on the curve
	 * and, if it has one, a private scalar between 1 and n - 1; strict also requires that scalar
	 * to give the public point. The other keys need a public key; EcSigner checks the lengths of
	 * their parts where it uses them.
	 */
	public boolean isValid(boolean strict) {
		if (curve == null || !curve.isValidCurve()) {
			return false;
		}

		if (curve.fieldId == 0) {
			return publicKey != null;
		}

		if (pointX == null || pointY == null) {
			return false;
		}

		BigInteger x = new BigInteger(1, pointX);
		BigInteger y = new BigInteger(1, pointY);

		if (!EcMath.isOnCurve(curve, x, y)) {
			return false;
		}

		if (privateKey == null) {
			return true;
		}

		BigInteger d = new BigInteger(1, privateKey);

		if (d.signum() == 0 || d.compareTo(new BigInteger(1, curve.order)) >= 0) {
			return false;
		}

		return !strict || Arrays.equals(base(curve, d), new BigInteger[] { x, y });
	}

	/**
	 * Copies the curve, the key size and the public parts of source, and the private parts too
	 * when withPrivate is set; otherwise those are cleared.
	 */
	public void copyFrom(EcKeyParams source, boolean withPrivate) {
		curve = source.curve;
		keySize = source.keySize;
		pointX = ByteUtil.copyOf(source.pointX);
		pointY = ByteUtil.copyOf(source.pointY);
		publicKey = ByteUtil.copyOf(source.publicKey);
		privateKey = withPrivate ? ByteUtil.copyOf(source.privateKey) : null;
		privateSeed = withPrivate ? ByteUtil.copyOf(source.privateSeed) : null;
	}

	/**
	 * A new key pair on the curve over GF(p) or GF(2^m) whose field has keySize bits.
	 */
	public static EcKeyParams forKeySize(int keySize) throws CryptoException {
		for (EcCurve c : EcCurve.WEIERSTRASS) {
			if (c.bitLength() == keySize) {
				BigInteger n = new BigInteger(1, c.order);
				BigIntField random = new BigIntField();
				BigIntField.setRandom(random, (n.bitLength() >> 5) + 3);
				BigInteger d = random.value.mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
				BigInteger[] q = base(c, d);

				EcKeyParams key = new EcKeyParams();
				key.setCurve(c);
				key.pointX = padTo(q[0].toByteArray(), paddedLength(keySize));
				key.pointY = padTo(q[1].toByteArray(), paddedLength(keySize));
				key.privateKey = padTo(d.toByteArray(), paddedLength(n.bitLength()));
				return key;
			}
		}

		throw new CryptoException("Unsupported key size: " + keySize);
	}

	/**
	 * The byte length of a field element or scalar of keySize bits.
	 */
	public static int paddedLength(int keySize) {
		return (keySize + 7) / 8;
	}

	/**
	 * A big-endian value in len bytes: zeros in front, or only its low-order len bytes, which
	 * drops the sign byte of a DER integer.
	 */
	public static byte[] padTo(byte[] value, int len) {
		byte[] out = new byte[len];
		int n = Math.min(len, value.length);
		System.arraycopy(value, value.length - n, out, len - n, n);
		return out;
	}

	private static BigInteger[] base(EcCurve c, BigInteger d) {
		return EcMath.multiply(c, new BigInteger(1, c.baseX), new BigInteger(1, c.baseY), d);
	}
}
