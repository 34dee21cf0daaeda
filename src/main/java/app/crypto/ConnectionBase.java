package app.crypto;

/**
 * Base of the connections.
 */
class ConnectionBase {
	/**
	 * While false, Sha1Digest refuses to hash.
	 */
	public static boolean sha1Allowed = true;
}
