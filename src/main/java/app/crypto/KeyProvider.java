package app.crypto;

/**
 * A cipher whose key can be read and set.
 *
 */
public interface KeyProvider extends CipherTransform {
	/**
	 * Set the key.
	 */
	void setKey(byte[] key);

	/**
	 * Return the key.
	 * @return The key.
	 */
	byte[] getKey();
}
