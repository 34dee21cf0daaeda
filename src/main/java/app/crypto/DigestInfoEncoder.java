package app.crypto;

class DigestInfoEncoder extends Asn1Base
{
	// Fields
	CbcBlockEngine versionField = new CbcBlockEngine();
	AlgorithmCodec algorithmField = new AlgorithmCodec();

	// Constructor
	public DigestInfoEncoder() {
		tag = 0x30;
	}

	// Methods
	@Override
	public void encode(Asn1Writer writer) {
		Asn1Writer x = new Asn1Writer();
		
		// Fields go in order, version then algorithm, then are wrapped under tag 0x30.
		versionField.encode(x);
		algorithmField.encode(x);

		x.wrap(tag);
		writer.write(x.toByteArray());
	}

	@Override
	protected int decodeFields(byte[] n, int offset) {
		// Decode version.
		offset = versionField.decode(n, offset);
		// Decoding stops at the first invalid field and returns the offset reached; callers check
		// the valid flags.
		if (!versionField.valid) {
			return offset;
		}

		// Decode algorithm.
		offset = algorithmField.decode(n, offset);
		if (!algorithmField.valid) {
			return offset;
		}

		offset = finishDecode(n, offset);
		return offset;
	}
}
