/*
 * Declares an IOC item built from PLC data. It exposes its configuration and a map of the current
 * db records, generates its files or loads them from a directory, and edits records, fields,
 * prefix, timeout and data types in place. The string constants are error texts and short phrases,
 * the latter built by joining word pieces.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration;

import java.util.List;
import java.util.Map;

public interface IPlcIoc extends IIocItem{
	public static final String PROTOCOL_ERROR_MESSAGE="Error PlcProtocol in config not found !, please set IIocConfiguration.setPlcProtocol";
	public static final String CONFIG_ERROR_MESSAGE="Error directoryPath in config not found !, please set IIocConfiguration.setIocDirectoryPath";
	/**
	 * Begins and ends with a space, unlike the other messages here.
	 */
	public static final String RECORD_ALREADY_DEFINED=" record is defined several times in file ";
	
	public static final String UPDATE="Update ";
	public static final String ADD="Add ";
	public static final String REMOVE="Remove ";
	public static final String RECORD="Record ";
	public static final String CONFIGURATION="Configuration ";
	public static final String FIELD="Field ";
	
	/**
	 * Each piece ends in a space, so the joins read "Update Record ", "Add Field " and so on,
	 * keeping the trailing space.
	 */
	public static final String UPDATE_RECORD=UPDATE+RECORD;
	public static final String REMOVE_RECORD=REMOVE+RECORD;
	public static final String ADD_RECORD=ADD+RECORD;
	public static final String UPDATE_CONFIGURATION=UPDATE+CONFIGURATION;
	public static final String ADD_FIELD=ADD+FIELD;
	public static final String REMOVE_FIELD=REMOVE+FIELD;
	public static final String UPDATE_FIELD=UPDATE+FIELD;
	
	/**
	 * return the configuration of the current IOC
	 */
	public IIocConfiguration getIocConfiguration();
	
	/**
	 * return the current db records
	 */
	public Map<String, IRecord> getDbRecordMap();
	

	/**
	 * Generate the ioc files. 
	 */
	public void generateIocFiles() throws PlcParserException;
	
	public String loadIocFromDirectoryPath(String directoryPath, String dbFilePath) throws PlcParserException;
	
	
	/**
	 * Creates a record for the given process variable name, using the data type when the
	 * fields do not set one.
	 */
	public IRecord addRecord(String pvName, FieldEnumeration.RecordType recordType, DataType defaultDataType, Map<String,Object> fields);

	public void addRecord(boolean isBinary);

	public void removeRecord(List<String> recordNameList);



	public void updatePrefix(String newPrefix);



	/**
	 * Takes both the old and the new timeout, as IProtocol.updateTimeout does for a collection of
	 * records.
	 */
	public void updateTimeout(int oldTimeout, int newTimeout);



	public void updateDataType();


	public void addField(String fieldName);

	public void removeField(String fieldName);

	public boolean isGenerateInputRecord(); 

	public void setCheckProtocol(boolean checkProtocol);
	
	public boolean isCheckProtocol();
	
}
