/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.ioc;

import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.IIocItemListener;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An IOC: its records by name and the listeners of its changes
 */
public class IocItem implements IIocItem {

	protected final Map<String, ISimpleRecord> recordMap = new LinkedHashMap<String, ISimpleRecord>();
	/**
	 * Names of the binary and analog records, built on demand
	 */
	protected final List<String> binaryRecordList = new ArrayList<String>();
	protected final List<String> analogRecordList = new ArrayList<String>();
	/**
	 * Records whose data type changed since the last update
	 */
	protected final Set<IRecord> recordChanged = new HashSet<IRecord>();
	private final List<IIocItemListener> listeners = new CopyOnWriteArrayList<IIocItemListener>();

	public IocItem(IIocItemListener listener) {
		addIocItemListener(listener);
	}

	@Override
	public Map<String, ISimpleRecord> getRecordMap() {
		return recordMap;
	}

	public void clearRecords() {
		recordMap.clear();
		binaryRecordList.clear();
		analogRecordList.clear();
		recordChanged.clear();
	}

	@Override
	public List<String> getBinaryRecord() {
		return getRecordNames(true);
	}

	@Override
	public List<String> getAnalogRecord() {
		return getRecordNames(false);
	}

	private List<String> getRecordNames(boolean binary) {
		List<String> names = new ArrayList<String>();
		for (ISimpleRecord record : recordMap.values()) {
			if (record.isBoolean() == binary) {
				names.add(record.getName());
			}
		}
		return names;
	}

	@Override
	public void addIocItemListener(IIocItemListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeIocItemListener(IIocItemListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void notifyIocItemListener(Object source, IocEvent.EventType eventType, String message) {
		IocEvent event = new IocEvent(source, eventType, message);
		for (IIocItemListener listener : listeners) {
			listener.iocChanged(event);
		}
	}
}
