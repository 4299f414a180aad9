/*
 * A plain stand-in for the Muscade SCADA server (not a rebuild of it), written for the small
 * Muscade client replacement in heps.muscade.client so that the Muscade bridge
 * (heps.epics.plcparser.server.muscade) can be run and tested on one machine.
 */
package heps.muscade.server;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds parameter values (as text) in memory and serves them on 127.0.0.1, port 10000 (read
 * access) and port 10001 (full access), one thread per connection.
 * <p>
 * Line protocol (UTF-8, one request line, every answer ends with an empty line):
 * <ul>
 * <li>{@code name} answers {@code name=value}; a name never set reads as {@code name=0}.</li>
 * <li>{@code name=value} sets the value and answers {@code name=value}; on the read-access port
 * it answers {@code ERR read-only connection} and changes nothing.</li>
 * <li>{@code *} answers one {@code name=value} line per parameter, sorted by name.</li>
 * <li>An empty request or empty name answers {@code ERR ...}.</li>
 * </ul>
 * Requests and values are trimmed; a name ends at the first '='.
 * <p>
 * Arguments of {@link #main(String[])}: optional initial {@code name=value} pairs.
 */
public class MuscadeServerStandIn implements Closeable {

	public static final int READ_ACCESS_PORT = 10000;
	public static final int FULL_ACCESS_PORT = 10001;

	private final Map<String, String> values = new ConcurrentHashMap<>();
	private final Set<Closeable> openSockets = ConcurrentHashMap.newKeySet();
	private final ServerSocket readAccessServer;
	private final ServerSocket fullAccessServer;

	private MuscadeServerStandIn(String... initialValues) throws IOException {
		for (String pair : initialValues) {
			String answer = set(pair);
			if (answer.startsWith("ERR")) { //$NON-NLS-1$
				throw new IllegalArgumentException(answer + ": " + pair); //$NON-NLS-1$
			}
		}
		InetAddress localHost = InetAddress.getByName("127.0.0.1"); //$NON-NLS-1$
		readAccessServer = new ServerSocket(READ_ACCESS_PORT, 50, localHost);
		try {
			fullAccessServer = new ServerSocket(FULL_ACCESS_PORT, 50, localHost);
		} catch (IOException e) {
			readAccessServer.close();
			throw e;
		}
		startAcceptor(readAccessServer, false);
		startAcceptor(fullAccessServer, true);
	}

	/**
	 * Starts listening on both ports (daemon threads); {@link #close()} stops it.
	 *
	 * @param initialValues "name=value" pairs
	 */
	public static MuscadeServerStandIn start(String... initialValues) throws IOException {
		return new MuscadeServerStandIn(initialValues);
	}

	public static void main(String[] args) throws Exception {
		start(args);
		System.out.println("Muscade stand-in listening on 127.0.0.1:" + READ_ACCESS_PORT //$NON-NLS-1$
				+ " (read access) and 127.0.0.1:" + FULL_ACCESS_PORT + " (full access)"); //$NON-NLS-1$ //$NON-NLS-2$
		Thread.currentThread().join();
	}

	/**
	 * Stops listening and closes every open connection.
	 */
	@Override
	public void close() throws IOException {
		readAccessServer.close();
		fullAccessServer.close();
		for (Closeable socket : openSockets) {
			socket.close();
		}
	}

	private void startAcceptor(ServerSocket server, boolean fullAccess) {
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					openSockets.add(socket);
					Thread connection = new Thread(() -> serve(socket, fullAccess), "Muscade stand-in " + socket.getRemoteSocketAddress()); //$NON-NLS-1$
					connection.setDaemon(true);
					connection.start();
				}
			} catch (IOException e) {
				// server socket closed
			}
		}, "Muscade stand-in port " + server.getLocalPort()); //$NON-NLS-1$
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(Socket socket, boolean fullAccess) {
		try (socket) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			String request;
			while ((request = reader.readLine()) != null) {
				writer.write(answer(request.trim(), fullAccess) + "\n"); //$NON-NLS-1$
				writer.flush();
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			openSockets.remove(socket);
		}
	}

	/**
	 * The answer lines for one request, each ended by '\n', without the closing empty line.
	 */
	private String answer(String request, boolean fullAccess) {
		if (request.isEmpty()) {
			return "ERR empty request\n"; //$NON-NLS-1$
		}
		if (request.equals("*")) { //$NON-NLS-1$
			StringBuilder lines = new StringBuilder();
			for (Map.Entry<String, String> entry : new TreeMap<>(values).entrySet()) {
				lines.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
			}
			return lines.toString();
		}
		if (request.indexOf('=') >= 0) {
			return (fullAccess ? set(request) : "ERR read-only connection") + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return request + "=" + values.getOrDefault(request, "0") + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Stores "name=value" and answers it, or answers an error for an empty name.
	 */
	private String set(String pair) {
		int equals = pair.indexOf('=');
		String name = (equals < 0) ? "" : pair.substring(0, equals).trim(); //$NON-NLS-1$
		if (name.isEmpty() || name.equals("*")) { //$NON-NLS-1$
			return "ERR missing name"; //$NON-NLS-1$
		}
		String value = pair.substring(equals + 1).trim();
		values.put(name, value);
		return name + "=" + value; //$NON-NLS-1$
	}
}
