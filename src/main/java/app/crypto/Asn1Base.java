package app.crypto;

/**
 * One DER element (X.690): its tag and the length and octets of its content. parse reads the
 * element at an offset and hands its content to decode(byte[], int), which subclasses override for
 * the fields of a constructed element (or decodeFields, which it calls), or to decode() for a
 * primitive value; decodeEnd and finishDecode end the content and set decoded. encode and writeTo
 * write the element.
 */
abstract class Asn1Base {

	int tag;
	int length;
	byte[] content = new byte[0];
	boolean decoded;

	public void encode(Asn1Writer writer) {
		writeTo(writer);
	}

	public void writeTo(Asn1Writer writer) {
		writer.writeBytes(content, tag);
	}

	/**
	 * Reads the element that starts at offset. Returns the offset after it, or, when it is refused
	 * (a wrong tag, a truncated length or content, a field that doesn't decode), the offset reached
	 * with decoded false.
	 */
	int parse(byte[] in, int offset) {
		decoded = false;
		Asn1Writer element = Asn1Writer.find(in, offset, tag);
		if (element == null)
			return offset;
		int reached = decode(element.content());
		return decoded ? element.end : element.contentStart + reached;
	}

	/**
	 * Takes data as this element's content octets and decodes them; returns the offset reached.
	 */
	int decode(byte[] data) {
		content = data;
		length = data.length;
		return decode(data, 0);
	}

	protected int decode(byte[] in, int offset) {
		return decodeFields(in, offset);
	}

	protected int decodeFields(byte[] in, int offset) {
		decode();
		return finishDecode(in, in.length);
	}

	protected void decode() {
	}

	/**
	 * The content is decoded when its fields end exactly at its end.
	 */
	protected int finishDecode(byte[] in, int offset) {
		decoded = offset == in.length;
		return offset;
	}

	protected int decodeEnd(byte[] in, int offset) {
		return finishDecode(in, offset);
	}

	protected int peekTag(byte[] in, int offset) {
		return in[offset] & 0xff;
	}
}
