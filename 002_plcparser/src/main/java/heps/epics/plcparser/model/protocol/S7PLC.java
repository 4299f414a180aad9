/*
 * Adapts the generic PLC parser to the s7plc EPICS driver. updateAddress builds the "@PLC/byte"
 * record addresses, and createSpecificRecords tags records with the driver's DTYP, adds read-back
 * records and appends a connection status record. updateConfigurationSize derives the
 * InByte/OutByte buffer sizes from the highest input and output addresses.
 * getProtocolConfiguration writes the s7plcConfigure startup call, and retrieveProtocolParameter
 * reads the same comma-separated fields back in the same order. The inherited ismixtcontext flag
 * changes which records get addresses, DTYP, read-back copies and an output size.
 */
package heps.epics.plcparser.model.protocol;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.DataType.DataPrecision;
import heps.epics.ca.interfaces.IFieldEnumeration;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent.EventType;
import heps.epics.ca.ioc.FieldEnumeration.AlarmSeverityField;
import heps.epics.ca.ioc.FieldEnumeration.DTypField;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;
import heps.epics.ca.ioc.FieldEnumeration.ScanField;
import heps.epics.ca.ioc.Record;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IIocConfiguration.EndianType;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.PlcProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class S7PLC extends AbstractProtocol {

	/**
	 * Name of the generated status record, without the IOC prefix; records with exactly this name
	 * are left out of the buffer sizing.
	 */
	private static final String CONNECTION_STATUS = "Connection_status";
	/**
	 * Separator between the upper-cased PLC name and the byte offset in a record address;
	 * prepareAdress turns it into '#'.
	 */
	public static final String ENDKEY = "/";
	public static final String INBYTE_PARAM = "InByte";
	public static final String OUTBYTE_PARAM = "OutByte";
	public static final String REC_TIMEOUT_PARAM = "Receive Timeout";
	public static final String SEND_INTERVAL_PARAM = "Send Interval";

	private static final String[] supportLibraries = { PlcProtocol.S7PLC
			.toString().toLowerCase() };
	/**
	 * The include entry is the support library name with a ".dbd" suffix.
	 */
	private static final String[] includeLibraries = { PlcProtocol.S7PLC
			.toString().toLowerCase() + ".dbd" };

	public static final int DEFAULT_RECEIVE_TIMEOUT = 500;
	public static final int DEFAULT_PORT = 2000;
	public static final int DEFAULT_SENDINTERVAL = 100;

	private final static String CONFIGURATION_KEYWORD = "s7plcConfigure";
	private final static String[] CONFIGURATION_KEYWORDS = { CONFIGURATION_KEYWORD };
	/**
	 * Types accepted for analog records; the STRING entry pairs with the fixed " L=40" address
	 * form.
	 */
	private final static DataType[] analogDataTypeList = new DataType[] { DataType.INT8, DataType.UNSIGN8, DataType.UNSIGN8,
			DataType.CHAR, DataType.SHORT, DataType.WORD, DataType.LONG, DataType.DWORD, DataType.FLOAT, DataType.DOUBLE, DataType.BYTE, DataType.REAL32, DataType.INT16,
			DataType.STRING };

	/**
	 * Boolean records are read as a BYTE, and updateAddress adds a " B=" bit selector to pick one
	 * bit from it.
	 */
	private final static DataType[] booleanDataTypeList = new DataType[] { DataType.BYTE };
	private final static DTypField[] dTypList = new DTypField[] { DTypField.S7plc };

	@Override
	protected void updateAddress(IRecord record, IPlcIoc iocItem) {
		Object fieldValue = record != null ? record.getFieldValue("DTYP") : null;
		// Status records carry their own "@PLCNAME" INP from createSpecificRecords, so they must
		// not be given a data address.
		boolean statusRecord = fieldValue != null ? fieldValue.equals(DTypField.S7plc_stat) : false;

		// Generated records are skipped outside mixed context because the address is copied to
		// them from their source record further down.
		if (record != null && iocItem != null && (record.isGenerated() == false || this.ismixtcontext) && statusRecord == false) {//nor generated record or mix context with generated and non generated records
			IIocConfiguration configuration = iocItem.getIocConfiguration();
			String address = "@";
			// Upper-cased so data addresses and the status record's INP name the PLC the same way
			// as the startup line.
			String plcName = configuration.getPlcName() != null ? configuration.getPlcName().toUpperCase() : "";
			address = address.concat(plcName + ENDKEY);
			int addressBit = record.getStartAdressBit();
			int addressByte = DataType.getMemorySize(addressBit, this.getDataPrecision());
			int bitPosition = record.getBitPosition();
			address = address.concat(String.valueOf(addressByte));
			DataType dataType = record.getDataType();
			if (dataType == DataType.STRING) {
				// Strings get a fixed length of 40 instead of a type, so no bit selector is added
				// even for boolean-flagged records.
				address = address.concat(" L=40");
			} else {
				address = address.concat(" T=" + dataType.toString());
				if (record.isBoolean()) {
					address = address.concat(" B=" + bitPosition);
				}
			}
			record.setAddress(address);
			IRecord generatedRecord = record.getGeneratedRecord();
			// The read-back copy reads the same PLC location as the writable record it mirrors; in
			// mixed context each record keeps its own address.
			if(generatedRecord != null && this.ismixtcontext == false) {
				generatedRecord.setAddress(address);
			}
		}
	}

	@Override
	protected String prepareAdress(String adress) {
		String newAdress = adress;
		if (adress != null) {
			newAdress = newAdress.replaceFirst("#", "");
			newAdress = newAdress.replaceAll(ENDKEY, "#");
		}
		return newAdress;
	}

	/**
	 * Maps PLC source types to the types the driver reads: BOOL to BYTE, INT and TIMER to SHORT,
	 * DINT to LONG, REAL to FLOAT, and the text and time types to STRING. Any other type, and
	 * null, is returned unchanged. The endianness argument is not consulted.
	 */
	@Override
	protected DataType extractTypeFromPlcType(DataType plcDataType, boolean isBigEndian) {
		DataType returnType = plcDataType;
		if (plcDataType != null) {
			switch (plcDataType) {
			case BOOL:
				returnType = DataType.BYTE;
				break;
			case INT:
			case TIMER:
				returnType = DataType.SHORT;
				break;
			case DINT:
				returnType = DataType.LONG;
				break;
			case REAL:
				returnType = DataType.FLOAT;
				break;
			case STRING:
			case CHAR:
			case TIME:
			case DATE:
			case DATE_AND_TIME:
				returnType = DataType.STRING;
				break;
			default:
				returnType = plcDataType;
			}
		}
		return returnType;
	}

	/**
	 * Returns the single s7plc DTYP for every record; the argument is not used.
	 */
	public String getDTYP(IPlcData record) {
		return dTypList[0].toString();
	}

	@Override
	public DataType[] getAnalogDataTypeList() {
		return analogDataTypeList;
	}

	@Override
	public DataType[] getBooleanDataTypeList() {
		return booleanDataTypeList;
	}

	@Override
	public DTypField[] getBooleanDTypList() {
		return dTypList;
	}

	@Override
	public DTypField[] getAnalogDTypList() {
		return dTypList;
	}

	/**
	 * Fills the inherited map on the first call only, while it is empty, and then returns the same
	 * map on later calls. Port 2000, InByte 1024, OutByte 32, big-endian, receive timeout 500 and
	 * send interval 100.
	 */
	@Override
	public Map<String, Object> getDefaultParametersMap() {
		if (defaultParameterMap.isEmpty()) {
			initParameter(IIocConfiguration.PORT_PARAM, DEFAULT_PORT);
			initParameter(INBYTE_PARAM, 1024);
			initParameter(OUTBYTE_PARAM, 32);
			initParameter(IIocConfiguration.ENDIANTYPE_PARAM, EndianType.BigEndian);
			initParameter(REC_TIMEOUT_PARAM, DEFAULT_RECEIVE_TIMEOUT);
			initParameter(SEND_INTERVAL_PARAM, DEFAULT_SENDINTERVAL);
		}
		return defaultParameterMap;
	}

	/**
	 * Renders one parameter as text for the startup line. Port, receive timeout and send interval
	 * fall back to their defaults when unset. Endianness becomes "1" for big-endian and "0"
	 * otherwise. Other names use String.valueOf on the stored value. A null name or configuration
	 * returns null.
	 */
	@Override
	protected String getParameterValue(String parameterName, IIocConfiguration configuration) {
		String svalue = null;
		if (parameterName != null && configuration != null) {
			Object parameterValue = configuration.getParameterValue(parameterName, this.isReadProtocol());
			switch (parameterName) {
			case IIocConfiguration.PORT_PARAM:
				svalue = parameterValue != null ? String.valueOf(parameterValue) : String.valueOf(DEFAULT_PORT);
				break;
			case REC_TIMEOUT_PARAM:
				svalue = parameterValue != null ? String.valueOf(parameterValue) : String.valueOf(DEFAULT_RECEIVE_TIMEOUT);
				break;
			case SEND_INTERVAL_PARAM:
				svalue = parameterValue != null ? String.valueOf(parameterValue) : String.valueOf(DEFAULT_SENDINTERVAL);
				break;
			case IIocConfiguration.ENDIANTYPE_PARAM:
				boolean bigEndian = EndianType.isBigEndian(parameterValue);
				svalue = bigEndian ? "1" : "0";
				break;
			default:
				svalue = String.valueOf(parameterValue);
				break;
			}
		}
		return svalue;
	}

	/**
	 * Parses one parameter from its trimmed text form. The numeric ones go to the overload with
	 * their default value. The endianness text is read as an enum ordinal and stored only when it
	 * parses. Null inputs and unknown names are ignored.
	 */
	@Override
	protected void setParameterValue(String parameterName, Object parameterValue, IIocConfiguration configuration) {
		if (parameterName != null && configuration != null && parameterValue != null) {
			parameterValue = parameterValue.toString().trim();
			switch (parameterName) {
			case IIocConfiguration.PORT_PARAM:
				this.setParameterValue(parameterName, parameterValue, configuration, DEFAULT_PORT);
				break;
			case REC_TIMEOUT_PARAM:
				this.setParameterValue(parameterName, parameterValue, configuration, DEFAULT_RECEIVE_TIMEOUT);
				break;
			case SEND_INTERVAL_PARAM:
				this.setParameterValue(parameterName, parameterValue, configuration, DEFAULT_SENDINTERVAL);
				break;
			case INBYTE_PARAM:
				this.setParameterValue(parameterName, parameterValue, configuration, 1024);
				break;
			case OUTBYTE_PARAM:
				this.setParameterValue(parameterName, parameterValue, configuration, 32);
				break;
			case IIocConfiguration.ENDIANTYPE_PARAM:
				EndianType endian = EndianType.parseValueFromOrdinal(parameterValue.toString());
				if (endian != null) {
					configuration.setParameterValue(parameterName, endian, this.isReadProtocol());
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void updateConfiguration(IPlcIoc iocItem) {
		super.updateConfiguration(iocItem);
		// Sizing runs after the base update so it sees the records and configuration that update
		// leaves.
		updateConfigurationSize(iocItem);
	}

	/**
	 * Finds, separately for read-only (input) and writable (output) records, the one with the
	 * highest address bit. The buffer size in bits is that record's start bit plus its type's bit
	 * size. For example, a last input of 16 bits starting at bit 80 gives 96 bits, which
	 * getMemorySize converts to bytes. Database records and the status record are excluded. With
	 * no records a side's size stays 0.
	 */
	@Override
	protected void updateConfigurationSize(IPlcIoc iocItem) {
		super.updateConfigurationSize(iocItem);
		if (iocItem != null && iocItem.getIocConfiguration() != null) {
			Map<String, ISimpleRecord> recordMap = iocItem.getRecordMap();
			Collection<ISimpleRecord> values = recordMap.values();
			int totalInSize = 0;
			int totalOutSize = 0;
			int inSizeInOctet = 0;
			int outSizeInOctet = 0;
			IRecord lastOutputRecord = null;
			IRecord lastInputRecord = null;
			int maxOutputBit = -1;
			int maxInputBit = -1;
			int addressBit = 0;
			IRecord record = null;

			for (ISimpleRecord simplerecord : values) {
				if (simplerecord instanceof IRecord) {
					record = (IRecord) simplerecord;
					if (record.isDatabaseRecord() == false && CONNECTION_STATUS.equals(record.getName()) == false) {
						addressBit = record.getAddressBit();
						if (record.isReadOnly()) {
							if (addressBit > maxInputBit) {
								lastInputRecord = record;
								maxInputBit = addressBit;
							}
						} else {
							if (addressBit > maxOutputBit) {
								lastOutputRecord = record;
								maxOutputBit = addressBit;
							}
						}
					}
				}
			}
			if (lastInputRecord != null) {
				totalInSize = lastInputRecord.getStartAdressBit() + lastInputRecord.getDataType().getMemorySizeInBit();
			}
			if (lastOutputRecord != null) {
				totalOutSize = lastOutputRecord.getStartAdressBit() + lastOutputRecord.getDataType().getMemorySizeInBit();
			}

			IIocConfiguration iocConfig = iocItem.getIocConfiguration();
			inSizeInOctet = DataType.getMemorySize(totalInSize, this.getDataPrecision());
			Object inSizeValue = iocConfig.getParameterValue(INBYTE_PARAM, this.isReadProtocol());
			// The stored value is compared as an Integer, so a value held in any other form counts
			// as changed. A write and a listener notice happen only when the size differs.
			if (!Integer.valueOf(inSizeInOctet).equals(inSizeValue)) {
				iocConfig.setParameterValue(INBYTE_PARAM, inSizeInOctet, this.isReadProtocol());
				String messageInfo = INBYTE_PARAM + " configuration parameter change = " + inSizeInOctet;
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_CONFIGURATION_INFO, messageInfo);
			}
			// in mix context the read protocol leaves the out size at 0
			if (this.isReadProtocol() == false || this.ismixtcontext == false) {
				outSizeInOctet = DataType.getMemorySize(totalOutSize, this.getDataPrecision());
			}
			Object outSizeValue = iocConfig.getParameterValue(OUTBYTE_PARAM, this.isReadProtocol());
			if (!Integer.valueOf(outSizeInOctet).equals(outSizeValue)) {
				iocConfig.setParameterValue(OUTBYTE_PARAM, outSizeInOctet, this.isReadProtocol());
				String messageInfo = OUTBYTE_PARAM + " configuration parameter change = " + outSizeInOctet;
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_UPDATE_INFO, messageInfo);
			}
		}
	}

	/**
	 * Returns only the new records: optional read-back copies plus one connection status record.
	 * Existing records are edited in place to carry the s7plc DTYP. A read-back copy keeps the
	 * source's index and data type, gets its name plus READ_EXTENSION_NAME, and is linked to the
	 * source in both directions. It also takes the source's description, additional information
	 * and non-specific fields.
	 */
	@Override
	protected List<IRecord> createSpecificRecords(IPlcIoc iocItem, boolean generatedReadRecord) {
		List<IRecord> recordList = new ArrayList<>();
		if (iocItem != null) {
			List<IRecord> values = this.getRecords(iocItem, this.isReadProtocol());
			RecordType readRecordTypeFor = null;
			int index = -1;
			DataType dataType = null;
			String newName = null;
			IRecord readData = null;
			int totalInBit = 0;

			for (IRecord record : values) {
				if(this.ismixtcontext == false || record.isReadOnly() == this.isReadProtocol()){//if not in mix mode or in mixmode record type is the protocol type
					record.setFieldValue("DTYP", DTypField.S7plc);
				}
				if (generatedReadRecord && this.ismixtcontext == false && !record.isReadOnly()) {//create a read pv for each writable record and do not do it in mix context
					index = record.getIndex();
					newName = record.getName().concat(READ_EXTENSION_NAME);
					readRecordTypeFor = this.getReadingRecordType(record.isBoolean());
					dataType = record.getDataType();
					
					readData = new Record(index, newName, readRecordTypeFor, dataType, iocItem);
					readData.setLinkedRecord(record);
					record.setGeneratedRecord(readData);
					// generate also SCAN field with 1 second period
					readData.setFieldValue("SCAN", ScanField.p1_second);
					readData.setFieldValue("DTYP", dTypList[0]);
					readData.setDescription(record.getDescription());
					Set<String> fieldKeys = record.getFieldKeys();
					for (String field : fieldKeys) {
						// SCAN is already set above and PINI is not copied, while INP/OUT are left
						// to updateAddress, which copies the source's address onto the generated
						// record.
						switch (field) {
						case "SCAN":
						case "PINI":
							break;
						case "INP":
						case "OUT":
							break;
						default:
							if (IFieldEnumeration.isSpecificField(field) == false) {
								Object fieldValue = record.getFieldValue(field);
								readData.setFieldValue(field, fieldValue);
							}
						}
					}

					recordList.add(readData);
					totalInBit = totalInBit + dataType.getMemorySizeInBit();
					Map<String, Object> additionnalInformations = record.getAdditionnalInformations();
					this.updateAdditionnalInformations(readData, additionnalInformations);
				}
			}
			//ajout des variables de connection_status
			//ajout de PVs status 
			IIocConfiguration iocConfig = iocItem.getIocConfiguration();
			String prefix = iocConfig != null && iocConfig.getIocPrefix() != null ?
					iocConfig.getIocPrefix() : "";
			String plcName = (iocConfig != null && iocConfig.getPlcName() != null) ?
					iocConfig.getPlcName().toUpperCase() : "";


			Map<String, Object> fields = new HashMap<>();
			// The S7plc_stat DTYP is what makes updateAddress leave this record's INP alone.
			fields.put("DTYP", DTypField.S7plc_stat);
			// Uses the same upper-cased PLC name as the data addresses and the startup line, so
			// the status record names the same connection.
			fields.put("INP", "@" + plcName);
			fields.put("SCAN", ScanField.ISO_Intr);
			fields.put("DESC", "Connection status with PLC");
			fields.put("ONAM", "Connected");
			fields.put("ZNAM", "Not connected");
			// State 1 ("Connected") raises no alarm, and state 0 ("Not connected") raises a MAJOR
			// alarm.
			fields.put("OSV", AlarmSeverityField.NO_ALARM.toString());
			fields.put("ZSV", AlarmSeverityField.MAJOR.toString());

			// The index equals the current record count, so the status record sorts after every
			// existing record; its name carries the IOC prefix.
			Record connectionStatusRecord = new Record(iocItem.getRecordMap().size(), prefix + CONNECTION_STATUS, RecordType.bi, DataType.BYTE,
					iocItem);//ajout PV connection status apres la derniere variable
			connectionStatusRecord.setDataType(DataType.BYTE);
			connectionStatusRecord.setGenerated(true);

			Set<Entry<String, Object>> entrySet = fields.entrySet();
			for (Entry<String, Object> entry : entrySet) {
				connectionStatusRecord.setFieldValue(entry.getKey(), entry.getValue());
			}
			recordList.add(connectionStatusRecord);
		}
		return recordList;
	}

	/**
	 * Writes a commented template, then the actual call with a quoted name and IP and six unquoted
	 * values in the template's order. For example:
	 * s7plcConfigure("PLC1","<ip>",2000,12,4,1,500,100). The debug-level notes are appended even
	 * when the configuration is null, in which case only they are written.
	 */
	@Override
	public String getProtocolConfiguration(IIocConfiguration configuration) {
		StringBuilder protocolConfiguration = new StringBuilder();
		if (configuration != null) {
			protocolConfiguration.append("#");
			protocolConfiguration.append("s7plcConfigure(\"plcName\",\"ip\",port,inByte,outByte,bigEndian,recTimeout,sendIntervall)");
			protocolConfiguration.append("\n");
			String plcName = configuration.getPlcName() != null ? configuration.getPlcName().toUpperCase() : "";
			String ip = configuration.getPlcIp() != null ? configuration.getPlcIp() : "";
			String port = this.getParameterValue(IIocConfiguration.PORT_PARAM, configuration);
			String inByte = this.getParameterValue(INBYTE_PARAM, configuration);
			String outByte = this.getParameterValue(OUTBYTE_PARAM, configuration);
			String bigEndian = this.getParameterValue(IIocConfiguration.ENDIANTYPE_PARAM, configuration);
			String recTimeout = this.getParameterValue(REC_TIMEOUT_PARAM, configuration);
			String sendInterval = this.getParameterValue(SEND_INTERVAL_PARAM, configuration);
			protocolConfiguration.append(CONFIGURATION_KEYWORD + "(\"" + plcName + "\"" + "," + "\"" + ip + "\"" + "," + port
					+ "," + inByte + "," + outByte + "," + bigEndian + "," + recTimeout + "," + sendInterval + ")");

		}
		protocolConfiguration.append("\n");
		protocolConfiguration.append("\n");
		protocolConfiguration.append("# Set s7plcDebug level\n"); 
		protocolConfiguration.append("# The following levels are supported:\n");  
		protocolConfiguration.append("# -1:  fatal errors only\n"); 
		protocolConfiguration.append("#  0:  errors only\n");
		protocolConfiguration.append("#  1:  startup messages\n"); 
		protocolConfiguration.append("#  2:+ output record processing\n"); 
		protocolConfiguration.append("#  3:+ inputput record processing\n");
		protocolConfiguration.append("#  4:+ driver calls\n");
		protocolConfiguration.append("#  5:+ io printout\n");
		protocolConfiguration.append("\n");
		protocolConfiguration.append("# Be careful using level>1 since many messages can introduce considerable delays which may result in connection losses.\n");
		protocolConfiguration.append("# Default level is 0. Uncomment following line if you want to activate debug\n"); 
		protocolConfiguration.append("# var s7plcDebug level\n");

		return protocolConfiguration.toString();
	}

	/**
	 * Reverse of getProtocolConfiguration: the prepared line is split on commas, and field
	 * position 0 to 7 selects the parameter in the order written. Fields past the eighth are
	 * ignored, and parameters with no field keep their current values. Name and IP are stored as
	 * split, while the numeric fields are trimmed by setParameterValue.
	 */
	@Override
	public void retrieveProtocolParameter(IPlcIoc iocItem, String configurationLine, String keyword, boolean fromLoadPlcFiles) {
		if (configurationLine != null && keyword != null && iocItem != null) {
			IIocConfiguration configuration = iocItem.getIocConfiguration();
			String preparedLine = prepareConfigurationLine(configurationLine, keyword);
			String[] split = preparedLine.split(",");
			if (split != null && split.length > 0) {
				String value = null;
				for (int i = 0; i < split.length; i++) {
					value = split[i];
					switch (i) {
					case 0:
						configuration.setPlcName(value);
						break;
					case 1:
						configuration.setPlcIp(value);
						break;
					case 2:
						this.setParameterValue(IIocConfiguration.PORT_PARAM, value, configuration);
						break;
					case 3:
						this.setParameterValue(INBYTE_PARAM, value, configuration);
						break;
					case 4:
						this.setParameterValue(OUTBYTE_PARAM, value, configuration);
						break;
					case 5:
						this.setParameterValue(IIocConfiguration.ENDIANTYPE_PARAM, value, configuration);
						break;
					case 6:
						this.setParameterValue(REC_TIMEOUT_PARAM, value, configuration);
						break;
					case 7:
						this.setParameterValue(SEND_INTERVAL_PARAM, value, configuration);
						break;
					}
				}
			}
		}
	}

	@Override
	public String[] getConfigurationKeyword() {
		return CONFIGURATION_KEYWORDS;
	}

	@Override
	public DataPrecision getDataPrecision() {
		return DataPrecision.BYTE;
	}

	@Override
	public String[] getSupportLibraries() {
		return supportLibraries;
	}

	@Override
	public boolean isAnalogOnEvenAddress() {
		return true;
	}

	@Override
	public String[] getProtocolInclude() {
		return includeLibraries;
	}

}
