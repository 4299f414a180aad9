/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.view;

import javax.swing.JPanel;

public abstract class AbstractControlTable extends JPanel {

	private static final long serialVersionUID = 1L;

	public enum DisplayMode {
		ALL, BINARY, ANALOG
	}
}
