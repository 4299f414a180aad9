/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library's
 * exception, written from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

/**
 * Checked exception of the channel access layer
 */
public class CafeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CafeException(String message, Throwable cause) {
		super(message, cause);
	}

	public CafeException(String message) {
		super(message);
	}

	public CafeException(Throwable cause) {
		super(cause);
	}
}
