/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

import java.util.List;
import java.util.Map;

/**
 * An IOC: its records and its listeners
 */
public interface IIocItem {

	/**
	 * @return the live record map of the IOC
	 */
	public Map<String, ISimpleRecord> getRecordMap();

	public List<String> getBinaryRecord();

	public List<String> getAnalogRecord();

	public void addIocItemListener(IIocItemListener listener);

	public void removeIocItemListener(IIocItemListener listener);

	public void notifyIocItemListener(Object source, IocEvent.EventType eventType, String message);
}
