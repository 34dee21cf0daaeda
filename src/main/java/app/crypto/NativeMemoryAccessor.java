package app.crypto;

class NativeMemoryAccessor extends MemoryAccessBase {

	@Override
	public void write(long ptr, byte[] bytes, int offset, int length) {
		ByteArrays.writeLongNative(ptr, bytes, offset, length);
	}

	@Override
	public long read(byte[] bytes, int offset, int length) {
		return ByteArrays.readLongNative(bytes, offset, length);
	}
}
