package app.crypto;

/**
 * Hashes a message for signing: SHA-256.
 */
class MessageHasher {

	byte[] hash(byte[] message) throws CryptoException {
		return CryptoUtil.newDigest("SHA256").digestOf(message);
	}
}
