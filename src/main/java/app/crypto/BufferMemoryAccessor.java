/*
 * Implements MemoryAccessBase by passing long reads and writes of a byte-array range unchanged to
 * ByteArrays.writeLongBuffer and readLongBuffer.
 */
package app.crypto;

class BufferMemoryAccessor extends MemoryAccessBase {

	@Override
	public void write(long value, byte[] bytes, int offset, int length) {
		ByteArrays.writeLongBuffer(value, bytes, offset, length);
	}

	@Override
	public long read(byte[] bytes, int offset, int length) {
		return ByteArrays.readLongBuffer(bytes, offset, length);
	}
}
