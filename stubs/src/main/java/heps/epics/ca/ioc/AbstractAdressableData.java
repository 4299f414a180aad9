/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.ioc;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IAdressableData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of PLC data and records: name, data type, description, bit address and additional
 * information
 */
public abstract class AbstractAdressableData implements IAdressableData {

	private String name = null;
	private DataType dataType = null;
	private String description = null;
	private Boolean readOnly = null;
	private int addressBit = 0;
	private int startAdressBit = 0;
	private int bitPosition = 0;
	private final Map<String, Object> additionnalInformations = new LinkedHashMap<String, Object>();

	protected AbstractAdressableData() {
		initAdditionnalInformations();
	}

	/**
	 * Registers the keys of the additional information, called by the constructor
	 */
	protected void initAdditionnalInformations() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean isBoolean() {
		return dataType != null && dataType.isBoolean();
	}

	@Override
	public boolean isAddressable() {
		return dataType != null;
	}

	@Override
	public int getAddressBit() {
		return addressBit;
	}

	@Override
	public void setAddressBit(int addressBit) {
		this.addressBit = addressBit;
	}

	@Override
	public int getStartAdressBit() {
		return startAdressBit;
	}

	@Override
	public void setStartAdressBit(int startAdressBit) {
		this.startAdressBit = startAdressBit;
	}

	@Override
	public int getBitPosition() {
		return bitPosition;
	}

	@Override
	public void setBitPosition(int bitPosition) {
		this.bitPosition = bitPosition;
	}

	@Override
	public Map<String, Object> getAdditionnalInformations() {
		return additionnalInformations;
	}

	@Override
	public Object getAdditionnalInformationValue(String key) {
		return additionnalInformations.get(key);
	}

	@Override
	public void setAdditionnalInformation(String key, Object value) {
		additionnalInformations.put(key, value);
	}

	/**
	 * Orders by bit address; equal addresses keep their order in a stable sort
	 */
	@Override
	public int compareTo(IAdressableData other) {
		return Integer.compare(getAddressBit(), other.getAddressBit());
	}

	@Override
	public String toString() {
		return "Name : " + getName() + "\n" + "Data type : " + getDataType() + "\n" + "Description : " + getDescription()
				+ "\n" + "Address bit : " + getAddressBit() + "\n";
	}
}
