/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.server.pv;

import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;

public class CasEnumerateProcessVariable implements ICafeServerProcessVariable<Object> {

	private final String name;

	public CasEnumerateProcessVariable(String name, String[] labels) {
		this.name = name;
	}

	public void setValue(int value) {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setRecord(ICafeProcessVariable<?> record) {
	}
}
