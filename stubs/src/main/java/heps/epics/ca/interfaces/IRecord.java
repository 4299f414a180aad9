/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

import heps.epics.ca.ioc.FieldEnumeration.RecordType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An EPICS record built from PLC data or loaded from a db file
 */
public interface IRecord extends ISimpleRecord, IAdressableData {

	/**
	 * Every record created, by name
	 */
	public static final Map<String, IRecord> RECORD_MAP = new ConcurrentHashMap<String, IRecord>();

	/**
	 * @return the INP field of an input record, the OUT field of an output record
	 */
	public Object getAddress();

	public void setAddress(String address);

	public int getIndex();

	public void setRecordType(RecordType recordType);

	public void setFieldValue(String fieldName, Object value);

	/**
	 * @param specific true for an internal field that is never written to a db file
	 */
	public void setFieldValue(String fieldName, Object value, boolean specific);

	public void removeField(String fieldName);

	/**
	 * Removes the fields that a protocol generates, so that it can generate them again
	 */
	public void removeGeneratedFields();

	public boolean isGenerated();

	public boolean isDatabaseRecord();

	public boolean isDescriptionTruncated();

	public IRecord getLinkedRecord();

	public void setLinkedRecord(IRecord linkedRecord);

	public IRecord getGeneratedRecord();

	public void setGeneratedRecord(IRecord generatedRecord);

	public void setIocItem(IIocItem iocItem);
}
