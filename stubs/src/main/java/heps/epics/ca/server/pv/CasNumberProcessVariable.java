/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

import heps.epics.ca.interfaces.DataType;

/**
 * A number PV kept in memory: double for a real data type (or none), int otherwise
 */
public class CasNumberProcessVariable extends AbstractCasNumberProcessVariable {

	public CasNumberProcessVariable(String name, DataType dataType, double initialValue) {
		super(name, null, dataType, false);
		setValue(initialValue);
	}

	@Override
	public Number readValue() {
		return getValue();
	}

	@Override
	public void writeValue(Number value) {
		setValue(value);
	}
}
