/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.view;

/**
 * Receives the messages of the settings manager
 */
public interface ISettingsManagerListener {

	public void displayInfoMessage(String infoMessage);

	public void displayErrorMessage(String errorMessage, Exception exception);
}
