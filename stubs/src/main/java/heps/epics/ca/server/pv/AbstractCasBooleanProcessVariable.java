/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;

public abstract class AbstractCasBooleanProcessVariable implements ICafeServerProcessVariable<Boolean> {

	private final String name;
	private ICafeProcessVariable<?> record;

	public AbstractCasBooleanProcessVariable(String name, RecordType recordType, boolean isEnumType) {
		this.name = name;
	}

	public abstract boolean readBooleanValue() throws CafeException;

	public abstract void writeBooleanValue(boolean value) throws CafeException;

	public void setBooleanValue(boolean value) {
	}

	@Override
	public String getName() {
		return name;
	}

	public Object getFieldValue(String fieldName) {
		return record != null ? record.getFieldValue(fieldName) : null;
	}

	@Override
	public void setRecord(ICafeProcessVariable<?> record) {
		this.record = record;
	}
}
