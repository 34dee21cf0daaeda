package app.crypto;

import java.net.Socket;

/**
 * Told by a SocketManager when its connection opens and when its socket is closed; port is the
 * remote port.
 */
public interface SocketListener {

    void onConnect(Socket socket, int port);

    void onDisconnect(Socket socket, int port);
}
