/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

import heps.epics.ca.ioc.FieldEnumeration.RecordType;

/**
 * A process variable made from a record
 */
public interface ICafeProcessVariable<T> {

	public String getName();

	public RecordType getRecordType();

	public DataType getDataType();

	public Object getFieldValue(String fieldName);
}
