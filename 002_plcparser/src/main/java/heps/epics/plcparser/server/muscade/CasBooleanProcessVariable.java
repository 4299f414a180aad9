/*
 * Backs a Channel Access boolean PV of record type bo with a Muscade parameter, reached through
 * MuscadeUtil. The parameter name is the record's DOL field when it is set, otherwise the PV name.
 * A write stores the value locally first and then sends it to Muscade.
 */
package heps.epics.plcparser.server.muscade;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.ca.server.pv.AbstractCasBooleanProcessVariable;

public class CasBooleanProcessVariable extends AbstractCasBooleanProcessVariable {
	

	
	public CasBooleanProcessVariable(String name, boolean isEnumType) {
		super(name, FieldEnumeration.RecordType.bo, isEnumType);
	}
	


	private String getMuscadeParamName() {
		Object wantedMuscadeParamValue = this.getFieldValue("DOL");
		return (wantedMuscadeParamValue != null) ? wantedMuscadeParamValue.toString() : this.getName();  
	}
	

	public boolean readBooleanValue() throws CafeException {
		Object value = MuscadeUtil.readParameter(getMuscadeParamName(), DataType.BOOL);
		boolean boolValue = false; 
        // A failed read, or a type with no Muscade mapping, gives null here, so the value falls
        // back to false.
        if (value instanceof Boolean) {
        	boolValue = ((Boolean) value).booleanValue();
        }
        return boolValue;
	}

	public void writeBooleanValue(boolean value) throws CafeException {
		setBooleanValue(value);
		MuscadeUtil.writeParameter(getMuscadeParamName(), DataType.BOOL, value);
	}
	
}
