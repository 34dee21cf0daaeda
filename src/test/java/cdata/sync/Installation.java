package cdata.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: runs SyncServer.main on the build's installation (target/, where the build packs
 * webapp/Sync.war before the tests) with its settings and data in a temporary folder, on
 * 127.0.0.1 and free ports.
 */
class Installation {
    /** sync.properties in dir: app directory and temp directory in dir, the given port and context. */
    static Path writeProperties(Path dir, int port, String contextPath) throws IOException {
        Path properties = dir.resolve("sync.properties");
        Files.write(properties, ("cdata.app.directory = " + dir + "\ncdata.tempDirectory = " + dir.resolve("tmp")
                + "\ncdata.http.port = " + port + "\ncdata.http.host = 127.0.0.1\ncdata.contextPath = " + contextPath + "\n")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("sync.config", properties.toString());
        return properties;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Runs main and returns what it printed on standard output. */
    static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            SyncServer.main(args);
        } finally {
            System.setOut(old);
        }
        return buffer.toString("UTF-8");
    }

    /** Starts the server with main on a new thread, its stop listener on a free port, and waits until the URL answers. */
    static Thread start(String url) throws Exception {
        System.setProperty("server.stop.port", String.valueOf(freePort()));
        Thread thread = new Thread(() -> {
            try {
                SyncServer.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
        for (int i = 0; i < 150 && thread.isAlive(); i++) {
            try {
                get(url);
                return thread;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new AssertionError("The server did not answer at " + url);
    }

    /** Stops the server with "main -stop" and waits for main to return. */
    static boolean stop(Thread server) throws Exception {
        SyncServer.main(new String[] { "-stop" });
        server.join(20000);
        return !server.isAlive();
    }

    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(20000);
        if (connection.getResponseCode() != 200)
            throw new IOException("HTTP " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void clear() {
        for (String key : new String[] { "sync.config", "server.stop.port", "server.stop.key" })
            System.clearProperty(key);
    }
}
