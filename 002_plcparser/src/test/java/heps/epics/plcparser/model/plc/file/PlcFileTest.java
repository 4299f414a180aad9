/*
 * Tests PlcFile parsing of the AWL, SDF and XLSX samples, which are copied into a fresh folder
 * before each test. The tests check header values, variable types and flags, and the bit addresses
 * computed from declaration order. PlcFile keeps static state, so setUp calls clearPlcFile, and a
 * test that loads the same file twice clears it between the loads. Variables are compared by name
 * through byName, whose HashMap keeps the last variable when a name repeats.
 */
package heps.epics.plcparser.model.plc.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.DataType.DataPrecision;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.model.Samples;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 2 and 3 (PlcFile, AWLFile) and the parsing rules of the three export formats.
 */
public class PlcFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void setUp() throws Exception {
		// Clears the state PlcFile keeps between instances, so each test loads its files as if for
		// the first time.
		PlcFile.clearPlcFile();
		dir = tmp.newFolder("plc");
		Samples.copy(dir, Samples.AWL, Samples.SDF, Samples.XLSX);
	}

	/**
	 * The precision and analogOnEvenAddress flags are passed straight to PlcFile; addresses depend
	 * on them, as awlAddressesFollowDeclarationOrder shows.
	 */
	private IPlcFile load(String name, DataPrecision precision, boolean analogOnEvenAddress) {
		return new PlcFile(new File(dir, name).getPath(), precision, analogOnEvenAddress);
	}

	private static Map<String, IPlcData> byName(IPlcFile file) {
		Map<String, IPlcData> map = new HashMap<>();
		for (IPlcData data : file.getPlcDataList()) {
			map.put(data.getName(), data);
		}
		return map;
	}

	/** Job 2: the header and the variables of an AWL data block */
	@Test
	public void job2PlcFileReadsAwlHeaderAndVariables() {
		IPlcFile file = load("skid.awl", DataPrecision.BYTE, false);
		assertTrue(file.isValid());
		assertEquals(IPlcFile.FileType.AWL, file.getFileType());
		assertEquals("Skid", file.getAppName());
		assertEquals("DB10", file.getDataBlock());
		assertEquals("PLC1", file.getPLCName());
		assertEquals("SKID:", file.getPrefix());
		Map<String, IPlcData> vars = byName(file);
		// The names are sorted because HashMap key order is unspecified; the prefix from the TITLE
		// line is joined to each variable name.
		assertEquals(Arrays.asList("SKID:Alarm_Ack", "SKID:Counter", "SKID:Flow", "SKID:Label", "SKID:Pump_On",
				"SKID:Speed", "SKID:Valve_Open"), vars.keySet().stream().sorted().toList());
		assertEquals(DataType.INT, vars.get("SKID:Speed").getDataType());
		assertEquals(DataType.STRING, vars.get("SKID:Label").getDataType());
		assertEquals("pump speed", vars.get("SKID:Speed").getDescription());
		assertTrue(vars.get("SKID:Pump_On").isBoolean());
		// An AWL declaration carries no access mode, so isReadOnly stays null rather than true or
		// false.
		assertNull(vars.get("SKID:Pump_On").isReadOnly());
		// The initial value written after ":=" is kept as additional information under the key
		// "value".
		assertEquals("12", vars.get("SKID:Speed").getAdditionnalInformationValue("value"));
	}

	/** Job 3: AWLFile main prints every variable with its address and the endianness */
	@Test
	public void job3AwlMainPrintsAddressesAndEndianness() throws Exception {
		String out = Samples.captureOut(() -> AWLFile.main(new String[] { new File(dir, "skid.awl").getPath() }));
		assertTrue(out, out.contains("prefix= SKID:"));
		assertTrue(out, out.contains("Name : SKID:Valve_Open"));
		// Valve_Open is bit 1 of byte 0: bit address 1, byte start 0, bit position 1.
		assertTrue(out, out.contains("getAddressBit=1\ngetStartAdressBit=0\ngetBitPosition=1"));
		assertTrue(out, out.contains("Is Big Endian =true"));
	}

	/** Booleans share a byte, analog values start on the next byte, or on an even one */
	@Test
	public void awlAddressesFollowDeclarationOrder() {
		String[] names = { "SKID:Pump_On", "SKID:Valve_Open", "SKID:Speed", "SKID:Alarm_Ack", "SKID:Flow",
				"SKID:Counter", "SKID:Label" };
		// Packed: the two Bools sit at bits 0 and 1, and Speed starts on the next byte (8) and
		// runs 16 bits. That puts Alarm_Ack at 24, so Flow starts at byte 4 (32), Counter at 64
		// and Label at 96.
		int[] packed = { 0, 1, 8, 24, 32, 64, 96 };
		// Even: Speed moves up to byte 2 (16), Alarm_Ack follows at 32, and Flow goes to the next
		// even byte 6 (48). Counter then starts at 80 and Label at 112.
		int[] even = { 0, 1, 16, 32, 48, 80, 112 };
		Map<String, IPlcData> bytes = byName(load("skid.awl", DataPrecision.BYTE, false));
		// The same file is loaded twice, so the saved state is cleared to keep the second load
		// from reusing the first.
		PlcFile.clearPlcFile();
		Map<String, IPlcData> evenBytes = byName(load("skid.awl", DataPrecision.BYTE, true));
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], packed[i], bytes.get(names[i]).getAddressBit());
			assertEquals(names[i], even[i], evenBytes.get(names[i]).getAddressBit());
		}
		assertEquals(0, bytes.get("SKID:Valve_Open").getStartAdressBit());
		assertEquals(1, bytes.get("SKID:Valve_Open").getBitPosition());
	}

	/** SDF and XLSX files give their own addresses, PLC name and prefix */
	@Test
	public void symbolFilesGiveAddressesAndFlags() throws Exception {
		IPlcFile sdf = load("skid.sdf", DataPrecision.BYTE, false);
		assertEquals("PLC1", sdf.getPLCName());
		// An SDF file gives no separate app name, so the PLC name is used for it.
		assertEquals("PLC1", sdf.getAppName());
		assertEquals("SKID:", sdf.getPrefix());
		Map<String, IPlcData> vars = byName(sdf);
		assertEquals(5, vars.size());
		assertEquals(Boolean.FALSE, vars.get("SKID:Motor_Run").isReadOnly());
		assertEquals(Boolean.TRUE, vars.get("SKID:Motor_Fault").isReadOnly());
		// Motor_Fault is bit 1 of byte 0.
		assertEquals(1, vars.get("SKID:Motor_Fault").getAddressBit());
		assertEquals(1, vars.get("SKID:Motor_Fault").getBitPosition());
		// SKID:Level starts at byte 2, that is bit 16.
		assertEquals(16, vars.get("SKID:Level").getAddressBit());
		assertEquals(DataType.REAL, vars.get("SKID:Setpoint").getDataType());
		assertEquals(Boolean.FALSE, vars.get("SKID:Setpoint").isReadOnly());
		// a boolean memento is read-only
		assertEquals(Boolean.TRUE, vars.get("SKID:Heater_On").isReadOnly());
		assertEquals(IPlcData.MemoryArea.MEMENTO, vars.get("SKID:Heater_On").getMemoryArea());

		byte[] xlsxBytes = Files.readAllBytes(new File(dir, "skid.xlsx").toPath());
		IPlcFile xlsx = load("skid.xlsx", DataPrecision.BYTE, false);
		// Reading the workbook must leave the file's bytes unchanged.
		assertArrayEquals("loading leaves the file as it was", xlsxBytes, Files.readAllBytes(new File(dir, "skid.xlsx").toPath()));
		assertEquals("PLC1", xlsx.getPLCName());
		assertEquals("Tank_", xlsx.getPrefix());
		vars = byName(xlsx);
		assertEquals(4, vars.size());
		// Tank_Drain is byte 1, bit 1: 8 + 1 = 9.
		assertEquals(9, vars.get("Tank_Drain").getAddressBit());
		// Tank_Level starts at byte 10, that is bit 80.
		assertEquals(80, vars.get("Tank_Level").getAddressBit());
		assertEquals(DataType.INT, vars.get("Tank_Level").getDataType());
		assertEquals(IPlcData.MemoryArea.INPUT_MEMORY_IMAGE, vars.get("Tank_Level").getMemoryArea());
		assertEquals("tank temperature", vars.get("Tank_Temp").getDescription());
	}

	/** A declaration without ';' or ':' is skipped, the rest of the file loads */
	@Test
	public void malformedAwlLinesAreSkipped() throws Exception {
		File awl = new File(dir, "bad.awl");
		List<String> lines = Arrays.asList("DATA_BLOCK \"DB2\"", "TITLE = Bad, PLC2, B:", "   STRUCT ",
				"      First : Bool;", "      Broken : Int", "      NoType;", "      Init : Int := 5;",
				"   END_STRUCT;", "BEGIN", "END_DATA_BLOCK");
		Files.write(awl.toPath(), lines, StandardCharsets.UTF_8);
		IPlcFile file = new PlcFile(awl.getPath(), DataPrecision.BYTE, false);
		assertTrue(file.isValid());
		Map<String, IPlcData> vars = byName(file);
		assertEquals(2, vars.size());
		assertEquals(DataType.INT, vars.get("B:Init").getDataType());
		// First takes bit 0, so Init starts on the next byte, bit 8.
		assertEquals(8, vars.get("B:Init").getAddressBit());
		// A missing file gives an invalid PlcFile rather than an exception.
		assertFalse(load("missing.awl", DataPrecision.BYTE, false).isValid());
	}

	/** Only a nested STRUCT names its variables, whether or not the block's STRUCT line ends in a blank */
	@Test
	public void nestedStructureNamesItsVariables() throws Exception {
		File awl = new File(dir, "nested.awl");
		// The block's own STRUCT line has no trailing blank here, unlike the Motor line.
		Files.write(awl.toPath(), Arrays.asList("DATA_BLOCK \"DB4\"", "TITLE = Nest, PLC4, N:", "STRUCT",
				"   Run : Bool;", "   Motor : STRUCT ", "      Speed : Int;", "   END_STRUCT;", "   Done : Bool;",
				"END_STRUCT;", "BEGIN", "END_DATA_BLOCK"), StandardCharsets.UTF_8);
		Map<String, IPlcData> vars = byName(new PlcFile(awl.getPath(), DataPrecision.BYTE, false));
		assertEquals(3, vars.size());
		// Only Speed, declared inside Motor's STRUCT, records the structure name; the top-level
		// Run and Done get none.
		assertEquals("Motor", vars.get("N:Speed").getAdditionnalInformationValue("StructureName"));
		assertNull(vars.get("N:Run").getAdditionnalInformationValue("StructureName"));
		assertNull(vars.get("N:Done").getAdditionnalInformationValue("StructureName"));
	}
}
