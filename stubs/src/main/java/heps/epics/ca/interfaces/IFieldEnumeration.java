/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

import java.util.Arrays;
import java.util.List;

/**
 * Enumerated value of an EPICS field or of a configuration parameter
 */
public interface IFieldEnumeration {

	/**
	 * Internal fields of a record: kept with the record but never written to a db file
	 */
	public static final List<String> SPECIFIC_FIELDS = Arrays.asList("File", "ModbusType", "MemoryArea", "value",
			"Prefix", "StructureName", "PortNumber");

	/**
	 * @return every value of the enumeration
	 */
	public default IFieldEnumeration[] getValues() {
		return getClass().getEnumConstants();
	}

	public default int getOrdinal() {
		return ((Enum<?>) this).ordinal();
	}

	public default IFieldEnumeration getValueFromString(String stringValue) {
		return parseValueFromString(this, stringValue);
	}

	/**
	 * @return the value of the example's enumeration whose name or text is the given text, null if none
	 */
	public static IFieldEnumeration parseValueFromString(IFieldEnumeration example, String stringValue) {
		if (example != null && stringValue != null) {
			String text = stringValue.trim();
			for (IFieldEnumeration value : example.getValues()) {
				if (value.toString().equalsIgnoreCase(text) || ((Enum<?>) value).name().equalsIgnoreCase(text)) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * @return the value of the example's enumeration at the given ordinal, null if the text is not one
	 */
	public static IFieldEnumeration parseValueFromOrdinal(IFieldEnumeration example, String ordinal) {
		try {
			return example.getValues()[Integer.parseInt(ordinal.trim())];
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static boolean isSpecificField(String fieldName) {
		return fieldName != null && SPECIFIC_FIELDS.contains(fieldName);
	}
}
