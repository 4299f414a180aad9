/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

import gov.aps.jca.dbr.DBRType;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;

/**
 * A string PV kept in memory; it starts with the VAL field of its record
 */
public class CasStringProcessVariable extends AbstractCasProcessVariable implements ICafeServerProcessVariable<String> {

	public CasStringProcessVariable(String name) {
		super(name, DBRType.STRING, new String[] { "" });
	}

	@Override
	public void setRecord(ICafeProcessVariable<?> record) {
		super.setRecord(record);
		Object initialValue = getFieldValue("VAL");
		if (initialValue != null) {
			updateValue(initialValue.toString());
		}
	}
}
