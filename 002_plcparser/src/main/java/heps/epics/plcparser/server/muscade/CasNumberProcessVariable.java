/*
 * Backs a numeric Channel Access PV of record type ao with a Muscade parameter. The record's DOL
 * field names that parameter, or the PV name when DOL is unset. The PV's data type picks the
 * Muscade parameter kind in MuscadeUtil.
 */
package heps.epics.plcparser.server.muscade;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.ca.server.pv.AbstractCasNumberProcessVariable;

public class CasNumberProcessVariable extends AbstractCasNumberProcessVariable {
	
	public CasNumberProcessVariable(String name, DataType dataType, boolean isEnumType) {
		super(name, FieldEnumeration.RecordType.ao, dataType, isEnumType);
	}
	

	private String getMuscadeParamName() {
		Object wantedMuscadeParamValue = this.getFieldValue("DOL");
		return (wantedMuscadeParamValue != null) ? wantedMuscadeParamValue.toString() : this.getName();  
	}
	

	@Override
	public Number readValue() throws CafeException {
		Number number = null;
		Object value = MuscadeUtil.readParameter(getMuscadeParamName(), this.getDataType());
        // Any non-numeric result becomes Integer 0, including null from a failed read or an
        // unmapped data type.
        if (value instanceof Number) {
        	number = (Number) value;
        } else {
        	number = Integer.valueOf(0);
        }
        return number;
	}

	@Override
	public void writeValue(Number value) throws CafeException {
		// The local value changes before the remote write, and it keeps the new value even when
		// MuscadeUtil writes nothing because of an IO error or an unmapped type.
		setValue(value);
		MuscadeUtil.writeParameter(getMuscadeParamName(), this.getDataType(), value);
	}

	
	
}
