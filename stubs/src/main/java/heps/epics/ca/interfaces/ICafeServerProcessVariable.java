/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

/**
 * A process variable served over channel access
 */
public interface ICafeServerProcessVariable<T> {

	public String getName();

	/**
	 * Links the served PV to the PV of the record it is made from
	 */
	public void setRecord(ICafeProcessVariable<?> record);
}
