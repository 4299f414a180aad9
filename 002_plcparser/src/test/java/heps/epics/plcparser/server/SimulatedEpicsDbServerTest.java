/*
 * Serves a five-record db over Channel Access and uses the client to check that it behaves like an
 * IOC. The db is written to a temporary file, loaded with PlcParserApi, and passed to
 * SimulatedEpicsDbServer. Channels are then connected through the ProcessVariableManager context,
 * and the test reads initial values and enum labels, writes and reads back, and waits for COUNTER
 * to grow. Last it stops the server and waits for the channels to drop. Each wait polls with its
 * own 5 second limit inside the 30 second test timeout.
 */
package heps.epics.plcparser.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.aps.jca.Channel;
import gov.aps.jca.Context;
import gov.aps.jca.dbr.DBR;
import gov.aps.jca.dbr.DBRType;
import gov.aps.jca.dbr.LABELS;
import gov.aps.jca.dbr.STRING;
import heps.epics.ca.client.ProcessVariableManager;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.model.ioc.PlcParserApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Serves the records of a small db file over Channel Access (on 127.0.0.1, see the surefire
 * settings of the root pom) and reads and writes them with a CAJ client
 */
public class SimulatedEpicsDbServerTest {

	/**
	 * COUNTER is an ai with no fields; the test still expects its value to rise over time while
	 * the server runs.
	 */
	private static final String DB = "record(ao, \"SIMTEST:AO\") {\n field(VAL, \"1.5\")\n}\n"
			+ "record(bo, \"SIMTEST:BO\") {\n field(ZNAM, \"Closed\")\n field(ONAM, \"Open\")\n}\n"
			+ "record(mbbi, \"SIMTEST:MBBI\") {\n field(ZRST, \"Zero\")\n field(ONST, \"One\")\n field(TWST, \"Two\")\n}\n"
			+ "record(stringin, \"SIMTEST:STR\") {\n field(VAL, \"hello\")\n}\n"
			+ "record(ai, \"COUNTER\") {\n}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	@Test(timeout = 30000)
	public void servesReadsWritesAndStops() throws Exception {
		File dbFile = folder.newFile("simtest.db");
		Files.write(dbFile.toPath(), DB.getBytes(StandardCharsets.UTF_8));
		final List<String> messages = new CopyOnWriteArrayList<String>();
		// The listener stores each event as "TYPE message" so the start and stop notices can be
		// checked as plain strings.
		IPlcIoc ioc = PlcParserApi.loadIocFromEpicsDbFile(folder.getRoot().getAbsolutePath(), dbFile.getName(), false,
				event -> messages.add(event.getEventType() + " " + event.getMessage()));

		SimulatedEpicsDbServer.runSimulatedIoc(ioc, false, false);
		Context context = ProcessVariableManager.getInstance().getContext();
		Channel ao = connect(context, "SIMTEST:AO");
		Channel bo = connect(context, "SIMTEST:BO");
		Channel mbbi = connect(context, "SIMTEST:MBBI");
		Channel text = connect(context, "SIMTEST:STR");
		Channel counter = connect(context, "COUNTER");
		assertTrue(messages.contains(IocEvent.EventType.IOC_RUN_INFO + " Run a simulated ioc succeed"));

		// Every value is read as DBR STRING, so the ao's 1.5 comes back as "1.5" and enum records
		// give their state text.
		assertEquals("1.5", read(context, ao));
		assertEquals("hello", read(context, text));
		// The bo starts at state 0, which is its ZNAM label "Closed".
		assertEquals("Closed", read(context, bo));
		assertArrayEquals(new String[] { "Closed", "Open" }, labels(context, bo));
		assertEquals("Zero", read(context, mbbi));
		assertArrayEquals(new String[] { "Zero", "One", "Two" }, labels(context, mbbi));

		ao.put(4.25);
		bo.put("Open");
		// Index 2 selects the mbbi's third state, "Two" (TWST).
		mbbi.put((short) 2);
		text.put("world");
		// pendIO flushes the four puts before the reads below.
		context.pendIO(5.0);
		assertEquals("4.25", read(context, ao));
		assertEquals("Open", read(context, bo));
		assertEquals("Two", read(context, mbbi));
		assertEquals("world", read(context, text));

		// The start value is taken first, then the test polls every 100 ms for up to 5 seconds
		// until the value is larger.
		int start = Integer.parseInt(read(context, counter));
		long end = System.currentTimeMillis() + 5000;
		while (Integer.parseInt(read(context, counter)) <= start && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue("COUNTER counts up", Integer.parseInt(read(context, counter)) > start);

		SimulatedEpicsDbServer.stopSimulatedIoc(ioc);
		assertTrue(messages.contains(IocEvent.EventType.IOC_STOP_INFO + " Stop simulated ioc succeed"));
		// After the stop, the connection state is polled for up to 5 seconds, since the client
		// notices the disconnect asynchronously.
		end = System.currentTimeMillis() + 5000;
		while (ao.getConnectionState() == Channel.CONNECTED && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("the PVs no longer answer", Channel.DISCONNECTED, ao.getConnectionState());
		for (Channel channel : new Channel[] { ao, bo, mbbi, text, counter }) {
			channel.destroy();
		}
	}

	public static Channel connect(Context context, String name) throws Exception {
		// createChannel only queues the search; pendIO sends it, and the loop then waits up to 5
		// seconds for the connection. The channel is returned whatever its state.
		Channel channel = context.createChannel(name);
		context.pendIO(5.0);
		long end = System.currentTimeMillis() + 5000;
		while (channel.getConnectionState() != Channel.CONNECTED && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return channel;
	}

	public static String read(Context context, Channel channel) throws Exception {
		// The get asks for one element as a string; the DBR is only filled once pendIO has run.
		DBR dbr = channel.get(DBRType.STRING, 1);
		context.pendIO(5.0);
		return ((STRING) dbr).getStringValue()[0];
	}

	private static String[] labels(Context context, Channel channel) throws Exception {
		// LABELS_ENUM returns the state strings of an enum record, in index order.
		DBR dbr = channel.get(DBRType.LABELS_ENUM, 1);
		context.pendIO(5.0);
		return ((LABELS) dbr).getLabels();
	}
}
