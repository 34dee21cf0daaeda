package app.crypto;

import java.net.Socket;

/**
 * A socket listener that ignores all notifications.
 *
 */
public class NullSocketListener implements SocketListener {
	static int instanceCount = 0;

	/**
	 * Both callbacks return at once, so connect and disconnect events have no effect.
	 */
	@Override
	public void onConnect(Socket socket, int port) { }

	@Override
	public void onDisconnect(Socket socket, int port) { }
}
