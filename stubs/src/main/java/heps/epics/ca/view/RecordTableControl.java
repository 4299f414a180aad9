/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.view;

import heps.epics.ca.client.CafeProcessVariable;
import heps.epics.ca.client.ProcessVariableManager;
import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.IIocItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The live table of the records of an IOC: all of them, the binary ones or the analog ones
 */
public class RecordTableControl extends AbstractControlTable {

	private static final long serialVersionUID = 1L;

	public RecordTableControl(IIocItem iocItem, DisplayMode displayMode) {
		List<String> names = displayMode == DisplayMode.BINARY ? iocItem.getBinaryRecord()
				: displayMode == DisplayMode.ANALOG ? iocItem.getAnalogRecord() : null;
		List<CafeProcessVariable<?>> pvs = new ArrayList<CafeProcessVariable<?>>();
		try {
			for (ICafeProcessVariable<?> pv : ProcessVariableManager.getInstance().loadProcessVariablesFromIocItem(iocItem)
					.values()) {
				if (names == null || names.contains(pv.getName())) {
					pvs.add((CafeProcessVariable<?>) pv);
				}
			}
		} catch (CafeException e) {
			e.printStackTrace();
		}
		setProcessVariables(pvs);
	}
}
