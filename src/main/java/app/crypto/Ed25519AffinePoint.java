package app.crypto;

/**
 * An Ed25519 point in affine coordinates: the point that the verification computes from S, the
 * hash and the public key.
 */
class Ed25519AffinePoint {
	public FieldElement25519 x = new FieldElement25519();
	public FieldElement25519 y = new FieldElement25519();
}
