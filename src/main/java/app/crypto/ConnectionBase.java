package app.crypto;

/**
 * Base of the connections.
 */
class ConnectionBase {
	/**
	 * While false, Sha1Digest refuses to hash.
	 */
	public static boolean sha1Allowed = true;

	static final byte[] emptyBytes = new byte[0];

	/**
	 * The monitor that the connection's state changes are made under and signalled on.
	 */
	final Object lock;

	/**
	 * The socket manager that the connection's reader and writer report to.
	 */
	SocketManager component = null;

	/**
	 * Connect from a local port in 512-999 when no local host or port is given.
	 */
	boolean useRandomPort = false;

	ConnectionBase(Object lock) {
		this.lock = lock;
	}
}
