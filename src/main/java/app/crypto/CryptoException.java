package app.crypto;

/**
 * A checked error of the crypto library: bad parameters, keys or data, or an algorithm that is
 * not available.
 */
public class CryptoException extends Exception {

	public CryptoException(String message) {
		super(message);
	}
}
