package app.crypto;

import java.math.BigInteger;

/**
 * The seed of CryptoTables: the affine coordinates of the Ed448 base point.
 */
class SeedPoint {
	public BigInteger x;
	public BigInteger y;
}
