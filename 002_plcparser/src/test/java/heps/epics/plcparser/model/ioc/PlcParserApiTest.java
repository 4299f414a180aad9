/*
 * Tests the PlcParserApi entry points by building IOCs from the AWL, SDF and XLSX samples copied
 * into a temporary folder, generating the IOC files, and loading those files back. PlcParserApi
 * keeps IOCs and records in static registries, reached through getIocForName, getRecordForName and
 * IRecord.RECORD_MAP. For that reason setUp clears them before each test, and the tests that loop
 * over protocols clear them again on every pass. The helpers turn file lists into the list of name
 * lists the loaders take, fetch records by name with an assertion, and reduce an IOC to name ->
 * "type address". That reduced form lets a built IOC be compared with the one reloaded from its db
 * file.
 */
package heps.epics.plcparser.model.ioc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.Samples;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1, 5, 6 and 7 (PlcParserApi) and the rules of record building, generation and loading.
 */
public class PlcParserApiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects every IocEvent handed to a listener given as events::add. JUnit makes a new test
	 * instance for each test method, so the list starts empty each time; only
	 * dbFileHoldsOnlyEpicsFields reads it.
	 */
	private final List<IocEvent> events = new ArrayList<>();

	@Before
	public void setUp() {
		// Without this, IOCs and records named "SKID..." left by an earlier test would still be in
		// the static registries and could be returned instead of the ones this test builds.
		PlcParserApi.clearAll();
	}

	/**
	 * Builds one inner list per argument, holding each element's toString, so File elements become
	 * their paths as constructed; for example lists(Arrays.asList(new File(root, "skid.awl")))
	 * gives [[root/skid.awl]].
	 */
	private static List<List<String>> lists(List<?>... lists) {
		List<List<String>> result = new ArrayList<>();
		for (List<?> list : lists) {
			List<String> names = new ArrayList<>();
			for (Object name : list) {
				names.add(name.toString());
			}
			result.add(names);
		}
		return result;
	}

	/** An IOC of the AWL sample alone, for the protocol */
	private IPlcIoc awlIoc(File dir, PlcProtocol protocol, boolean generatedInputRecord) throws Exception {
		// Samples.copy returns the paths of the copied files; the flag is passed on as the
		// loader's generatedInputRecord argument.
		List<String> awl = Samples.copy(dir, Samples.AWL);
		return PlcParserApi.loadIocFromPlcFiles(events::add, protocol, generatedInputRecord, lists(awl));
	}

	private static IRecord record(IPlcIoc ioc, String name) {
		// The record map is typed with ISimpleRecord; the failure message lists every key so a
		// wrong name shows what was built, and the cast gives access to IRecord fields and
		// addresses.
		ISimpleRecord record = ioc.getRecordMap().get(name);
		assertNotNull(name + " in " + ioc.getRecordMap().keySet(), record);
		return (IRecord) record;
	}

	/** name -> "type address" of every record */
	private static Map<String, String> summary(IPlcIoc ioc) {
		// A TreeMap orders the entries by name, so two summaries compare equal whatever order the
		// record maps iterate in.
		Map<String, String> summary = new TreeMap<>();
		for (ISimpleRecord rec : ioc.getRecordMap().values()) {
			summary.put(rec.getName(), rec.getRecordType() + " " + ((IRecord) rec).getAddress());
		}
		return summary;
	}

	/** The cmd files of the directory's iocFiles, without their date line */
	private static String cmdFiles(File dir) throws Exception {
		StringBuilder cmd = new StringBuilder();
		// The TreeSet sorts the file names so the concatenation has the same order on every call.
		for (String name : new TreeSet<>(Arrays.asList(new File(dir, "iocFiles").list()))) {
			if (name.endsWith(".cmd")) {
				// The first "# Protocol configuration generated ..." line carries the generation
				// time; replacing it with the file name lets two generations of the same IOC
				// compare equal.
				cmd.append(Samples.read(new File(dir, "iocFiles/" + name)).replaceFirst("# Protocol configuration generated .*", name));
			}
		}
		return cmd.toString();
	}

	/** Job 1: the main prints the binary and analog records built from a directory */
	@Test
	public void job1MainPrintsRecordsForEachProtocol() throws Exception {
		// Each protocol runs in its own folder and after its own clearAll, so no files or
		// registered IOC carry over between passes.
		for (PlcProtocol protocol : PlcProtocol.values()) {
			PlcParserApi.clearAll();
			File dir = tmp.newFolder(protocol.name());
			Samples.copy(dir, Samples.AWL, Samples.SDF, Samples.XLSX);
			String out = Samples.captureOut(() -> PlcParserApi.main(new String[] { dir.getPath(), protocol.name() }));
			// (?s) lets .* cross line ends, while [^\n]* requires both names to be printed on the
			// same line as the "Binary records =[" label.
			assertTrue(out, out.matches("(?s).*Binary records =\\[[^\\n]*SKID:Pump_On[^\\n]*Tank_Drain.*"));
			assertTrue(out, out.matches("(?s).*Analog records =\\[[^\\n]*SKID:Speed[^\\n]*Tank_Level.*"));
		}
	}

	/** Job 5: the IOC builders of each protocol and the PLC file loaders */
	@Test
	public void job5BuildsIocsFromPlcFiles() throws Exception {
		File dir = tmp.getRoot();
		List<String> files = Samples.copy(dir, Samples.AWL, Samples.SDF, Samples.XLSX);
		// The sublists follow the order given to Samples.copy: AWL first, SDF second, XLSX third.
		List<String> awl = files.subList(0, 1), sdf = files.subList(1, 2), xlsx = files.subList(2, 3);

		IPlcIoc s7 = PlcParserApi.loadS7PLCIocFromPlcFiles(null, awl, sdf, false);
		assertEquals(PlcProtocol.S7PLC, s7.getIocConfiguration().getPlcProtocol());
		assertEquals("Skid", s7.getIocConfiguration().getIocAppName());
		assertEquals("PLC1", s7.getIocConfiguration().getPlcName());
		assertEquals(RecordType.ao, record(s7, "SKID:Speed").getRecordType());
		assertEquals(RecordType.bi, record(s7, "SKID:Motor_Fault").getRecordType());

		IPlcIoc modbus = PlcParserApi.loadModbusIocFromPlcFiles(null, new ArrayList<>(awl), null, null,
				new ArrayList<>(xlsx), false);
		assertEquals(IPlcFile.ModbusType.AS, record(modbus, "SKID:Speed").getFieldValue("ModbusType"));
		assertEquals(RecordType.bi, record(modbus, "Tank_Full").getRecordType());

		IPlcIoc mixed = PlcParserApi.loadS7PlcModbusIocFromPlcFiles(null, new ArrayList<>(awl), null,
				new ArrayList<>(xlsx), false);
		// In the mixed protocol the read-only record Tank_FullR is served by S7plc while the
		// writable SKID:Speed goes through asynInt32.
		assertEquals("S7plc", record(mixed, "Tank_FullR").getFieldValue("DTYP").toString());
		assertEquals("asynInt32", record(mixed, "SKID:Speed").getFieldValue("DTYP").toString());

		// A non-PLC file in the folder must not count, so the directory load returns just the
		// three samples.
		new File(dir, "notes.txt").createNewFile();
		assertEquals(3, PlcParserApi.loadPlcDataFromDirectory(dir.getPath(), PlcProtocol.S7PLC, null).size());
		assertTrue(PlcParserApi.loadPlcDataFromFile(awl.get(0), PlcProtocol.MODBUS).isValid());
		assertFalse(PlcParserApi.loadPlcDataFromFile(new File(dir, "notes.txt").getPath(), PlcProtocol.MODBUS).isValid());
		try {
			// All file lists are null, which the loader has to reject with a PlcParserException.
			PlcParserApi.loadModbusIocFromPlcFiles(null, null, null, null, null, false);
			fail("no file given");
		} catch (PlcParserException e) {
			assertTrue(e.getMessage().contains("At least one"));
		}
	}

	/** Job 6: generateIoc writes the five IOC files, and backs up an existing db file */
	@Test
	public void job6GeneratesIocFiles() throws Exception {
		File dir = tmp.getRoot();
		IPlcIoc ioc = awlIoc(dir, PlcProtocol.S7PLC, true);
		// The IOC prefix comes from the AWL TITLE line of the sample.
		assertEquals("SKID:", ioc.getIocConfiguration().getIocPrefix());
		PlcParserApi.generateIoc(ioc);
		File iocFiles = new File(dir, "iocFiles");
		String db = Samples.read(new File(iocFiles, "iocSkid.db"));
		assertTrue(db, db.contains("record(bo, \"SKID:Pump_On\"){"));
		assertTrue(db, db.contains("record(ai, \"SKID:SpeedR\"){"));
		assertTrue(db, db.contains(" field(OUT, \"@PLC1/2 T=SHORT\")"));
		String cmd = Samples.read(new File(iocFiles, "IOC_S7PLC_CONFIGURATION.cmd"));
		assertTrue(cmd, cmd.contains("s7plcConfigure(\"PLC1\",\"\",2000,"));
		assertTrue(Samples.read(new File(iocFiles, "Makefile")).contains("iocSkid_LIBS += s7plc"));
		assertTrue(Samples.read(new File(iocFiles, "iocSkidInclude.dbd")).contains("include \"s7plc.dbd\""));
		String deploy = Samples.read(new File(iocFiles, "deploy_ioc.sh"));
		assertTrue(deploy, deploy.contains("makeBaseApp.pl -i -t saraf Skid"));
		// The first generation has no earlier db file, so no backups folder is made.
		assertFalse(new File(iocFiles, "backups").exists());

		PlcParserApi.generateIoc(ioc);
		// Generating again copies the db file written by the previous run to
		// backups/backup_0_iocSkid.db before it rewrites it; deploy_ioc.sh comes out with the same
		// content.
		assertEquals(db, Samples.read(new File(iocFiles, "backups/backup_0_iocSkid.db")));
		assertEquals(deploy, Samples.read(new File(iocFiles, "deploy_ioc.sh")));
	}

	/** Job 7: a generated db file loads back with its protocol, PLC name and cmd parameters */
	@Test
	public void job7LoadsGeneratedDbFile() throws Exception {
		File dir = tmp.getRoot();
		IPlcIoc built = awlIoc(dir, PlcProtocol.S7PLC, false);
		PlcParserApi.generateIoc(built);
		Map<String, String> expected = summary(built);
		// Clearing here makes the load below build a fresh IOC from the files instead of reaching
		// the registered one.
		PlcParserApi.clearAll();

		// With no db file name, the loader looks for the generated db under the given directory.
		IPlcIoc loaded = PlcParserApi.loadIocFromEpicsDbFile(dir.getPath(), null, events::add);
		assertEquals(expected, summary(loaded));
		assertEquals(PlcProtocol.S7PLC, loaded.getIocConfiguration().getPlcProtocol());
		assertEquals("PLC1", loaded.getIocConfiguration().getPlcName());
		assertEquals(dir.getAbsolutePath(), loaded.getIocConfiguration().getIocDirectoryPath());
		// 14 bytes before the 40 character string
		assertEquals(54, loaded.getIocConfiguration().getParameterValue("OutByte", true));
		assertSame(loaded, PlcParserApi.getIocForName("SKID"));
		assertSame(record(loaded, "SKID:Speed"), PlcParserApi.getRecordForName("SKID:Speed"));
		PlcParserApi.clearAll();
		// After clearAll the registry no longer returns the IOC, under this name or the one used
		// above.
		assertNull(PlcParserApi.getIocForName("skid"));
	}

	/**
	 * S7PLC addresses follow the declaration order, a generated read record shares the address of
	 * its record, and only writable records get one
	 */
	@Test
	public void s7plcAddressesAndGeneratedReadRecords() throws Exception {
		File dir = tmp.getRoot();
		List<String> files = Samples.copy(dir, Samples.AWL, Samples.XLSX);
		IPlcIoc ioc = PlcParserApi.loadS7PLCIocFromPlcFiles(null, files.subList(0, 1), files.subList(1, 2), true);
		// S7plc addresses read "@PLC/byte T=type", with B=bit for booleans. Pump_On and Valve_Open
		// share byte 0 at bits 0 and 1. Speed starts at the even byte 2 and runs 2 bytes, so
		// Alarm_Ack sits in byte 4. Flow starts at the next even byte, 6. Counter starts at 10 and
		// Label at 14 with length 40.
		String[][] expected = { { "SKID:Pump_On", "@PLC1/0 T=BYTE B=0" }, { "SKID:Valve_Open", "@PLC1/0 T=BYTE B=1" },
				{ "SKID:Speed", "@PLC1/2 T=SHORT" }, { "SKID:Alarm_Ack", "@PLC1/4 T=BYTE B=0" },
				{ "SKID:Flow", "@PLC1/6 T=FLOAT" }, { "SKID:Counter", "@PLC1/10 T=LONG" },
				{ "SKID:Label", "@PLC1/14 L=40" } };
		for (String[] nameAddress : expected) {
			IRecord write = record(ioc, nameAddress[0]);
			assertEquals(nameAddress[0], nameAddress[1], write.getFieldValue("OUT"));
			assertEquals("S7plc", write.getFieldValue("DTYP").toString());
			assertEquals("YES", write.getFieldValue("PINI").toString());
			// Each writable record gets a read record named with an "R" suffix, holding the same
			// address in INP and scanned on I/O interrupt.
			IRecord read = record(ioc, nameAddress[0] + "R");
			assertEquals(nameAddress[1], read.getFieldValue("INP"));
			assertEquals("I/O Intr", read.getFieldValue("SCAN").toString());
			// A generated read record gets no read record of its own.
			assertFalse(ioc.getRecordMap().containsKey(nameAddress[0] + "RR"));
		}
		assertEquals(RecordType.bi, record(ioc, "Tank_Full").getRecordType());
		// Tank_Full from the XLSX file is a bi, a read-only input, so no extra read record is
		// generated for it; the connection status record gets none either.
		assertFalse(ioc.getRecordMap().containsKey("Tank_FullR"));
		assertEquals("S7plc stat", record(ioc, "Connection_status").getFieldValue("DTYP").toString());
		assertFalse(ioc.getRecordMap().containsKey("Connection_statusR"));
	}

	/** Generating then loading gives the same records and protocol for every protocol */
	@Test
	public void generatedDbLoadsBackForEachProtocol() throws Exception {
		Map<PlcProtocol, String> speedAddress = new TreeMap<>();
		// The same variable gets a different address format per protocol; the mixed protocol
		// writes through Modbus, so Speed has the Modbus address there.
		speedAddress.put(PlcProtocol.S7PLC, "@PLC1/2 T=SHORT");
		speedAddress.put(PlcProtocol.MODBUS, "@asyn(PLC1502_AS_WRITE_0_0,1,1)INT16");
		speedAddress.put(PlcProtocol.S7NODAVE, "@PLC1 Skid.DBW1 INT16");
		speedAddress.put(PlcProtocol.S7PLC_READ_MODBUS_WRITE, "@asyn(PLC1502_AS_WRITE_0_0,1,1)INT16");
		for (PlcProtocol protocol : PlcProtocol.values()) {
			PlcParserApi.clearAll();
			File dir = tmp.newFolder(protocol.name());
			// Only the mixed protocol takes the AWL file as S7 input and the XLSX file as Modbus
			// input; the others build from the AWL sample alone.
			IPlcIoc built = protocol == PlcProtocol.S7PLC_READ_MODBUS_WRITE
					? PlcParserApi.loadS7PlcModbusIocFromPlcFiles(null, new ArrayList<>(Samples.copy(dir, Samples.AWL)),
							null, new ArrayList<>(Samples.copy(dir, Samples.XLSX)), false)
					: awlIoc(dir, protocol, false);
			assertEquals(protocol.name(), speedAddress.get(protocol), record(built, "SKID:Speed").getAddress());
			PlcParserApi.generateIoc(built);
			Map<String, String> expected = summary(built);
			String cmd = cmdFiles(dir);
			PlcParserApi.clearAll();
			IPlcIoc loaded = PlcParserApi.loadIocFromEpicsDbFile(dir.getPath(), null, null);
			assertEquals(protocol.name(), expected, summary(loaded));
			assertEquals(protocol, loaded.getIocConfiguration().getPlcProtocol());
			// Regenerating from the reloaded IOC must give the same cmd files, so the loader
			// recovers every configuration parameter written in them.
			PlcParserApi.generateIoc(loaded);
			assertEquals(protocol.name(), cmd, cmdFiles(dir));
		}
	}

	/** S7PLC image sizes: each side runs to the end of its own highest record, from bit 0 on */
	@Test
	public void s7plcImageSizesCountEachSide() throws Exception {
		File write = tmp.newFile("one.awl");
		// A data block holding one Bool serves as the write side, while the AWL sample is passed
		// as the second file list.
		java.nio.file.Files.write(write.toPath(), Arrays.asList("DATA_BLOCK \"DB11\"", "TITLE = Skid, PLC1, SKID:",
				"   STRUCT ", "      Start : Bool;", "   END_STRUCT;", "BEGIN", "END_DATA_BLOCK"));
		IPlcIoc ioc = PlcParserApi.loadS7PLCIocFromPlcFiles(null, Arrays.asList(write.getPath()),
				Samples.copy(tmp.getRoot(), Samples.AWL), false);
		// One Bool at bit 0 needs one byte on the write side; the read side runs to the end of the
		// sample's Label, 14 + 40 = 54 bytes.
		assertEquals(1, ioc.getIocConfiguration().getParameterValue("OutByte", true));
		assertEquals(54, ioc.getIocConfiguration().getParameterValue("InByte", true));
	}

	/** Building an IOC again leaves the addresses of the one it replaces as they were */
	@Test
	public void newIocLeavesAddressesOfTheOldOne() throws Exception {
		IPlcIoc old = awlIoc(tmp.getRoot(), PlcProtocol.S7PLC, false);
		// Builds a second IOC from the same file to check that the first IOC's record addresses
		// are not recomputed.
		PlcParserApi.loadIocFromPlcFiles(PlcProtocol.S7PLC, false, lists(Arrays.asList(new File(tmp.getRoot(), "skid.awl"))));
		assertEquals("@PLC1/2 T=SHORT", record(old, "SKID:Speed").getAddress());
	}

	/** A PLC file named without a folder is found in the working directory */
	@Test
	public void bareFileNameIsInTheWorkingDirectory() throws Exception {
		// The sample is copied into the working directory so the loader can resolve its bare name;
		// the finally block deletes the copy so the working directory is left as before.
		File bare = new File(Samples.copy(new File("").getAbsoluteFile(), Samples.AWL).get(0));
		try {
			IPlcIoc ioc = PlcParserApi.loadIocFromPlcFiles(null, PlcProtocol.S7PLC, false, lists(Arrays.asList(bare.getName())));
			assertEquals(new File("").getAbsolutePath(), ioc.getIocConfiguration().getIocDirectoryPath());
		} finally {
			bare.delete();
		}
	}

	/** A db file loads from its path alone, and loading it again replaces the loaded IOC */
	@Test
	public void dbFileLoadsFromItsPathAndReplacesTheLoadedIoc() throws Exception {
		String db = Samples.copy(tmp.getRoot(), Samples.DB).get(0);
		// This overload takes the db file path directly with a null directory; the sample db holds
		// four records.
		assertEquals(4, PlcParserApi.loadIocFromEpicsDbFile(null, db, false, null).getRecordMap().size());
		IPlcIoc again = PlcParserApi.loadIocFromEpicsDbFile(null, db, false, null);
		// The second load takes the place of the first in the registry.
		assertSame(again, PlcParserApi.getIocForName("skid"));
		assertEquals(4, again.getRecordMap().size());
	}

	/** A soft record at the end of a db file leaves the protocol of the PLC records before it */
	@Test
	public void softRecordLastKeepsTheProtocol() throws Exception {
		// The first record uses S7plc and the last uses Soft Channel; the protocol must still come
		// out as S7PLC, and the soft record keeps its own DTYP.
		java.nio.file.Files.write(new File(tmp.newFolder("iocFiles"), "skid.db").toPath(), Arrays.asList(
				"record(ao, \"SKID:Speed\") {", "    field(DTYP, \"S7plc\")", "    field(OUT, \"@PLC1/2 T=SHORT\")", "}",
				"record(ai, \"SKID:Soft\") {", "    field(DTYP, \"Soft Channel\")", "    field(INP, \"SKID:Speed\")", "}"));
		IPlcIoc ioc = PlcParserApi.loadIocFromEpicsDbFile(tmp.getRoot().getPath(), null, null);
		assertEquals(PlcProtocol.S7PLC, ioc.getIocConfiguration().getPlcProtocol());
		assertEquals("Soft Channel", record(ioc, "SKID:Soft").getFieldValue("DTYP"));
	}

	/** Internal fields stay out of the db file and a long description is cut to 40 characters */
	@Test
	public void dbFileHoldsOnlyEpicsFields() throws Exception {
		File dir = tmp.getRoot();
		IPlcIoc ioc = awlIoc(dir, PlcProtocol.MODBUS, false);
		IRecord label = record(ioc, "SKID:Label");
		// The record keeps the full description; only the db file gets the 40 character cut,
		// "operator text shown on the local touch p".
		assertEquals("operator text shown on the local touch panel", label.getDescription());
		assertTrue(label.isDescriptionTruncated());
		assertEquals(IPlcFile.ModbusType.AS, label.getFieldValue("ModbusType"));
		PlcParserApi.generateIoc(ioc);
		String db = Samples.read(new File(dir, "iocFiles/iocSkid.db"));
		assertTrue(db, db.contains(" field(DESC, \"operator text shown on the local touch p\")"));
		// "File" (the source path) and "ModbusType" are fields kept on the record but not written
		// to the db file.
		assertFalse(db, db.contains("File"));
		assertFalse(db, db.contains("ModbusType"));
		// the port takes the type of its widest record (8: FLOAT32_BE)
		String cmd = Samples.read(new File(dir, "iocFiles/IOC_MODBUS_CONFIGURATION.cmd"));
		// \\s* allows any spacing between the drvModbusAsynConfigure arguments.
		assertTrue(cmd, cmd.matches("(?s).*drvModbusAsynConfigure\\(\"PLC1502_AS_WRITE_0_0\",\\s*\"PLC1502\",\\s*1,\\s*16,\\s*0,\\s*9,\\s*8,.*"));
		// The cut description is also reported as a generate warning through the event listener.
		assertTrue(events.stream().anyMatch(e -> e.getEventType() == IocEvent.EventType.IOC_GENERATE_WARNING
				&& e.getMessage().contains("SKID:Label description is truncated")));
	}

	/** Renaming a record or changing the prefix keeps the record maps in step */
	@Test
	public void renameAndPrefixUpdateKeepMapsInStep() throws Exception {
		File iocFiles = tmp.newFolder("iocFiles");
		// The db file goes into an iocFiles subfolder, where the directory loader looks for it.
		Samples.copy(iocFiles, Samples.DB);
		IPlcIoc ioc = PlcParserApi.loadIocFromEpicsDbFile(tmp.getRoot().getPath(), null, null);
		assertEquals("SKID:", ioc.getIocConfiguration().getIocPrefix());
		assertEquals(Arrays.asList("SKID:Label", "SKID:Pump_On", "SKID:Speed", "SKID:SpeedR"),
				new ArrayList<>(summary(ioc).keySet()));

		IRecord speed = record(ioc, "SKID:Speed");
		// Renaming must move the record to the new key both in the IOC's map and in the global
		// IRecord.RECORD_MAP.
		PlcParserApi.renameRecord(speed, "SKID:Rpm");
		assertSame(speed, ioc.getRecordMap().get("SKID:Rpm"));
		assertFalse(ioc.getRecordMap().containsKey("SKID:Speed"));
		assertSame(speed, IRecord.RECORD_MAP.get("SKID:Rpm"));

		// Changing the prefix renames every record that carries the old one, including the renamed
		// record and the SpeedR read record, and the global lookup follows.
		ioc.getIocConfiguration().setIocPrefix("TANK:");
		assertEquals(Arrays.asList("TANK:Label", "TANK:Pump_On", "TANK:Rpm", "TANK:SpeedR"),
				new ArrayList<>(summary(ioc).keySet()));
		assertSame(speed, PlcParserApi.getRecordForName("TANK:Rpm"));
		assertEquals("TANK:", ioc.getIocConfiguration().getIocPrefix());
	}

	/** Missing input is reported as the API says */
	@Test
	public void missingInputIsReported() throws Exception {
		String[] messages = { "is empty !", "cannot be deduced", "PLC Name is not found" };
		File bad = tmp.newFile("noplc.awl");
		java.nio.file.Files.write(bad.toPath(), Arrays.asList("DATA_BLOCK \"DB3\"", "TITLE = NoPlc", "   STRUCT ",
				"      A : Bool;", "   END_STRUCT;", "BEGIN", "END_DATA_BLOCK"));
		// Each pass runs one failing call, and messages[i] holds the text its exception must
		// contain. fail throws an AssertionError, not a PlcParserException, so a call that does
		// not throw ends the test here.
		for (int i = 0; i < messages.length; i++) {
			try {
				switch (i) {
				case 0:
					// An empty directory holds no PLC file to load.
					PlcParserApi.loadPlcDataFromDirectory(tmp.newFolder("empty").getPath(), PlcProtocol.S7PLC, null);
					break;
				case 1:
					PlcParserApi.loadIocFromPlcFiles(PlcProtocol.S7PLC, false,
							lists(Collections.singletonList(new File(tmp.getRoot(), "none.awl"))));
					break;
				default:
					// The TITLE line of this file gives an app name but no PLC name.
					PlcParserApi.loadIocFromPlcFiles(PlcProtocol.S7PLC, false, lists(Collections.singletonList(bad)));
				}
				fail(messages[i]);
			} catch (PlcParserException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
			}
		}
	}
}
