package app.crypto;

/**
 * A context-tagged field that may be absent. Its container peeks at the tag to see whether it is
 * there, so parse takes the tag that it finds.
 */
class OptionalField extends Asn1Base {

	private boolean present = true;

	boolean isPresent() {
		return present;
	}

	void setPresent(boolean present) {
		this.present = present;
	}

	void setTag(int tag) {
		this.tag = tag;
	}

	@Override
	int parse(byte[] in, int offset) {
		tag = peekTag(in, offset);
		return super.parse(in, offset);
	}
}
