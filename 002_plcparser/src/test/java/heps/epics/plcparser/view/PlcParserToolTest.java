/*
 * Drives the parser tool's shared UI through file loads and a list dialog, and finds the
 * components to check by walking the Swing tree with find. The first test expects one tab per
 * loaded IOC and the remembered PLC path. The second sorts the record table and hides a column,
 * then checks that editability and an edit of several rows still follow model rows. The third runs
 * the dialog through answer, which presses a named button.
 */
package heps.epics.plcparser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.Samples;
import heps.epics.plcparser.model.ioc.PlcParserApi;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tool's loads give tabs; the list dialog answers as its callers expect. Needs a display (Xvfb).
 */
public class PlcParserToolTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadedDbFileAndPlcDirectoryBecomeTabs() throws Exception {
		// The pane is looked up before any load, so the loads must add their tabs to this same
		// pane of the shared panel.
		JTabbedPane tabs = find(PlcParserTool.getParserToolPanel(), JTabbedPane.class, null);

		String dbIoc = PlcParserTool.loadEpicsFile(Samples.copy(folder.newFolder("db"), Samples.DB).get(0));
		File plcDirectory = folder.newFolder("plc");
		Samples.copy(plcDirectory, Samples.AWL, Samples.SDF, Samples.XLSX);
		String plcIoc = PlcParserTool.loadPlcFile(plcDirectory.getAbsolutePath(), PlcProtocol.S7NODAVE);
		PlcParserTool.loadIocPanel(plcIoc);

		assertTrue(dbIoc, tabs.indexOfTab(dbIoc) >= 0);
		assertTrue(plcIoc, tabs.indexOfTab(plcIoc) >= 0);
		assertEquals(plcDirectory.getAbsolutePath(), SettingsManager.getInstance().getLastPlcPath());
		// A path that does not exist gives null instead of an IOC name.
		assertNull(PlcParserTool.loadPlcFile(new File(folder.getRoot(), "none").getPath(), PlcProtocol.S7PLC));
	}

	/** Sorted, and with a column hidden, the table still locks and edits each row by its own record */
	@Test
	public void sortedTableWithHiddenColumnFollowsEachRowsRecord() throws Exception {
		File plcDirectory = folder.newFolder("sorted");
		Samples.copy(plcDirectory, Samples.AWL);
		String ioc = PlcParserTool.loadPlcFile(plcDirectory.getAbsolutePath(), PlcProtocol.S7NODAVE);
		PlcParserTool.loadIocPanel(ioc);
		JTabbedPane tabs = find(PlcParserTool.getParserToolPanel(), JTabbedPane.class, null);
		JXTable table = find(tabs.getSelectedComponent(), JXTable.class, null);
		AbstractTableModel model = (AbstractTableModel) table.getModel();
		SwingUtilities.invokeAndWait(() -> PlcParserApi.getIocForName(ioc).addRecord(true));
		// Column 3 editability is recorded per model row before sorting, and both values must
		// occur; with only one value, a row mix-up after sorting could not show.
		List<Boolean> editable = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			editable.add(model.isCellEditable(row, 3));
		}
		assertTrue(editable.toString(), editable.contains(true) && editable.contains(false));

		SwingUtilities.invokeAndWait(() -> {
			// Sorting descending on column 1 and hiding Index changes both row and column order
			// between view and model, so the PINI column is converted to its view index.
			table.setSortOrder(1, org.jdesktop.swingx.decorator.SortOrder.DESCENDING);
			table.getColumnExt("Index").setVisible(false);
			table.setRowSelectionInterval(0, 1);
			// With view rows 0 and 1 selected, setting PINI in view row 0 is expected to reach
			// both selected records, as the last loop checks.
			table.setValueAt("NO", 0, table.convertColumnIndexToView(model.findColumn("PINI")));
		});
		for (int row = 0; row < model.getRowCount(); row++) {
			assertEquals(model.getValueAt(row, 1).toString(), editable.get(row), model.isCellEditable(row, 3));
		}
		for (int row = 0; row < 2; row++) {
			// View rows go back to model rows to get the names of the two records that were
			// edited.
			String name = model.getValueAt(table.convertRowIndexToModel(row), 1).toString();
			assertEquals(name, "NO", String.valueOf(PlcParserApi.getIocForName(ioc).getRecordMap().get(name).getFieldValue("PINI")));
		}
	}

	@Test
	public void listDialogGivesNullOnCancelAndTheSelectionOnOk() throws Exception {
		ListDialog dialog = new ListDialog("Communication protocol", "Select a protocol", PlcProtocol.values(), true, null);

		assertNull(answer(dialog, null, "Cancel"));
		assertEquals(Arrays.asList(PlcProtocol.values()[1]), answer(dialog, 1, "OK"));
	}

	/**
	 * Shows the dialog on its own thread, because show returns only once a button closes it. It
	 * polls every 50 ms, up to 100 times (about 5 s), for a showing window with a button whose
	 * component name is the given label, and selects the list index when one is given. It then
	 * clicks on the event thread and returns the dialog's selection. If no button turns up,
	 * pressed stays null and the method reference throws a NullPointerException.
	 */
	private static List<Object> answer(ListDialog dialog, Integer selection, String button) throws Exception {
		Thread shown = new Thread(dialog::show);
		shown.start();
		AbstractButton pressed = null;
		for (int i = 0; pressed == null && i < 100; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && pressed == null) {
					pressed = find(window, AbstractButton.class, button);
					if (pressed != null && selection != null) {
						JList<?> list = find(window, JList.class, null);
						SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(selection));
					}
				}
			}
		}
		SwingUtilities.invokeAndWait(pressed::doClick);
		// Waits at most 5 s for show to return after the click.
		shown.join(5000);
		return dialog.getSelectedItems();
	}

	/**
	 * Depth-first search: the component itself if it matches, else the first match in child order;
	 * a null name accepts any component of the type.
	 */
	private static <T> T find(Component component, Class<T> type, String name) {
		if (type.isInstance(component) && (name == null || name.equals(component.getName()))) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
