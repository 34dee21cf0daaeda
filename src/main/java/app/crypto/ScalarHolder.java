package app.crypto;

/**
 * An Ed25519 point in affine coordinates: the point that the verification computes from S, the
 * hash and the public key.
 */
class ScalarHolder {
	public Slot x = new Slot();
	public Slot y = new Slot();
}
