package app.crypto;

/**
 * A point of the CryptoTables comb: X, Y and T of an Ed448 point in extended coordinates, each in
 * 16 words of 28 bits. Its Z is kept beside it in TableEntry.values while the table is built, and
 * the built table holds affine x, y and x*y.
 */
class Point2 {
	public int[] first = new int[16];
	public int[] second = new int[16];
	public int[] third = new int[16];
}
