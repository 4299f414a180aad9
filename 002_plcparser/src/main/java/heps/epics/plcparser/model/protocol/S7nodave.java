/*
 * Implements the s7nodave protocol on top of AbstractProtocol: it builds each record's address
 * string from the IOC configuration and the record's memory area, byte and bit position, maps PLC
 * data types to EPICS data types, and reads and writes three connection parameters (rack number,
 * slot number, thread priority). The parameters travel in both directions:
 * getProtocolConfiguration writes them as a commented usage line plus an
 * s7nodaveConfigureIsoTcpPort call, and retrieveProtocolParameter reads such a call back by
 * position through setParameterValue. Thread priority is held as an IIocConfiguration.Priority but
 * written as its ordinal, so both directions must stay in step.
 */
package heps.epics.plcparser.model.protocol;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Class S7nodave.
 * 
 */
public class S7nodave extends AbstractProtocol
{

	/**
	 * Parameter keys index both defaultParameterMap and the configuration's parameter store; their
	 * position in the configuration call is fixed by getProtocolConfiguration and
	 * retrieveProtocolParameter.
	 */
	public static final String RACKNUMBER_PARAM = "Rack number";

	public static final String SLOTNUMBER_PARAM = "Slot Number";

	public static final String THREAD_PRIORITY_PARAM = "Thread priority";

	/**
	 * Startup command emitted by getProtocolConfiguration and expected as the keyword in
	 * retrieveProtocolParameter.
	 */
	public static final String CONFIGURATION_KEYWORD = "s7nodaveConfigureIsoTcpPort";

	public static final String[] CONFIGURATION_KEYWORDS =
	{ CONFIGURATION_KEYWORD };

	/**
	 * Support library and dbd include names are derived from PlcProtocol.S7NODAVE.toString() in
	 * lower case, so renaming that constant changes both.
	 */
	private static final String[] supportLibraries =
	{ PlcProtocol.S7NODAVE.toString().toLowerCase() };

	private static final String[] includeLibraries =
	{ PlcProtocol.S7NODAVE.toString().toLowerCase() + ".dbd" };

	public static final int DEFAULT_RACKNUMBER = 0;

	public static final int DEFAULT_SLOTNUMBER = 0;

	public static final IIocConfiguration.Priority DEFAULT_THREADPRIORITY = IIocConfiguration.Priority.MEDIUM;

	/**
	 * Analog records accept UNSIGN16 and FLOAT in addition to every type boolean records accept.
	 */
	private static final DataType[] analogDataTypeList =
	{ DataType.BOOL, DataType.INT8, DataType.UINT8, DataType.INT16,
			DataType.UINT16, DataType.UNSIGN16, DataType.INT32, DataType.UINT32, DataType.FLOAT, };

	private static final DataType[] booleanDataTypeList =
	{ DataType.BOOL, DataType.INT8, DataType.UINT8, DataType.INT16,
			DataType.UINT16, DataType.INT32, DataType.UINT32, };

	/**
	 * A single DTYP serves both boolean and analog records; getBooleanDTypList and
	 * getAnalogDTypList return this same array.
	 */
	private static final FieldEnumeration.DTypField[] dTypList =
	{ FieldEnumeration.DTypField.s7nodave };

	public S7nodave()
	{
	}

	/**
	 * Update address.
	 * 
	 * @param record
	 *            the record
	 * @param iocItem
	 *            the ioc item
	 */
	@Override
	protected void updateAddress(IRecord record, IPlcIoc iocItem)
	{
		// The address is built only for records whose DTYP maps to S7NODAVE; null inputs, a
		// missing data type or another protocol leave the record's address untouched.
		if (record != null && iocItem != null)
		{
			DataType dataType = record.getDataType();
			if (dataType != null)
			{
				Object dtyp = record.getFieldValue("DTYP");
				// A DTYP value of another type (a device support the model does not know) is skipped.
				PlcProtocol proto = dtyp instanceof FieldEnumeration.DTypField ? Utils.getProtocolForDtyp((FieldEnumeration.DTypField) dtyp) : null;
				if (dtyp instanceof FieldEnumeration.DTypField && proto == PlcProtocol.S7NODAVE)
				{
					IIocConfiguration configuration = iocItem.getIocConfiguration();
					// retrieve data type
					dataType = record.getDataType();

					// retrieve memory area
					Object value = record.getFieldValue(IPlcData.MEMORY_AREA_INFO);
					IPlcData.MemoryArea memoryArea = value instanceof IPlcData.MemoryArea
							? (IPlcData.MemoryArea) value : null;
					String memorySizeAsString = dataType.getMemorySizeAsString();
					// A non-empty IOC app name selects data block addressing; the record's memory
					// area is used only when the app name is empty or unset.
					String dbName = configuration.getIocAppName() != null ? configuration.getIocAppName() : "";
					String plcName = configuration.getPlcName() != null ? configuration.getPlcName() : "";

					// Address layout is "@plcName", a space, the area part, the byte offset,
					// ".bit" for booleans, a space and the type name; e.g. plcName PLC1, app name
					// "My App", a boolean record whose computed byte is 4 and bit 2 gives "@PLC1
					// MyApp.DB", the size string, "4.2", a space and the type name.
					String address = "@" + plcName;
					address = address.concat(" ");

					if (!dbName.isEmpty())
					{
						address = address.concat(dbName.replace(" ", ""));
						address = address.concat(".DB");
						address = address.concat(memorySizeAsString);
					}
					else
					{
						// Here the area comes from the record's MEMORY_AREA_INFO field; timers,
						// counters and boolean records get no size suffix after the area name.
						address = address.concat(memoryArea.toString());
						if (memoryArea != IPlcData.MemoryArea.TIMERS && memoryArea != IPlcData.MemoryArea.COUNTERS
								&& !record.isBoolean())
						{
							address = address.concat(memorySizeAsString);
						}

					}
					int addressBit = record.getAddressBit();
					// The bit address is passed to DataType.getMemorySize with this protocol's
					// BYTE precision, giving the byte offset that is appended.
					int addressByte = DataType.getMemorySize(addressBit, getDataPrecision());
					address = address.concat(Integer.toString(addressByte));
					if (record.isBoolean())
					{
						int bitPosition = record.getBitPosition();
						address = address.concat("." + bitPosition);
					}
					if (dataType != null)
					{
						// The type name follows a space; prepareAdress turns every space into '#',
						// including this separator.
						address = address.concat(" " + dataType.toString());
					}
					record.setAddress(address);
				}
			}
		}


	}

	/**
	 * Prepare adress.
	 * 
	 * @param adress
	 *            the adress
	 * @return the string
	 */
	@Override
	protected String prepareAdress(String adress)
	{
		String newAdress = adress;
		if (adress != null)
		{
			// Every space, including the separators updateAddress writes after the PLC name and
			// before the type, becomes '#'; a null input is returned as null.
			newAdress = newAdress.replaceAll(" ", "#");
		}
		return newAdress;
	}

	/**
	 * Extract type from plc type.
	 * 
	 * @param plcDataType
	 *            the plc data type
	 * @param isBigEndian
	 *            the is big endian
	 * @return the data type
	 */
	@Override
	protected DataType extractTypeFromPlcType(DataType plcDataType, boolean isBigEndian)
	{
		// BOOL widens to UINT8, WORD to UINT16, REAL to FLOAT, DINT to INT32, DWORD to UINT32, and
		// every other PLC type falls back to INT16; isBigEndian is not consulted and null gives
		// null.
		DataType dataType = null;
		if (plcDataType != null)
		{
			switch (plcDataType)
			{
			case BOOL:
				dataType = DataType.UINT8;
				break;
			case WORD:
				dataType = DataType.UINT16;
				break;
			case REAL:
				dataType = DataType.FLOAT;
				break;
			case DINT:
				dataType = DataType.INT32;
				break;
			case DWORD:
				dataType = DataType.UINT32;
				break;
			default:
				dataType = DataType.INT16;
				break;
			}
		}
		return dataType;
	}

	/**
	 * Gets the boolean data type list.
	 * 
	 * @return the boolean data type list
	 */
	@Override
	public DataType[] getBooleanDataTypeList()
	{
		return booleanDataTypeList;
	}

	/**
	 * Gets the boolean d typ list.
	 * 
	 * @return the boolean d typ list
	 */
	@Override
	public FieldEnumeration.DTypField[] getBooleanDTypList()
	{
		return dTypList;
	}

	@Override
	public FieldEnumeration.DTypField[] getAnalogDTypList()
	{
		return dTypList;
	}

	@Override
	public DataType[] getAnalogDataTypeList()
	{
		return analogDataTypeList;
	}

	/**
	 * Gets the default parameters map.
	 * 
	 * @return the default parameters map
	 */
	@Override
	public Map<String, Object> getDefaultParametersMap()
	{
		// Defaults are installed only while the map is empty, so the first call fills it and later
		// calls return the same map as it stands.
		if (defaultParameterMap.isEmpty())
		{
			initParameter(RACKNUMBER_PARAM, DEFAULT_RACKNUMBER);
			initParameter(SLOTNUMBER_PARAM, DEFAULT_SLOTNUMBER);
			initParameter(THREAD_PRIORITY_PARAM, DEFAULT_THREADPRIORITY);
		}

		return defaultParameterMap;
	}

	/**
	 * Gets the parameter value.
	 * 
	 * @param parameterName
	 *            the parameter name
	 * @param configuration
	 *            the configuration
	 * @return the parameter value
	 */
	@Override
	protected String getParameterValue(String parameterName, IIocConfiguration configuration)
	{
		String svalue = null;
		if (parameterName != null && configuration != null)
		{
			// The stored value is looked up for the read or write side according to
			// isReadProtocol.
			Object parameterValue = configuration.getParameterValue(parameterName, isReadProtocol());
			switch (parameterName)
			{

			case THREAD_PRIORITY_PARAM:
			{
				// Priority is written as its ordinal, the form setParameterValue reads back with
				// parseValueFromOrdinal; a missing or non-Priority value uses MEDIUM.
				IIocConfiguration.Priority priority = parameterValue instanceof IIocConfiguration.Priority
						? (IIocConfiguration.Priority) parameterValue
						: DEFAULT_THREADPRIORITY;
				svalue = String.valueOf(priority.ordinal());
				break;
			}

			default:
				// Rack and slot pass through String.valueOf, so a missing value yields the text
				// "null".
				svalue = String.valueOf(parameterValue);
				break;
			}
		}
		return svalue;
	}

	/**
	 * Sets the parameter value.
	 * 
	 * @param parameterName
	 *            the parameter name
	 * @param parameterValue
	 *            the parameter value
	 * @param configuration
	 *            the configuration
	 */
	@Override
	protected void setParameterValue(String parameterName, Object parameterValue, IIocConfiguration configuration)
	{
		// Null inputs are ignored; the value is reduced to trimmed text before dispatch, and
		// unknown parameter names are dropped.
		if (parameterName != null && configuration != null && parameterValue != null)
		{
			parameterValue = parameterValue.toString().trim();
			switch (parameterName)
			{
			case RACKNUMBER_PARAM:
				// Rack and slot go to the inherited four-argument overload together with their
				// default of 0.
				setParameterValue(parameterName, parameterValue, configuration, DEFAULT_RACKNUMBER);
				break;
			case SLOTNUMBER_PARAM:
				setParameterValue(parameterName, parameterValue, configuration, DEFAULT_SLOTNUMBER);
				break;
			case THREAD_PRIORITY_PARAM:
				// The trimmed text is read as a Priority ordinal, matching what getParameterValue
				// writes for THREAD_PRIORITY_PARAM.
				IIocConfiguration.Priority priority = IIocConfiguration.Priority
						.parseValueFromOrdinal(parameterValue.toString());
				configuration.setParameterValue(parameterName, priority, isReadProtocol());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Creates the specific records.
	 * 
	 * @param iocItem
	 *            the ioc item
	 * @param generatedReadRecord
	 *            the generated read record
	 * @return the list
	 */
	@Override
	public List<IRecord> createSpecificRecords(IPlcIoc iocItem, boolean generatedReadRecord)
	{
		List<IRecord> recordList = new ArrayList<IRecord>();
		if (iocItem != null)
		{
			// Each record of this direction is tagged with the s7nodave DTYP in place, which is
			// what later lets updateAddress recognise it.
			List<IRecord> values = getRecords(iocItem, isReadProtocol());
			for (IRecord record : values)
			{
				record.setFieldValue("DTYP", FieldEnumeration.DTypField.s7nodave);
			}
		}
		return recordList;
	}

	/**
	 * Gets the protocol configuration.
	 * 
	 * @param configuration
	 *            the configuration
	 * @return the protocol configuration
	 */
	@Override
	public String getProtocolConfiguration(IIocConfiguration configuration)
	{
		StringBuilder protocolConfiguration = new StringBuilder();
		if (configuration != null)
		{
			// The first line is a commented usage hint, the second the real call; e.g. name
			// "plc1", no IP, rack 0, slot 2 and priority ordinal 1 give
			// s7nodaveConfigureIsoTcpPort("PLC1","",0,2,1).
			protocolConfiguration.append("#");
			protocolConfiguration.append(CONFIGURATION_KEYWORD)
					.append("(\"plcName\",\"ip\",rackNumber,slotNumber,threadPriority)").append("\n");
			// The PLC name is upper-cased here, while updateAddress uses it as stored.
			String plcName = configuration.getPlcName() != null ? configuration.getPlcName().toUpperCase() : "";
			String ip = configuration.getPlcIp() != null ? configuration.getPlcIp() : "";
			String rackNumber = getParameterValue(RACKNUMBER_PARAM, configuration);
			String slotNumber = getParameterValue(SLOTNUMBER_PARAM, configuration);
			String threadPriority = getParameterValue(THREAD_PRIORITY_PARAM, configuration);

			protocolConfiguration.append(CONFIGURATION_KEYWORD).append("(\"").append(plcName).append("\"").append(",")
					.append("\"").append(ip).append("\"").append(",").append(rackNumber).append(",")
					.append(slotNumber).append(",").append(threadPriority).append(")");
		}
		return protocolConfiguration.toString();
	}

	@Override
	public String[] getConfigurationKeyword()
	{
		return CONFIGURATION_KEYWORDS;
	}

	/**
	 * Retrieve protocol parameter.
	 * 
	 * @param iocItem
	 *            the ioc item
	 * @param configurationLine
	 *            the configuration line
	 * @param keyword
	 *            the keyword
	 * @param fromLoadPlcFiles
	 *            the from load plc files
	 */
	@Override
	public void retrieveProtocolParameter(IPlcIoc iocItem, String configurationLine, String keyword,
			boolean fromLoadPlcFiles)
	{
		if (configurationLine != null && keyword != null && iocItem != null)
		{
			IIocConfiguration configuration = iocItem.getIocConfiguration();
			String preparedLine = prepareConfigurationLine(configurationLine, keyword);
			// plcName,ip,rackNumber,slotNumber,threadPriority
			String[] split = preparedLine.split(",");
			if (split != null && split.length > 0)
			{
				String value = null;
				for (int i = 0; i < split.length; i++)
				{
					value = split[i];
					switch (i)
					{
					case 0:
						configuration.setPlcName(value);
						break;
					case 1:
						configuration.setPlcIp(value);
						break;
					case 2:
						setParameterValue(RACKNUMBER_PARAM, value, configuration);
						break;
					case 3:
						setParameterValue(SLOTNUMBER_PARAM, value, configuration);
						break;
					case 4:
						setParameterValue(THREAD_PRIORITY_PARAM, value, configuration);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public DataType.DataPrecision getDataPrecision()
	{
		// BYTE precision makes updateAddress emit byte offsets rather than word offsets.
		return DataType.DataPrecision.BYTE;
	}

	@Override
	public String[] getSupportLibraries()
	{
		return supportLibraries;
	}

	/**
	 * Return the library needed to run the IOC corresponding to the treated
	 * protocol.
	 * 
	 * @return the protocol include
	 */
	@Override
	public String[] getProtocolInclude()
	{
		return includeLibraries;
	}
}
