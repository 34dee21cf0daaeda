package app.crypto;

/**
 * The two halves of an ECDSA signature, r and s, as big-endian unsigned bytes.
 */
class SignatureParts {
	public byte[] r;
	public byte[] s;
}
