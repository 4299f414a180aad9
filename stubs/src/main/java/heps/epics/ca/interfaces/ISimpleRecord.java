/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

import heps.epics.ca.ioc.FieldEnumeration.RecordType;

import java.util.Set;

/**
 * An EPICS record as seen by an IOC: name, type and fields
 */
public interface ISimpleRecord {

	public String getName();

	public Boolean isReadOnly();

	public boolean isBoolean();

	public DataType getDataType();

	public RecordType getRecordType();

	public Object getFieldValue(String fieldName);

	public Set<String> getFieldKeys();
}
