/*
 * Small replacement for the VisualDCT db parser (not the real library), written from the
 * project's callers: the records of a parsed db file.
 */
package com.cosylab.vdct.db;

import java.util.Vector;

/**
 * The content of an EPICS db file, as filled by {@link DBResolver}.
 */
public class DBData {

	final Vector<DBRecordData> records = new Vector<>();

	/** @return the {@link DBRecordData} in file order (raw Vector, as in VisualDCT) */
	@SuppressWarnings("rawtypes")
	public Vector getRecordsV() {
		return records;
	}
}
