/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library's data
 * types, written from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

import java.util.Locale;

/**
 * Data types of PLC variables and EPICS device supports.<br>
 * The first constants keep the order of the EPICS modbus data type codes (0 = UINT16 ... 10 =
 * FLOAT64_BE): the ordinal is written in the modbus configuration and read back.
 */
public enum DataType implements IFieldEnumeration {
	UINT16(16, Kind.INTEGER), INT16SM(16, Kind.INTEGER), BCD_UNSIGNED(16, Kind.INTEGER), BCD_SIGNED(16, Kind.INTEGER),
	INT16(16, Kind.INTEGER), INT32_LE(32, Kind.INTEGER), INT32_BE(32, Kind.INTEGER), FLOAT32_LE(32, Kind.REAL),
	FLOAT32_BE(32, Kind.REAL), FLOAT64_LE(64, Kind.REAL), FLOAT64_BE(64, Kind.REAL),
	MODBUS_DATA(1, Kind.BOOLEAN), BOOL(1, Kind.BOOLEAN),
	BYTE(8, Kind.INTEGER), INT8(8, Kind.INTEGER), UINT8(8, Kind.INTEGER), UNSIGN8(8, Kind.INTEGER),
	INT(16, Kind.INTEGER), WORD(16, Kind.INTEGER), SHORT(16, Kind.INTEGER), UNSIGN16(16, Kind.INTEGER), TIMER(16, Kind.INTEGER),
	DINT(32, Kind.INTEGER), DWORD(32, Kind.INTEGER), LONG(32, Kind.INTEGER), INT32(32, Kind.INTEGER), UINT32(32, Kind.INTEGER),
	REAL(32, Kind.REAL), REAL32(32, Kind.REAL), FLOAT(32, Kind.REAL), FLOAT32(32, Kind.REAL),
	FLOAT64(64, Kind.REAL), DOUBLE(64, Kind.REAL),
	CHAR(8, Kind.TEXT), STRING(40 * 8, Kind.TEXT), TIME(32, Kind.TEXT), DATE(16, Kind.TEXT), DATE_AND_TIME(64, Kind.TEXT),
	NONE(0, Kind.TEXT);

	private enum Kind {
		BOOLEAN, INTEGER, REAL, TEXT
	}

	/**
	 * Memory unit used to count addresses; the size is given in bits
	 */
	public enum DataPrecision {
		BYTE(8), WORD(16);

		private final int size;

		private DataPrecision(int size) {
			this.size = size;
		}

		public int getSize() {
			return size;
		}
	}

	private final int sizeInBit;
	private final Kind kind;

	private DataType(int sizeInBit, Kind kind) {
		this.sizeInBit = sizeInBit;
		this.kind = kind;
	}

	public int getMemorySizeInBit() {
		return sizeInBit;
	}

	/**
	 * @return the S7 size letter: X bit, B byte, W word, D double word
	 */
	public String getMemorySizeAsString() {
		return sizeInBit <= 1 ? "X" : sizeInBit <= 8 ? "B" : sizeInBit <= 16 ? "W" : "D";
	}

	public boolean isBoolean() {
		return kind == Kind.BOOLEAN;
	}

	public boolean isNumber() {
		return kind == Kind.INTEGER || kind == Kind.REAL;
	}

	public boolean isReal() {
		return kind == Kind.REAL;
	}

	/**
	 * @return the big or little endian variant of a _LE / _BE type, the type itself otherwise
	 */
	public DataType getDataTypeForBigEndian(boolean bigEndian) {
		String name = name();
		if (name.endsWith("_LE") || name.endsWith("_BE")) {
			return valueOf(name.substring(0, name.length() - 2) + (bigEndian ? "BE" : "LE"));
		}
		return this;
	}

	/**
	 * Converts a size in bits into a number of memory units, e.g. 112 bits give 14 bytes
	 */
	public static int getMemorySize(int sizeInBit, DataPrecision precision) {
		return sizeInBit / precision.getSize();
	}

	/**
	 * Parses a PLC type name (BOOL, INT, REAL ...), a length such as STRING[20] left out; null or
	 * blank text gives null
	 * @throws CafeException for an unknown type name
	 */
	public static DataType parseValue(String value) throws CafeException {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			return valueOf(value.trim().replaceFirst("\\s*\\[\\d*\\]$", "").toUpperCase(Locale.ROOT).replace(' ', '_'));
		} catch (IllegalArgumentException e) {
			throw new CafeException("Unknown data type " + value, e);
		}
	}

	/**
	 * Strips the size letters that start an S7 address, e.g. "W10" gives "10"
	 */
	public static String removeTypeFromAddress(String address) {
		return address != null ? address.trim().replaceFirst("^[%A-Za-z]+", "") : null;
	}

	/**
	 * Finds the data type written at the end of an INP/OUT address, e.g. "@PLC/12 T=SHORT",
	 * "@asyn(PORT,0,1000)INT16" or "@PLC DB1.DBW 4 INT16"; null when none is found
	 */
	public static DataType extractTypeFromAddress(String address) {
		if (address != null) {
			String[] tokens = address.trim().split("[\\s)=]+");
			for (int i = tokens.length - 1; i >= 0; i--) {
				for (DataType type : values()) {
					if (type != NONE && type.name().equals(tokens[i])) {
						return type;
					}
				}
			}
		}
		return null;
	}
}
