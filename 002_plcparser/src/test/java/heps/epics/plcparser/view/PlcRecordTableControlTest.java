/*
 * Loads a two-record db file as an IOC, serves it with the simulated server and builds an analog
 * control panel on it. The panel's table model fills in as Channel Access updates arrive, so
 * waitForValue polls its value column. The test checks that only the ao's set-value cell is
 * editable, and that a set value reaches the PV as read by a separate channel. Once the server
 * stops, the row must show Disconnected.
 */
package heps.epics.plcparser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.aps.jca.Channel;
import gov.aps.jca.Context;
import gov.aps.jca.dbr.DBR;
import gov.aps.jca.dbr.DBRType;
import heps.epics.ca.client.ProcessVariableManager;
import heps.epics.ca.view.AbstractControlTable;
import heps.epics.ca.view.AbstractControlTable.DisplayMode;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.model.ioc.PlcParserApi;
import heps.epics.plcparser.server.SimulatedEpicsDbServer;
import heps.epics.plcparser.server.SimulatedEpicsDbServerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A control panel of a small served IOC shows the live values of its PVs and writes new ones
 */
public class PlcRecordTableControlTest {

	private static final String DB = "record(ai, \"PANELTEST:AI\") {\n field(VAL, \"3\")\n}\n"
			+ "record(ao, \"PANELTEST:AO\") {\n field(VAL, \"1.5\")\n}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	@Test(timeout = 30000)
	public void showsAndWritesValues() throws Exception {
		File dbFile = folder.newFile("paneltest.db");
		Files.write(dbFile.toPath(), DB.getBytes(StandardCharsets.UTF_8));
		IPlcIoc ioc = PlcParserApi.loadIocFromEpicsDbFile(folder.getRoot().getAbsolutePath(), dbFile.getName(), false,
				null);
		SimulatedEpicsDbServer.runSimulatedIoc(ioc, false, false);

		final PlcRecordTableControl control = new PlcRecordTableControl(ioc, DisplayMode.ANALOG);
		final TableModel model = control.getTable().getModel();
		assertEquals(2, model.getRowCount());
		// Row order is not assumed: the ao row is found by name, and the ai is the other of the
		// two rows.
		final int aoRow = "PANELTEST:AO".equals(model.getValueAt(0, AbstractControlTable.NAME_COLUMN)) ? 0 : 1;
		waitForValue(model, aoRow, "1.5");
		// The ai's VAL of "3" is expected back as "3.0".
		waitForValue(model, 1 - aoRow, "3.0");
		assertTrue(model.isCellEditable(aoRow, AbstractControlTable.SET_VALUE_COLUMN));
		assertFalse(model.isCellEditable(1 - aoRow, AbstractControlTable.SET_VALUE_COLUMN));

		// The write runs on the event thread; the new value must then come back through the
		// monitor into the value column.
		SwingUtilities.invokeAndWait(() -> model.setValueAt("4.25", aoRow, AbstractControlTable.SET_VALUE_COLUMN));
		waitForValue(model, aoRow, "4.25");
		Context context = ProcessVariableManager.getInstance().getContext();
		Channel channel = SimulatedEpicsDbServerTest.connect(context, "PANELTEST:AO");
		DBR dbr = channel.get(DBRType.DOUBLE, 1);
		// pendIO waits up to 5 s for the get's reply before the DBR is read.
		context.pendIO(5.0);
		assertEquals(4.25, ((double[]) dbr.getValue())[0], 0);
		channel.destroy();

		SimulatedEpicsDbServer.stopSimulatedIoc(ioc);
		waitForValue(model, aoRow, "Disconnected");
		control.dispose();
	}

	/**
	 * Polls every 50 ms for up to 10 s, then asserts once more, so a timeout fails showing the
	 * expected and the shown value.
	 */
	private static void waitForValue(TableModel model, int row, String expected) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!expected.equals(model.getValueAt(row, AbstractControlTable.VALUE_COLUMN))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(expected, model.getValueAt(row, AbstractControlTable.VALUE_COLUMN));
	}
}
