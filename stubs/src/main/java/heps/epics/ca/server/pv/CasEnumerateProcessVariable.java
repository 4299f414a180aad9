/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

/**
 * An enumerated PV kept in memory (mbbi/mbbo states): its value is the index of a label
 */
public class CasEnumerateProcessVariable extends AbstractCasNumberProcessVariable {

	public CasEnumerateProcessVariable(String name, String[] labels) {
		super(name, null, null, true);
		setEnumLabels(labels);
	}

	/**
	 * @param value index of the label
	 */
	public void setValue(int value) {
		setValue(Integer.valueOf(value));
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
