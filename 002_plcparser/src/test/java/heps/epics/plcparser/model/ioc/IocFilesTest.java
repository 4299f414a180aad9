package heps.epics.plcparser.model.ioc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;
import heps.epics.ca.ioc.FieldEnumeration.ScanField;
import heps.epics.plcparser.model.Samples;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 4 (IocFiles) and how a db file is read into records.
 */
public class IocFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Job 4: the main prints each record of a db file, then protocol and PLC name */
	@Test
	public void job4MainPrintsRecordsOfDbFile() throws Exception {
		// Samples.copy returns the paths of the copied files in argument order, so index 0 is the
		// db file.
		String db = Samples.copy(tmp.getRoot(), Samples.DB).get(0);
		String out = Samples.captureOut(() -> IocFiles.main(new String[] { db }));
		// The output is matched literally, "\n" included, so each field must keep its own line and
		// have no blank after "=".
		assertTrue(out, out.contains("Record Name =SKID:Speed\nRecord Type Object =ao\nRecord Data Type =SHORT\n"));
		assertTrue(out, out.contains("EGU = rpm\n"));
		assertTrue(out, out.contains("Record Name =SKID:Label\nRecord Type Object =stringin\n"));
		assertTrue(out, out.contains("iocFile.protocol = "));
		assertTrue(out, out.contains("iocFile.plcnameread = "));
	}

	/** Records keep the db order, their type, fields and the data type written in the address */
	@Test
	public void dbRecordsKeepTypesFieldsAndAddresses() throws Exception {
		File db = new File(Samples.copy(tmp.getRoot(), Samples.DB).get(0));
		List<IRecord> records = new IocFiles(db.getPath()).getRecords();
		// The list keeps the order of the db file: the bo record comes first and SKID:SpeedR is
		// third.
		assertEquals(4, records.size());
		IRecord speedR = records.get(2);
		assertEquals("SKID:SpeedR", speedR.getName());
		assertEquals(RecordType.ai, speedR.getRecordType());
		assertEquals(Boolean.TRUE, speedR.isReadOnly());
		assertEquals(DataType.SHORT, speedR.getDataType());
		// The SHORT data type above is taken from the "T=SHORT" part of this address.
		assertEquals("@PLC1/2 T=SHORT", speedR.getAddress());
		assertEquals(ScanField.ISO_Intr, speedR.getFieldValue("SCAN"));
		assertEquals("pump speed, read back", speedR.getDescription());
		// "File" holds the path the db was read from, exactly as given to the constructor.
		assertEquals(db.getPath(), speedR.getFieldValue("File"));
		assertEquals(RecordType.bo, records.get(0).getRecordType());
		// A record whose data type cannot be told gives null, not a default type.
		assertNull(records.get(3).getDataType());
	}
}
