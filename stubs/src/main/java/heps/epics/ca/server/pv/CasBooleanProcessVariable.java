/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

/**
 * A boolean PV kept in memory, served as an enum with the given labels
 */
public class CasBooleanProcessVariable extends AbstractCasBooleanProcessVariable {

	public CasBooleanProcessVariable(String name, String falseLabel, String trueLabel) {
		super(name, null, true);
		setEnumLabels(new String[] { falseLabel, trueLabel });
	}

	@Override
	public boolean readBooleanValue() {
		return getBooleanValue();
	}

	@Override
	public void writeBooleanValue(boolean value) {
		setBooleanValue(value);
	}
}
