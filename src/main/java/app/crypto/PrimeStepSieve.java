package app.crypto;

import java.math.BigInteger;

/**
 * Generates prime candidates of the form start + k * step up to a bound. A sieve with small primes is used to screen out composite numbers.
 *
 */
public class PrimeStepSieve {
	private BigInteger start;
	private BigInteger limit;
	private BigInteger step;
	private int cursor; // The next index into the sieve.
	/**
	 * computePrimes fills this as 1 followed by every odd prime up to 32719.
	 */
	private int[] primes = new int[3511]; // 1 followed by the small odd primes.
	private boolean[] sieve; // true marks a composite.

	/**
	 * Constructor.
	 *
	 * @param start The number whence begin generating.
	 * @param limit The number whither finish generating.
	 * @param step The number whereby iterate the start num.
	 */
	public PrimeStepSieve(
			BigInteger start,
			BigInteger limit,
			BigInteger step)
			throws CryptoException {
		this.start = start;
		this.limit = limit;
		this.step = step;
		cursor = 0;
		computePrimes();
		initSieve();
	}

	void computePrimes() {
		int i;
		int j;
		// Trial division uses at most the first 53 odd primes, up to 251; this is enough because
		// 251 squared exceeds 32719.
		int trialCount = 1; // number of table entries used for trial division, at most 54.
		int primeCount = 1;
		// Entry 1 marks nothing in the sieve, because the inverse of step modulo 1 is 0.
		primes[primeCount - 1] = 1;

		for (i = 3; i <= 32719; i += 2)
		{
			for (j = 1; j < trialCount && i % primes[j] != 0; j++) { } // empty.

			if (j == trialCount) // this is a prime.
			{
				primes[primeCount] = i;
				trialCount = 54 < primeCount ? 54 : primeCount;
				primeCount++;
			}
		}
	}

	/**
	 * Get the next prime candidate.
	 * @return The next candidate, or null once the limit is passed.
	 * @throws CryptoException Thrown if the step is zero.
	 */
	public BigInteger next()
		throws CryptoException {
		int i;

		for (i = cursor; i < sieve.length; i++) {
			if (!sieve[i])
				break; // next.
		}

		cursor = i;

		if (cursor == sieve.length) {
			// When the window is used up, start moves on by sieve.length steps; once it passes
			// limit, null is returned.
			start = start.add(step.multiply(BigInteger.valueOf(sieve.length)));

			if (start.compareTo(limit) > 0)
				return null;

			cursor = 0;
			initSieve();
			return next(); // recursive call to the beginning
		}

		cursor++;
		// cursor was already advanced, so cursor - 1 is the slot being returned: start + slot *
		// step.
		return this.start.add(step.multiply(BigInteger.valueOf(cursor - 1)));
	}

	void initSieve()
		throws CryptoException {
		if (step.equals(BigInteger.ZERO))
			throw new CryptoException("m_Step should not be ZERO.");

		// Example: start 101, limit 201, step 2 gives 51 slots; the count is capped at 32768.
		int count = limit.subtract(start).divide(step).add(BigInteger.ONE)
						 .intValue();
		count = count < 32768 ? count : 32768;
		sieve = new boolean[count];

		for (int i = 0; i < primes.length; i++) {
			// modInverse throws ArithmeticException if step shares a factor with any table prime,
			// so step must be coprime to all of them.
			BigInteger modInv = step.modInverse(BigInteger.valueOf(primes[i]));
			markMultiples(sieve, primes[i], start, step, modInv.intValue());
		}
	}

	void markMultiples(
			boolean[] sieve,
			int prime,
			BigInteger start,
			BigInteger step,
			int stepInverse) {
		if (stepInverse > 0) {
			// first is the slot k where start + k * step is divisible by prime. Example: prime 3,
			// start 10, step 1 gives 2, i.e. 12. The product stays below 2^30.
			int first = (prime - (start.mod(BigInteger.valueOf(prime)).intValue()))
							* stepInverse % prime;

			// Do not mark the prime itself as composite:
			if ((((start.bitLength() + 31) / 32) <= 1)
				&& (start.add(step.multiply(BigInteger.valueOf(first)))
						 .intValue() == prime)) {
				first += prime;
			}

			for (int multiple = first; multiple < this.sieve.length;
					multiple += prime) {
				sieve[multiple] = true;
			}
		}
	}
}
