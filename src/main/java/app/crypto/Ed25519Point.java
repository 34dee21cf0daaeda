package app.crypto;

/**
 * An Ed25519 point in extended coordinates {X, Y, Z, T}; all four are created up front, so none starts null.
 */
class Ed25519Point {
	public FieldElement25519 x = new FieldElement25519();
	public FieldElement25519 y = new FieldElement25519();
	public FieldElement25519 z = new FieldElement25519();
	public FieldElement25519 t = new FieldElement25519();
}
