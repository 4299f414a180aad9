package heps.epics.plcparser.model.plc.data;

public class AWLData extends VariableData {

	/**
	 * Get structure name.
	 *
	 * @return name of structure from which this is the data
	 */
	public String getStructName() {
		// Returns null when no structure name was stored, which is the case for a variable at the
		// top level of a data block.
		Object additionnalInformationValue = getAdditionnalInformationValue(STRUCTURE_NAME_INFO);
		return additionnalInformationValue != null ? additionnalInformationValue.toString() : null;
	}

	public void setStructName(String structName) {
		setAdditionnalInformation(STRUCTURE_NAME_INFO, structName);
	}

	@Override
	public String toString() {
		String result = super.toString();
		// Appends to the parent's output, so the structure name comes after the value and the
		// memory area.
		result = result.concat("Structure : " + this.getStructName() + "\n");
		return result;
	}

}
