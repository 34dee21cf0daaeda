package app.crypto;

/**
 * An AEAD cipher whose authentication tag can be read and set.
 *
 */
public interface AeadTransform extends CipherTransform {
	/**
	 * Set the tag.
	 */
	void setTag(byte[] tag);

	/**
	 * Return the tag.
	 * @return The tag.
	 */
	byte[] getTag();
}
