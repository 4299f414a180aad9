/*
 * Base for PLC protocols that turn parsed PLC files into EPICS records held by an IOC item.
 * createRecords checks the files first: a repeated data block only warns, while an AWL file with
 * no PLC name aborts. It then builds records either with this protocol or, for a mixed protocol,
 * with the write sub-protocol on writable files and the read sub-protocol on read-only files. Each
 * build pass creates base records per file, adds subclass-specific records, assigns addresses in
 * updateConfiguration, then sets SCAN or PINI and merges fields from existing db records. The
 * isReadProtocol and ismixtcontext flags decide which variables get records and which get the read
 * name extension.
 */
package heps.epics.plcparser.model.protocol;

import heps.epics.ca.common.CafeUtil;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IFieldEnumeration;
import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.ca.interfaces.IocEvent.EventType;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;
import heps.epics.ca.ioc.Record;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IIocConfiguration.EndianType;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.IProtocol;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.model.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractProtocol implements IProtocol {

	public static final int DEFAULT_TIMEOUT = 1000;
	private static final String PLC_ERROR_MESSAGE = "PLC Name is not found ";
	protected static final String QUOTE = "\"";
	protected static final String OPEN_P_REGEX = "\\(";
	protected static final String CLOSE_P_REGEX = "\\)";
	protected static final String WHITE_SPACE = " ";
	protected static final String EMPTY = "";
	protected static final String CONFIG_SEP = ",";
	protected static final String TAB = "\t";
	protected static final String RETURN = "\n";
	protected static final String OPEN_P = "(";
	protected static final String CLOSE_P = ")";
	/**
	 * Role of this protocol: it chooses the records returned by getRecords and the read-only or
	 * write handling in createRecordList. It is true unless a subclass calls
	 * setReadProtocol(false).
	 */
	private boolean isReadProtocol = true;
	/**
	 * Set at the start of every createRecords call and pushed down to both sub-protocols of a
	 * mixed protocol, so the read and write halves filter files and variables in the same way.
	 */
	protected boolean ismixtcontext = false;
	protected static final String ADRESS_KEY = "@";
	/**
	 * initParameter fills this map and fieldOrder together, so both hold the same keys and
	 * fieldOrder keeps the order in which they were added.
	 */
	protected final Map<String, Object> defaultParameterMap = new HashMap<String, Object>();
	protected final List<String> fieldOrder = new ArrayList<String>();

	public AbstractProtocol() {
		// The call is dispatched to the subclass override before the subclass's own field
		// initializers have run, so that override must not depend on the subclass's instance
		// fields.
		getDefaultParametersMap();
	}

	protected abstract DataType extractTypeFromPlcType(final DataType plcType,
			final boolean bigEndian);

	protected abstract String getParameterValue(
			final String parameterName,
			final IIocConfiguration record);

	protected abstract void setParameterValue(final String parameterName,
			final Object parameterValue,
			final IIocConfiguration record);

	protected abstract String prepareAdress(String key);

	/**
	 * Recurses into the read and write sub-protocols only when this protocol reports itself as
	 * mixed. A sub-protocol with the default isMixtProtocol returning false stops the recursion.
	 */
	private void setMixtContext(final boolean mixtContext) {
		ismixtcontext = mixtContext;
		if (isMixtProtocol()) {
			IProtocol protocolObject = getReadProtocol().getProtocolObject();
			if (protocolObject instanceof AbstractProtocol) {
				((AbstractProtocol) protocolObject)
						.setMixtContext(mixtContext);
			}
			protocolObject = getWriteProtocol().getProtocolObject();
			if (protocolObject instanceof AbstractProtocol) {
				((AbstractProtocol) protocolObject)
						.setMixtContext(mixtContext);
			}
		}
	}

	/**
	 * Parses the value as an int and falls back to defaultValue on any failure. For example, "abc"
	 * or a null value prints a stack trace and stores defaultValue, while "502" stores 502. The
	 * value is stored under this protocol's read or write role.
	 */
	protected void setParameterValue(final String parameterName,
			final Object parameterValue,
			final IIocConfiguration record,
			final int defaultValue) {
		int intValue = defaultValue;
		try {
			intValue = Integer.valueOf(parameterValue.toString());
		} catch (final Exception e) {
			e.printStackTrace();
			intValue = defaultValue;
		}

		record.setParameterValue(parameterName, intValue, isReadProtocol());
	}

	protected FieldEnumeration.RecordType getReadingRecordType(
			final boolean isBinary) {
		return isBinary ? FieldEnumeration.RecordType.bi
				: FieldEnumeration.RecordType.ai;
	}

	/**
	 * A value that is not a field enumeration is replaced by the default enumeration, and the
	 * result is that enumeration's ordinal as text.
	 */
	protected String getParameterValue(final Object parameterValue,
			final IFieldEnumeration defaultValue) {
		final IFieldEnumeration enumVal = parameterValue instanceof IFieldEnumeration
				? (IFieldEnumeration) parameterValue
				: defaultValue;
		return String.valueOf(enumVal.getOrdinal());
	}

	/**
	 * Turns every "@" into "#", lets the subclass normalize the address, and keeps the text before
	 * the first "#". If prepareAdress leaves it unchanged, "P1@DB2" becomes "P1#DB2" and gives
	 * "P1". An input of just "@" splits into an empty array and gives an empty name. A null or
	 * empty address, or a null from prepareAdress, gives null.
	 */
	@Override
	public String getPlcNameFromAdress(final String adress) {
		String readPlcName = null;
		if (adress != null && !adress.isEmpty()) {
			String newAdress = adress.replaceAll(ADRESS_KEY, "#");
			newAdress = prepareAdress(newAdress);
			if (newAdress != null) {
				final String[] split = newAdress.split("#");
				readPlcName = split != null && split.length > 0 ? split[0]
						: EMPTY;
			}
		}
		return readPlcName;
	}

	/**
	 * Drops everything up to the keyword plus one following character, then removes quotes, spaces
	 * and closing parentheses. For example, keyword "cfg" on the line cfg("a", "b") gives a,b. On
	 * an exception the stack trace is printed and the line as processed so far is returned.
	 */
	protected String prepareConfigurationLine(final String configurationLine,
			final String configurationKeyword) {
		String newConfigurationLine = configurationLine;

		try {
			if (configurationLine != null
					&& !configurationLine.isEmpty()
					&& configurationKeyword != null) {

				int indexOf = newConfigurationLine.indexOf(configurationKeyword);
				newConfigurationLine = newConfigurationLine.substring(indexOf
						+ configurationKeyword.length() + 1);

				newConfigurationLine = newConfigurationLine.replaceAll(QUOTE, EMPTY);
				newConfigurationLine = newConfigurationLine.replaceAll(WHITE_SPACE, EMPTY);
				newConfigurationLine = newConfigurationLine.replaceAll(
						CLOSE_P_REGEX, EMPTY);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return newConfigurationLine;
	}

	@Override
	public List<String> getParameterList(final boolean readingProtocol) {
		// The argument is ignored, and the live fieldOrder list is returned, not a copy.
		return fieldOrder;
	}

	protected void initParameter(final String key, final Object value) {
		defaultParameterMap.put(key, value);
		fieldOrder.add(key);
	}

	@Override
	public void createRecords(final List<IPlcFile> plcfileList,
			final IPlcIoc iocItem,
			final boolean generatedReadRecord) throws PlcParserException {

		// The mixed flag must be pushed down before either sub-protocol runs createRecordList,
		// because their file and variable filters read it.
		setMixtContext(isMixtProtocol());
		if (plcfileList != null && iocItem != null) {
			// Maps each data block to the first file that declared it. A later file with the same
			// block only raises a warning, and its records are still built.
			final Map<String, String> datablockList = new HashMap<String, String>();
			String fileName = null;
			String datablock = null;
			String oldfilename = null;
			String warningMessage = null;

			final List<IPlcFile> writePlcfileList = new ArrayList<IPlcFile>();
			final List<IPlcFile> readPlcfileList = new ArrayList<IPlcFile>();
			String errorMessage;

			for (final IPlcFile plcFile : plcfileList) {
				// Invalid files are skipped for the checks and the split. createRecordList skips
				// them again when it receives the full list.
				if (plcFile.isValid()) {

					if (plcFile.isReadOnlyData()) {
						readPlcfileList.add(plcFile);
					} else {
						writePlcfileList.add(plcFile);
					}
					datablock = plcFile.getDataBlock();
					fileName = plcFile.getFileName();
					oldfilename = datablockList.get(datablock);
					if (oldfilename == null) {
						datablockList.put(datablock, fileName);
					} else {
						warningMessage = "DATA_BLOCK " + datablock
								+ " found in plc file "
								+ fileName + " already defined in plc file "
								+ oldfilename
								+ " each files should have a different DATA_BLOCK";
						iocItem.notifyIocItemListener(iocItem,
								IocEvent.EventType.IOC_UPDATE_WARNING,
								warningMessage);
					}

					// Only AWL files need a PLC name. The error is reported to listeners and then
					// thrown, so no records are built for any file.
					if (!plcFile.isPLCNameExist()
							&& plcFile.getFileType() == IPlcFile.FileType.AWL) {
						errorMessage = PLC_ERROR_MESSAGE + " in "
								+ plcFile.getFileName()
								+ IPlcFile.TITLE_FORMAT_MESSAGE;
						iocItem.notifyIocItemListener(iocItem,
								IocEvent.EventType.IOC_UPDATE_ERROR,
								errorMessage);
						throw new PlcParserException(errorMessage);
					}
				}
			}

			if (!isMixtProtocol()) {

				this.createRecordList(plcfileList, iocItem, generatedReadRecord);
			} else {
				// Writable files are processed before read-only files. Each new record looks up
				// its partner by name, so a read record can link to a write record that already
				// exists.
				if (!writePlcfileList.isEmpty()) {
					final AbstractProtocol writeprotocol = this.getProtocol(false);
					writeprotocol.createRecordList(writePlcfileList, iocItem,
							generatedReadRecord);
				}
				if (!readPlcfileList.isEmpty()) {

					final AbstractProtocol readprotocol = this.getProtocol(true);
					readprotocol.createRecordList(readPlcfileList, iocItem,
							generatedReadRecord);
				}
			}
		} else {
			// A null file list or a null IOC item is rejected outright.
			throw new PlcParserException("Ioc is not defined !");
		}
	}

	/**
	 * Runs one build pass. For each valid file it creates the base records into the IOC record map
	 * and adds that file's subclass-specific records. It then assigns addresses across all records
	 * of this role through updateConfiguration, and finally finishes each record in sorted order.
	 */
	private void createRecordList(final List<IPlcFile> plcfileList,
			final IPlcIoc iocItem,
			final boolean generatedReadRecord) {
		final Map<String, ISimpleRecord> recordMap = iocItem
				.getRecordMap();
		List<IRecord> createSpecificRecords = null;
		for (final IPlcFile plcFile : plcfileList) {

			if (plcFile.isValid()) {
				// The returned list is not used here; the new records are reached later through
				// the IOC record map.
				this.createRecordList(iocItem, plcFile);

				createSpecificRecords = this.createSpecificRecords(
						iocItem, generatedReadRecord);

				if (createSpecificRecords != null
						&& !createSpecificRecords.isEmpty()
						&& recordMap != null) {
					for (final IRecord specRecord : createSpecificRecords) {
						recordMap.put(specRecord.getName(), specRecord);
						iocItem.notifyIocItemListener(
								this,
								IocEvent.EventType.RECORD_ADD,
								"Add Record " + specRecord.getName() + " Type "
										+ specRecord.getRecordType());
					}
				}
			}
		}
		// The records are fetched before updateConfiguration, and the sorted copy below is what
		// updateAddress and updateRecord walk.
		final List<IRecord> values = this.getRecords(iocItem, isReadProtocol);

		updateConfiguration(iocItem);

		final List<IRecord> sortRecords = new ArrayList<IRecord>(values);
		CafeUtil.sortRecords(sortRecords);
		for (final IRecord record : sortRecords) {
			this.updateAddress(record, iocItem);
			this.updateRecord(record, iocItem);
		}

		this.updateConfigurationSize(iocItem);

	}

	/**
	 * Hook that runs after every record of a pass is finished; it does nothing unless a subclass
	 * overrides it.
	 */
	protected void updateConfigurationSize(final IPlcIoc iocItem) {
	}

	/**
	 * Creates one record per accepted variable in the file and puts each into the IOC record map,
	 * handling duplicate names and read/write pairing along the way. It returns the new records
	 * sorted.
	 */
	private List<IRecord> createRecordList(final IPlcIoc iocItem,
			final IPlcFile plcFile) {
		final List<IRecord> records = new ArrayList<IRecord>();
		final boolean readOnly = plcFile.isReadOnlyData();
		final boolean isWriteProtocol = !isReadProtocol;
		// if mixtcontext read and write datas has to be in files with readonly
		// flag
		if (!ismixtcontext || (readOnly == isReadProtocol)) {
			iocItem.notifyIocItemListener(
					iocItem,
					IocEvent.EventType.IOC_UPDATE_INFO,
					"create record from plc file " + plcFile);
			final Map<String, ISimpleRecord> recordMap = iocItem
					.getRecordMap();

			final List<IPlcData> plcDataList = plcFile.getPlcDataList();
			// New records are numbered from the current map size. For example, if the map holds 5
			// records, this file's records get indexes 5, 6 and so on.
			int startIndex = recordMap.size();
			IRecord newRecord = null;
			RecordType rectype = null;
			String varname = null;
			DataType plcdataType = null;
			EndianType endianType = EndianType.BigEndian;
			ISimpleRecord oldRecord = null;
			Object oldFile = null;
			IIocConfiguration config = iocItem.getIocConfiguration();
			String description;
			Map<String, Object> additionnalInformations = null;
			for (final IPlcData varData : plcDataList) {
				varname = varData.getName();

				// A variable whose read-only flag is null counts as writable.
				final boolean dataIsReadOnly = varData.isReadOnly() != null
						? varData.isReadOnly() : false;

				// In a mixed context the read protocol accepts every variable. The write protocol
				// accepts only writable ones, because notAddReadOnlyRecord is true for a write
				// protocol exactly when the variable is not read-only.
				final boolean notAddReadOnlyRecord = (isWriteProtocol == !dataIsReadOnly);
				if (!ismixtcontext
						|| (isReadProtocol || notAddReadOnlyRecord)) {

					additionnalInformations = varData
							.getAdditionnalInformations();

					// In a mixed context the read half appends READ_EXTENSION_NAME, unless it is
					// already there, so its records do not collide with the write half's records.
					final boolean addReadExtension = ismixtcontext
							&& isReadProtocol();
					if (addReadExtension && !varname.endsWith(READ_EXTENSION_NAME)) {
						varname += READ_EXTENSION_NAME;
					}

					plcdataType = varData.getDataType();

					final boolean bigEndian = plcFile.isBigEndian();
					endianType = bigEndian ? EndianType.BigEndian
							: EndianType.LittleEndian;

					// Stored on every variable under the file's read-only flag; within one file
					// the value is always the same.
					config.setParameterValue(IIocConfiguration.ENDIANTYPE_PARAM,
							endianType, readOnly);

					// The record kind comes from the data type, and in or out comes from the
					// file's read-only flag, not the variable's. BOOL gives bi/bo, numeric types
					// give ai/ao, and anything else gives stringin/stringout.
					if (plcdataType == DataType.BOOL
							|| plcdataType.isNumber()) {

						if (plcdataType == DataType.BOOL) {
							rectype = readOnly ? RecordType.bi : RecordType.bo;
						} else {
							rectype = readOnly ? RecordType.ai : RecordType.ao;
						}
					} else {
						rectype = readOnly ? RecordType.stringin
								: RecordType.stringout;
					}
					final DataType dataType = this.extractTypeFromPlcType(
							plcdataType, bigEndian);
					newRecord = new Record(startIndex, varname, rectype,
							dataType, iocItem);

					newRecord.setDataType(dataType);
					description = varData.getDescription();
					newRecord.setDescription(description);
					// The File field names the source file. Duplicate warnings read it, and
					// updateConfiguration uses it to decide which records get addresses.
					newRecord.setFieldValue("File", plcFile.getFileName(),
							true);
					updateAdditionnalInformations(
							newRecord, additionnalInformations);

					ISimpleRecord readRecord = null;
					ISimpleRecord writeRecord = null;
					oldRecord = recordMap.get(newRecord.getName());
					if (oldRecord != null) {
						oldFile = oldRecord.getFieldValue("File");

						// if not the same read only status rename the read
						// only record
						if (oldRecord.isReadOnly() != newRecord.isReadOnly()) {
							readRecord = oldRecord.isReadOnly() ? oldRecord
									: newRecord;
							writeRecord = !newRecord.isReadOnly() ? newRecord
									: oldRecord;

							final String name = readRecord.getName();
							((IRecord) readRecord)
									.setName(name
											+ READ_EXTENSION_NAME);
							if (readRecord == oldRecord) {
								recordMap.put(readRecord.getName(), oldRecord);
							}
							final String warningMessage = "Old record " + name
									+ " "
									+ "record is defined several times in file "
									+ oldFile + " rename in "
									+ readRecord.getName()
									+ "";
							iocItem.notifyIocItemListener(
									iocItem,
									IocEvent.EventType.IOC_UPDATE_WARNING,
									warningMessage);
						} else {
							// With the same read-only status, the new record replaces the old one
							// under the same name.
							final String warningMessage = newRecord.getName() + " "
									+ "record is defined several times in file "
									+ oldFile + " update anyway";
							iocItem.notifyIocItemListener(
									iocItem,
									IocEvent.EventType.IOC_UPDATE_WARNING,
									warningMessage);
						}
					}

					recordMap.put(newRecord.getName(), newRecord);
					records.add(newRecord);

					// Without a pair from duplicate handling, the partner is found by name. A
					// read-only record ending in the extension drops one trailing character to get
					// the write name, and a writable record appends the extension to get the read
					// name.
					if (writeRecord == null || readRecord == null) {
						final String name = newRecord.getName();

						if (newRecord.isReadOnly()) {
							if (name.endsWith(READ_EXTENSION_NAME)) {
								readRecord = newRecord;
								final String writeName = name.substring(0, name.length()
										- 1);
								writeRecord = recordMap.get(writeName);
							}
						} else {
							writeRecord = newRecord;
							final String readRecordName = name + READ_EXTENSION_NAME;

							readRecord = recordMap.get(readRecordName);
						}
					}
					// The instanceof checks also skip the link when either partner was not found.
					// Once found, the pair is linked in both directions.
					if (writeRecord instanceof IRecord && readRecord instanceof IRecord) {
						((IRecord) writeRecord)
								.setGeneratedRecord((IRecord) readRecord);

						((IRecord) readRecord)
								.setLinkedRecord((IRecord) writeRecord);
					}

					startIndex++;
				} else {
					// Reached only in a mixed context by the write protocol, for read-only
					// variables.
					iocItem.notifyIocItemListener(getClass().getSimpleName(),
							IocEvent.EventType.IOC_GENERATE_WARNING,
							"Read only Variable " + varname + " found in file "
									+ plcFile.getFileName()
									+ " => ignored for protocol "
									+ this.getProtocolObject());
				}
			}
		}
		CafeUtil.sortRecords(records);
		return records;
	}

	/**
	 * Read-only records are forced to SCAN=I/O Intr. Writable records outside a mixed context get
	 * PINI=YES. Fields from the db record with the same name are then merged in, and the
	 * notifications go out only after the merge.
	 */
	private void updateRecord(final IRecord recordData,
			final IPlcIoc iocItem) {

		final String recordName = recordData != null ? recordData.getName()
				: null;
		if (recordName != null && !recordName.isEmpty()) {

			String scanFieldMessage = null;
			EventType scanEventType = null;
			String piniFieldMessage = null;
			EventType piniEventType = null;
			if (recordData.isReadOnly()) {
				final Object fieldDataScan = recordData.getFieldValue("SCAN");
				recordData
						.setFieldValue(
								"SCAN",
								FieldEnumeration.ScanField.ISO_Intr);
				if (fieldDataScan == null) {
					scanFieldMessage = "Add Field SCAN"
							+ "="
							+ FieldEnumeration.ScanField.ISO_Intr
							+ " to record "
							+ recordName;
					scanEventType = IocEvent.EventType.RECORD_FIELD_ADD;
				} else {
					scanFieldMessage = "Update Field SCAN"
							+ "="
							+ FieldEnumeration.ScanField.ISO_Intr
							+ " to record "
							+ recordName;
					scanEventType = IocEvent.EventType.RECORD_FIELD_UPDATE;
				}
			} else if (!ismixtcontext) { // add PINI=YES field for write records
				// if it is not a protocol mixt
				final Object fieldDataPini = recordData.getFieldValue("PINI");
				recordData.setFieldValue("PINI",
						FieldEnumeration.YesNoValue.YES);

				if (fieldDataPini == null) {
					piniFieldMessage = "Add Field PINI="
							+ FieldEnumeration.YesNoValue.YES
							+ " to record "
							+ recordName;
					piniEventType = IocEvent.EventType.RECORD_FIELD_ADD;
				} else {
					piniFieldMessage = "Update Field PINI="
							+ FieldEnumeration.YesNoValue.YES
							+ " to record "
							+ recordName;
					piniEventType = IocEvent.EventType.RECORD_FIELD_UPDATE;
				}
			}

			// An existing db record with the same name supplies any fields the new record leaves
			// blank.
			final Map<String, IRecord> dbRecordMap = iocItem
					.getDbRecordMap();
			final IRecord existingRec = dbRecordMap != null ? dbRecordMap
					.get(recordData.getName()) : null;
			this.mergeFieldData(recordData, existingRec, iocItem);

			// notify scan field update or add field scan
			if (scanFieldMessage != null && scanEventType != null) {
				iocItem.notifyIocItemListener(
						iocItem,
						scanEventType,
						scanFieldMessage);
			}

			// notify pini field update or add field pini
			if (piniFieldMessage != null && piniEventType != null) {
				iocItem.notifyIocItemListener(
						iocItem,
						piniEventType,
						piniFieldMessage);
			}

			iocItem.notifyIocItemListener(iocItem,
					IocEvent.EventType.RECORD_ADD,
					"Add Record " + recordData.getName() + " Type "
							+ recordData.getRecordType() + " adress "
							+ recordData.getAddress());

		}
	}

	protected List<IRecord> getRecords(final IIocItem iocItem,
			final boolean readOnly) {
		return Utils.getRecords(iocItem, readOnly, ismixtcontext);
	}

	/**
	 * Collects the existing record's non-blank fields, overlays the new record's non-blank fields,
	 * and writes the result back to the new record. For example, an existing DESC="x" that the new
	 * record lacks is copied over with the "found from existing db" message. Blank values on
	 * either side are never copied.
	 */
	private void mergeFieldData(final IRecord newRecord,
			final IRecord existingRecord,
			final IIocItem iocItem) {
		final Set<String> newfields = newRecord.getFieldKeys();
		final Set<String> existfields = existingRecord != null ? existingRecord
				.getFieldKeys() : null;
		final Map<String, Object> mergeFieldMap = new HashMap<String, Object>();

		if (existfields != null && !existfields.isEmpty()) {
			Object existvalue = null;

			for (final String existkey : existfields) {
				existvalue = existingRecord.getFieldValue(existkey);
				if (existvalue != null && !existvalue.toString().trim().isEmpty()) {
					mergeFieldMap.put(existkey, existvalue);
				}
			}
		}

		// those from new record have priority .
		if (newfields != null && !newfields.isEmpty()) {

			Object value = null;
			for (final String entry : newfields) {
				value = newRecord.getFieldValue(entry);
				if (value != null && !value.toString().trim().isEmpty()) {
					mergeFieldMap.put(entry, value);
				}
			}
		}

		// apply the merged fields to the new record
		if (mergeFieldMap != null && !mergeFieldMap.isEmpty()) {
			final Set<Map.Entry<String, Object>> entrySet = mergeFieldMap
					.entrySet();

			Object fieldValue = null;
			String key = null;
			for (final Map.Entry<String, Object> entry : entrySet) {
				key = entry.getKey();
				fieldValue = newRecord.getFieldValue(key);
				newRecord.setFieldValue(key, entry.getValue());
				if (fieldValue != null) {
					iocItem.notifyIocItemListener(
							iocItem,
							IocEvent.EventType.RECORD_FIELD_ADD,
							"Add Field " + key + " to record "
									+ newRecord.getName());
				} else {
					iocItem.notifyIocItemListener(
							iocItem,
							IocEvent.EventType.RECORD_FIELD_ADD,
							key + " field found from existing db for record "
									+ newRecord.getName());
				}
			}
		}
	}

	protected void updateAdditionnalInformations(final IRecord record,
			final Map<String, Object> additionnalInformations) {
		// A null or empty map leaves the record unchanged.
		final Set<Map.Entry<String, Object>> entrySet = additionnalInformations != null
				? additionnalInformations.entrySet() : null;

		if (entrySet != null && !entrySet.isEmpty()) {
			for (final Map.Entry<String, Object> entry : entrySet) {
				record.setAdditionnalInformation(entry.getKey(),
						entry.getValue());
			}
		}
	}

	/**
	 * Assigns addresses to every addressable, non-generated record of this role that has a
	 * non-empty File field. Grouping by file only filters here, since the groups are merged and
	 * sorted again before Utils.updateAddress runs. Each record, and outside a mixed context its
	 * linked record, then gets the subclass address.
	 */
	@Override
	public void updateConfiguration(final IPlcIoc iocItem) {

		if (iocItem != null && iocItem.getIocConfiguration() != null) {
			final List<IRecord> totalRecordList = this.getRecords(iocItem,
					isReadProtocol);
			CafeUtil.sortRecords(totalRecordList);
			final Map<Object, List<IRecord>> recordMapToUpdate = new HashMap<Object, List<IRecord>>();

			Object fileValue = null;
			List<IRecord> recordToUpdate = null;
			IRecord linkedRecord = null;
			Map<String, Object> additionnalInformations = null;
			for (final IRecord record : totalRecordList) {

				fileValue = record.getFieldValue("File");
				if (record.isAddressable()
						&& !record.isGenerated()
						&& (fileValue != null && !fileValue.toString().isEmpty())) {

					recordToUpdate = recordMapToUpdate.get(fileValue);
					if (recordToUpdate == null) {
						recordToUpdate = new ArrayList<IRecord>();
						recordMapToUpdate.put(fileValue, recordToUpdate);
					}
					recordToUpdate.add(record);
				}
			}

			final Collection<List<IRecord>> values = recordMapToUpdate.values();
			final List<IRecord> totalRecordToUpdate = new ArrayList<IRecord>();
			for (final List<IRecord> fileRecords : values) {
				totalRecordToUpdate.addAll(fileRecords);
			}
			CafeUtil.sortRecords(totalRecordToUpdate);

			Utils.updateAddress(
					totalRecordToUpdate,
					getDataPrecision(),
					isAnalogOnEvenAddress());

			for (final IRecord record : totalRecordToUpdate) {

				this.updateAddress(record, iocItem);
				linkedRecord = record.getLinkedRecord();

				// The linked record first receives this record's additional information, so its
				// address follows the same settings.
				if (linkedRecord != null && !ismixtcontext) {
					additionnalInformations = record
							.getAdditionnalInformations();
					this.updateAdditionnalInformations(linkedRecord,
							additionnalInformations);

					this.updateAddress(linkedRecord, iocItem);

				}
			}
		}
	}

	/**
	 * Unwraps the read or write sub-protocol of a mixed protocol and casts it to AbstractProtocol.
	 * A protocol that is not mixed returns itself.
	 */
	protected AbstractProtocol getProtocol(final boolean readingProtocol) {
		AbstractProtocol currentProtocol = this;
		if (currentProtocol.isMixtProtocol()) {
			if (readingProtocol) {
				currentProtocol = (AbstractProtocol) this.getReadProtocol().getProtocolObject();
			} else {
				currentProtocol = (AbstractProtocol) this.getWriteProtocol().getProtocolObject();
			}
		}
		return currentProtocol;
	}

	protected abstract List<IRecord> createSpecificRecords(
			IPlcIoc iocItem,
			boolean generatedReadRecord);

	protected abstract void updateAddress(
			final IRecord recordObject,
			final IPlcIoc iocItem);

	@Override
	public void updateTimeout(final Collection<IRecord> recordMap,
			final int oldTimeOut,
			final int newTimeout) {

	}

	@Override
	public void updateEndianType(final Collection<IRecord> recordMap,
			final boolean bigEndian) {
	}

	@Override
	public boolean isAnalogOnEvenAddress() {
		return false;
	}

	/**
	 * The read and write sub-protocol getters return null here. setMixtContext and getProtocol
	 * call them only when isMixtProtocol is true, so a mixed subclass has to override all three
	 * methods.
	 */
	@Override
	public IProtocol getReadProtocol() {
		return null;
	}

	@Override
	public IProtocol getWriteProtocol() {
		return null;
	}

	@Override
	public boolean isMixtProtocol() {
		return false;
	}

	@Override
	public boolean isReadProtocol() {
		return isReadProtocol;
	}

	protected void setReadProtocol(final boolean readProtocol) {
		isReadProtocol = readProtocol;
	}

	/**
	 * setMixtContext and getProtocol use this to reach the concrete protocol behind an IProtocol.
	 */
	@Override
	public IProtocol getProtocolObject() {
		return this;
	}

	@Override
	public void clearProtocol() {
	}

}
