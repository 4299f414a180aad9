/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

import java.util.Map;

/**
 * Data placed at a bit address of a PLC memory
 */
public interface IAdressableData extends Comparable<IAdressableData> {

	/**
	 * Single bit masks, MASKLIST[n] selects bit n of a word
	 */
	public static final String[] MASKLIST = { "0x1", "0x2", "0x4", "0x8", "0x10", "0x20", "0x40", "0x80", "0x100",
			"0x200", "0x400", "0x800", "0x1000", "0x2000", "0x4000", "0x8000" };

	public String getName();

	public void setName(String name);

	public DataType getDataType();

	public void setDataType(DataType dataType);

	public String getDescription();

	public void setDescription(String description);

	/**
	 * @return true, false, or null when not known
	 */
	public Boolean isReadOnly();

	public boolean isBoolean();

	public boolean isAddressable();

	public int getAddressBit();

	public void setAddressBit(int addressBit);

	public int getStartAdressBit();

	public void setStartAdressBit(int startAdressBit);

	public int getBitPosition();

	public void setBitPosition(int bitPosition);

	public Map<String, Object> getAdditionnalInformations();

	public Object getAdditionnalInformationValue(String key);

	public void setAdditionnalInformation(String key, Object value);
}
