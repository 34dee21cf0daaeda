package app.crypto;

class DigestInfoEncoder extends Asn1Base
{
	// Fields
	DigestAlgorithm algorithmField = new DigestAlgorithm();
	OctetStringField digestField = new OctetStringField();

	// Constructor
	public DigestInfoEncoder() {
		tag = 0x30;
	}

	// Methods
	@Override
	public void encode(Asn1Writer writer) {
		Asn1Writer x = new Asn1Writer();
		
		// Fields go in order, algorithm then digest, then are wrapped under tag 0x30.
		algorithmField.encode(x);
		digestField.encode(x);

		x.wrap(tag);
		writer.write(x.toByteArray());
	}

	@Override
	protected int decodeFields(byte[] in, int offset) {
		// Decode algorithm.
		offset = algorithmField.decode(in, offset);
		// Decoding stops at the first invalid field and returns the offset reached; callers check
		// the valid flags.
		if (!algorithmField.valid) {
			return offset;
		}

		// Decode digest.
		offset = digestField.decode(in, offset);
		if (!digestField.valid) {
			return offset;
		}

		offset = finishDecode(in, offset);
		return offset;
	}
}
