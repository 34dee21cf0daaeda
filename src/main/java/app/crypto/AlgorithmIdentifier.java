package app.crypto;

/**
 * An AlgorithmIdentifier field (X.509): SEQUENCE { OBJECT IDENTIFIER, parameters }. params.label
 * holds the dotted algorithm identifier; the parameters are written as NULL.
 */
class AlgorithmIdentifier {

	PbeParamsEncoder params = new PbeParamsEncoder();
	boolean valid;

	public void encode(Asn1Writer writer) {
		writer.beginSequence();
		writer.writeObjectId(params.label, 6);
		writer.writeBytes(new byte[0], 5);
		writer.endSequence();
	}

	/**
	 * Reads the AlgorithmIdentifier at offset; returns the offset after it, or offset when there is
	 * none.
	 */
	public int decode(byte[] in, int offset) {
		Asn1Writer element = Asn1Writer.find(in, offset, 0x30);
		ObjectIdentifier algorithm = new ObjectIdentifier();
		if (element != null)
			algorithm.parse(element.content(), 0);
		valid = algorithm.decoded;
		if (!valid)
			return offset;
		params.label = algorithm.oid;
		return element.end;
	}
}
