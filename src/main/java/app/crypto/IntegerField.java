/*
 * Writes an int as a minimal two's-complement INTEGER and reads it back.
 */
package app.crypto;

import java.math.BigInteger;

/**
 * An INTEGER field that fits an int.
 */
class IntegerField extends Asn1Base {

	int value;

	public IntegerField() {
		tag = 2;
	}

	@Override
	public void writeTo(Asn1Writer writer) {
		writer.writeBytes(BigInteger.valueOf(value).toByteArray(), tag);
	}

	@Override
	protected void decode() {
		// Content beyond the int range throws ArithmeticException.
		value = new BigInteger(content).intValueExact();
	}
}
