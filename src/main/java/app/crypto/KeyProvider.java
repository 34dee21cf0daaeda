package app.crypto;

/**
 * An AEAD cipher whose authentication tag can be read and set.
 *
 */
public interface KeyProvider extends CipherTransform {
	/**
	 * Set the tag.
	 */
	void setKey(byte[] tag);

	/**
	 * Return the tag.
	 * @return The tag.
	 */
	byte[] getKey();
}
