package app.crypto;

/**
 * Writes a long value into a byte range and reads it back, in the byte order of the subclass.
 */
abstract class MemoryAccessBase {

	public abstract void write(long value, byte[] bytes, int offset, int length);

	public abstract long read(byte[] bytes, int offset, int length);
}
