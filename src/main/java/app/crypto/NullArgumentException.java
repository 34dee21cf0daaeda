package app.crypto;

/**
 * Thrown when a required argument is null; the message names the argument.
 */
public class NullArgumentException extends IllegalArgumentException {

	public NullArgumentException(String paramName) {
		super("Argument cannot be null (" + paramName + ").");
	}
}
