package app.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.eclipse.jetty.server.Server;

/**
 * Listens on a local port for the command that stops the server. The protocol, which StopClient
 * speaks: the client sends the key and the command, one line each; on the right key and the
 * command "stop" the listener answers "OK", stops the server and then closes the connection; on
 * any other it answers "REFUSED" and the server runs on.
 */
public class StopListener implements Runnable {
	private final Server server;
	private final String key;
	private final Logger log;
	private ServerSocket serverSocket;

	public StopListener(Server server, String key, Logger log) {
		this.server = server;
		this.key = key;
		this.log = log;
	}

	/** Binds the port and accepts commands on a daemon thread. */
	@SneakyThrows
	public void listen(String host, int port) {
		serverSocket = new ServerSocket(port, 1, InetAddress.getByName(host));
		Thread thread = new Thread(this, "StopListener");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = socket.getOutputStream();
				String clientKey = in.readLine();
				String command = in.readLine();
				if (key.equals(clientKey) && "stop".equals(command)) {
					out.write("OK\r\n".getBytes(StandardCharsets.UTF_8));
					out.flush();
					log.info("Stop command received, stopping the server.");
					server.stop();
				} else {
					log.warning("A stop command with a wrong key was refused.");
					out.write("REFUSED\r\n".getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				if (!serverSocket.isClosed())
					log.fine("Stop listener: " + e);
			}
		}
	}

	public void shutdown() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			log.fine("Stop listener: " + e);
		}
	}
}
