package app.crypto;

import java.math.BigInteger;

/**
 * A serial number: an INTEGER of any size.
 */
class SerialField extends Asn1Base {

	BigInteger value = BigInteger.ZERO;

	public SerialField() {
		tag = 2;
	}

	@Override
	public void writeTo(Asn1Writer writer) {
		writer.writeBytes(value.toByteArray(), tag);
	}

	@Override
	protected void decode() {
		value = new BigInteger(content);
	}
}
