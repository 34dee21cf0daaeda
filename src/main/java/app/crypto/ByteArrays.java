package app.crypto;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Text to bytes, and long values written to or read from byte ranges: big-endian in the buffer
 * form, the platform's byte order in the native form.
 */
final class ByteArrays {
	private static final boolean NATIVE_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	private ByteArrays() {
	}

	static byte[] toBytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	static void writeLongBuffer(long value, byte[] bytes, int offset, int length) {
		writeLong(value, bytes, offset, length, true);
	}

	static long readLongBuffer(byte[] bytes, int offset, int length) {
		return readLong(bytes, offset, length, true);
	}

	static void writeLongNative(long value, byte[] bytes, int offset, int length) {
		writeLong(value, bytes, offset, length, NATIVE_BIG_ENDIAN);
	}

	static long readLongNative(byte[] bytes, int offset, int length) {
		return readLong(bytes, offset, length, NATIVE_BIG_ENDIAN);
	}

	/**
	 * Writes the low length bytes of value.
	 */
	private static void writeLong(long value, byte[] bytes, int offset, int length, boolean bigEndian) {
		for (int i = 0; i < length; i++)
			bytes[offset + i] = (byte)(value >>> (8 * (bigEndian ? length - 1 - i : i)));
	}

	private static long readLong(byte[] bytes, int offset, int length, boolean bigEndian) {
		long value = 0;

		for (int i = 0; i < length; i++)
			value |= (bytes[offset + i] & 0xffL) << (8 * (bigEndian ? length - 1 - i : i));

		return value;
	}
}
