/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.client;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.IIocItem;

import java.util.Map;

public class ProcessVariableManager {

	private static final ProcessVariableManager INSTANCE = new ProcessVariableManager();

	public static ProcessVariableManager getInstance() {
		return INSTANCE;
	}

	public Map<String, ICafeProcessVariable<?>> loadProcessVariablesFromIocItem(IIocItem iocItem) throws CafeException {
		throw new CafeException("not implemented yet");
	}
}
