/*
 * Exercises EcSigner and EcKeyParams against the JDK's EC provider. A P-256 key exported from the
 * signer is rebuilt as a JDK public key, so the JDK can verify DER signatures made here, and an
 * ECDH secret derived here must equal the JDK's KeyAgreement result. A 163-bit binary-field curve
 * is checked for signature length, scalar multiplication by the order, symmetric shared secrets
 * and cofactor blinding. setKeyParams must refuse an off-curve point, a scalar equal to the order
 * and a key without a curve, keeping the key it already had.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import javax.crypto.KeyAgreement;
import org.junit.jupiter.api.Test;

class EcdsaTest {
	private static final byte[] MESSAGE = "The quick brown fox".getBytes(StandardCharsets.US_ASCII);

	private static ECParameterSpec p256() throws Exception {
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec("secp256r1"));
		return parameters.getParameterSpec(ECParameterSpec.class);
	}

	private static PublicKey jdkPublic(EcKeyParams key) throws Exception {
		// The coordinates are read as unsigned big-endian values, so a first byte with its top bit
		// set is not taken as a sign.
		ECPoint w = new ECPoint(new BigInteger(1, key.pointX), new BigInteger(1, key.pointY));
		return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, p256()));
	}

	@Test
	void signsWithExportedKeyAndTheJdkVerifies() throws Exception {
		EcSigner signer = new EcSigner();
		signer.setKeySize(256);
		// true includes the private part. The verifier further down gets the export made with
		// false, and it cannot sign.
		EcKeyParams key = signer.exportKeyParams(true);
		assertTrue(key.isValid(true));

		// The JDK accepts format 1 under SHA256withECDSA, so format 1 is DER, and SHA-256 is the
		// hash used at this key size.
		signer.setSignatureFormat(1);
		byte[] der = signer.signMessage(MESSAGE);
		assertTrue(signer.verifyMessage(MESSAGE, der));
		assertFalse(signer.verifyMessage("The quick brown fix".getBytes(StandardCharsets.US_ASCII), der));

		Signature jdk = Signature.getInstance("SHA256withECDSA");
		jdk.initVerify(jdkPublic(key));
		jdk.update(MESSAGE);
		assertTrue(jdk.verify(der));

		// Format 0: r and s of 32 bytes each, split in halves again by the verifier
		signer.setSignatureFormat(0);
		byte[] plain = signer.signMessage(MESSAGE);
		assertEquals(64, plain.length);
		assertTrue(signer.verifyMessage(MESSAGE, plain));
		// Byte 40 falls in s, which spans bytes 32 to 63, so flipping its low bit must break the
		// signature.
		plain[40] ^= 1;
		assertFalse(signer.verifyMessage(MESSAGE, plain));

		// A verifier with the public key only
		EcSigner verifier = new EcSigner();
		verifier.setKeyParams(signer.exportKeyParams(false));
		assertTrue(verifier.verifyMessage(MESSAGE, der));
		// verifier holds only the public point, so signing throws.
		assertThrows(CryptoException.class, () -> verifier.signMessage(MESSAGE));
	}

	@Test
	void sharedSecretEqualsTheJdkEcdh() throws Exception {
		EcKeyParams mine = EcKeyParams.forKeySize(256);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(p256());
		KeyPair theirs = generator.generateKeyPair();
		ECPoint w = ((ECPublicKey) theirs.getPublic()).getW();
		EcKeyParams peer = new EcKeyParams();
		peer.setCurve(EcCurve.P256);
		// BigInteger.toByteArray can give 33 bytes, with a sign byte, or fewer than 32.
		// deriveSharedSecret is expected to accept either.
		peer.pointX = w.getAffineX().toByteArray();
		peer.pointY = w.getAffineY().toByteArray();

		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(theirs.getPrivate());
		agreement.doPhase(jdkPublic(mine), true);
		// Each side pairs its own private key with the other's public point. false turns cofactor
		// blinding off, which plain ECDH needs in order to match.
		assertArrayEquals(agreement.generateSecret(), EcSigner.deriveSharedSecret(mine.privateKey, peer, false));
	}

	@Test
	void binaryFieldCurveSignsAndAgrees() throws Exception {
		EcSigner signer = new EcSigner();
		signer.setKeySize(163);
		EcKeyParams key = signer.exportKeyParams(true);
		assertEquals(EcCurve.BINARY_FIELD, key.getCurve().fieldId);
		assertTrue(key.isValid(true));

		byte[] signature = signer.signMessage(MESSAGE);
		// 42 = 2 × 21, and 21 bytes hold 163 bits (163 / 8 rounded up), so r and s take 21 bytes
		// each.
		assertEquals(42, signature.length);
		assertTrue(signer.verifyMessage(MESSAGE, signature));
		signature[3] ^= 1;
		assertFalse(signer.verifyMessage(MESSAGE, signature));

		// The order n times the base point is the point at infinity.
		EcCurve curve = key.getCurve();
		BigInteger n = new BigInteger(1, curve.order);
		// EcMath.multiply gives null for that point.
		assertEquals(null, EcMath.multiply(curve, new BigInteger(1, curve.baseX), new BigInteger(1, curve.baseY), n));

		EcKeyParams other = EcKeyParams.forKeySize(163);
		byte[] secret = EcSigner.deriveSharedSecret(key.privateKey, other, false);
		// The secret is one 21-byte field element, as long as r or s above.
		assertEquals(21, secret.length);
		assertArrayEquals(secret, EcSigner.deriveSharedSecret(other.privateKey, key, false));

		// Blinding multiplies the private scalar by the cofactor, 2.
		byte[] doubled = new BigInteger(1, key.privateKey).shiftLeft(1).toByteArray();
		// shiftLeft(1) doubles the scalar. So the doubled scalar without blinding must give the
		// same secret as the original scalar with blinding.
		assertArrayEquals(EcSigner.deriveSharedSecret(doubled, other, false),
				EcSigner.deriveSharedSecret(key.privateKey, other, true));
	}

	@Test
	void setKeyParamsRefusesInvalidParameters() throws Exception {
		EcSigner signer = new EcSigner();
		EcKeyParams key = EcKeyParams.forKeySize(256);
		signer.setKeyParams(key);

		EcKeyParams offCurve = EcKeyParams.forKeySize(256);
		// Flipping the low bit of the last y byte moves the public point off the curve.
		offCurve.pointY[31] ^= 1;
		EcKeyParams bigScalar = EcKeyParams.forKeySize(256);
		// A private scalar equal to the group order must be refused.
		bigScalar.privateKey = EcCurve.P256.order.clone();
		EcKeyParams noCurve = new EcKeyParams();
		// The public key bytes are set, but setCurve is never called.
		noCurve.publicKey = new byte[32];

		for (EcKeyParams bad : new EcKeyParams[] { offCurve, bigScalar, noCurve }) {
			CryptoException e = assertThrows(CryptoException.class, () -> signer.setKeyParams(bad));
			assertEquals("Specified ECC parameters are invalid.", e.getMessage());
		}

		// The refused values left the key as it was.
		assertArrayEquals(key.pointX, signer.exportKeyParams(false).pointX);
		// 200 is not a key size with a curve, so forKeySize throws instead of choosing one.
		assertThrows(CryptoException.class, () -> EcKeyParams.forKeySize(200));
	}
}
