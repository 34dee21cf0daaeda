/*
 * Checks that PrimeStepSieve walks from start to limit by step and hands out, through next,
 * exactly the values a probable-prime test keeps, in increasing order, followed by null. It also
 * checks that a step of zero is refused in the constructor.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PrimeStepSieveTest {

	private static List<BigInteger> primes(long start, long limit, long step) {
		List<BigInteger> primes = new ArrayList<>();

		for (long n = start; n <= limit; n += step) {
			// Certainty 50 limits the chance of keeping a composite to at most 2^-50.
			if (BigInteger.valueOf(n).isProbablePrime(50))
				primes.add(BigInteger.valueOf(n));
		}

		return primes;
	}

	private static List<BigInteger> candidates(long start, long limit, long step) throws CryptoException {
		PrimeStepSieve sieve = new PrimeStepSieve(BigInteger.valueOf(start), BigInteger.valueOf(limit),
			BigInteger.valueOf(step));
		List<BigInteger> candidates = new ArrayList<>();

		for (BigInteger n = sieve.next(); n != null; n = sieve.next())
			candidates.add(n);

		// A call after the first null must still return null.
		assertNull(sieve.next());
		return candidates;
	}

	@Test
	void handsOutThePrimesOfTheRangeThenNull() throws CryptoException {
		// Small primes of the table itself are kept.
		assertEquals(primes(3, 100, 2), candidates(3, 100, 2));
		// 50001 slots: more than one 32768-slot window.
		assertEquals(primes(100001, 200001, 2), candidates(100001, 200001, 2));
	}

	@Test
	void zeroStepIsRefused() {
		// A zero step would never move past start.
		assertThrows(CryptoException.class,
			() -> new PrimeStepSieve(BigInteger.ONE, BigInteger.TEN, BigInteger.ZERO));
	}
}
