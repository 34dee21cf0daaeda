/*
 * Implements MemoryAccessBase by passing long reads and writes of a byte-array range unchanged to
 * ByteArrays.writeLongNative and readLongNative.
 */
package app.crypto;

class NativeMemoryAccessor extends MemoryAccessBase {

	@Override
	public void write(long value, byte[] bytes, int offset, int length) {
		ByteArrays.writeLongNative(value, bytes, offset, length);
	}

	@Override
	public long read(byte[] bytes, int offset, int length) {
		return ByteArrays.readLongNative(bytes, offset, length);
	}
}
