package app.crypto;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Byte array and text helpers.
 */
class ByteUtil {

	static byte[] copyOf(byte[] value) {
		return value == null ? null : value.clone();
	}

	static byte[] slice(byte[] value, int offset, int length) {
		return Arrays.copyOfRange(value, offset, offset + length);
	}

	static String substring(String value, int beginIndex) {
		return value.substring(beginIndex);
	}

	/**
	 * The length octet that goes in front of an EdDSA context (RFC 8032: at most 255 bytes).
	 */
	static byte[] lengthPrefix(int length) {
		return new byte[] { (byte)length };
	}

	/**
	 * The content of the DER element at the start of data, without its tag and length.
	 */
	static byte[] unwrap(byte[] data) {
		Asn1Writer element = new Asn1Writer(data);
		element.load();
		return element.content();
	}

	static String decodeDefault(byte[] data) {
		return new String(data, Charset.defaultCharset());
	}

	static String decodeWith(byte[] data, String charset) {
		return new String(data, Charset.forName(charset));
	}

	static byte[] encodeDefault(String text) {
		return text.getBytes(Charset.defaultCharset());
	}

	static byte[] encodeWith(String text, String charset) {
		return text.getBytes(Charset.forName(charset));
	}
}
