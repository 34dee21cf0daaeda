package app.crypto;

import java.math.BigInteger;

/**
 * Modular exponentiation over a prime, for Diffie-Hellman key agreement. DhKeyExchange raises the
 * peer's value to the private exponent; ModExpInteger raises a base to an exponent. A subclass
 * offers the operations of its own naming; the others are unsupported.
 */
abstract class DhKeyBase {
	protected BigInteger prime;
	protected BigInteger privateExponent;
	protected BigInteger publicValue;
	protected BigInteger peerValue;
	protected BigInteger sharedSecret;
	protected BigInteger base;
	protected BigInteger exponent;
	protected BigInteger modulus;
	protected BigInteger result;

	public abstract void setBase(BigInteger value);

	public abstract void setModulus(BigInteger value);

	public byte[] getBytes() {
		throw new UnsupportedOperationException();
	}

	public byte[] toBytes() {
		throw new UnsupportedOperationException();
	}

	public void computeSecret() {
		throw new UnsupportedOperationException();
	}

	public void computeResult() {
		throw new UnsupportedOperationException();
	}
}
