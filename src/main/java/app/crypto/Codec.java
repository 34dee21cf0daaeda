package app.crypto;

import java.util.HexFormat;

/**
 * The DER encoding of an element, and a text form of encoded bytes.
 */
final class Codec {

	private Codec() {
	}

	static byte[] encode(Asn1Base value) {
		Asn1Writer writer = new Asn1Writer();
		value.encode(writer);
		return writer.toByteArray();
	}

	/**
	 * Lower-case hexadecimal, two digits a byte.
	 */
	static String toText(byte[] data) {
		return HexFormat.of().formatHex(data);
	}
}
