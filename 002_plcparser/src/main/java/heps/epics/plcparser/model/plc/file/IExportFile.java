/*
 * Contract for one parsed PLC export: load reads a file, after which the getters expose its header
 * fields, data block, byte order, prefix and variables.
 */
package heps.epics.plcparser.model.plc.file;

import heps.epics.ca.interfaces.DataType;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.PlcParserException;

import java.util.List;

public interface IExportFile {

	/**
	 * Call this before reading file data through the getters; failures are declared as
	 * PlcParserException.
	 */
	void load(String fileName, final DataType.DataPrecision dataPrecision,
			final boolean analogOnEvenAddress) throws PlcParserException;

	int getPortNumber();

	String getFileName();

	String getPLCName();

	String getTitle();

	String getTitleFormat();

	String getDataBlock();

	void setDataBlock(String dbName);

	String getName();

	String getFamily();

	String getAuthor();

	String getVersion();

	String getPrefix();
	
	void setPrefix(String prefix);
	
	boolean isPLCNameExist();
	
	boolean isPrefixExist();

	void setPLCName(final String plcName);

	boolean containsOnlyBool();

	boolean isBigEndian();

	boolean getOverSize();

	boolean getQuotes();

	List<IPlcData> getVariables();

	void setVariables(List<IPlcData> variables);
	
}
