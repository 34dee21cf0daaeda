package app.crypto;

import java.util.Arrays;

/**
 * A growable byte buffer: bytes are appended at the end and removed from anywhere.
 */
class ByteBuffer {
	private byte[] buffer = new byte[256];
	private int length = 0;

	void append(byte[] data, int offset, int count) {
		if (length + count > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));

		System.arraycopy(data, offset, buffer, length, count);
		length += count;
	}

	/**
	 * Removes count bytes starting at offset.
	 */
	void remove(int offset, int count) {
		System.arraycopy(buffer, offset + count, buffer, offset, length - offset - count);
		length -= count;
	}

	/**
	 * The backing array; its first length() bytes are the content.
	 */
	byte[] getBuffer() {
		return buffer;
	}

	int length() {
		return length;
	}

	byte[] toByteArray() {
		return Arrays.copyOf(buffer, length);
	}
}
