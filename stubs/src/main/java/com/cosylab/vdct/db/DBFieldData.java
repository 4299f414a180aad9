/*
 * Small replacement for the VisualDCT db parser (not the real library), written from the
 * project's callers: one field(NAME, "value") of a record.
 */
package com.cosylab.vdct.db;

/**
 * A field of a record read from an EPICS db file.
 */
public class DBFieldData {

	private final String name;
	String value;

	DBFieldData(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** @return the field name, for example "DTYP" */
	public String getName() {
		return name;
	}

	/** @return the field value, without quotes and with escapes resolved */
	public String getValue() {
		return value;
	}
}
