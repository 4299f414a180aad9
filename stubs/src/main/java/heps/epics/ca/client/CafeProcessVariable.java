/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.client;

import gov.aps.jca.CAException;
import gov.aps.jca.CAStatus;
import gov.aps.jca.Channel;
import gov.aps.jca.Monitor;
import gov.aps.jca.dbr.DBRType;
import gov.aps.jca.dbr.STRING;
import gov.aps.jca.event.ConnectionEvent;
import gov.aps.jca.event.ConnectionListener;
import gov.aps.jca.event.MonitorEvent;
import gov.aps.jca.event.MonitorListener;
import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;

/**
 * A process variable made from a record: name, types and fields of the record, and a Channel
 * Access client of the PV of that name (connect, monitor, write) through the shared context of
 * {@link ProcessVariableManager}. Connecting never waits: a PV that no server serves stays
 * disconnected.
 */
public class CafeProcessVariable<T> implements ICafeProcessVariable<T> {

	/**
	 * Told when the PV connects, disconnects or changes value; called from a Channel Access thread
	 */
	public interface IValueListener {
		public void valueChanged(CafeProcessVariable<?> processVariable);
	}

	private final ISimpleRecord record;
	private Channel channel = null;
	private Monitor monitor = null;
	private volatile boolean connected = false;
	private volatile String value = null;
	private IValueListener listener = null;

	public CafeProcessVariable(ISimpleRecord record) {
		this.record = record;
	}

	@Override
	public String getName() {
		return record.getName();
	}

	@Override
	public RecordType getRecordType() {
		return record.getRecordType();
	}

	/**
	 * @return the data type of the record; STRING for a stringin/stringout record without one
	 */
	@Override
	public DataType getDataType() {
		RecordType recordType = getRecordType();
		if (record.getDataType() == null && (recordType == RecordType.stringin || recordType == RecordType.stringout)) {
			return DataType.STRING;
		}
		return record.getDataType();
	}

	@Override
	public Object getFieldValue(String fieldName) {
		return record.getFieldValue(fieldName);
	}

	/**
	 * Starts to connect to the PV; once connected its value is monitored (as text)
	 * 
	 * @param valueListener told of each connection and value change, may be null
	 */
	public synchronized void connect(IValueListener valueListener) throws CafeException {
		if (channel != null) {
			return;
		}
		listener = valueListener;
		try {
			channel = ProcessVariableManager.getInstance().getContext().createChannel(getName(), new ConnectionListener() {
				@Override
				public void connectionChanged(ConnectionEvent event) {
					connected = event.isConnected();
					if (connected) {
						addMonitor((Channel) event.getSource());
					}
					fireValueChanged();
				}
			});
			channel.getContext().flushIO();
		} catch (CAException | RuntimeException e) {
			throw new CafeException("Cannot connect to " + getName(), e);
		}
	}

	/**
	 * Monitors the value as text, once: CAJ subscribes the monitor again after a reconnection
	 */
	private synchronized void addMonitor(Channel connectedChannel) {
		if (monitor == null) {
			try {
				monitor = connectedChannel.addMonitor(DBRType.STRING, 1, Monitor.VALUE, new MonitorListener() {
					@Override
					public void monitorChanged(MonitorEvent event) {
						if (event.getStatus() == CAStatus.NORMAL && event.getDBR() instanceof STRING) {
							value = ((STRING) event.getDBR()).getStringValue()[0];
							fireValueChanged();
						}
					}
				});
				connectedChannel.getContext().flushIO();
			} catch (CAException e) {
				e.printStackTrace();
			}
		}
	}

	private void fireValueChanged() {
		IValueListener valueListener = listener;
		if (valueListener != null) {
			valueListener.valueChanged(this);
		}
	}

	/**
	 * Closes the channel
	 */
	public synchronized void disconnect() {
		if (channel != null) {
			try {
				channel.destroy();
			} catch (CAException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		channel = null;
		monitor = null;
		connected = false;
		listener = null;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * @return the last value received as text (enum values as their label), null before any
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Writes a value given as text: a number, or for an enum PV its index or label
	 * 
	 * @throws CafeException when the PV is not connected or the text does not fit its type
	 */
	public void write(String text) throws CafeException {
		Channel writeChannel = channel;
		if (writeChannel == null || !connected) {
			throw new CafeException(getName() + " is not connected");
		}
		String trimmed = text.trim();
		try {
			DBRType type = writeChannel.getFieldType();
			if (type.isSTRING()) {
				writeChannel.put(text);
			} else if (type.isENUM()) {
				try {
					writeChannel.put(Short.parseShort(trimmed));
				} catch (NumberFormatException e) {
					// the server finds the label
					writeChannel.put(trimmed);
				}
			} else {
				writeChannel.put(Double.parseDouble(trimmed));
			}
			writeChannel.getContext().flushIO();
		} catch (CAException | RuntimeException e) {
			throw new CafeException("Cannot write " + text + " to " + getName(), e);
		}
	}
}
