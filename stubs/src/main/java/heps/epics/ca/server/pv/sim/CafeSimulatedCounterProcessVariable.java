/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.server.pv.sim;

import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;

public class CafeSimulatedCounterProcessVariable implements ICafeServerProcessVariable<Object> {

	private final String name;

	public CafeSimulatedCounterProcessVariable(String name) {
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
