package app.crypto;

/**
 * A distinguished name (X.501 Name): a SEQUENCE whose content, the relative distinguished names,
 * is kept as it was decoded or set.
 */
class DnEncoder extends Asn1Base {

	public DnEncoder() {
		tag = 0x30;
	}
}
