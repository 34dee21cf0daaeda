package app.crypto;

/**
 * An Ed448 point in affine coordinates, each an element of GF(2^448 - 2^224 - 1) in 16 words of
 * 28 bits, least significant first.
 */
class Ed448AffinePoint {
	public int[] x = new int[16];
	public int[] y = new int[16];
}
