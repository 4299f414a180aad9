/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;

public class CasNumberProcessVariable implements ICafeServerProcessVariable<Object> {

	private final String name;

	public CasNumberProcessVariable(String name, heps.epics.ca.interfaces.DataType dataType, double initialValue) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setRecord(ICafeProcessVariable<?> record) {
	}
}
