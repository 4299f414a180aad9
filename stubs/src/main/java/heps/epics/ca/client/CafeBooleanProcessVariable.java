/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.client;

import heps.epics.ca.interfaces.ICafeBooleanProcessVariable;
import heps.epics.ca.interfaces.ISimpleRecord;

/**
 * The PV of a bi/bo record, labelled by its ZNAM / ONAM fields
 */
public class CafeBooleanProcessVariable extends CafeProcessVariable<Boolean> implements ICafeBooleanProcessVariable {

	public CafeBooleanProcessVariable(ISimpleRecord record) {
		super(record);
	}

	@Override
	public String getTrueLabel() {
		return getLabel("ONAM");
	}

	@Override
	public String getFalseLabel() {
		return getLabel("ZNAM");
	}

	private String getLabel(String fieldName) {
		Object label = getFieldValue(fieldName);
		return label != null ? label.toString() : null;
	}
}
