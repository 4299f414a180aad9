/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

public interface ICafeBooleanProcessVariable extends ICafeProcessVariable<Boolean> {

	/**
	 * @return the ONAM label, null if undefined
	 */
	public String getTrueLabel();

	/**
	 * @return the ZNAM label, null if undefined
	 */
	public String getFalseLabel();
}
