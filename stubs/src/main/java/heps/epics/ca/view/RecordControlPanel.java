/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.view;

import heps.epics.ca.interfaces.IIocItem;

import javax.swing.JPanel;

public class RecordControlPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public RecordControlPanel(IIocItem iocItem) {
	}

	public static void launchControlPanelCustomPVList(boolean standAlone) {
	}
}
