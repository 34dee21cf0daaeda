/*
 * Runs a Diffie-Hellman exchange between two DhKeyExchange objects over a random 512-bit probable
 * prime with generator 2, computing each party's public value with ModExpInteger. Each side's
 * getBytes output reaches the other side through setModulus before computeSecret, and both sides
 * must arrive at g^(ab) mod p.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;

class DhKeyExchangeTest {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final BigInteger PRIME = BigInteger.probablePrime(512, RANDOM);
	private static final BigInteger GENERATOR = BigInteger.valueOf(2);

	/**
	 * The public value g^x mod p, computed by ModExpInteger.
	 */
	private static BigInteger publicValue(BigInteger privateExponent) {
		ModExpInteger power = new ModExpInteger();
		power.exponent = privateExponent;
		power.setModulus(PRIME);
		power.setBase(GENERATOR);
		power.computeResult();
		return power.result;
	}

	private static DhKeyExchange party(BigInteger privateExponent) {
		DhKeyExchange party = new DhKeyExchange();
		party.prime = PRIME;
		party.privateExponent = privateExponent;
		// setBase takes the party's own public value. The last assertion shows that getBytes
		// returns it as BigInteger.toByteArray bytes.
		party.setBase(publicValue(privateExponent));
		return party;
	}

	@Test
	void bothPartiesDeriveTheSameSecret() {
		BigInteger a = new BigInteger(256, RANDOM);
		BigInteger b = new BigInteger(256, RANDOM);
		DhKeyExchange alice = party(a);
		DhKeyExchange bob = party(b);

		// Each public value is parsed back from its bytes and handed across. computeSecret then
		// gives g^(ab) mod p, as the equality with GENERATOR.modPow(a·b) shows.
		alice.setModulus(new BigInteger(bob.getBytes()));
		bob.setModulus(new BigInteger(alice.getBytes()));
		alice.computeSecret();
		bob.computeSecret();

		assertEquals(alice.sharedSecret, bob.sharedSecret);
		assertEquals(GENERATOR.modPow(a.multiply(b), PRIME), alice.sharedSecret);
		assertArrayEquals(GENERATOR.modPow(a, PRIME).toByteArray(), alice.getBytes());
	}
}
