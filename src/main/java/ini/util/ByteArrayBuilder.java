/*
 * Growable byte buffer: appends copy bytes in after growing storage as needed, toByteArray returns
 * an exact-length copy of what was written, and toString decodes the bytes as UTF-8.
 */
package ini.util;

public class ByteArrayBuilder {
	private static byte leadByte = (byte) 0xC0, leadBytes[] = {(byte) 0xC0, (byte) 0xE0, (byte) 0xF0, (byte) 0xF8, (byte) 0xFC};
	private int capacity, length;
	public static final byte[] EMPTY = new byte[0];
	private byte[] buffer;
	private String charset = "utf-8";

	public ByteArrayBuilder() {
		this.buffer = new byte[256];
		this.capacity = -1;
	}
	public ByteArrayBuilder(int size) {
		this.buffer = new byte[size];
		this.capacity = size;
	}
	
	// appends buf[off..end)
	public ByteArrayBuilder append(byte[] buf, int off, int end) throws IniFailure {
		// A null source is ignored; otherwise end is exclusive and storage grows before the copy.
		if (buf == null) return this;
		int len = end - off;
		ensureCapacity(len);
		System.arraycopy(buf, off, this.buffer, this.length, len);
		this.length += len;
		return this;
	}

	public ByteArrayBuilder append(byte b) throws IniFailure {
		ensureCapacity(1);
		this.buffer[this.length++] = b;
		return this;
	}

	private void ensureCapacity(int capacity) throws IniFailure {
		// The argument is the number of extra bytes; growth allocates the required size plus a
		// quarter, for example 256 used plus 1 needed gives 257 + 64 = 321.
		capacity += this.length;
		if (this.buffer.length < capacity) {
			try {
				byte[] temp = new byte[capacity + capacity / 4];
				System.arraycopy(this.buffer, 0, temp, 0, this.length);
				this.buffer = temp;
			} catch (OutOfMemoryError oom) {
				throw new IniFailure("Java heap space out of memory.");
			}
		}
	}
	
	public byte[] toByteArray() {
		// Later appends do not affect the returned array, since it is a separate copy.
		byte[] buf = new byte[this.length];
		System.arraycopy(this.buffer, 0, buf, 0, this.length);
		return buf;
	}
	
	@Override
	public String toString(){
		return new String(buffer, 0, length, java.nio.charset.Charset.forName(charset));
	}
}
