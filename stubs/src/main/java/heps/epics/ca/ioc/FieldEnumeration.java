/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.ioc;

import heps.epics.ca.interfaces.IFieldEnumeration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * EPICS record types, menu fields and field descriptions
 */
public final class FieldEnumeration {

	/**
	 * EPICS record types; the name is the one written in a db file
	 */
	public enum RecordType implements IFieldEnumeration {
		ai, ao, bi, bo, stringin, stringout;

		/**
		 * @param recordType the record type read from a db file
		 * @param addressField "INP", "OUT" or null: the link field of the record
		 * @return the record type; another type becomes an analog input or output after its link
		 */
		public static RecordType parseStringValue(String recordType, String addressField) {
			String type = recordType != null ? recordType.trim() : "";
			for (RecordType value : values()) {
				if (value.name().equals(type)) {
					return value;
				}
			}
			boolean output = addressField != null ? "OUT".equals(addressField) : type.endsWith("o") || type.endsWith("out");
			return output ? ao : ai;
		}

		public boolean isInput() {
			return this == ai || this == bi || this == stringin;
		}

		public boolean isBinary() {
			return this == bi || this == bo;
		}
	}

	/**
	 * EPICS device supports (DTYP field)
	 */
	public enum DTypField implements IFieldEnumeration {
		S7plc("S7plc"), S7plc_stat("S7plc stat"), s7nodave("s7nodave"), asynFloat64("asynFloat64"), asynInt32(
				"asynInt32"), asynUInt32Digital("asynUInt32Digital");

		private final String text;

		private DTypField(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * @return the device support of a DTYP text, null if unknown
		 */
		public static DTypField parseValue(String value) {
			return (DTypField) IFieldEnumeration.parseValueFromString(S7plc, value);
		}
	}

	/**
	 * EPICS SCAN menu
	 */
	public enum ScanField implements IFieldEnumeration {
		Passive("Passive"), Event("Event"), ISO_Intr("I/O Intr"), p10_second("10 second"), p5_second("5 second"), p2_second(
				"2 second"), p1_second("1 second"), p_5_second(".5 second"), p_2_second(".2 second"), p_1_second(".1 second");

		private final String text;

		private ScanField(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * EPICS alarm severity menu
	 */
	public enum AlarmSeverityField implements IFieldEnumeration {
		NO_ALARM, MINOR, MAJOR, INVALID
	}

	/**
	 * EPICS yes / no menu (PINI)
	 */
	public enum YesNoValue implements IFieldEnumeration {
		NO, YES
	}

	private static final String COMMON = "C", BINARY = "B", ANALOG = "A";

	/**
	 * name, kind of record it belongs to, description
	 */
	private static final String[][] FIELDS = { { "DESC", COMMON, "Descriptor" }, { "SCAN", COMMON, "Scan mechanism" },
			{ "PINI", COMMON, "Process at initialization" }, { "DTYP", COMMON, "Device type" },
			{ "PHAS", COMMON, "Scan phase" }, { "EVNT", COMMON, "Event number" }, { "PRIO", COMMON, "Scheduling priority" },
			{ "FLNK", COMMON, "Forward process link" }, { "DISV", COMMON, "Disable value" },
			{ "SDIS", COMMON, "Scanning disable link" }, { "DOL", COMMON, "Desired output location" },
			{ "OMSL", COMMON, "Output mode select" }, { "TSE", COMMON, "Time stamp event" },
			{ "ZNAM", BINARY, "Zero name" }, { "ONAM", BINARY, "One name" }, { "ZSV", BINARY, "Zero error severity" },
			{ "OSV", BINARY, "One error severity" }, { "COSV", BINARY, "Change of state severity" },
			{ "HIGH", BINARY, "Seconds to hold high" }, { "MASK", BINARY, "Hardware mask" },
			{ "EGU", ANALOG, "Engineering units" }, { "PREC", ANALOG, "Display precision" },
			{ "HOPR", ANALOG, "High operating range" }, { "LOPR", ANALOG, "Low operating range" },
			{ "HIHI", ANALOG, "Hihi alarm limit" }, { "HIGH", ANALOG, "High alarm limit" },
			{ "LOW", ANALOG, "Low alarm limit" }, { "LOLO", ANALOG, "Lolo alarm limit" },
			{ "HHSV", ANALOG, "Hihi severity" }, { "HSV", ANALOG, "High severity" }, { "LSV", ANALOG, "Low severity" },
			{ "LLSV", ANALOG, "Lolo severity" }, { "HYST", ANALOG, "Alarm deadband" },
			{ "ADEL", ANALOG, "Archive deadband" }, { "MDEL", ANALOG, "Monitor deadband" },
			{ "LINR", ANALOG, "Linearization" }, { "ESLO", ANALOG, "Raw to EGU slope" },
			{ "EOFF", ANALOG, "Raw to EGU offset" }, { "ASLO", ANALOG, "Adjustment slope" },
			{ "AOFF", ANALOG, "Adjustment offset" }, { "SMOO", ANALOG, "Smoothing factor" },
			{ "DRVH", ANALOG, "Drive high limit" }, { "DRVL", ANALOG, "Drive low limit" },
			{ "OROC", ANALOG, "Output rate of change" } };

	private static final Map<String, IFieldEnumeration> ENUMERATIONS = new LinkedHashMap<String, IFieldEnumeration>();
	static {
		ENUMERATIONS.put("SCAN", ScanField.Passive);
		ENUMERATIONS.put("PINI", YesNoValue.NO);
		ENUMERATIONS.put("DTYP", DTypField.S7plc);
		for (String severity : new String[] { "ZSV", "OSV", "COSV", "HHSV", "HSV", "LSV", "LLSV" }) {
			ENUMERATIONS.put(severity, AlarmSeverityField.NO_ALARM);
		}
	}

	private FieldEnumeration() {
	}

	/**
	 * @return the description of an EPICS field, the field name if it is not known
	 */
	public static String getFieldDescription(String fieldName) {
		for (String[] field : FIELDS) {
			if (field[0].equals(fieldName)) {
				return field[2];
			}
		}
		return fieldName;
	}

	/**
	 * @return the EPICS fields of binary (bi/bo) or analog (ai/ao) records
	 */
	public static String[] getEpicsFields(boolean binary) {
		List<String> fields = new ArrayList<String>();
		for (String[] field : FIELDS) {
			if (field[1] == COMMON || field[1] == (binary ? BINARY : ANALOG)) {
				fields.add(field[0]);
			}
		}
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * @return a value of the enumeration of a menu field, null for a free text field
	 */
	public static IFieldEnumeration getEnumeration(String fieldName) {
		return fieldName != null ? ENUMERATIONS.get(fieldName.toUpperCase()) : null;
	}
}
