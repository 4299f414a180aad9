/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.ICafeNumberProcessVariable;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;

public abstract class AbstractCasNumberProcessVariable implements ICafeServerProcessVariable<Number>, ICafeNumberProcessVariable {

	private final String name;
	private final RecordType recordType;
	private final DataType dataType;
	private ICafeProcessVariable<?> record;
	private String[] enumLabels;

	public AbstractCasNumberProcessVariable(String name, RecordType recordType, DataType dataType, boolean isEnumType) {
		this.name = name;
		this.recordType = recordType;
		this.dataType = dataType;
	}

	public abstract Number readValue() throws CafeException;

	public abstract void writeValue(Number value) throws CafeException;

	public void setValue(Number value) {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public RecordType getRecordType() {
		return recordType;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public Object getFieldValue(String fieldName) {
		return record != null ? record.getFieldValue(fieldName) : null;
	}

	@Override
	public void setRecord(ICafeProcessVariable<?> record) {
		this.record = record;
	}

	@Override
	public String[] getEnumLabels() {
		return enumLabels;
	}

	@Override
	public void setEnumLabels(String[] enumLabels) {
		this.enumLabels = enumLabels;
	}
}
