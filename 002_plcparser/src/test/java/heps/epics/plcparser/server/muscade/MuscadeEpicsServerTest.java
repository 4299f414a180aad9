package heps.epics.plcparser.server.muscade;

import static heps.epics.plcparser.server.SimulatedEpicsDbServerTest.connect;
import static heps.epics.plcparser.server.SimulatedEpicsDbServerTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.aps.jca.Channel;
import gov.aps.jca.Context;
import heps.epics.ca.client.ProcessVariableManager;
import heps.epics.ca.server.AbstractCafeServer;
import heps.epics.plcparser.model.ioc.PlcParserApi;
import heps.muscade.client.net.Cnx;
import heps.muscade.server.MuscadeServerStandIn;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Serves a small db file with MuscadeEpicsServer (on 127.0.0.1, see the surefire settings of the
 * root pom) while the Muscade stand-in holds the parameters, and reads and writes the PVs with a
 * CAJ client
 */
public class MuscadeEpicsServerTest {

	/** The ao names its Muscade parameter in DOL; the data types come from the addresses */
	private static final String DB = "record(ao, \"MUSTEST:AO\") {\n field(DOL, \"SETPOINT1\")\n field(OUT, \"@MUSCADE FLOAT\")\n}\n"
			+ "record(bo, \"MUSTEST:BO\") {\n field(ZNAM, \"Closed\")\n field(ONAM, \"Open\")\n}\n";

	/**
	 * Started once for the whole class by startStandIn and closed by stopStandIn, so every test
	 * shares the same Muscade parameters.
	 */
	private static MuscadeServerStandIn standIn;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The stand-in runs before anything touches MuscadeUtil, whose connections are static.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		// The first reads expect these values: SETPOINT1 2.5 on the ao, and MUSTEST:BO 1 shown as
		// its ONAM label "Open".
		standIn = MuscadeServerStandIn.start("SETPOINT1=2.5", "MUSTEST:BO=1");
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		standIn.close();
	}

	@Test(timeout = 30000)
	public void bridgesPvsToMuscadeParameters() throws Exception {
		File dbFile = folder.newFile("mustest.db");
		Files.write(dbFile.toPath(), DB.getBytes(StandardCharsets.UTF_8));
		// The IOC name is kept so the end of the test can stop its server and close its window.
		String appName = PlcParserApi.loadIocFromEpicsDbFile(folder.getRoot().getAbsolutePath(), dbFile.getName(), false,
				null).getIocConfiguration().getIocAppName();

		MuscadeEpicsServer.runMuscadeEpicsServer(new String[] { dbFile.getAbsolutePath() }, false);
		Context context = ProcessVariableManager.getInstance().getContext();
		Channel ao = connect(context, "MUSTEST:AO");
		Channel bo = connect(context, "MUSTEST:BO");
		Cnx muscade = Cnx.create("127.0.0.1", MuscadeServerStandIn.FULL_ACCESS_PORT);

		// parameters to PVs
		assertEquals("2.5", read(context, ao));
		assertEquals("Open", read(context, bo));
		// Changes made on the Muscade side must reach the PVs: -1.5 on the ao, and 0 shown as the
		// ZNAM label "Closed".
		muscade.transaction("SETPOINT1=-1.5", true);
		muscade.transaction("MUSTEST:BO=0", true);
		assertEquals("-1.5", read(context, ao));
		assertEquals("Closed", read(context, bo));

		// PVs to parameters
		ao.put(7.25);
		bo.put("Open");
		// Flushes the two puts and waits for them before they are read back.
		context.pendIO(5.0);
		assertEquals("7.25", read(context, ao));
		assertEquals("Open", read(context, bo));
		// The answer to "*" is expected to list every parameter as name=value, so the writes are
		// checked there.
		List<String> parameters = Arrays.asList(muscade.transaction("*", true));
		assertTrue(parameters.toString(), parameters.contains("SETPOINT1=7.25"));
		assertTrue(parameters.toString(), parameters.contains("MUSTEST:BO=1"));

		// Stops the server and closes the frame titled with the app name, so neither stays open
		// for later tests in the same JVM.
		AbstractCafeServer.stopServer(appName);
		for (Frame frame : Frame.getFrames()) {
			if (appName.equals(frame.getTitle())) {
				frame.dispose();
			}
		}
		ao.destroy();
		bo.destroy();
	}
}
