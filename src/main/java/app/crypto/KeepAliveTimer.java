package app.crypto;

import java.net.Socket;

/**
 * Times a TLS handshake, which runs while the connection's reads are paused. Each tick of
 * progress (reset) starts the period again; the period is the connection's timeoutMillis, and 0
 * means no limit. The timer ends quietly once reads resume. When the period runs out first, it
 * is finished: it reports the timeout to the listener and calls the connection's stopTimer, which
 * ends the connection.
 */
class KeepAliveTimer extends Thread {
    private final TcpConnection connection;
    private final Socket socket;
    private final ConnectionListener listener;
    private long lastTick = 0;
    private volatile boolean finished = false;

    KeepAliveTimer(TcpConnection connection, boolean daemon, Socket socket, ConnectionListener listener) {
        super();
        this.connection = connection;
        this.socket = socket;
        this.listener = listener;
        this.setDaemon(daemon);
        reset();
    }

    synchronized void reset() {
        lastTick = System.currentTimeMillis();
    }

    boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        setName(connection.component.getClass() + " handshake timer");
        synchronized (this) {
            while (connection.readThread != null && connection.readThread.paused
                    && socket != null && !socket.isClosed()) {
                long limit = connection.getTimeoutMillis();
                if (limit > 0 && System.currentTimeMillis() - lastTick >= limit) {
                    finished = true;
                    break;
                }
                try {
                    wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
        if (finished) {
            listener.onFailure(new ProtocolException(301, "Timeout."));
            connection.stopTimer();
        }
    }
}
