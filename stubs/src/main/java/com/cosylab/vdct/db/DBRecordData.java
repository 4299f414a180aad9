/*
 * Small replacement for the VisualDCT db parser (not the real library), written from the
 * project's callers: one record(type, "name") { ... } of a db file.
 */
package com.cosylab.vdct.db;

import java.util.Vector;

/**
 * A record read from an EPICS db file, with its fields in file order.
 */
public class DBRecordData {

	private final String name;
	private final String recordType;
	private final Vector<DBFieldData> fields = new Vector<>();

	DBRecordData(String name, String recordType) {
		this.name = name;
		this.recordType = recordType;
	}

	/** Adds a field; a field already present keeps its place and takes the new value. */
	void setField(String fieldName, String value) {
		for (DBFieldData field : fields) {
			if (field.getName().equals(fieldName)) {
				field.value = value;
				return;
			}
		}
		fields.add(new DBFieldData(fieldName, value));
	}

	/** @return the record name */
	public String getName() {
		return name;
	}

	/** @return the record type, for example "ai" */
	public String getRecord_type() {
		return recordType;
	}

	/** @return the {@link DBFieldData} of the record in file order (raw Vector, as in VisualDCT) */
	@SuppressWarnings("rawtypes")
	public Vector getFieldsV() {
		return fields;
	}
}
