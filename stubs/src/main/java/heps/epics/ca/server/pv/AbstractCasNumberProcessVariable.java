/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

import gov.aps.jca.CAException;
import gov.aps.jca.CAStatus;
import gov.aps.jca.cas.ProcessVariableReadCallback;
import gov.aps.jca.cas.ProcessVariableWriteCallback;
import gov.aps.jca.dbr.DBR;
import gov.aps.jca.dbr.DBRType;
import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.ICafeNumberProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;

import java.lang.reflect.Array;

/**
 * A served number PV: DBR double for real data types (or none), int for the other ones, enum with
 * labels for an enumerated PV. A CA read asks {@link #readValue()}, a CA write gives the value to
 * {@link #writeValue(Number)}; {@link #setValue(Number)} changes the value and posts it to the
 * monitors.
 */
public abstract class AbstractCasNumberProcessVariable extends AbstractCasProcessVariable implements
		ICafeServerProcessVariable<Number>, ICafeNumberProcessVariable {

	private final RecordType recordType;
	private final DataType dataType;

	/**
	 * @param recordType the record type, null to take it from the linked record
	 * @param isEnumType true for an enumerated PV whose labels are given by
	 *            {@link #setEnumLabels(String[])}
	 */
	public AbstractCasNumberProcessVariable(String name, RecordType recordType, DataType dataType, boolean isEnumType) {
		super(name, getDbrType(dataType, isEnumType), newValueArray(getDbrType(dataType, isEnumType)));
		this.recordType = recordType;
		this.dataType = dataType;
		if (isEnumType) {
			setEnumLabels(new String[0]);
		}
	}

	private static DBRType getDbrType(DataType dataType, boolean isEnumType) {
		if (isEnumType) {
			return DBRType.ENUM;
		}
		boolean integer = dataType != null && (dataType.isBoolean() || dataType.isNumber() && !dataType.isReal());
		return integer ? DBRType.INT : DBRType.DOUBLE;
	}

	private static Object newValueArray(DBRType type) {
		return type.isDOUBLE() ? new double[1] : type.isINT() ? new int[1] : new short[1];
	}

	/**
	 * @return the value to serve, called on each CA read
	 */
	public abstract Number readValue() throws CafeException;

	/**
	 * Called with the value a CA client writes
	 */
	public abstract void writeValue(Number value) throws CafeException;

	/**
	 * Changes the served value and posts it to the monitors
	 */
	public void setValue(Number value) {
		if (type.isDOUBLE()) {
			updateValue(Double.valueOf(value.doubleValue()));
		} else if (type.isINT()) {
			updateValue(Integer.valueOf(value.intValue()));
		} else {
			updateValue(Short.valueOf(value.shortValue()));
		}
	}

	/**
	 * @return the value served now
	 */
	protected Number getValue() {
		return (Number) getCurrentValue();
	}

	@Override
	public CAStatus read(DBR dbr, ProcessVariableReadCallback callback) throws CAException {
		try {
			Number value = readValue();
			if (value != null && value.doubleValue() != getValue().doubleValue()) {
				setValue(value);
			}
		} catch (CafeException e) {
			return CAStatus.GETFAIL;
		}
		return super.read(dbr, callback);
	}

	/**
	 * The server gives the value already converted to the DBR type of the PV
	 */
	@Override
	public CAStatus write(DBR dbr, ProcessVariableWriteCallback callback) throws CAException {
		try {
			writeValue((Number) Array.get(dbr.getValue(), 0));
		} catch (CafeException e) {
			return CAStatus.PUTFAIL;
		}
		return CAStatus.NORMAL;
	}

	@Override
	public RecordType getRecordType() {
		if (recordType == null && getRecord() != null) {
			return getRecord().getRecordType();
		}
		return recordType;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}
}
