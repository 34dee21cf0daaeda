package app.crypto;

import java.math.BigInteger;

/**
 * An Ed448 point in extended coordinates {X, Y, Z, T} with x = X/Z, y = Y/Z and T = XY/Z; a new
 * one is the neutral point.
 */
class Ed448Point {
	public BigInteger[] point = { BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO };
}
