package app.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Sends a command with its key to a StopListener (see there for the protocol).
 */
public class StopClient {
	private final String key;
	private final Logger log;
	private Socket socket;

	public StopClient(String key, Logger log) {
		this.key = key;
		this.log = log;
	}

	@SneakyThrows
	public void connect(String host, int port) {
		socket = new Socket(host, port);
	}

	/** Sends the command and returns once the listener has carried it out and closed the connection. */
	@SneakyThrows
	public void send(String command) {
		OutputStream out = socket.getOutputStream();
		out.write((key + "\r\n" + command + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String reply = in.readLine();
		if (!"OK".equals(reply))
			throw new IOException("The server refused the command \"" + command + "\".");
		while (in.read() >= 0)
			;
		log.fine("The server carried out the command \"" + command + "\".");
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			log.fine("Stop client: " + e);
		}
	}
}
