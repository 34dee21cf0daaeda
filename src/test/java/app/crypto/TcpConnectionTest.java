/*
 * Drives SocketManager and its TcpConnection against small loopback servers, each serving one
 * connection in a background future. The tests cover line splitting on CR LF and LF, and blocking
 * connect and close through waitForState under the manager's lock. They also cover a close issued
 * just before connecting, end of stream during a pattern-delimited block, a TLS exchange with a
 * freshly generated key, and errors reported in manager.lastError with code 700. Tests wait on the
 * server future, so a failure in the server thread fails the test.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TcpConnectionTest {

    /**
     * One server-side conversation over the accepted socket. Any exception it throws fails the
     * server future.
     */
    interface Session {
        void run(Socket socket) throws Exception;
    }

    /**
     * Serves one connection on the listening socket in a thread; the future ends with the session.
     */
    static CompletableFuture<Void> serveOnce(ServerSocket listening, Session session) {
        // The resources close the listening socket after the single accept, and close the accepted
        // socket once the session returns.
        return CompletableFuture.runAsync(() -> {
            try (ServerSocket s = listening; Socket socket = s.accept()) {
                session.run(socket);
            } catch (Exception e) {
                // Wrapping the exception completes the future exceptionally, so server.get in the
                // test throws.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Reads a line, answers with reply, then reads on until the client has closed.
     */
    static Session answer(String reply) {
        return socket -> {
            InputStream in = socket.getInputStream();
            // Bytes the BufferedReader has read ahead of the line are dropped. The loop below only
            // waits for end of stream.
            String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)).readLine();
            // The reply goes out first, then the received line with "\n", so the client reads the
            // reply's lines before its own echo.
            socket.getOutputStream().write((reply + line + "\n").getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            try {
                // Draining until -1 keeps the socket open until the client closes. A reset or a
                // TLS close without close_notify throws instead, and that exception is ignored.
                while (in.read() != -1) {
                }
            } catch (Exception closedWithoutCloseNotify) {
            }
        };
    }

    static ServerSocket listen() throws Exception {
        // Port 0 picks a free port, the backlog is 1, and only the loopback address is bound.
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    static String text(byte[] data) {
        // null passes through, so a null block compares as null instead of throwing.
        return (data == null) ? null : new String(data, StandardCharsets.US_ASCII);
    }

    @Test
    void plainExchangeDeliversLines() throws Exception {
        ServerSocket listening = listen();
        CompletableFuture<Void> server = serveOnce(listening, answer("one\r\ntwo\nthree\r\n"));
        SocketManager manager = new SocketManager();
        manager.connection.setKeepBuffered(true);
        manager.connect("127.0.0.1", listening.getLocalPort());
        // connect has returned with the state already CONNECTED.
        assertEquals(TcpConnection.CONNECTED, manager.connection.state);

        // The server answers only after reading this line, so its reply arrives ahead of the
        // echoed "ping".
        manager.send("ping\n".getBytes(StandardCharsets.US_ASCII));
        // CRLF and LF both end a line, and the LF after a CR gives no empty line.
        assertEquals("one", text(manager.receive(5000)));
        assertEquals("two", text(manager.receive(5000)));
        assertEquals("three", text(manager.receive(5000)));
        assertEquals("ping", text(manager.receive(5000)));

        // Closing lets the server's drain loop reach end of stream, which completes the server
        // future.
        manager.close();
        server.get(5, TimeUnit.SECONDS);
        assertEquals(TcpConnection.DISCONNECTED, manager.connection.state);
    }

    @Test
    void blockingConnectAndCloseReturnOnceDone() throws Exception {
        ServerSocket listening = listen();
        // The server waits on one read, which returns -1 once the client disconnects.
        CompletableFuture<Void> server = serveOnce(listening, socket -> socket.getInputStream().read());
        SocketManager manager = new SocketManager();
        TcpConnection connection = manager.connection;
        connection.setRemoteHost("127.0.0.1");
        connection.setRemotePort(listening.getLocalPort());
        // The first argument picks connect (true) or disconnect (false). Each call returns with
        // that state reached, as the assertions after it show.
        synchronized (manager.lock) {
            connection.waitForState(true, true);
            assertEquals(TcpConnection.CONNECTED, connection.state);
            Socket socket = connection.getSocket();
            connection.waitForState(false, true);
            assertEquals(TcpConnection.DISCONNECTED, connection.state);
            socket.close();
        }
        server.get(5, TimeUnit.SECONDS);
    }

    @Test
    void closeDuringTheConnectClosesTheNewSocket() throws Exception {
        ServerSocket listening = listen();
        CompletableFuture<Void> server = serveOnce(listening, socket -> {
            // The server must see end of stream, -1, within five seconds. So the socket opened by
            // the connect has to be closed, not left open.
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        });
        SocketManager manager = new SocketManager() {
            @Override
            boolean isBlocking() {
                connection.close(); // asked by the reader just before it connects
                return true;
            }
        };
        // connect must return without throwing even though close came before it.
        manager.connect("127.0.0.1", listening.getLocalPort());
        server.get(10, TimeUnit.SECONDS);
    }

    @Test
    void endOfStreamAfterABlockWithoutItsEndPatternStopsTheReader() throws Exception {
        // "xy" never gets its end pattern; with a receive buffer of 16 the ring (17 bytes) has
        // wrapped behind it when the end of stream comes.
        for (int receiveBufferSize : new int[] { 1048576, 16 }) {
            ServerSocket listening = listen();
            CompletableFuture<Void> server = serveOnce(listening,
                    socket -> socket.getOutputStream().write("abcdefg;abcdefg;xy".getBytes(StandardCharsets.US_ASCII)));
            SocketManager manager = new SocketManager();
            manager.connection.setCustomData(";".getBytes(StandardCharsets.US_ASCII));
            // 8 is the length of "abcdefg;".
            manager.connection.setMaxBufferSize(8);
            manager.connection.setReceiveBufferSize(receiveBufferSize);
            manager.connect("127.0.0.1", listening.getLocalPort());
            // The server has written everything and closed before the first receive.
            server.get(5, TimeUnit.SECONDS);

            // Each block comes back without its end pattern.
            assertEquals("abcdefg", text(manager.receive(5000)));
            assertEquals("abcdefg", text(manager.receive(5000)));
            // join waits up to five seconds for the reader thread to stop after end of stream.
            manager.connection.readThread.join(5000);
            assertFalse(manager.connection.readThread.isAlive());
        }
    }

    @Test
    void tlsExchangeDeliversBlocks(@TempDir Path dir) throws Exception {
        File store = dir.resolve("server.p12").toFile();
        char[] password = "throwaway".toCharArray();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "throwaway", "-keypass", "throwaway")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        // The output is read fully before waitFor, so a full pipe cannot stall keytool, and it
        // becomes the failure message.
        assertEquals(0, keytool.waitFor(), output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store also serves as the trust store, so the client accepts the server's
        // self-signed certificate.
        trust.init(keys);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);

        // This is an SSL server socket, so serveOnce and answer run unchanged over TLS.
        ServerSocket listening = serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        CompletableFuture<Void> server = serveOnce(listening, answer("0123456789:"));
        // Given an SSLContext, the manager must connect over TLS, as the protocol check below
        // confirms.
        SocketManager manager = new SocketManager(clientContext);
        manager.connection.setMaxBufferSize(4);
        manager.connect("127.0.0.1", listening.getLocalPort());
        assertTrue(manager.connection.getHandler().getConnectionInfo().get("protocol").startsWith("TLS"));

        manager.send("secret\n".getBytes(StandardCharsets.US_ASCII));
        // Without an end pattern the reader hands out maxBufferSize blocks, then what is left.
        StringBuilder reply = new StringBuilder();
        byte[] block;
        // 18 is the length of "0123456789:secret\n". Blocks are collected until that length is
        // reached or receive returns null.
        while (reply.length() < 18 && (block = manager.receive(5000)) != null) {
            assertTrue(block.length <= 4);
            reply.append(text(block));
        }
        assertEquals("0123456789:secret\n", reply.toString());

        manager.close();
        server.get(5, TimeUnit.SECONDS);
    }

    @Test
    void refusedConnectionIsReportedThroughTheOwner() throws Exception {
        // The port is bound and then freed, so connecting to it on the loopback address is
        // refused.
        ServerSocket closed = listen();
        int port = closed.getLocalPort();
        closed.close();
        SocketManager manager = new SocketManager();

        ProtocolException error = assertThrows(ProtocolException.class,
                () -> manager.connect("127.0.0.1", port));
        // The thrown exception is the same object the manager stored in lastError.
        assertSame(error, manager.lastError);
        assertEquals(700, error.getCode());
        assertTrue(error.getMessage().startsWith("System error: Connection refused"), error.getMessage());
    }

    @Test
    void readErrorOfAnOpenConnectionIsReportedThroughTheOwner() throws Exception {
        ServerSocket listening = listen();
        CompletableFuture<Void> server = serveOnce(listening, socket -> {
            socket.getInputStream().read();
            socket.setSoLinger(true, 0); // the close resets the connection
        });
        SocketManager manager = new SocketManager();
        manager.connect("127.0.0.1", listening.getLocalPort());
        // One byte lets the server's read return, and the server then closes with a reset.
        manager.send(new byte[] { 1 });
        server.get(5, TimeUnit.SECONDS);

        long end = System.currentTimeMillis() + 5000;
        // The reader thread reports the error on its own schedule, so the test polls lastError for
        // up to five seconds.
        while (manager.lastError == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(700, manager.lastError.getCode());
        // The read error also leaves the connection DISCONNECTED.
        assertEquals(TcpConnection.DISCONNECTED, manager.connection.state);
    }
}
