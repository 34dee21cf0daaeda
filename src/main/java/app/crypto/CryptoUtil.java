package app.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Digest factories and helpers, PBKDF2 and the DER form of (r, s) signatures.
 */
final class CryptoUtil {

	private CryptoUtil() {
	}

	/**
	 * A digest of the JCE provider for the given name.
	 */
	static Digest newDigest(String algorithm) throws CryptoException {
		return new MessageDigestHash(algorithm, null);
	}

	/**
	 * The library's own digest where it has one (SHA1, SHA3-224), else the JCE provider's.
	 */
	static Digest createDigest(String algorithm) throws CryptoException {
		switch (algorithm.toUpperCase()) {
			case "SHA1":
				return new Sha1Digest();
			case "SHA3-224":
				return new Sha3224Digest();
			default:
				return newDigest(algorithm);
		}
	}

	/**
	 * Finishes the hash of the data given so far and returns it.
	 */
	static byte[] finish(Digest digest) throws CryptoException {
		digest.transformFinalBlock(new byte[0], 0, 0);
		return digest.result;
	}

	static byte[] finishDigest(Digest digest) throws CryptoException {
		return finish(digest);
	}

	/**
	 * The last finished hash.
	 */
	static byte[] getHash(Digest digest) {
		return digest.result;
	}

	/**
	 * The hash size in bits.
	 */
	static int getHashSize(Digest digest) {
		return digest.digestSize;
	}

	/**
	 * The digest length in bits of the named algorithm.
	 */
	static int digestLength(String algorithm) throws CryptoException {
		try {
			return MessageDigest.getInstance(algorithm).getDigestLength() * 8;
		} catch (Exception ex) {
			throw new CryptoException(ex.getMessage());
		}
	}

	/**
	 * PBKDF2 (RFC 8018) with the HMAC that algorithm names, such as "HmacSHA256".
	 *
	 * @param count The iteration count.
	 * @param salt The salt.
	 * @param password The password bytes.
	 * @param length The number of bytes to derive.
	 */
	static byte[] deriveHmac(int count, String algorithm, byte[] salt, byte[] password, int length)
		throws CryptoException {
		KeyedDigest prf = new KeyedDigest(algorithm.replaceAll("(?i)[-_]?hmac[-_]?", ""),
			password == null ? new byte[0] : password);
		byte[] result = new byte[length];

		for (int block = 1, offset = 0; offset < length; block++) {
			byte[] index = { (byte)(block >>> 24), (byte)(block >>> 16), (byte)(block >>> 8), (byte)block };
			prf.update(salt, 0, salt.length);
			byte[] u = prf.hashBytes(index, 0, 4);
			byte[] t = u.clone();

			for (int i = 1; i < count; i++) {
				u = prf.digestOf(u);

				for (int j = 0; j < t.length; j++)
					t[j] ^= u[j];
			}

			int n = Math.min(t.length, length - offset);
			System.arraycopy(t, 0, result, offset, n);
			offset += n;
		}

		return result;
	}

	/**
	 * DER-encodes SEQUENCE { INTEGER r, INTEGER s }, r and s being unsigned big-endian.
	 */
	static byte[] encodeSignature(byte[] r, byte[] s) {
		Asn1Writer writer = new Asn1Writer();
		writer.beginSequence();
		writer.writeBytes(new BigInteger(1, r).toByteArray(), 0x02);
		writer.writeBytes(new BigInteger(1, s).toByteArray(), 0x02);
		writer.endSequence();
		return writer.toByteArray();
	}

	/**
	 * Parses a DER SEQUENCE { INTEGER r, INTEGER s } into parts, without the sign bytes.
	 *
	 * @return false, with parts unchanged, when signature is not exactly that encoding.
	 */
	static boolean parseSignature(byte[] signature, SignatureParts parts) {
		try {
			int[] pos = { 0 };
			byte[] body = readElement(signature, pos, 0x30);

			if (body == null || pos[0] != signature.length)
				return false;

			pos[0] = 0;
			byte[] r = readElement(body, pos, 0x02);
			byte[] s = readElement(body, pos, 0x02);

			if (r == null || s == null || pos[0] != body.length)
				return false;

			parts.r = r.length > 1 && r[0] == 0 ? Arrays.copyOfRange(r, 1, r.length) : r;
			parts.s = s.length > 1 && s[0] == 0 ? Arrays.copyOfRange(s, 1, s.length) : s;
			return true;
		} catch (IndexOutOfBoundsException ex) {
			return false;
		}
	}

	/**
	 * Reads the element at pos[0] and moves pos past it.
	 *
	 * @return Its content, or null when its tag is not the one expected.
	 */
	private static byte[] readElement(byte[] data, int[] pos, int tag) {
		if ((data[pos[0]++] & 0xff) != tag)
			return null;

		int length = data[pos[0]++] & 0xff;

		if (length >= 0x80) {
			// Long form: one or two length bytes follow.
			int n = length - 0x80;

			if (n < 1 || n > 2)
				return null;

			for (length = 0; n > 0; n--)
				length = (length << 8) | (data[pos[0]++] & 0xff);
		}

		if (pos[0] + length > data.length)
			return null;

		pos[0] += length;
		return Arrays.copyOfRange(data, pos[0] - length, pos[0]);
	}
}
