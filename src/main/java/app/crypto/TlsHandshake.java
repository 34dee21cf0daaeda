package app.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * The client side of TLS over a TcpConnection's socket, done by the JDK's SSLEngine.
 * beginHandshake runs the handshake on the caller's thread, reading the socket itself while the
 * connection's reader is paused, and then lets the reader go on: from there the reader hands each
 * raw chunk to write(), which decrypts it into the connection (readBytes). send() encrypts and
 * writes through the connection (writeAsync).
 */
class TlsHandshake {
    private final SSLEngine engine;
    private ConnectionListener listener = null;
    private java.nio.ByteBuffer netIn = java.nio.ByteBuffer.allocate(0);
    private java.nio.ByteBuffer appIn;
    private java.nio.ByteBuffer netOut;

    /**
     * host and port name the server, whose certificate must be valid for host.
     */
    TlsHandshake(SSLContext context, String host, int port) {
        engine = context.createSSLEngine(host, port);
        engine.setUseClientMode(true);
        SSLParameters parameters = engine.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(parameters);
        SSLSession session = engine.getSession();
        appIn = java.nio.ByteBuffer.allocate(session.getApplicationBufferSize());
        netOut = java.nio.ByteBuffer.allocate(session.getPacketBufferSize());
    }

    /**
     * A failed handshake is reported to the connection (onFailure) and thrown; either way the
     * connection's handshake timer is stopped.
     */
    void beginHandshake(TcpConnection connection) {
        listener = connection;
        try {
            engine.beginHandshake();
            InputStream input = connection.getSocket().getInputStream();
            byte[] chunk = new byte[16384];
            while (flush()) {
                int n;
                try {
                    n = input.read(chunk, 0, chunk.length);
                } catch (InterruptedIOException e) {
                    listener.onIdleWait();
                    continue;
                }
                if (n == -1) {
                    throw new SSLException("The connection closed during the TLS handshake.");
                }
                write(chunk, 0, n);
                listener.onTimerTick();
            }
        } catch (IOException | RuntimeException e) {
            ProtocolException error = (e instanceof ProtocolException) ? (ProtocolException) e
                    : new ProtocolException(e);
            listener.onFailure(error);
            throw error;
        } finally {
            connection.stopTimer();
        }
    }

    /**
     * Runs the engine's tasks and sends what it has to send; returns whether the handshake still
     * waits for bytes from the server.
     */
    private boolean flush() throws SSLException {
        while (true) {
            switch (engine.getHandshakeStatus()) {
                case NEED_TASK:
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    break;
                case NEED_WRAP:
                    wrap(java.nio.ByteBuffer.allocate(0), 0);
                    break;
                case NEED_UNWRAP:
                case NEED_UNWRAP_AGAIN:
                    return true;
                default:
                    return false;
            }
        }
    }

    private void wrap(java.nio.ByteBuffer source, int tag) throws SSLException {
        while (true) {
            netOut.clear();
            SSLEngineResult result = engine.wrap(source, netOut);
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                netOut = java.nio.ByteBuffer.allocate(netOut.capacity() * 2);
                continue;
            }
            if (netOut.position() > 0) {
                listener.writeAsync(netOut.array(), 0, netOut.position(), 1, tag);
            }
            if (!source.hasRemaining() || result.getStatus() == SSLEngineResult.Status.CLOSED) {
                return;
            }
        }
    }

    /**
     * Encrypts and sends length bytes. A mode other than 1 acknowledges them to the connection
     * the way TcpConnection.sendInternal does: mode 2 with a copy of the bytes.
     */
    void send(byte[] buffer, int index, int length, int mode) {
        try {
            wrap(java.nio.ByteBuffer.wrap(buffer, index, length), length);
        } catch (SSLException e) {
            throw new ProtocolException(e);
        }
        if (mode != 1) {
            byte[] sent = ConnectionBase.emptyBytes;
            if (mode == 2) {
                sent = new byte[length];
                System.arraycopy(buffer, index, sent, 0, length);
            }
            listener.onAck(sent);
        }
    }

    /**
     * Takes raw bytes from the server and passes the decrypted bytes to the connection. Bytes the
     * connection can't take yet are kept for the next call. The server's close_notify shuts the
     * layer down.
     */
    void write(byte[] buffer, int index, int length) {
        try {
            java.nio.ByteBuffer more = java.nio.ByteBuffer.allocate(netIn.remaining() + length);
            more.put(netIn).put(buffer, index, length).flip();
            netIn = more;
            while (true) {
                SSLEngineResult result = engine.unwrap(netIn, appIn);
                deliver();
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    java.nio.ByteBuffer larger = java.nio.ByteBuffer.allocate(appIn.capacity() * 2);
                    appIn.flip();
                    appIn = larger.put(appIn);
                    continue;
                }
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    listener.onShutdown(true);
                    return;
                }
                flush();
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                        || !netIn.hasRemaining()) {
                    return;
                }
            }
        } catch (SSLException e) {
            throw new ProtocolException(e);
        }
    }

    private void deliver() {
        appIn.flip();
        while (appIn.hasRemaining()) {
            int n = listener.readBytes(appIn.array(), appIn.position(), appIn.remaining());
            if (n == 0) {
                break;
            }
            appIn.position(appIn.position() + n);
        }
        appIn.compact();
    }

    /**
     * The protocol, cipher suite and peer host of the session.
     */
    Hashtable<String, String> getConnectionInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        SSLSession session = engine.getSession();
        info.put("protocol", session.getProtocol());
        info.put("cipherSuite", session.getCipherSuite());
        info.put("peerHost", String.valueOf(session.getPeerHost()));
        return info;
    }
}
