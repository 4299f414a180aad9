/*
 * Declares what one PLC communication protocol supplies to IOC generation. This covers the boolean
 * and analog data types and DTYP fields it supports, its parameters and defaults, configuration
 * text and keywords, support libraries and includes, and record creation from parsed PLC files. It
 * also covers in-place updates of timeout and endianness on existing records.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IProtocol {
	public static final String HASH_KEY = "#";
	public static final String READ_EXTENSION_NAME="R";
	
	public DataType[] getBooleanDataTypeList();
	
	public DataType[] getAnalogDataTypeList();
	
	public FieldEnumeration.DTypField[] getBooleanDTypList();
	
	public FieldEnumeration.DTypField[] getAnalogDTypList();
	
	public List<String> getParameterList(boolean readProtocol);
	
	public String getPlcNameFromAdress(String adress);
	
	public Map<String, Object> getDefaultParametersMap();
	
	public String getProtocolConfiguration(IIocConfiguration configuration);
	
	public String[] getConfigurationKeyword();
	public void retrieveProtocolParameter(IPlcIoc iocItem, String configurationLine, String keyword, boolean fromLoadPlcFiles);
	
	public void createRecords(List<IPlcFile> plcfileList, IPlcIoc iocItem, boolean generateInputRecords) throws PlcParserException;



	public void updateTimeout(Collection<IRecord> records, int oldTimeOut, int newTimeout);
	
	public void updateEndianType(Collection<IRecord> records, boolean isBigEndian);

	public void updateConfiguration(IPlcIoc iocItem);

	public String[] getSupportLibraries();

	public DataType.DataPrecision getDataPrecision();

	public boolean isAnalogOnEvenAddress();
	
	public IProtocol getReadProtocol();
	
	public IProtocol getWriteProtocol();
	
	public boolean isReadProtocol();
	
	public boolean isMixtProtocol();
	
	/**
	 * PlcProtocol constants answer with their cached implementation object, to which they forward
	 * every other method.
	 */
	public IProtocol getProtocolObject();

	public String[] getProtocolInclude();

	public void clearProtocol();

}
