/*
 * Checks EcSigner's X25519 and X448 key agreement twice: once against the fixed RFC 7748 vectors
 * and once against the JDK's own XDH provider using freshly generated key pairs. The derive helper
 * wraps a raw public key in EcKeyParams for the given curve and passes it with a raw private
 * scalar to deriveSharedSecret. The check helper then converts the JDK keys into the raw byte
 * forms that derive expects.
 */
package app.crypto;

import static app.crypto.BlockCipherTest.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.XECPrivateKey;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;
import javax.crypto.KeyAgreement;
import org.junit.jupiter.api.Test;

class XdhTest {
	/**
	 * Builds the peer side from the curve and the raw u-coordinate only, and returns whatever
	 * deriveSharedSecret produces for the raw private scalar.
	 */
	private static byte[] derive(EcCurve curve, byte[] privateKey, byte[] publicKey) throws CryptoException {
		EcKeyParams peer = new EcKeyParams();
		peer.setCurve(curve);
		peer.publicKey = publicKey;
		return EcSigner.deriveSharedSecret(privateKey, peer, false);
	}

	/**
	 * The RFC 7748 (5.2) vector, then a secret equal to the JDK's XDH agreement for the same keys.
	 */
	private static void check(String name, EcCurve curve, int length, String scalar, String u, String expected)
			throws Exception {
		assertArrayEquals(hex(expected), derive(curve, hex(scalar), hex(u)));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("XDH");
		generator.initialize(new NamedParameterSpec(name));
		KeyPair mine = generator.generateKeyPair();
		KeyPair theirs = generator.generateKeyPair();
		KeyAgreement agreement = KeyAgreement.getInstance("XDH");
		agreement.init(mine.getPrivate());
		// The second argument marks this as the last phase, so generateSecret can be called
		// afterwards.
		agreement.doPhase(theirs.getPublic(), true);

		byte[] encoded = theirs.getPublic().getEncoded();
		// The X.509 SubjectPublicKeyInfo encoding ends with the raw key. Taking the last length
		// bytes (32 for X25519, 56 for X448) therefore yields the u-coordinate that derive takes.
		byte[] peer = Arrays.copyOfRange(encoded, encoded.length - length, encoded.length);
		// getScalar returns an Optional holding the raw little-endian scalar, which is the same
		// form the RFC vector passes as a hex string.
		byte[] own = ((XECPrivateKey) mine.getPrivate()).getScalar().get();
		// Both sides use mine's private key and theirs' public key, so the two secrets must be
		// equal byte for byte.
		assertArrayEquals(agreement.generateSecret(), derive(curve, own, peer));
	}

	@Test
	void secretsMatchRfc7748AndTheJdk() throws Exception {
		// The length argument must match the curve's key size, or the slice taken from the encoded
		// public key would be wrong.
		check("X25519", EcCurve.X25519, 32, "a546e36bf0527c9d3b16154b82465edd62144c0ac1fc5a18506a2244ba449ac4",
				"e6db6867583030db3594c1a424b15f7c726624ec26b3353b10a903a6d0ab1c4c",
				"c3da55379de9c6908e94ea4df28d084f32eccf03491c71f754b4075577a28552");
		check("X448", EcCurve.X448, 56,
				"3d262fddf9ec8e88495266fea19a34d28882acef045104d0d1aae121700a779c984c24f8cdd78fbff44943eba368f54b29259a4f1c600ad3",
				"06fce640fa3487bfda5f6cf2d5263f8aad88334cbd07437f020f08f9814dc031ddbdc38c19c6da2583fa5429db94ada18aa7a7fb4ef8a086",
				"ce3e4ff95a60dc6697da1db1d85e6afbdf79b50a2412d7546d5f239fe14fbaadeb445fc66a01b0779d98223961111e21766282f73dd96b6f");
	}
}
