/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.ioc;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IAdressableData;
import heps.epics.ca.interfaces.IFieldEnumeration;
import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An EPICS record: type, fields (in their order), address in INP (inputs) or OUT (outputs)
 */
public class Record extends AbstractAdressableData implements IRecord {

	/**
	 * Longest description an EPICS DESC field holds
	 */
	private static final int DESC_MAX_LENGTH = 40;

	/**
	 * Fields that the protocols write
	 */
	private static final List<String> GENERATED_FIELDS = Arrays.asList("DTYP", "INP", "OUT", "SCAN", "PINI");

	private final int index;
	private final boolean databaseRecord;
	private RecordType recordType;
	private IIocItem iocItem;
	private boolean generated = false;
	private IRecord linkedRecord = null;
	private IRecord generatedRecord = null;
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public Record(int index, String name, RecordType recordType, DataType dataType, IIocItem iocItem) {
		this(index, name, recordType, dataType, iocItem, false);
	}

	/**
	 * A record read from a db file, without IOC until {@link #setIocItem(IIocItem)}
	 */
	public Record(int index, String name, RecordType recordType) {
		this(index, name, recordType, null, null, true);
	}

	private Record(int index, String name, RecordType recordType, DataType dataType, IIocItem iocItem,
			boolean databaseRecord) {
		this.index = index;
		this.recordType = recordType;
		this.iocItem = iocItem;
		this.databaseRecord = databaseRecord;
		super.setDataType(dataType);
		setName(name);
	}

	@Override
	public void setName(String name) {
		String oldName = getName();
		if (oldName != null) {
			RECORD_MAP.remove(oldName, this);
			// the name lists of the IOC follow the rename
			if (iocItem instanceof IocItem) {
				for (List<String> names : Arrays.asList(((IocItem) iocItem).binaryRecordList, ((IocItem) iocItem).analogRecordList)) {
					names.replaceAll(recordName -> recordName.equals(oldName) ? name : recordName);
				}
			}
		}
		super.setName(name);
		if (name != null) {
			RECORD_MAP.put(name, this);
		}
	}

	/**
	 * A changed data type marks the record as changed in its IOC
	 */
	@Override
	public void setDataType(DataType dataType) {
		if (dataType != getDataType() && iocItem instanceof IocItem) {
			((IocItem) iocItem).recordChanged.add(this);
		}
		super.setDataType(dataType);
	}

	/**
	 * The full description is kept; the DESC field holds at most 40 characters of it
	 */
	@Override
	public void setDescription(String description) {
		super.setDescription(description);
		if (description == null) {
			fields.remove("DESC");
		} else {
			fields.put("DESC", isDescriptionTruncated() ? description.substring(0, DESC_MAX_LENGTH) : description);
		}
	}

	@Override
	public boolean isDescriptionTruncated() {
		return getDescription() != null && getDescription().length() > DESC_MAX_LENGTH;
	}

	@Override
	public Boolean isReadOnly() {
		return recordType != null && recordType.isInput();
	}

	@Override
	public boolean isBoolean() {
		return recordType != null ? recordType.isBinary() : super.isBoolean();
	}

	@Override
	public boolean isAddressable() {
		return !databaseRecord && super.isAddressable();
	}

	@Override
	public Object getAddress() {
		Object address = fields.get(isReadOnly() ? "INP" : "OUT");
		return address != null ? address : "";
	}

	@Override
	public void setAddress(String address) {
		setFieldValue(isReadOnly() ? "INP" : "OUT", address);
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public RecordType getRecordType() {
		return recordType;
	}

	@Override
	public void setRecordType(RecordType recordType) {
		this.recordType = recordType;
	}

	/**
	 * The value is read from the fields, else from the additional information
	 */
	@Override
	public Object getFieldValue(String fieldName) {
		Object value = fields.get(fieldName);
		return value != null ? value : getAdditionnalInformationValue(fieldName);
	}

	/**
	 * A text value of a menu field is stored as its enumeration value; a link without data type
	 * gives the record the data type written in it
	 */
	@Override
	public void setFieldValue(String fieldName, Object value) {
		Object fieldValue = value;
		IFieldEnumeration enumeration = FieldEnumeration.getEnumeration(fieldName);
		if (enumeration != null && value instanceof String && enumeration.getValueFromString((String) value) != null) {
			fieldValue = enumeration.getValueFromString((String) value);
		}
		if (getDataType() == null && value != null && ("INP".equals(fieldName) || "OUT".equals(fieldName))) {
			super.setDataType(DataType.extractTypeFromAddress(value.toString()));
		}
		// the DESC written again as it stands keeps the full description it was cut from
		if ("DESC".equals(fieldName) && value != null && !value.equals(fields.get("DESC"))) {
			super.setDescription(value.toString());
		}
		fields.put(fieldName, fieldValue);
	}

	@Override
	public void setFieldValue(String fieldName, Object value, boolean specific) {
		setFieldValue(fieldName, value);
	}

	@Override
	public Set<String> getFieldKeys() {
		return new LinkedHashSet<String>(fields.keySet());
	}

	@Override
	public void removeField(String fieldName) {
		fields.remove(fieldName);
	}

	@Override
	public void removeGeneratedFields() {
		fields.keySet().removeAll(GENERATED_FIELDS);
	}

	@Override
	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	@Override
	public boolean isDatabaseRecord() {
		return databaseRecord;
	}

	@Override
	public IRecord getLinkedRecord() {
		return linkedRecord;
	}

	@Override
	public void setLinkedRecord(IRecord linkedRecord) {
		this.linkedRecord = linkedRecord;
	}

	@Override
	public IRecord getGeneratedRecord() {
		return generatedRecord;
	}

	@Override
	public void setGeneratedRecord(IRecord generatedRecord) {
		this.generatedRecord = generatedRecord;
	}

	@Override
	public void setIocItem(IIocItem iocItem) {
		this.iocItem = iocItem;
	}

	/**
	 * Orders by bit address, then by index
	 */
	@Override
	public int compareTo(IAdressableData other) {
		int result = super.compareTo(other);
		return result == 0 && other instanceof IRecord ? Integer.compare(index, ((IRecord) other).getIndex()) : result;
	}
}
