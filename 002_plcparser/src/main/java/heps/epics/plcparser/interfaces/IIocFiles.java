/*
 * Declares the files of one IOC: the loaded records and configuration, loading from a db file path
 * and generating from an IPlcIoc (both may throw PlcParserException), and the paths of the db,
 * cmd, make and include files.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.ca.interfaces.IRecord;

import java.util.List;

public interface IIocFiles {
	
	public static final String DB_EXTENSIONFILE="db";
	public static final String DB_EXTENSION="."+DB_EXTENSIONFILE;
	public static final String IOC_FOLDER="iocFiles";
	
	public List<IRecord> getRecords();
	
	public IIocConfiguration getIocConfiguration();
	
	public void loadIoc(IPlcIoc iocItem, String fileDbPath, boolean checkProtocol, boolean throwError) throws PlcParserException;

	public void generateIoc(IPlcIoc iocItem) throws PlcParserException;

	public String getDbFilePath();
	public String getCmdFilePath();
	public String getMakeFilePath();
	public String getIncludeFilePath();

	
}
