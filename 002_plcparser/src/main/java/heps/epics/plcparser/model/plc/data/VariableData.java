/*
 * Adds a string value to the inherited PLC data, kept in the additional-information entries under
 * VALUE_INFO and read back as text.
 */
package heps.epics.plcparser.model.plc.data;

import heps.epics.plcparser.interfaces.AbstractPlcData;

public class VariableData extends AbstractPlcData {

	/**
	 * Get value. Can be null.
	 *
	 * @return value of the data
	 */
	public String getValue() {
		Object value = getAdditionnalInformationValue(VALUE_INFO);
		return value != null ? value.toString() : null;
	}

	/**
	 * Set value.
	 *
	 * @param value to assign
	 */
	public void setValue(String value) {
		setAdditionnalInformation(VALUE_INFO, value);
	}

	@Override
	public String toString() {
		String result = super.toString();
		result = result.concat("Value : " + this.getValue() + "\n");
		result = result.concat("MemoryArea : " + this.getMemoryArea() + "\n");
		return result;
	}

	/**
	 * Registers the VALUE_INFO entry with null after the parent's entries, so getValue returns
	 * null until a value is set.
	 */
	protected void initAdditionnalInformations() {
		super.initAdditionnalInformations();
		setAdditionnalInformation(VALUE_INFO, null);
	}

    /**
     * Looks up any additional-information entry by its key, not only the value.
     */
    public Object getFieldValue(String field) {
        return getAdditionnalInformationValue(field);
    }
}
