package app.crypto;

import java.math.BigInteger;

/**
 * An element of the field of Ed25519, GF(2^255 - 19).
 */
class FieldElement25519 {
	public BigInteger value = BigInteger.ZERO;
}
