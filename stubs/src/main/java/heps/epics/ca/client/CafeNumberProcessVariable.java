/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.client;

import heps.epics.ca.interfaces.ICafeNumberProcessVariable;
import heps.epics.ca.interfaces.ISimpleRecord;

/**
 * The PV of an analog record, or of a record with enum states (mbbi/mbbo: ZRST ... FFST fields)
 */
public class CafeNumberProcessVariable extends CafeProcessVariable<Number> implements ICafeNumberProcessVariable {

	/**
	 * Fields of the state labels, in the order of the states
	 */
	public static final String[] STATE_FIELDS = { "ZRST", "ONST", "TWST", "THST", "FRST", "FVST", "SXST", "SVST",
			"EIST", "NIST", "TEST", "ELST", "TVST", "TTST", "FTST", "FFST" };

	private String[] enumLabels;

	public CafeNumberProcessVariable(ISimpleRecord record) {
		super(record);
		enumLabels = getStateLabels(record);
	}

	/**
	 * @return the labels of the states up to the last state field of the record (a missing one in
	 *         between is empty), null if it has none
	 */
	public static String[] getStateLabels(ISimpleRecord record) {
		int count = 0;
		for (int i = 0; i < STATE_FIELDS.length; i++) {
			if (record.getFieldValue(STATE_FIELDS[i]) != null) {
				count = i + 1;
			}
		}
		if (count == 0) {
			return null;
		}
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			Object label = record.getFieldValue(STATE_FIELDS[i]);
			labels[i] = label != null ? label.toString() : "";
		}
		return labels;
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
