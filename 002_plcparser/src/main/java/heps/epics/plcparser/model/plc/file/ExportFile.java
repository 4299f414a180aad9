/*
 * Holds the header fields and variable list common to the PLC export formats, and drives loading.
 * load records the path and takes the bare file name as the name. It then hands the File to the
 * subclass's loadFile, derives a variable prefix if none was set, and copies that prefix onto each
 * variable. Subclasses parse their format and fill variables and header fields through the
 * setters. Title, data block, author, name and version start as empty strings, so setPLCName can
 * adopt a PLC name as the title until a real title is set.
 */
package heps.epics.plcparser.model.plc.file;

import heps.epics.ca.interfaces.DataType;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.model.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ExportFile implements IExportFile {

	// Data block header preceded by a UTF-8 byte order mark read as single bytes
	protected static final String REGEX_DB1 = "^\u00ef\u00bb\u00bfDATA_BLOCK .+";
	/**
	 * Same header match for files without the byte order mark; both patterns need text after the
	 * keyword and its trailing space.
	 */
	protected static final String REGEX_DB2 = "^DATA_BLOCK .+";
	protected static final String DATA_BLOCK = "DATA_BLOCK ";
	protected static final String TITLE = "TITLE";
	protected static final String INTEL = "INTEL";
	protected static final String NAME = "NAME";
	protected static final String FAMILY = "FAMILY";
	protected static final String AUTHOR = "AUTHOR";
	protected static final String VERSION = "VERSION";
	protected static final String STRUCT = "STRUCT";
	protected static final String END_STRUCT = "END_STRUCT";
	protected static final String BEGIN = "BEGIN";
	protected static final String END_DATA_BLOCK = "END_DATA_BLOCK";
	protected static final String PLC = "PLC";

	private String fileName = null;
	private String dbName = null;
	private String title = null;
	private String author = null;
	private String name = null;
	private String version = null;
	private String family = null;
	private String variablePrefix = null;
	private String plcName;
	/**
	 * Stays -1 unless a subclass calls setPortNumber.
	 */
	private int portNumber = -1;

	private boolean isBigEndian = true;
	private boolean overSize;
	private boolean quotes;


	/**
	 * Replaced wholesale by setVariables, which accepts null; load and calculatePrefix check for
	 * null before iterating.
	 */
	protected List<IPlcData> variables;

	public ExportFile() {
		dbName = "";
		title = "";
		author = "";
		name = "";
		version = "";
		portNumber = -1;
		plcName = null;
		variables = new ArrayList<IPlcData>();
	}

	@Override
	public int getPortNumber() {
		return portNumber;
	}
	
	protected void setPortNumber(final int portNumber) {
		this.portNumber = portNumber;
	}

	@Override
	public String getDataBlock() {
		return dbName;
	}

	@Override
	public void setDataBlock(final String dbName) {
		this.dbName = dbName;
	}

	@Override
	public String getAuthor() {
		return author;
	}

	public void setAuthor(final String author) {
		this.author = author;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getPLCName() {
		return plcName;
	}

	@Override
	public boolean getOverSize() {
		return overSize;
	}

	@Override
	public boolean getQuotes() {
		return quotes;
	}

	@Override
	public List<IPlcData> getVariables() {
		return variables;
	}

	@Override
	public void setVariables(final List<IPlcData> variables) {
		this.variables = variables;
	}

	@Override
	public void setPLCName(final String plcName) {
		this.plcName = plcName;
		// Only fills a null or empty title, so an explicit title wins; e.g. a PLC name of " PLC1 "
		// on a fresh object makes the title "PLC1" while plcName keeps the spaces.
		if (plcName != null && (title == null || title.isEmpty())) {
			setTitle(plcName.trim());
		}
	}

	@Override
	public boolean containsOnlyBool() {
		// Starts false so an empty list reports false; [BOOL, BOOL] gives true, while any non-BOOL
		// entry breaks out with false.
		boolean onlyBool = false;

		for (IPlcData data : variables) {
			if (data.getDataType() != DataType.BOOL) {
				onlyBool = false;
				break;
			}
			onlyBool = true;
		}

		return onlyBool;
	}
	
	public void setTitle(final String title) {
		this.title = title;
	}
	
	@Override
	public String getFamily() {
		return family;
	}

	public void setFamily(final String family) {
		this.family = family;
	}
	
	@Override
	public String getPrefix() {
		// Never returns null: an unset or blank prefix reads as an empty string.
		return isPrefixExist() ? variablePrefix : "";
	}
	
	@Override
	public void setPrefix(final String avariablePrefix) {
		// Stored trimmed, and null becomes empty, which isPrefixExist still treats as absent.
		this.variablePrefix = avariablePrefix != null ? avariablePrefix.trim() : "";
	}
	
	@Override
	public boolean isPLCNameExist() {
		return plcName != null && !plcName.trim().isEmpty(); }
	
	@Override
	public boolean isPrefixExist() {
		return variablePrefix != null && !variablePrefix.trim().isEmpty(); }

	
	/**
	 * Collects every variable name and lets Utils.calculatePrefix derive the prefix; with no
	 * variables it does nothing, leaving the prefix unset.
	 */
	private void calculatePrefix() {
		if(variables != null && !variables.isEmpty()) {
			List<String> nameList = new ArrayList<String>();
			for(IPlcData data : variables) {
				nameList.add(data.getName());
			}
			
			setPrefix(Utils.calculatePrefix(nameList));
		}
	}
	
	@Override
	public void load(final String fileName, final DataType.DataPrecision dataPrecision,
			final boolean analogOnEvenAddress) throws PlcParserException {
		this.fileName = fileName;

		File file = new File(fileName);
		// The name is the last path component, e.g. "/exports/db10.awl" gives "db10.awl".
		name = file.getName();
		loadFile(file, dataPrecision, analogOnEvenAddress);

		// Calculate the prefix
		if (!isPrefixExist()) {
			calculatePrefix();
		}

		// Every variable gets PREFIX_INFO, which is an empty string when no prefix could be
		// derived.
		if (variables != null && !variables.isEmpty()) {
			String prefix = getPrefix();
			for (IPlcData data : variables) {
				data.setAdditionnalInformation(IPlcData.PREFIX_INFO, prefix);
			}
		}
	}

	/**
	 * Subclasses parse the file here and populate variables and header fields; it runs after
	 * fileName and name are set and before prefix handling.
	 */
	protected abstract void loadFile(File file, 
									final DataType.DataPrecision dataPrecision,
									final boolean analogOnEvenAddress) throws PlcParserException;
	
	@Override
	public boolean isBigEndian() {
		return isBigEndian;
	}
	
	public void setBigEndian(final boolean isBigEndian) {
		this.isBigEndian = isBigEndian;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("FileName: " + getFileName() + "\n");
		result.append("Name: " + getName() + "\n");
		result.append("Datablock: " + getDataBlock() + "\n");
		result.append("Title: " + getTitle() + "\n");
		result.append("Author: " + getAuthor() + "\n");
		result.append("Family: " + getFamily() + "\n");
		result.append("Version: " + getVersion() + "\n");
		result.append("PLCName: " + getPLCName() + "\n");
		
		return result.toString();
	}

}
