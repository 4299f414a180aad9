/*
 * Checks the static rules of Utils, DataType and FileUtil on small inputs: the shared name prefix,
 * the bit addresses given to a list of records, the mapping of type names and address strings to
 * DataType, and the rotation of backup files in a temporary folder.
 */
package heps.epics.plcparser.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.DataType.DataPrecision;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;
import heps.epics.ca.ioc.Record;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on: prefix, address layout of records, data types.
 */
public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commonPrefixOfNames() {
		// Every name starts with SKID: but they differ after it, so that is the prefix; names with
		// nothing in common give an empty string.
		assertEquals("SKID:", Utils.calculatePrefix(Arrays.asList("SKID:Pump", "SKID:Speed", "SKID:SpeedR")));
		assertEquals("", Utils.calculatePrefix(Arrays.asList("SKID:Pump", "Tank_Level")));
		// the prefix is always shorter than a name
		assertEquals("SKID", Utils.calculatePrefix(Arrays.asList("SKID:")));
		// A null name in the list yields an empty prefix.
		assertEquals("", Utils.calculatePrefix(Arrays.asList("SKID:Pump", null)));
	}

	/** Records get word-packed addresses in order; records read from a db file keep theirs */
	@Test
	public void recordsAreLaidOutInWords() {
		IRecord b1 = new Record(0, "UtilsTest:B1", RecordType.bo, DataType.BOOL, null);
		IRecord b2 = new Record(1, "UtilsTest:B2", RecordType.bi, DataType.BOOL, null);
		IRecord real = new Record(2, "UtilsTest:Real", RecordType.ao, DataType.FLOAT32_BE, null);
		IRecord b3 = new Record(3, "UtilsTest:B3", RecordType.bo, DataType.BOOL, null);
		IRecord fromDb = new Record(4, "UtilsTest:Db", RecordType.ai);
		fromDb.setFieldValue("INP", "@asyn(P,0,1000)INT16");
		List<IRecord> records = Arrays.asList(b1, b2, real, b3, fromDb);
		// Each expected row is address bit, start address bit and bit position: B1 and B2 share
		// the word at 0 with positions 0 and 1, the float then starts at bit 32, and B3 at bit 64.
		Utils.updateAddress(records, DataPrecision.WORD, true);
		int[][] expected = { { 0, 0, 0 }, { 1, 0, 1 }, { 32, 32, 0 }, { 64, 64, 0 }, { 0, 0, 0 } };
		for (int i = 0; i < expected.length; i++) {
			IRecord rec = new IRecord[] { b1, b2, real, b3, fromDb }[i];
			assertEquals(rec.getName(), expected[i][0], rec.getAddressBit());
			assertEquals(rec.getName(), expected[i][1], rec.getStartAdressBit());
			assertEquals(rec.getName(), expected[i][2], rec.getBitPosition());
		}
		// The record read from a db file keeps zeros, and its data type becomes INT16, the type
		// written at the end of its INP.
		assertEquals(DataType.INT16, fromDb.getDataType());
	}

	/** PLC type names, the modbus type codes and the types written in addresses */
	@Test
	public void dataTypesOfPlcFilesAndAddresses() throws Exception {
		List<String> modbusCodes = Arrays.asList("UINT16", "INT16SM", "BCD_UNSIGNED", "BCD_SIGNED", "INT16", "INT32_LE",
				"INT32_BE", "FLOAT32_LE", "FLOAT32_BE", "FLOAT64_LE", "FLOAT64_BE");
		// The first eleven constants follow the modbus code order, and getOrdinal gives that
		// position, so INT16 is 4.
		for (int code = 0; code < modbusCodes.size(); code++) {
			assertEquals(modbusCodes.get(code), DataType.values()[code].name());
			assertEquals(code, DataType.valueOf(modbusCodes.get(code)).getOrdinal());
		}
		// Parsing ignores case and surrounding spaces, and String[20] maps to STRING whatever its
		// length.
		assertEquals(DataType.BOOL, DataType.parseValue("Bool"));
		assertEquals(DataType.DINT, DataType.parseValue(" DInt "));
		assertEquals(DataType.STRING, DataType.parseValue("String[20]"));
		assertEquals(DataType.DATE_AND_TIME, DataType.parseValue("Date_And_Time"));
		try {
			DataType.parseValue("Struct");
			fail("unknown type");
		} catch (CafeException e) {
			// expected
		}
		// The type is found after T=, after the closing bracket, or as the last word; an address
		// with none of these gives null.
		assertEquals(DataType.SHORT, DataType.extractTypeFromAddress("@PLC1/2 T=SHORT"));
		assertEquals(DataType.MODBUS_DATA, DataType.extractTypeFromAddress("@asynMask(P_AS_WRITE_0_0,1,0x1,1)MODBUS_DATA"));
		assertEquals(DataType.FLOAT, DataType.extractTypeFromAddress("@PLC1 Skid.DBD4 FLOAT"));
		assertNull(DataType.extractTypeFromAddress("@PLC1/14 L=40"));
		assertEquals("10", DataType.removeTypeFromAddress("W10"));
		// 14 is 112 / 8.
		assertEquals(14, DataType.getMemorySize(112, DataPrecision.BYTE));
		assertEquals(DataType.FLOAT32_LE, DataType.FLOAT32_BE.getDataTypeForBigEndian(false));
	}

	/** Once eleven backups are there, each new one takes the place of the oldest */
	@Test
	public void backupsRotateOverTheOldest() throws Exception {
		File db = tmp.newFile("a.db");
		File backups = tmp.newFolder("backups");
		// Eleven backups, 0 to 10, with backup_4 far the oldest: the first call reuses backup_4,
		// after which backup_0, dated 100000, is the oldest and is reused next.
		for (int i = 0; i <= 10; i++) {
			new File(backups, "backup_" + i + "_a.db").createNewFile();
			new File(backups, "backup_" + i + "_a.db").setLastModified(i == 4 ? 1000 : 100000 + i * 1000);
		}
		assertEquals(new File(backups, "backup_4_a.db").getPath(), FileUtil.generateBackup(db));
		assertEquals(new File(backups, "backup_0_a.db").getPath(), FileUtil.generateBackup(db));
	}
}
