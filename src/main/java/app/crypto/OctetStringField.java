package app.crypto;

/**
 * An OCTET STRING field, such as the digest of a DigestInfo.
 */
class OctetStringField {

	byte[] value = new byte[0];
	boolean valid;

	public void encode(Asn1Writer writer) {
		writer.writeBytes(value, 4);
	}

	/**
	 * Reads the OCTET STRING at offset; returns the offset after it, or offset when there is none.
	 */
	public int decode(byte[] in, int offset) {
		Asn1Writer element = Asn1Writer.find(in, offset, 4);
		valid = element != null;
		if (!valid)
			return offset;
		value = element.content();
		return element.end;
	}
}
