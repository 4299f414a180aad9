/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade. It speaks the plain line protocol of
 * heps.muscade.server.MuscadeServerStandIn (described there).
 */
package heps.muscade.client.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One TCP connection to a Muscade server. Requests are sent one at a time.
 */
public class Cnx {

	/** A blocked read gives up after this many milliseconds (SocketTimeoutException). */
	private static final int READ_TIMEOUT_MS = 5000;

	private final Socket socket;
	private final BufferedReader reader;
	private final Writer writer;
	/** Answers of requests sent without waiting, still to be skipped. */
	private int unreadAnswers = 0;

	private Cnx(Socket socket) throws IOException {
		this.socket = socket;
		this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * Opens a connection to host:port.
	 */
	public static Cnx create(String host, int port) throws IOException {
		Socket socket = new Socket(host, port);
		socket.setSoTimeout(READ_TIMEOUT_MS);
		return new Cnx(socket);
	}

	/**
	 * Sends one request line and returns the answer lines (without the closing empty line).
	 * waitForAnswer: true reads and returns the answer; false returns an empty array at once and
	 * the answer is skipped before the next request.
	 */
	public synchronized String[] transaction(String request, boolean waitForAnswer) throws IOException {
		while (unreadAnswers > 0) {
			readAnswer();
			unreadAnswers--;
		}
		writer.write(request + "\n"); //$NON-NLS-1$
		writer.flush();
		if (!waitForAnswer) {
			unreadAnswers++;
			return new String[0];
		}
		return readAnswer();
	}

	/**
	 * Reads lines up to the empty line that ends every answer.
	 */
	private String[] readAnswer() throws IOException {
		List<String> lines = new ArrayList<>();
		String line = reader.readLine();
		while ((line != null) && !line.isEmpty()) {
			lines.add(line);
			line = reader.readLine();
		}
		if (line == null) {
			throw new IOException("Connection closed by " + socket.getRemoteSocketAddress()); //$NON-NLS-1$
		}
		return lines.toArray(new String[0]);
	}
}
