package app.crypto;

import java.nio.charset.StandardCharsets;

/**
 * A character string, written as a UTF8String. Its text is the content read as UTF-8, which also
 * reads the ASCII of PrintableString, IA5String and the time types.
 */
class Asn1String extends Asn1Base {

	public Asn1String() {
		tag = 12;
	}

	public Asn1String(byte[] data) {
		this();
		decode(data);
	}

	String text() {
		return new String(content, StandardCharsets.UTF_8);
	}
}
