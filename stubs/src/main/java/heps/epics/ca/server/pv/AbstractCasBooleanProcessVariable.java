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
import heps.epics.ca.interfaces.ICafeBooleanProcessVariable;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;

import java.lang.reflect.Array;

/**
 * A served boolean PV: an enum of two states labelled like the ZNAM / ONAM fields of a bi/bo
 * record ("OFF" / "ON" by default). A CA read asks {@link #readBooleanValue()}, a CA write gives
 * the value to {@link #writeBooleanValue(boolean)}; {@link #setBooleanValue(boolean)} changes the
 * value and posts it to the monitors.
 */
public abstract class AbstractCasBooleanProcessVariable extends AbstractCasProcessVariable implements
		ICafeServerProcessVariable<Boolean> {

	/**
	 * @param recordType type of the record served (bi/bo)
	 * @param isEnumType kept for the callers: a bi/bo record is always served as an enum
	 */
	public AbstractCasBooleanProcessVariable(String name, RecordType recordType, boolean isEnumType) {
		super(name, DBRType.ENUM, new short[1]);
		setEnumLabels(new String[] { "OFF", "ON" });
	}

	/**
	 * @return the value to serve, called on each CA read
	 */
	public abstract boolean readBooleanValue() throws CafeException;

	/**
	 * Called with the value a CA client writes
	 */
	public abstract void writeBooleanValue(boolean value) throws CafeException;

	/**
	 * Changes the served value and posts it to the monitors
	 */
	public void setBooleanValue(boolean value) {
		updateValue(Short.valueOf((short) (value ? 1 : 0)));
	}

	/**
	 * @return the value served now
	 */
	protected boolean getBooleanValue() {
		return ((Number) getCurrentValue()).intValue() != 0;
	}

	/**
	 * Takes the ZNAM / ONAM labels of a boolean record when it has them
	 */
	@Override
	public void setRecord(ICafeProcessVariable<?> record) {
		super.setRecord(record);
		if (record instanceof ICafeBooleanProcessVariable) {
			String falseLabel = ((ICafeBooleanProcessVariable) record).getFalseLabel();
			String trueLabel = ((ICafeBooleanProcessVariable) record).getTrueLabel();
			String[] labels = getEnumLabels();
			setEnumLabels(new String[] { falseLabel != null ? falseLabel : labels[0],
					trueLabel != null ? trueLabel : labels[1] });
		}
	}

	@Override
	public CAStatus read(DBR dbr, ProcessVariableReadCallback callback) throws CAException {
		try {
			boolean value = readBooleanValue();
			if (value != getBooleanValue()) {
				setBooleanValue(value);
			}
		} catch (CafeException e) {
			return CAStatus.GETFAIL;
		}
		return super.read(dbr, callback);
	}

	/**
	 * The server gives the value already converted to the enum index
	 */
	@Override
	public CAStatus write(DBR dbr, ProcessVariableWriteCallback callback) throws CAException {
		try {
			writeBooleanValue(((Number) Array.get(dbr.getValue(), 0)).intValue() != 0);
		} catch (CafeException e) {
			return CAStatus.PUTFAIL;
		}
		return CAStatus.NORMAL;
	}
}
