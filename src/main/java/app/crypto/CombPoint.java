package app.crypto;

/**
 * A point of the CryptoTables comb: X, Y and T of an Ed448 point in extended coordinates, each in
 * 16 words of 28 bits. Its Z is kept beside it in TableEntry.z while the table is built, and
 * the built table holds affine x, y and x*y.
 */
class CombPoint {
	public int[] x = new int[16];
	public int[] y = new int[16];
	public int[] t = new int[16];
}
