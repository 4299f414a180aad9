/*
 * Base for PLC data items: it keeps the memory area and an optional prefix in the inherited
 * additional-information map, and builds the exposed name from that prefix.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.ioc.AbstractAdressableData;

public abstract class AbstractPlcData extends AbstractAdressableData  implements IPlcData {

	@Override
	public String getName()  {
		String newname=super.getName();
		Object prefix=getAdditionnalInformationValue(PREFIX_INFO);
		// The prefix is added only once. Base name TEMP with prefix ST1: gives ST1:TEMP, and a
		// name already reading ST1:TEMP is left as is.
		if (prefix!=null && !newname.startsWith(prefix.toString())) {
			newname=prefix.toString()+newname;
		}
		return newname;
	}
	
	@Override
	public MemoryArea getMemoryArea(){
		Object value=getAdditionnalInformationValue(MEMORY_AREA_INFO);
		return (value instanceof MemoryArea) ? (MemoryArea)value : null;
	}
	
	@Override
	public void setMemoryArea(MemoryArea memoryArea){
		setAdditionnalInformation(MEMORY_AREA_INFO, memoryArea);
	}

	@Override
	protected void initAdditionnalInformations() {
		super.initAdditionnalInformations();
		setAdditionnalInformation(MEMORY_AREA_INFO, null);
	}
	
	@Override
	public boolean isBoolean() {
		return getDataType()==DataType.BOOL;
	}
}
