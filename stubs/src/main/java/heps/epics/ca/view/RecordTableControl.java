/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.view;

import heps.epics.ca.interfaces.IIocItem;

public class RecordTableControl extends AbstractControlTable {

	private static final long serialVersionUID = 1L;

	public RecordTableControl(IIocItem iocItem, DisplayMode displayMode) {
	}
}
