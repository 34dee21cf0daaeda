package app.crypto;

/**
 * The r and s halves of a signature, unsigned big-endian.
 */
class SignatureParts {
	byte[] r;
	byte[] s;
}
