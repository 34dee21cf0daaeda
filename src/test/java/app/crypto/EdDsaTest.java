/*
 * Checks EcSigner's Ed25519 and Ed448 signatures against fixed vectors and against the JDK's EdDSA
 * verifier, covering the pure, context and prehash variants. check loads a vector's seed and
 * public key and compares the signature byte for byte. It then verifies the signature here,
 * expects a one-byte flip to be rejected, restores the byte and passes the signature to the JDK
 * with the public key in X.509 form. The second test covers refusals: a high bit in S, signHash
 * without prehash, a 256-byte context, 31-byte keys, a nonzero last Ed448 byte and an S that is
 * not reduced below the order q.
 */
package app.crypto;

import static app.crypto.BlockCipherTest.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.EdDSAParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import org.junit.jupiter.api.Test;

/**
 * Test vectors of RFC 8032, section 7.
 */
class EdDsaTest {
	/**
	 * The seed and the public key are loaded together through setKeyParams, and the signer comes
	 * back ready to sign and verify.
	 */
	private static EcSigner signer(EcCurve curve, String seed, String publicKey) throws CryptoException {
		EcKeyParams key = new EcKeyParams();
		key.setCurve(curve);
		key.privateSeed = hex(seed);
		key.publicKey = hex(publicKey);
		EcSigner signer = new EcSigner();
		signer.setKeyParams(key);
		return signer;
	}

	/**
	 * Signs with the vector's key; with prehash the message goes in as its SHA-512 or SHAKE256 hash.
	 * The signature must be the vector's, and both this library and the JDK must accept it.
	 */
	private static void check(String algorithm, String seed, String publicKey, String message, String context,
			boolean prehash, String expected) throws Exception {
		boolean ed25519 = algorithm.equals("Ed25519");
		EcSigner signer = signer(ed25519 ? EcCurve.ED25519 : EcCurve.ED448, seed, publicKey);
		signer.setContext(hex(context));
		signer.setPrehashed(prehash);
		byte[] msg = hex(message);
		byte[] input = msg;

		// For Ed25519 the prehash is SHA-512 of the message. For Ed448 a ShakeDigest set up with
		// 512 hashes it.
		if (prehash && ed25519) {
			input = CryptoUtil.newDigest("SHA512").digestOf(msg);
		} else if (prehash) {
			ShakeDigest shake = new ShakeDigest();
			shake.init(512);
			input = shake.hashBytes(msg, 0, msg.length);
		}

		// In prehash mode the digest goes through signHash. Otherwise the raw message goes through
		// signMessage.
		byte[] signature = prehash ? signer.signHash(input) : signer.signMessage(input);
		assertArrayEquals(hex(expected), signature);
		assertTrue(prehash ? signer.verifyHash(input, signature) : signer.verifyMessage(input, signature));
		// length / 4 is byte 16 of Ed25519's 64 bytes and byte 28 of Ed448's 114. Both lie in the
		// first half, R. The byte is flipped back two lines on so the JDK sees the vector's
		// signature.
		signature[signature.length / 4] ^= 1;
		assertFalse(signer.verifyMessage(input, signature));
		signature[signature.length / 4] ^= 1;

		// Each curve has its own prefix. Prepended to the raw public key, it gives the encoding
		// X509EncodedKeySpec expects.
		String prefix = ed25519 ? "302a300506032b6570032100" : "3043300506032b6571033a00";
		Signature jdk = Signature.getInstance(algorithm);

		// With no parameters the JDK does pure EdDSA with an empty context, so parameters are set
		// only for prehash or a context. The JDK always gets the original message and does the
		// prehash itself.
		if (prehash || !context.isEmpty()) {
			jdk.setParameter(new EdDSAParameterSpec(prehash, hex(context)));
		}

		jdk.initVerify(KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(hex(prefix + publicKey))));
		jdk.update(msg);
		assertTrue(jdk.verify(signature));
	}

	@Test
	void signaturesMatchRfc8032AndTheJdk() throws Exception {
		check("Ed25519", "9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60",
				"d7502bc03170e799ae455f111530d770c58e34cc7ea130c80130f324cf2d3796", "", "", false,
				"e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");
		check("Ed25519", "0305334e381af78f141cb666f6199f57bc3495335a256a95bd2a55bf546663f6",
				"dfc9425e4f968f7f0c29f0259cf5f9aed6851c2bb4ad8bfb860cfee0ab248292", "f726936d19c800494e3fdaff20b276a8", "666f6f", false,
				"55a4cc2f70a54e04288c5f4cd1e45a7bb520b36292911876cada7323198dd87a8b36950b95130022907a7fb7c4e9b2d5f6cca685a587b4b21f4b888e4e7edb0d");
		check("Ed25519", "833fe62409237b9d62ec77587520911e9a759cec1d19755b7da901b96dca3d42",
				"ec172b93ad5e563bf4932c70e1245034c35467ef2efd4d64ebf819683467e2bf", "616263", "", true,
				"98a70222f0b8121aa9d30f813d683f809e462b469c7ff87639499bb94e6dae4131f85042463c2a355a2003d062adf5aaa10b8c61e636062aaad11c2a26083406");
		check("Ed448", "6c82a562cb808d10d632be89c8513ebf6c929f34ddfa8c9f63c9960ef6e348a3528c8a3fcc2f044e39a3fc5b94492f8f032e7549a20098f95b",
				"5fd7449b59b461fd2ce787ec616ad46a1da1342485a70e1f8a0ea75d80e96778edf124769b46c7061bd6783df1e50f6cd1fa1abeafe8256180", "", "", false,
				"533a37f6bbe457251f023c0d88f976ae2dfb504a843e34d2074fd823d41a591f2b233f034f628281f2fd7a22ddd47d7828c59bd0a21bfd3980ff0d2028d4b18a9df63e006c5d1c2d345b925d8dc00b4104852db99ac5c7cdda8530a113a0f4dbb61149f05a7363268c71d95808ff2e652600");
		check("Ed448", "c4eab05d357007c632f3dbb48489924d552b08fe0c353a0d4a1f00acda2c463afbea67c5e8d2877c5e3bc397a659949ef8021e954e0a12274e",
				"43ba28f430cdff456ae531545f7ecd0ac834a55d9358c0372bfa0c6c6798c0866aea01eb00742802b8438ea4cb82169c235160627b4c3a9480", "03", "666f6f", false,
				"d4f8f6131770dd46f40867d6fd5d5055de43541f8c5e35abbcd001b32a89f7d2151f7647f11d8ca2ae279fb842d607217fce6e042f6815ea000c85741de5c8da1144a6a1aba7f96de42505d7a7298524fda538fccbbb754f578c1cad10d54d0d5428407e85dcbc98a49155c13764e66c3c00");
		check("Ed448", "833fe62409237b9d62ec77587520911e9a759cec1d19755b7da901b96dca3d42ef7822e0d5104127dc05d6dbefde69e3ab2cec7c867c6e2c49",
				"259b71c19f83ef77a7abd26524cbdb3161b590a48f7d17de3ee0ba9c52beb743c09428a131d6b1b57303d90d8132c276d5ed3d5d01c0f53880", "616263", "", true,
				"822f6901f7480f3d5f562c592994d9693602875614483256505600bbc281ae381f54d6bce2ea911574932f52a4e6cadd78769375ec3ffd1b801a0d9b3f4030cd433964b6457ea39476511214f97469b57dd32dbc560a9a94d00bff07620464a3ad203df7dc7ce360c3cd3696d9d9fab90f00");
	}

	@Test
	void refusesBadKeysContextsAndSignatures() throws Exception {
		EcSigner ed25519 = signer(EcCurve.ED25519, "9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60",
				"d7502bc03170e799ae455f111530d770c58e34cc7ea130c80130f324cf2d3796");
		byte[] signature = ed25519.signMessage(new byte[0]);
		// Byte 63 is the most significant byte of the little-endian S, so setting 0x20 there
		// pushes S past the order and verification must fail.
		signature[63] |= 0x20; // a high bit of S
		assertFalse(ed25519.verifyMessage(new byte[0], signature));
		// This signer was never set to prehash, so signHash throws.
		assertEquals("PureEdDSA is not supported by signHash.",
				assertThrows(ProtocolException.class, () -> ed25519.signHash(new byte[64])).getMessage());
		// setContext accepts 256 bytes, so the length is refused only when signing.
		ed25519.setContext(new byte[256]);
		assertEquals("Bad context parameter length",
				assertThrows(CryptoException.class, () -> ed25519.signMessage(new byte[0])).getMessage());

		// Loading 31-byte keys succeeds. Signing then throws, while verifying returns false
		// instead of throwing.
		EcSigner shortKey = signer(EcCurve.ED25519, "00".repeat(31), "00".repeat(31));
		assertEquals("Bad key parameter length",
				assertThrows(CryptoException.class, () -> shortKey.signMessage(new byte[0])).getMessage());
		assertFalse(shortKey.verifyMessage(new byte[0], new byte[64]));

		EcSigner ed448 = signer(EcCurve.ED448, "6c82a562cb808d10d632be89c8513ebf6c929f34ddfa8c9f63c9960ef6e348a3528c8a3fcc2f044e39a3fc5b94492f8f032e7549a20098f95b",
				"5fd7449b59b461fd2ce787ec616ad46a1da1342485a70e1f8a0ea75d80e96778edf124769b46c7061bd6783df1e50f6cd1fa1abeafe8256180");
		signature = ed448.signMessage(new byte[0]);
		assertTrue(ed448.verifyMessage(new byte[0], signature));
		// Index 113 is the last of Ed448's 114 signature bytes, and 1 serves as any nonzero value.
		signature[113] = 1; // the last byte must be zero
		assertFalse(ed448.verifyMessage(new byte[0], signature));

		// S + q is the same residue but not below q
		signature[113] = 0;
		// S is the 57 bytes from offset 57, stored little-endian. They are reversed to read them
		// as a BigInteger, and the sum is padded to 57 bytes and reversed back in place.
		byte[] s = new byte[57];
		System.arraycopy(signature, 57, s, 0, 57);
		BigInteger q = new BigInteger(1, EcCurve.ED448.order);
		BigInteger big = new BigInteger(1, reverse(s)).add(q);
		System.arraycopy(reverse(EcKeyParams.padTo(big.toByteArray(), 57)), 0, signature, 57, 57);
		// Only the range check on S can reject this signature.
		assertFalse(ed448.verifyMessage(new byte[0], signature));
	}

	/**
	 * Returns a new array in reverse byte order, which converts little-endian to big-endian and
	 * back. The input is left untouched.
	 */
	static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];

		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}

		return r;
	}
}
