package app.crypto;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Owns one client TcpConnection and is what it reports to. connect() blocks until the connection
 * is open (and, with an SSLContext, its TLS handshake done) or throws the error it got; send()
 * writes through the connection; receive() hands out what its SocketReader delivered: lines
 * when the connection is set to keepBuffered, blocks ending in customData when that is set, else
 * blocks of at most maxBufferSize bytes.
 */
public class SocketManager {

    /**
     * Sets the socket buffer sizes that TcpConnection asks for.
     */
    static class SocketOptions {
        void setSendBufferSize(Socket socket, int size) throws SocketException {
            socket.setSendBufferSize(size);
        }

        void setReceiveBufferSize(Socket socket, int size) throws SocketException {
            socket.setReceiveBufferSize(size);
        }
    }

    /**
     * The monitor shared by the connection, its reader and its writer.
     */
    final Object lock = new Object();
    boolean blocking = true;
    /**
     * 0 is half duplex: pending bytes are flushed before each write.
     */
    int duplexMode = 0;
    /**
     * Runs the connection's threads as daemons.
     */
    boolean daemonThreads = true;
    final SocketOptions socketOptions = new SocketOptions();
    volatile ProtocolException lastError = null;
    int bytesSent = 0;
    /**
     * Set to keep a connection open after the server's EOF until it is closed here.
     */
    boolean holdEof = false;
    private boolean eofProcessed = false;
    boolean reuseBuffers = false;
    int reusedLength = 0;
    SocketListener listener = new NullSocketListener();
    private final SSLContext tls;
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    final TcpConnection connection;

    public SocketManager() {
        this(null);
    }

    /**
     * With a context, every connection runs TLS over its socket.
     */
    public SocketManager(SSLContext tls) {
        this.tls = tls;
        this.connection = new TcpConnection(this, null, lock) {
            @Override
            public void onMessage(byte[] data, boolean line) {
                received.add(Arrays.copyOf(data, reuseBuffers ? reusedLength : data.length));
            }

            @Override
            public void onError(ProtocolException error) {
                setError(error);
            }

            @Override
            public void onFailure(ProtocolException error) {
                setError(error);
            }

            @Override
            public void onOpen() {
                listener.onConnect(socket, remotePort);
            }
        };
    }

    public void connect(String host, int port) {
        synchronized (lock) {
            connection.setRemoteHost(host);
            connection.setRemotePort(port);
            lastError = null;
            eofProcessed = false;
            connection.waitForState(true, true);
            if (lastError == null && tls != null) {
                try {
                    connection.setHandler(new TlsHandshake(tls, host, port));
                } catch (ProtocolException e) {
                    // onFailure has recorded it.
                }
            }
            if (lastError != null) {
                connection.close();
                throw lastError;
            }
        }
    }

    public void send(byte[] data) {
        connection.writeBytes(data);
    }

    /**
     * The next delivery of the reader, or null when none comes within timeoutMillis.
     */
    public byte[] receive(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void close() {
        synchronized (lock) {
            Socket socket = connection.getSocket();
            connection.waitForState(false, true);
            if (socket != null) {
                try {
                    closeSocket(true, socket);
                } catch (IOException e) {
                }
            }
        }
    }

    boolean isBlocking() {
        return blocking;
    }

    /**
     * The event pump of the blocking calls: a connection whose close has dropped its socket is
     * now disconnected; then the connection's other threads run for a moment. The caller may hold
     * the lock.
     */
    void doEvents() {
        synchronized (lock) {
            if (connection.state == TcpConnection.DISCONNECTING && connection.socket == null) {
                connection.onDisconnected(null);
            }
            try {
                lock.wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Called before each send, with direction 0.
     */
    void prepareSend(int direction, byte[] data, int index, int length) {
        traceData(direction, data, index, length);
    }

    /**
     * Trace hook for the bytes that go out (direction 0) and come in (1); a length of -1 marks
     * the end of the input. Empty, meant to be overridden.
     */
    void traceData(int direction, byte[] data, int index, int length) {
    }

    /**
     * Progress hook: the count of bytes just delivered. Empty, meant to be overridden.
     */
    void notifyProgress(int count) {
    }

    void setBytesSent(int count) {
        bytesSent = count;
    }

    /**
     * Records an error (null clears it) and wakes the threads waiting on the lock.
     */
    void setError(Exception error) {
        lastError = (error == null || error instanceof ProtocolException) ? (ProtocolException) error
                : new ProtocolException(error);
        NetUtil.signal(lock);
    }

    void reportError(Exception error) {
        setError(error);
    }

    /**
     * The connection goes direct; there is no firewall host.
     */
    boolean usesFirewall() {
        return false;
    }

    boolean usesSsl() {
        return tls != null;
    }

    /**
     * Read errors of an open connection are always reported.
     */
    boolean suppressErrors() {
        return false;
    }

    boolean deferEof() {
        return holdEof;
    }

    boolean isEofProcessed() {
        return eofProcessed;
    }

    void processEof() {
        eofProcessed = true;
    }

    /**
     * Closes a socket; notify tells the listener.
     */
    void closeSocket(boolean notify, Socket socket) throws IOException {
        socket.close();
        if (notify) {
            notifyClosed(null, socket, null);
        }
    }

    /**
     * Ends the connection at its socket, so every read and write on it fails.
     */
    void endConnection() {
        Socket socket = connection.socket;
        if (socket != null) {
            try {
                closeSocket(false, socket);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Tells to (the manager's listener when null) that socket closed, recording error if any.
     */
    void notifyClosed(SocketListener to, Socket socket, ProtocolException error) {
        if (error != null) {
            setError(error);
        }
        (to != null ? to : listener).onDisconnect(socket, (socket != null) ? socket.getPort() : 0);
    }
}
