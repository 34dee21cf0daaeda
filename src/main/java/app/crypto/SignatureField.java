package app.crypto;

/**
 * A signature: a BIT STRING whose content (the unused-bits octet, then the bits) is kept as given.
 */
class SignatureField extends Asn1Base {

	public SignatureField() {
		tag = 3;
	}
}
