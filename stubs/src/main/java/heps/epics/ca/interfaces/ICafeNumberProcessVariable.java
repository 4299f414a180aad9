/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

public interface ICafeNumberProcessVariable extends ICafeProcessVariable<Number> {

	/**
	 * @return the state labels of an enumerated PV, null or empty otherwise
	 */
	public String[] getEnumLabels();

	public void setEnumLabels(String[] enumLabels);
}
