/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 0x30) holding a version, serial number, name, an
 * optional [0] extensions field, an optional [1] attributes field and a signature. encode writes
 * the fields into a scratch writer, wraps them with the sequence tag and copies the bytes out.
 * decode parses them in the same order, returning at the first field that fails, and peeks the
 * next tag to decide whether each optional field is present.
 */
package app.crypto;

class TaggedSequence extends Asn1Base {

	IntegerField  version 		= new IntegerField();
	SerialField   serialNumber 	= new SerialField();
	NameField	  name 			= new NameField();
	OptionalField extensions 	= new OptionalField();
	ExplicitTagged   attributes 	= new ExplicitTagged();
	SignatureField signature 	= new SignatureField();

	/**
	 * Set once an optional field's tag has been peeked; they are never reset, so decoding again on
	 * the same object reuses the earlier presence decision.
	 */
	private boolean tag160Seen = false;
	private boolean tag161Seen = false;

	public TaggedSequence() {
		tag = 0x30;
		extensions.tag = 0xA0;
		// attributes starts absent, so encode skips it unless a caller marks it present.
		attributes.setPresent(false);
	}

	public TaggedSequence(ByteSink sink) {
		// Same setup as the no-argument constructor, except that name is built with the given
		// sink.
		name = new NameField(sink);
		tag = 0x30;
		extensions.tag = 0xA0;
		attributes.setPresent(false);
	}

	@Override
	public void encode(Asn1Writer writer) {

		Asn1Writer writer2 = new Asn1Writer();

		// encode always writes version 1, replacing any decoded value.
		version.value = 1;
		version.encode(writer2);

		serialNumber.encode(writer2);

		name.encode(writer2);

		if (extensions.isPresent()) {
			extensions.setTag(0xA0);
			extensions.encode(writer2);
		}

		if (attributes.isPresent()) {
			attributes.setTag(0xA1);
			attributes.encode(writer2);
		}

		signature.encode(writer2);

		writer2.wrap(tag);
		writer.write(writer2.toByteArray());
	}

	@Override
	protected int decode(byte[] lbaIn, int lnOffset) {

		lnOffset = version.parse(lbaIn, lnOffset);
		if (!version.decoded)
			return lnOffset;

		lnOffset = serialNumber.parse(lbaIn, lnOffset);
		if (!serialNumber.decoded)
			return lnOffset;

		lnOffset = name.parse(lbaIn, lnOffset);
		if (!name.decoded)
			return lnOffset;

		if (!tag160Seen){
			// Input ended before the optional fields, so decoding stops without marking either as
			// seen.
			if (lnOffset >= lbaIn.length)
				return lnOffset;
			this.readTag160(lbaIn, lnOffset);
		}

		if (extensions.isPresent()) {
			lnOffset = extensions.parse(lbaIn, lnOffset);
			if (!extensions.decoded)
				return lnOffset;
		}

		if (!tag161Seen){
			if (lnOffset >= lbaIn.length)
				return lnOffset;
			this.readTag161(lbaIn, lnOffset);
		}

		if (attributes.isPresent()) {
			lnOffset = attributes.parse(lbaIn, lnOffset);
			if (!attributes.decoded)
				return lnOffset;
		}

		lnOffset = signature.parse(lbaIn, lnOffset);
		if (!signature.decoded)
			return lnOffset;

		return decodeEnd(lbaIn, lnOffset);

	}

	private void readTag160(byte[] lbaIn, int lnOffset){

		// The context tag 0xA0 here means extensions follow; any other tag means they were left
		// out.
		if (peekTag(lbaIn, lnOffset) == 0xA0)
			extensions.setPresent(true);
		else
			extensions.setPresent(false);

		tag160Seen = true;
	}

	private void readTag161(byte[] lbaIn, int lnOffset){

		if (peekTag(lbaIn, lnOffset) == 0xA1)
			this.attributes.setPresent(true);
		else
			attributes.setPresent(false);

		tag161Seen=true;
	}

}
