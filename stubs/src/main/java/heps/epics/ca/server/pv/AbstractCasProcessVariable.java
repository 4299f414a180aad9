/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

import gov.aps.jca.CAException;
import gov.aps.jca.dbr.DBR;
import gov.aps.jca.dbr.DBRFactory;
import gov.aps.jca.dbr.DBRType;
import gov.aps.jca.dbr.STS;
import gov.aps.jca.dbr.Severity;
import gov.aps.jca.dbr.Status;
import heps.epics.ca.interfaces.ICafeProcessVariable;

import java.lang.reflect.Array;

import com.cosylab.epics.caj.cas.util.MemoryProcessVariable;

/**
 * Base of the served PVs: a CAJ memory PV (one value of its DBR type) linked to the record it is
 * made from
 */
public abstract class AbstractCasProcessVariable extends MemoryProcessVariable {

	private ICafeProcessVariable<?> record;

	/**
	 * @param initialValue an array of one value of the DBR type
	 */
	protected AbstractCasProcessVariable(String name, DBRType type, Object initialValue) {
		super(name, null, type, initialValue);
	}

	/**
	 * Links the served PV to the PV of the record it is made from
	 */
	public void setRecord(ICafeProcessVariable<?> record) {
		this.record = record;
	}

	protected ICafeProcessVariable<?> getRecord() {
		return record;
	}

	/**
	 * @return the value of a field of the linked record, null without record
	 */
	public Object getFieldValue(String fieldName) {
		return record != null ? record.getFieldValue(fieldName) : null;
	}

	/**
	 * @return the current value (first element of the value array)
	 */
	protected synchronized Object getCurrentValue() {
		return Array.get(value, 0);
	}

	/**
	 * Stores a new value and posts it to the monitors of the PV
	 * 
	 * @param newValue a value that fits in the value array: Double, Integer, Short or String
	 */
	protected void updateValue(Object newValue) {
		DBR dbr = DBRFactory.create(type, 1);
		Array.set(dbr.getValue(), 0, newValue);
		try {
			// the memory PV stores the value and posts the event when someone listens
			super.write(dbr, null);
		} catch (CAException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Called when the server of the PV stops; CAJ calls {@link #destroy()} whenever the last
	 * client channel of the PV closes
	 */
	public void dispose() {
	}

	/**
	 * A served value has no alarm
	 */
	@Override
	public void fillInDBR(DBR dbr) {
		super.fillInDBR(dbr);
		if (dbr instanceof STS) {
			((STS) dbr).setSeverity(Severity.NO_ALARM);
			((STS) dbr).setStatus(Status.NO_ALARM);
		}
	}
}
