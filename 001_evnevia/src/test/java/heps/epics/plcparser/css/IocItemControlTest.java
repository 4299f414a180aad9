/*
 * Runs IocItemControl inside a real SWT shell and checks two things. The tool's Swing panel must
 * be the child of the AWT frame that SWT_AWT gives for the control. A divider moved on the Swing
 * side must reach the preferences only once the shell is disposed. A second test loads a few icons
 * from two icon classes.
 */
package heps.epics.plcparser.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import heps.epics.plcparser.view.PlcParserTool;

import java.awt.Frame;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * IocItemControl in an SWT shell (needs an X display, e.g. xvfb-run): it holds the tool's panel,
 * and disposing it saves the settings.
 */
public class IocItemControlTest {

	@Test
	public void holdsToolPanelAndSavesSettingsOnDispose() throws Exception {
		Preferences epicsNode = Preferences.userRoot().node("PlcParserTool").node("epics");
		// Removing the key first means the -1 default at the first read proves nothing was saved
		// before disposal, even after an earlier run.
		epicsNode.remove("dividerLocation");

		// The Display belongs to the thread that creates it: the test thread
		Display display = new Display();
		try {
			Shell shell = new Shell(display);
			shell.setLayout(new FillLayout());
			IocItemControl control = new IocItemControl(shell, "test");
			shell.setSize(800, 600);
			shell.open();

			JComponent panel = PlcParserTool.getParserToolPanel();
			Frame frame = SWT_AWT.getFrame(control);
			assertNotNull(frame);
			assertSame(frame, panel.getParent());

			JSplitPane split = (JSplitPane) panel.getComponent(0);
			pump(display, 500);
			boolean[] done = { false };
			// The divider is moved on the Swing event thread, while the test thread keeps pumping
			// SWT events until the one-element array, which the lambda can write, reports it done.
			SwingUtilities.invokeLater(() -> {
				split.setDividerLocation(123);
				done[0] = true;
			});
			while (!done[0]) {
				pump(display, 10);
			}
			pump(display, 300);
			assertEquals(123, split.getDividerLocation());
			// Moving the divider alone stores nothing yet.
			assertEquals(-1, epicsNode.getInt("dividerLocation", -1));

			// Disposing the shell also disposes its child control, and only after that does the
			// stored location read 123.
			shell.dispose();
			assertTrue(control.isDisposed());
			assertEquals(123, epicsNode.getInt("dividerLocation", -1));
		} finally {
			display.dispose();
		}
	}

	@Test
	public void iconsGiveTheirImages() {
		// getImageData(100) asks for the image at 100 percent zoom, where the logo is 16 pixels
		// wide.
		assertEquals(16, heps.epics.plcparser.css.icons.Icons.getImageIcon(
				heps.epics.plcparser.css.icons.Icons.EPICS_LOGO_URL).getImageData(100).width);
		assertNotNull(evnevia.icons.Icons.getImageIcon(evnevia.icons.Icons.PROTOCOL_ICON_URL));
		assertNotNull(evnevia.icons.Icons.getImageIcon(evnevia.icons.Icons.HELP_URL));
		assertNotNull(evnevia.icons.Icons.getImageIcon(evnevia.icons.Icons.BUG_URL));
	}

	/** Runs the SWT event loop for the given time */
	private static void pump(Display display, long millis) throws InterruptedException {
		// Loops until the time is up even when idle, sleeping 5 ms only when no event was
		// dispatched, so each call lasts at least the given millis.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(5);
			}
		}
	}
}
