/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade.
 */
package heps.muscade.client.parameters;

import heps.muscade.client.net.Cnx;

import java.io.IOException;

/**
 * A named Muscade parameter: read through the read-access connection, written through the
 * full-access connection. The server keeps values as text; each subclass parses its own type.
 */
public abstract class AbstractParameter<T> {

	protected final String name;
	private final Cnx fullAccess;
	private final Cnx readAccess;

	protected AbstractParameter(String name, Cnx fullAccess, Cnx readAccess) {
		this.name = name;
		this.fullAccess = fullAccess;
		this.readAccess = readAccess;
	}

	/**
	 * Parses the value text sent by the server; may throw NumberFormatException.
	 */
	protected abstract T parse(String text);

	/**
	 * Asks the server for the value (request "name", answer "name=value") and parses it.
	 */
	public T readValue() throws IOException {
		String text = valueOf(readAccess.transaction(name, true));
		try {
			return parse(text);
		} catch (NumberFormatException e) {
			throw new IOException("Bad value for " + name + ": " + text, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Sets the value (request "name=value"); an error answer becomes an IOException.
	 */
	protected void writeText(String text) throws IOException {
		valueOf(fullAccess.transaction(name + "=" + text, true)); //$NON-NLS-1$
	}

	/**
	 * Returns the value text of the answer "name=value", or throws for any other answer
	 * ("ERR ..." included).
	 */
	private String valueOf(String[] answer) throws IOException {
		String prefix = name + "="; //$NON-NLS-1$
		if ((answer.length == 0) || !answer[0].startsWith(prefix)) {
			throw new IOException("Muscade answer for " + name + ": " + String.join(" | ", answer)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return answer[0].substring(prefix.length());
	}
}
