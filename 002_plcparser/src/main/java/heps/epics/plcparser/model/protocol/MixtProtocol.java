/*
 * Presents a read protocol and a write protocol as one combined protocol. The constructor marks
 * the object behind each one as the read side or the write side. Type, DTYP, keyword,
 * support-library and include lists merge the two sides' lists and are cached in fields on the
 * first call. Configuration lines, timeout changes and endian changes are each routed to the side
 * they belong to. The hooks for per-record work return null or do nothing here, so any real work
 * is done by the two delegates.
 */
package heps.epics.plcparser.model.protocol;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.DataType.DataPrecision;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration.DTypField;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.IProtocol;
import heps.epics.plcparser.model.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MixtProtocol extends AbstractProtocol {

	/**
	 * Each cache below stays null until its getter first runs, then holds the merged array for the
	 * object's lifetime; later changes to either sub-protocol are not picked up.
	 */
	DataType[] booleanDataType = null;
	DataType[] analogDataType = null;

	DTypField[] booleanDTyp = null;
	DTypField[] analogDTyp = null;

	String[] supportLibraries = null;
	String[] includeLibraries = null;
	String[] configurationKeyword = null;

	IProtocol readProtocol;
	IProtocol writeProtocol;

	/**
	 * Each argument's getProtocolObject() must be an AbstractProtocol, otherwise the cast throws
	 * ClassCastException; a null argument fails here with NullPointerException.
	 */
	public MixtProtocol(IProtocol readProtocol, IProtocol writeProtocol) {
		this.readProtocol = readProtocol;
		((AbstractProtocol) readProtocol.getProtocolObject()).setReadProtocol(true);

		this.writeProtocol = writeProtocol;
		((AbstractProtocol) writeProtocol.getProtocolObject()).setReadProtocol(false);
		getDefaultParametersMap();
	}

	@Override
	public DataType[] getBooleanDataTypeList() {
		// Merges read types first, then write types, keeping the first occurrence of each by
		// equals; if read gives [A, B] and write gives [B, C], the result is [A, B, C]. Neither
		// sub-protocol may return null here, since the arrays are iterated without a check.
		if (booleanDataType == null) {
			List<DataType> booleanDataTypeList = new ArrayList<>();
			DataType[] readDataType = readProtocol.getBooleanDataTypeList();
			DataType[] writeDataType = writeProtocol.getBooleanDataTypeList();
			for (DataType dt : readDataType) {
				if (!booleanDataTypeList.contains(dt)) {
					booleanDataTypeList.add(dt);
				}
			}
			for (DataType dt : writeDataType) {
				if (!booleanDataTypeList.contains(dt)) {
					booleanDataTypeList.add(dt);
				}
			}
			booleanDataType = booleanDataTypeList.toArray(new DataType[booleanDataTypeList.size()]);
		}
		return booleanDataType;
	}

	@Override
	public DataType[] getAnalogDataTypeList() {
		// Same ordered, duplicate-free merge as the boolean types, using the analog lists of both
		// sides.
		if (analogDataType == null) {
			List<DataType> analogDataTypeList = new ArrayList<>();
			DataType[] readDataType = readProtocol.getAnalogDataTypeList();
			DataType[] writeDataType = writeProtocol.getAnalogDataTypeList();
			for (DataType dt : readDataType) {
				if (!analogDataTypeList.contains(dt)) {
					analogDataTypeList.add(dt);
				}
			}
			for (DataType dt : writeDataType) {
				if (!analogDataTypeList.contains(dt)) {
					analogDataTypeList.add(dt);
				}
			}
			analogDataType = analogDataTypeList.toArray(new DataType[analogDataTypeList.size()]);
		}
		return analogDataType;
	}

	@Override
	protected DataType extractTypeFromPlcType(DataType plcDataType, boolean isBigEndian) {
		return null;
	}

	@Override
	public DTypField[] getBooleanDTypList() {
		// Ordered, duplicate-free merge of both sides' boolean DTYP fields, read side first.
		if (booleanDTyp == null) {
			List<DTypField> booleanDTypList = new ArrayList<>();
			DTypField[] readDTyp = readProtocol.getBooleanDTypList();
			DTypField[] writeDTyp = writeProtocol.getBooleanDTypList();
			for (DTypField dt : readDTyp) {
				if (!booleanDTypList.contains(dt)) {
					booleanDTypList.add(dt);
				}
			}
			for (DTypField dt : writeDTyp) {
				if (!booleanDTypList.contains(dt)) {
					booleanDTypList.add(dt);
				}
			}
			booleanDTyp = booleanDTypList.toArray(new DTypField[booleanDTypList.size()]);
		}
		return booleanDTyp;
	}

	@Override
	public DTypField[] getAnalogDTypList() {
		// Ordered, duplicate-free merge of both sides' analog DTYP fields, read side first.
		if (analogDTyp == null) {
			List<DTypField> analogDTypList = new ArrayList<>();
			DTypField[] readDTyp = readProtocol.getAnalogDTypList();
			DTypField[] writeDTyp = writeProtocol.getAnalogDTypList();
			for (DTypField dt : readDTyp) {
				if (!analogDTypList.contains(dt)) {
					analogDTypList.add(dt);
				}
			}
			for (DTypField dt : writeDTyp) {
				if (!analogDTypList.contains(dt)) {
					analogDTypList.add(dt);
				}
			}
			analogDTyp = analogDTypList.toArray(new DTypField[analogDTypList.size()]);
		}
		return analogDTyp;
	}

	@Override
	public Map<String, Object> getDefaultParametersMap() {
		return null;
	}

	@Override
	protected String getParameterValue(String parameterName, IIocConfiguration configuration) {
		return null;
	}

	@Override
	protected void setParameterValue(String parameterName, Object value, IIocConfiguration configuration) {
	}

	@Override
	public String getProtocolConfiguration(IIocConfiguration configuration) {
		// A null configuration yields an empty string. Otherwise the read text comes first,
		// followed by a newline, then the write text, so read "A" and write "B" give "A\nB".
		StringBuilder configurationString = new StringBuilder();
		if (configuration != null) {
			if (readProtocol != null) {
				String readprotocolConfiguration = readProtocol.getProtocolConfiguration(configuration);
				configurationString.append(readprotocolConfiguration);
				configurationString.append("\n");
			}
			if (writeProtocol != null) {
				String writeProtocolConfiguration = writeProtocol.getProtocolConfiguration(configuration);
				configurationString.append(writeProtocolConfiguration);
			}
		}
		return configurationString.toString();
	}

	@Override
	public String[] getConfigurationKeyword() {
		// Unlike the type lists, keywords are simply concatenated, read then write, with no
		// duplicate removal, and a null array from either side is skipped.
		if (configurationKeyword == null) {
			List<String> keywordList = new ArrayList<>();
			String[] keywords = readProtocol.getConfigurationKeyword();
			if (keywords != null) {
				for (String keyword : keywords) {
					keywordList.add(keyword);
				}
			}
			keywords = writeProtocol.getConfigurationKeyword();
			if (keywords != null) {
				for (String keyword : keywords) {
					keywordList.add(keyword);
				}
			}
			configurationKeyword = keywordList.toArray(new String[keywordList.size()]);
		}
		return configurationKeyword;
	}

	@Override
	public void retrieveProtocolParameter(IPlcIoc iocItem, String configurationLine, String keyword, boolean fromLoadPlcFiles) {
		// Lines matching a write protocol keyword go to the write protocol, all others to the read protocol
		String[] configurationKeyword = writeProtocol.getConfigurationKeyword();
		// Only the write protocol's keywords are tested, and any non-null result counts as a
		// match. The original keyword argument is passed on unchanged to whichever side is chosen.
		String foundKeyWord = Utils.foundKeyWord(configurationLine, configurationKeyword);
		if (foundKeyWord != null) {
			writeProtocol.retrieveProtocolParameter(iocItem, configurationLine, keyword, fromLoadPlcFiles);
		} else {
			readProtocol.retrieveProtocolParameter(iocItem, configurationLine, keyword, fromLoadPlcFiles);
		}
	}

	@Override
	public String[] getSupportLibraries() {
		// Concatenates read then write libraries without removing duplicates; a null array from
		// either side adds nothing.
		if (supportLibraries == null) {
			List<String> libList = new ArrayList<>();
			String[] listArray = readProtocol.getSupportLibraries();
			if (listArray != null) {
				for (String lib : listArray) {
					libList.add(lib);
				}
			}
			listArray = writeProtocol.getSupportLibraries();
			if (listArray != null) {
				for (String lib : listArray) {
					libList.add(lib);
				}
			}
			supportLibraries = libList.toArray(new String[libList.size()]);
		}
		return supportLibraries;
	}

	@Override
	public DataPrecision getDataPrecision() {
		// Use the smaller precision of the two protocols
		DataPrecision dataPrecision = readProtocol.getDataPrecision();
		// If either precision is null, the read precision is returned unchanged, possibly as null.
		// With read size 32 and write size 16, the write precision is returned.
		DataPrecision writeDataPrecision = writeProtocol.getDataPrecision();
		if (dataPrecision != null && writeDataPrecision != null && dataPrecision.getSize() > writeDataPrecision.getSize()) {
			dataPrecision = writeDataPrecision;
		}
		return dataPrecision;
	}

	@Override
	protected List<IRecord> createSpecificRecords(IPlcIoc iocItem, boolean generatedReadRecord) {
		return null;
	}

	@Override
	protected String prepareAdress(String adress) {
		return null;
	}

	@Override
	protected void updateAddress(IRecord record, IPlcIoc iocItem) {
	}

	@Override
	public void updateTimeout(Collection<IRecord> records, int oldTimeOut, int newTimeout) {
		// Records are split by isReadOnly: read-only ones go to the read protocol and all others
		// to the write protocol. A group that ends up empty is not passed on at all.
		List<IRecord> readRecord = new ArrayList<>();
		List<IRecord> writeRecord = new ArrayList<>();
		for (IRecord rec : records) {
			if (rec.isReadOnly()) {
				readRecord.add(rec);
			} else {
				writeRecord.add(rec);
			}
		}
		if (!readRecord.isEmpty()) {
			readProtocol.updateTimeout(readRecord, oldTimeOut, newTimeout);
		}
		if (!writeRecord.isEmpty()) {
			writeProtocol.updateTimeout(writeRecord, oldTimeOut, newTimeout);
		}
	}

	@Override
	public void updateEndianType(Collection<IRecord> records, boolean bigEndian) {
		// Same read-only split as the timeout update, so each side only changes the endianness of
		// its own records.
		List<IRecord> readRecord = new ArrayList<>();
		List<IRecord> writeRecord = new ArrayList<>();
		for (IRecord rec : records) {
			if (rec.isReadOnly()) {
				readRecord.add(rec);
			} else {
				writeRecord.add(rec);
			}
		}
		if (!readRecord.isEmpty()) {
			readProtocol.updateEndianType(readRecord, bigEndian);
		}
		if (!writeRecord.isEmpty()) {
			writeProtocol.updateEndianType(writeRecord, bigEndian);
		}
	}

	@Override
	public IProtocol getReadProtocol() {
		return readProtocol;

	}

	@Override
	public IProtocol getWriteProtocol() {
		return writeProtocol;

	}

	@Override
	public boolean isMixtProtocol() {
		// Always true, which lets callers tell this combined protocol apart and reach the two
		// sides through getReadProtocol and getWriteProtocol.
		return true;
	}

	@Override
	public List<String> getParameterList(boolean readingProtocol) {
		// Delegates to the protocol that the inherited getProtocol picks for this flag, passing
		// the same flag on.
		return getProtocol(readingProtocol).getParameterList(readingProtocol);
	}

	@Override
	public String[] getProtocolInclude() {
		// Concatenates read then write includes without removing duplicates, skips null arrays,
		// and caches the result.
		if (includeLibraries == null) {
			List<String> includeList = new ArrayList<>();
			String[] listArray = readProtocol.getProtocolInclude();
			if (listArray != null) {
				for (String lib : listArray) {
					includeList.add(lib);
				}
			}
			listArray = writeProtocol.getProtocolInclude();
			if (listArray != null) {
				for (String lib : listArray) {
					includeList.add(lib);
				}
			}
			includeLibraries = includeList.toArray(new String[includeList.size()]);
		}
		return includeLibraries;
	}

	@Override
	public void clearProtocol() {
		// Clears both sides where present; the cached merged arrays in this object are not reset.
		if (readProtocol != null)
			readProtocol.clearProtocol();
		if (writeProtocol != null)
			writeProtocol.clearProtocol();
	}
}
