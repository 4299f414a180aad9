/*
 * Generates and parses the Modbus part of an EPICS IOC startup configuration. It groups PLC
 * records into drvModbusAsynConfigure ports, writes each record's asyn or asynMask address, and
 * emits the drvAsynIPPortConfigure, modbusInterposeConfig and port lines for a PLC. updateAddress
 * sends each record through getPortInformationForRecord, which picks or creates a PortInformation
 * keyed by PLC name, TCP port, Modbus type and direction; addRecord then grows that port and
 * writes the record address. plcPortMap, recordMap and portNumberMap hold this state per instance,
 * so getProtocolConfiguration lists ports only after records were addressed, and clearProtocol
 * empties them between runs. retrieveProtocolParameter works in the other direction: it reads
 * startup lines back into configuration parameters and into PortInformation objects built in
 * loading mode.
 */
package heps.epics.plcparser.model.protocol;

import heps.epics.ca.common.CafeUtil;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IAdressableData;
import heps.epics.ca.interfaces.IFieldEnumeration;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.ca.ioc.Record;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.ioc.PlcParserApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Modbus specific rule : LowLevel driver / asynch librarie : drvAsynIPPortConfigure, drvModbusAsynConfigure Manage
 * addresses : Asyn, MaskAsyn
 */
public class Modbus extends AbstractProtocol {

	private static final Logger LOGGER = Logger.getLogger(Modbus.class.getName());
	
	/**
	 * Text stored as a record's address when addRecord fails to build one; it is also logged
	 * together with the exception message.
	 */
	protected static final String INVALID_ADDRESS = "Invalid Address";
	/**
	 * Static switch shared by every Modbus instance. When true, write records are packed into
	 * shared ports with offsets, like read records. When false, isFull treats every write port as
	 * full and addRecord writes offset 0, so each write record gets its own port.
	 */
	private static boolean groupedWriteMsg = true;
	/**
	 * Library names returned by getSupportLibraries and getProtocolInclude. The Modbus entries are
	 * built from the lower-cased name of the PlcProtocol.MODBUS constant, so they follow any
	 * change to that name.
	 */
	private static final String[] supportLibraries = {"asyn", PlcProtocol.MODBUS.toString().toLowerCase()};
	private static final String[] includeLibraries = {"Support.dbd", PlcProtocol.MODBUS.toString().toLowerCase() + ".dbd"};
	
	/**
	 * Keys under which these settings are stored in an IIocConfiguration. getParameterValue turns
	 * each stored object into the text of a startup line, and setParameterValue parses that text
	 * back.
	 */
	public static final String PRIORITY_PARAM = "Priority";
	public static final String NO_AUTO_CONNECT_PARAM = "No auto connect";
	public static final String NO_PROCESS_EOS_PARAM = "No process EOS";
	public static final String LINKTYPE_PARAM = "Link type";
	public static final String WRITE_DELAY_PARAM = "Write Delay";
	public static final String POLLING_DELAY_PARAM = "Polling Delay ms";
	public static final String READ_VALUE_AT_INIT_PARAM = "Read value at init";
	/**
	 * Defaults registered by getDefaultParametersMap and used by the converters when a value is
	 * unset. 502 is the standard Modbus/TCP port; it also becomes part of the asyn port name when
	 * a record carries no port number.
	 */
	public static final Boolean DEFAULT_NO_PROCESS_EOS= true;
	public static final IIocConfiguration.Priority DEFAULT_PRIORITY= IIocConfiguration.Priority.LOW;
	public static final Boolean DEFAULT_NO_AUTO_CONNECT= false;
	public static final int DEFAULT_PORT= 502;
	public static final int DEFAULT_WRITE_DELAY= 0;
	public static final int DEFAULT_POLLING_DELAY= 1000;
	public static final Boolean DEFAULT_READ_VALUE_AT_INIT= true;
	public static final IIocConfiguration.LinkType DEFAULT_LINKTYPE= IIocConfiguration.LinkType.TCP_IP;
	
	/**
	 * Because the flag is static, set it before records are addressed. isFull, addRecord,
	 * getCalculatedPortName and getPortInformationForRecord read it at each call, so changing it
	 * midway mixes both port layouts.
	 */
	public static void setGroupedWriteMsg(boolean grouped){
		groupedWriteMsg=grouped;
		
	}
	public static boolean isGroupedWriteMsg(){
		return groupedWriteMsg;
		
	}

	/**
	 * Modbus function code
	 * 
	 */
	protected enum ModbusFunction {
		ReadCoils_1, // Function 1 = ReadCoils
		ReadDiscreteInputs_2, // Function 2 = ReadDiscretes
		ReadMultipleHoldingRegisters_3, // Function 3 = ReadHoldingRegisters
		ReadInputRegisters_4, // Function 4 = ReadMultipleInputRegisters
		WriteSingleCoil_5, // Function 5 = WriteCoil
		WriteMultipleCoils_15, // Function 15 = WriteMultipleCoils
		WriteSingleHoldingRegister_6, // Function 6 = WriteSingleRegister
		WriteMultipleHoldingRegisters_16, // Function 16 = WriteMultipleHoldingRegisters
		ReadExceptionStatus_7, // Read Exception Status (07)
		Diagnostic_8, // Diagnostic (08)
		GetComEventCounter_11, // Get Com Event Counter (11, 0B hex)
		GetComEventLog_12, // Get Com Event Log (12, 0C hex)
		ReportSlaveID_17, // Report Slave ID (17, 11 hex)
		ReadFileRecord_20, // Read File Record (20, 14 hex)
		WriteFileRecord_21, // Write File Record (21, 15 hex)
		MaskWriteRegister_22, // Mask Write Register (22, 16 hex)
		ReadWriteMultipleRegisters_23, // Read/Write Multiple registers (23, 17 hex)
		ReadFIFOQueue_24, // Read FIFO Queue (24, 18 hex)
		ReadDeviceIdentification_43, // Read Device Identification (43, 2B hex)
		;

		/**
		 * Returns the numeric function code, i.e. the part after the last separator.
		 */
		@Override
		public String toString() {
			// E.g. ReadCoils_1 gives "1" and WriteMultipleHoldingRegisters_16 gives "16". This
			// text is written as the modbusFct column and is also compared in
			// getModbusTypeFromPort when a configuration is parsed back.
			String functionName = super.toString();
			if (functionName != null && functionName.contains(Modbus.FUNCTION_SEP)) {
				int lastIndexOf = functionName.lastIndexOf(Modbus.FUNCTION_SEP);
				functionName = functionName.substring(lastIndexOf + 1);
			}
			return functionName;
		}

		/**
		 * Bits per addressing unit of the function. It is 1 for the coil and discrete-input
		 * functions, which address single bits, and 16 for every other function, which addresses
		 * 16-bit registers. getPortIndex and getLength divide bit positions and lengths by it.
		 */
		private int getFactorLength() {
			int factor = 1;
			switch (this) {
			case ReadCoils_1:
			case ReadDiscreteInputs_2:
			case WriteSingleCoil_5:
			case WriteMultipleCoils_15:
				factor = 1;
				break;
			default:
				factor = 16;
				break;
			}
			return factor;
		}

	}

	/**
	 * One drvModbusAsynConfigure port: a run of records of one PLC, TCP port, Modbus type and
	 * direction, read or written as one block. It is built either from generated records (the
	 * bit-index constructor) or from a parsed startup line (the string constructor, loading mode).
	 * Records are attached through addRecord.
	 */
	protected class PortInformation implements Comparable<PortInformation> {

		/**
		 * True only for ports built from a parsed startup line. addRecord then keeps the parsed
		 * address and length instead of recomputing the record address, and
		 * getPortInformationForRecord may still replace such a port with generated ones.
		 */
		private boolean isLoadingConfiguration = false;
		/**
		 * Widest data type among the port's records, recomputed by addRecord; its getOrdinal value
		 * is written as the dataType column of the port line.
		 */
		private DataType maxDataType = DataType.MODBUS_DATA;
		private String name;
		/**
		 * For generated ports, the span in bits from the port start to the end of the last added
		 * record. For parsed ports it holds the length column as written, which getLength returns
		 * unchanged because address is then set.
		 */
		private int lengthInBit = 0;
		protected List<IRecord> records;
		/**
		 * For generated ports, the bit position of the first record. For parsed ports, the number
		 * at the end of the port name or, failing that, the address column.
		 */
		private int index = 0;
		private IPlcFile.ModbusType modBusType;

		/**
		 * Address column read from a startup line; it stays null for generated ports, whose
		 * address is derived from index.
		 */
		private String address = null;
		private boolean readOnly = false;
		/**
		 * Name of the asyn IP port this port talks through: the upper-cased PLC name followed by
		 * the TCP port number, matching the names appendModbusConfiguration writes.
		 */
		private String plcName = null;

		/**
		 * portIndex here is the Modbus TCP port number, which becomes part of both the port name
		 * and plcName.
		 */
		private PortInformation(int index, IPlcFile.ModbusType modBusType, String plcName, boolean readOnly, boolean isBoolean,
				int portIndex) {
			records =new ArrayList<IRecord>();
			updateInformation(index, modBusType, plcName, readOnly, isBoolean, portIndex);
		}

		/**
		 * Resets the port to an empty generated state for a new start position and type. The name
		 * is recalculated, length and parsed address are cleared and maxDataType returns to
		 * MODBUS_DATA, while the record list is kept. getPortInformationForRecord uses it to reuse
		 * an ungrouped write port.
		 */
		private void updateInformation(int index, IPlcFile.ModbusType modBusType, String plcName, boolean readOnly,
				boolean isBoolean, int portIndex) {
			isLoadingConfiguration = false;
			this.readOnly=readOnly;
			this.index = index;
			this.modBusType = modBusType;
			name = getCalculatedPortName(plcName, readOnly, modBusType, this.index, isBoolean, false, portIndex);
			this.plcName = plcName.toUpperCase();
			// A negative number means no TCP port is appended.
			if(portIndex>=0){
				this.plcName=this.plcName+portIndex;
			}
			lengthInBit = 0;
			address = null;
			this.maxDataType = DataType.MODBUS_DATA;
		}
		private String getPlcName() {
			return plcName;			
		}

		/**
		 * Rebuilds a port from the fields of a parsed drvModbusAsynConfigure line. Every numeric
		 * field is parsed leniently: blanks keep the defaults, and parse failures fall back to 0
		 * or MODBUS_DATA instead of throwing.
		 */
		private PortInformation(String portName, String tcpPortName, String functionValue, String aLength, String addr, String dataType) {
			isLoadingConfiguration = true;
			this.name = portName;
			this.plcName = tcpPortName;
			this.modBusType = getModbusTypeFromPort(portName, functionValue);

			String indexStr = null;
			boolean indexFound=false;
			if (this.name != null) {
				// The start index is the number after the last underscore, e.g.
				// "PLC1502_AE_READ_3" gives 3. A non-numeric last token leaves indexFound false,
				// so the address column is tried below.
				String[] portSplit = this.name.split(UNDERSCORE);
				indexStr = (portSplit != null && portSplit.length > 0) ? portSplit[portSplit.length - 1] : null;
				index = 0;
				if (indexStr != null && !indexStr.trim().isEmpty()) {
					try {
						index = Integer.valueOf(indexStr.trim());
						indexFound=true;
					} catch (Exception e) {
						index = 0;
					}
				}
			}

			if (aLength != null && !aLength.trim().isEmpty()) {
				try {
					// Only the first 'x' is removed before the remainder is parsed as a decimal
					// integer.
					String lengthStr = aLength.trim().replaceFirst("x", "");
					lengthInBit = Integer.valueOf(lengthStr);
				} catch (Exception e) {
					lengthInBit = 0;
				}
			}
			if (addr != null && !addr.trim().isEmpty()) {
				address = addr.trim();
				// The address column sets the index only when the name carried none; the address
				// text itself is kept as written for getAddress.
				if(indexFound==false){
					try {
						String addString = address.trim().replaceFirst("x", "");
						index = Integer.valueOf(addString);
					} catch (Exception e) {
						index = 0;
					}
				}
			}
			if (dataType != null && !dataType.trim().isEmpty()) {
				try {
					// The column is taken as a DataType ordinal and matched against ordinal(); a
					// number with no matching constant leaves maxDataType at MODBUS_DATA.
					int ordinal =Integer.parseInt(dataType.trim());

					DataType[] values = DataType.values();
					for (DataType dt : values) {
						if (ordinal==dt.ordinal()) {
							maxDataType = dt;
							break;
						}
					}
				} catch (Exception e) {
					// A non-numeric data type also resets the index parsed above to 0.
					index = 0;
					maxDataType = DataType.MODBUS_DATA;
				}
			}
			records =new ArrayList<IRecord>();
		}

		/**
		 * True as soon as one attached record name still resolves through
		 * PlcParserApi.getRecordForName. getModbusConfiguration leaves out ports for which this is
		 * false, including ports with no records.
		 */
		private boolean containsValidRecord() {
			boolean valid = false;
			IRecord foundRecord=null;
			for (IRecord record : records) {
				foundRecord=PlcParserApi.getRecordForName(record.getName());
				if(foundRecord!=null){
					valid=true;
					break;
				}
			}
			return valid;
		}

		/**
		 * Recovers the Modbus type of a parsed port, first from an "_TYPE_" segment of the
		 * upper-cased name, e.g. "_AE_" in "PLC1502_AE_READ_3". Names built by
		 * getCalculatedPortName always contain such a segment.
		 */
		private IPlcFile.ModbusType getModbusTypeFromPort(String portName, String functionValue) {
			IPlcFile.ModbusType modbusType = null;
			if (portName != null && !portName.isEmpty()) {

				IPlcFile.ModbusType[] values = IPlcFile.ModbusType.values();
				for (IPlcFile.ModbusType type : values) {
					if (portName.toUpperCase().contains(UNDERSCORE + type.toString() + UNDERSCORE)) {
						modbusType = type;
						break;
					}
				}
			}

			// Otherwise the function column decides: 1 or 5 give TS, 2 gives TE, 4 gives AE, and 3
			// or 16 give AS. Any other code leaves the type null.
			if (modbusType == null && functionValue != null) {
				String function = functionValue.trim();

				if (function.equals(ModbusFunction.ReadCoils_1.toString())
						|| function.equals(ModbusFunction.WriteSingleCoil_5.toString())) {
					modbusType = IPlcFile.ModbusType.TS;
				} else if (function.equals(ModbusFunction.ReadDiscreteInputs_2.toString())) {
					modbusType = IPlcFile.ModbusType.TE;
				} else if (function.equals(ModbusFunction.ReadInputRegisters_4.toString())) {
					modbusType = IPlcFile.ModbusType.AE;
				} else if (function.equals(ModbusFunction.ReadMultipleHoldingRegisters_3.toString())
						|| function.equals(ModbusFunction.WriteMultipleHoldingRegisters_16.toString())) {
					modbusType = IPlcFile.ModbusType.AS;
				}
			}

			return modbusType;
		}

		protected int getIndex() {
			return index;
		}

		/**
		 * Converts the bit index into the function's units. E.g. index 48 on a register function
		 * gives 48 / 16 = 3, while on a coil function it stays 48.
		 */
		private int getStartAddress() {
			return Modbus.getPortIndex(index, getModbusFunction());
		}
		/**
		 * A parsed address wins over the computed one, so loaded ports are written back with their
		 * original address text.
		 */
		protected String getAddress() {
			int startAddress = getStartAddress();
			return address != null ? address : String.valueOf(startAddress);
		}

		private void addRecord(IRecord record, int timeOut) {
			int maxSize = 0;

			// A record already in the list by name is not added twice, but it is still mapped and
			// its address is rewritten.
			IRecord searchRecord = searchRecord(record.getName());
			if (searchRecord == null) {
				records.add(record);
			}
			// recordMap points every record name at the port holding it; this is how
			// getPortInformationForRecord finds the port again.
			recordMap.put(record.getName(), this);

			DataType dataType = record.getDataType();
			int sizeInBit = dataType != null ? dataType.getMemorySizeInBit() : 0;

			if (!isLoadingConfiguration) {
				int addressRecord = record.getAddressBit();
				int startIndex = index;

				// The length is set from this record alone, so records must arrive in ascending
				// address order. E.g. port index 32 and a 32-bit record at bit 64 give 64 - 32 +
				// 32 = 64 bits.
				this.lengthInBit = addressRecord - startIndex + sizeInBit;

				String address = "@";
				// For read and grouped write ports, the offset is relative to the port start, e.g.
				// bit 40 in a port starting at 32 gives 8. An ungrouped write port holds a single
				// record, so its offset is 0.
				int addressInPort = (record.isReadOnly() || groupedWriteMsg) ? (addressRecord - startIndex) : 0;
				String portName = getName();
				try {
					if (record.isBoolean()) {
						// Booleans carry the first entry of IAdressableData.MASKLIST after the bit
						// offset.
						String maskSwap = IAdressableData.MASKLIST[0];
						address = address.concat(ADRESS_START_BOOL + portName + ",");
						address = address.concat(addressInPort + "," + maskSwap);
					} else {
						address = address.concat(ADRESS_START_ANA + portName + ",");
						// Analog offsets are converted from bits with DataType.getMemorySize at
						// this protocol's precision, which getDataPrecision fixes to WORD.
						int addressInWords=DataType.getMemorySize(addressInPort,Modbus.this.getDataPrecision());
						address = address.concat(String.valueOf(addressInWords));
					}
					address = address.concat("," + timeOut+ ")"+dataType.toString());

					record.setAddress(address);
				} catch (Exception e) {
					LOGGER.severe(e.getMessage());
					LOGGER.severe(INVALID_ADDRESS);
					record.setAddress(INVALID_ADDRESS);
				}

			} 
			// Records are kept sorted, and maxDataType becomes the record type with the most bits.
			// On ties the earliest record in sorted order wins; when no record has a positive
			// size, the previous value stays.
			CafeUtil.sortRecords(records);

			for (IRecord rec : records) {
				dataType = rec.getDataType();
				int recSizeInBit = dataType != null ? dataType.getMemorySizeInBit() : 0;
				if (maxSize < recSizeInBit) {
					maxSize = recSizeInBit;
					maxDataType = dataType;
				}
			}
		}

		private IRecord searchRecord(String recordName) {
			IRecord record = null;
			for (IRecord rec : records) {
				if (rec.getName().equals(recordName)) {
					record = rec;
					break;
				}
			}

			return record;
		}

		protected String getName() {
			return this.name;
		}
		
		
		/**
		 * Direction comes from the name whenever there is one, since generated names contain READ
		 * or WRITE and a parsed port has nothing but its name. The readOnly flag is consulted only
		 * for a nameless port.
		 */
		protected boolean isReadOnly(){
			return name!=null?name.toUpperCase().contains(Modbus.READ_KEYWORD):readOnly;
			
		}

		protected DataType getDataType() {
			return maxDataType;
		}

		/**
		 * For computed addresses, the bit length is converted to the function's units and rounded
		 * up. E.g. 40 bits on a register function give 40 / 16 = 2 with 8 left over, so 3
		 * registers; on a coil function 40 stays 40. Parsed ports return the length column
		 * unchanged.
		 */
		protected int getLength() {
			int newLength = lengthInBit;
			if (address == null) {
				ModbusFunction modbusFunction = getModbusFunction();
				int factor = modbusFunction != null ? modbusFunction.getFactorLength() : 1;
				newLength = lengthInBit / factor;
				int reste = lengthInBit % factor;
				boolean addWord = (reste > 0);
				if (addWord) {
					newLength++;
				}
			}

			return newLength;
		}

		/**
		 * Tells whether a record of lastType at bit dataAdressBit would push the port past its
		 * limit. E.g. a 16-bit record at bit 1990 of a read port starting at 0 gives 2006 > 2000,
		 * so the port is full. Ungrouped write ports always report full, which forces one port per
		 * write record.
		 */
		private boolean isFull(int dataAdressBit, DataType lastType) {
			boolean isFull = true;
			int startAddress = getIndex();
			int currentLength = dataAdressBit - startAddress;
			int newLength = currentLength + lastType.getMemorySizeInBit();
			if(this.isReadOnly() || groupedWriteMsg){
			int maxRead = getMaxLength();
				isFull = (newLength > maxRead);
			}
			return isFull;
		}

		/**
		 * AS and TS ports are limited to WRITE_BIT_LIMIT and all others to READ_BIT_LIMIT; both
		 * limits are compared against lengths in bits.
		 */
		private int getMaxLength() {
			return (modBusType == IPlcFile.ModbusType.AS || modBusType == IPlcFile.ModbusType.TS) ? WRITE_BIT_LIMIT
					: READ_BIT_LIMIT;
		}

		/**
		 * An empty port counts as boolean-only, so an empty write port resolves to
		 * WriteSingleCoil_5 in getModbusFunction.
		 */
		private boolean containsOnlyBoolean() {
			boolean containsOnlyBool = true;
			if (this.records != null && !this.records.isEmpty()) {
				for (IRecord record : records) {
						
					if (!record.isBoolean()) {
						containsOnlyBool=false;
						break;
					}
				}
			}
			return containsOnlyBool;
		}

		/**
		 * The function is derived anew at each call from type, direction and current content.
		 * Adding one analog record to a boolean write port therefore changes its function and its
		 * unit factor.
		 */
		protected ModbusFunction getModbusFunction() {
			return Modbus.getModbusFunction(getModbusType(), isReadOnly(),
					containsOnlyBoolean());
		}

		protected IPlcFile.ModbusType getModbusType() {
			return modBusType;
		}

		/**
		 * Orders ports by start index, so getModbusConfiguration lists each group by ascending
		 * address; a null argument compares as equal.
		 */
		@Override
		public int compareTo(PortInformation o) {
			int compare = 0;
			if (o != null) {
				Integer comparedIndex = Integer.valueOf(o.getIndex());
				Integer currentIndex = Integer.valueOf(getIndex());
				compare = currentIndex.compareTo(comparedIndex);
			}
			return compare;
		}

	}

	/**
	 * Address prefixes of boolean (asynMask) and analog (asyn) records
	 */
	private static final String ADRESS_START_BOOL_KEY = "asynMask";
	/**
	 * prepareAdress matches both keys without the parenthesis. The boolean key is stripped first
	 * because it begins with the analog one.
	 */
	private static final String ADRESS_START_ANA_KEY = "asyn";
	private static final String ADRESS_START_BOOL = ADRESS_START_BOOL_KEY + "(";
	private static final String ADRESS_START_ANA = ADRESS_START_ANA_KEY + "(";
	
	/**
	 * READ_KEY and WRITE_KEY form the direction segment of port names. isReadOnly and
	 * retrieveProtocolParameter detect read ports by finding READ in the name or line.
	 */
	public static final String READ_KEYWORD = "READ";

	public static final String READ_KEY = "_" + Modbus.READ_KEYWORD;
	public static final String WRITE_KEY = "_WRITE";

	/**
	 * Generated and parsed ports for each upper-cased PLC name, keyed by port name;
	 * getModbusConfiguration lists the map of one PLC.
	 */
	protected final Map<String, Map<String, PortInformation>> plcPortMap = new HashMap<String, Map<String, PortInformation>>();
	/**
	 * Port that currently holds each record name; getPortInformationForRecord consults it before
	 * grouping.
	 */
	protected final Map<String, PortInformation> recordMap = new HashMap<String, Modbus.PortInformation>();
	/**
	 * TCP port numbers seen for each upper-cased PLC name; getProtocolConfiguration writes one
	 * drvAsynIPPortConfigure and one modbusInterposeConfig line for each.
	 */
	protected final Map<String, List<Integer>> portNumberMap= new HashMap<String, List<Integer>>();


	private static final String UNDERSCORE = "_";
	private static final String FUNCTION_SEP = "_";
	/**
	 * Separators of the generated startup lines: a comma and two tabs between columns.
	 * CONFIG_PARAM_SEP also closes and reopens quotes, and SLAVE_ADRESS closes the tcpPortName
	 * quote and writes slave address 1.
	 */
	private static final String CONFIGTAB = ",\t\t";
	private static final String CONFIG_PARAM_SEP = "\"" + CONFIGTAB + "\"";
	private static final String SLAVE_ADRESS = "\"" + CONFIGTAB + "1" + CONFIGTAB;
	/**
	 * Text written as the plcType column of every port line.
	 */
	private static final String SIEMENS_PLC = "SIEMENS";

	private static final int WRITE_REAL_LIMIT = 123;
	/**
	 * getMaxLength compares a port's bit length with WRITE_BIT_LIMIT for AS and TS ports and with
	 * READ_BIT_LIMIT otherwise. The four values match the per-request limits of the Modbus
	 * standard for writing registers, writing coils, reading registers and reading bits.
	 */
	private static final int WRITE_BIT_LIMIT = 1968;
	private static final int READ_WORD_LIMIT = 125;
	private static final int READ_BIT_LIMIT = 2000;

	/**
	 * Keywords that getConfigurationKeyword advertises and retrieveProtocolParameter dispatches
	 * on; they also start the generated lines.
	 */
	protected static final String AsynIPPortConfigure_KEYWORD = "drvAsynIPPortConfigure";
	protected static final String ModbusInterpose_KEYWORD = "modbusInterposeConfig";
	protected static final String ModbusAsyn_KEYWORD = "drvModbusAsynConfigure";

	/**
	 * Converts a bit position to function units by truncating division, e.g. 37 on a register
	 * function gives 2. function must not be null.
	 */
	private static int getPortIndex(int indexInBit, ModbusFunction function) {
		int factor = function.getFactorLength();
		return indexInBit / factor;
	}

	/**
	 * A boolean that is not read-only always maps to WriteSingleCoil_5, whatever its type.
	 * Otherwise AE reads input registers, TE reads discrete inputs, TS reads or writes coils, and
	 * AS or any other type reads or writes holding registers. modBusType must not be null outside
	 * the first case, because switching on a null enum throws NullPointerException.
	 */
	private static ModbusFunction getModbusFunction(IPlcFile.ModbusType modBusType, boolean readOnly, boolean isBoolean) {
		ModbusFunction function = null;
		if ((isBoolean && (!readOnly))) {
			function = ModbusFunction.WriteSingleCoil_5;
		} else {

			switch (modBusType) {
			case AE:
				function = ModbusFunction.ReadInputRegisters_4;
				break;
			case TE:
				function = ModbusFunction.ReadDiscreteInputs_2;
				break;
			case TS:
				if (readOnly) {
					function = ModbusFunction.ReadCoils_1;
				} else {
					function = ModbusFunction.WriteSingleCoil_5;
				}
				break;
			case AS:

			default:
				if (readOnly) {
					function = ModbusFunction.ReadMultipleHoldingRegisters_3;
				} else {
					function = ModbusFunction.WriteMultipleHoldingRegisters_16;
				}
				break;
			}
		}

		return function;
	}

	/**
	 * Builds names of the form PLCPORT_TYPE_READ_n or PLCPORT_TYPE_WRITE_n, where n is the start
	 * in function units. E.g. plcName "plc1", port 502, read-only AE at bit 48: function 4 has
	 * factor 16, so n is 3 and the name is "PLC1502_AE_READ_3". Names built from a configuration
	 * keep indexInBit unchanged.
	 */
	protected static String getCalculatedPortName(String plcName, boolean readOnly, IPlcFile.ModbusType modBusType,
			int indexInBit, boolean isBoolean, boolean fromConfiguration, int portIndex) {
		String readOnlyInfo = readOnly ? READ_KEY : WRITE_KEY;
		ModbusFunction modbusFunction = getModbusFunction(modBusType, readOnly, isBoolean);

		int indexInWord = indexInBit;

		// booleans inside holding registers get a port per word plus the bit rest
		boolean writeMixtMode = isBoolean && (!readOnly||groupedWriteMsg) && modBusType == IPlcFile.ModbusType.AS
				&& !fromConfiguration;

		if (!fromConfiguration) {
			indexInWord = getPortIndex(indexInBit, modbusFunction);
		}
		// Booleans in holding registers take the word number plus the bit inside the word. With a
		// word size of w bits, bit b gives the segment b / w followed by _ and b % w, so each such
		// boolean gets its own port name.
		if (writeMixtMode) {
			indexInWord = indexInBit / DataType.DataPrecision.WORD.getSize();

		}
		String tmpPlcName=plcName.toUpperCase();
		// The TCP port is appended unless plcName already ends with it, so a name passed in as
		// "PLC1502" does not become "PLC1502502"; a negative port appends nothing.
		if(portIndex>=0 && !plcName.endsWith(String.valueOf(portIndex))){
			tmpPlcName=tmpPlcName+portIndex;
		}
		
		String portNameCalculated = tmpPlcName + UNDERSCORE + String.valueOf(modBusType) + readOnlyInfo + UNDERSCORE
				+ indexInWord;
		if (writeMixtMode) {
			int rest = indexInBit % DataType.DataPrecision.WORD.getSize();
			portNameCalculated += (UNDERSCORE + rest);
		}
		return portNameCalculated;
	}
	
	private static final String[] CONFIGURATION_KEYWORDS = {AsynIPPortConfigure_KEYWORD,ModbusInterpose_KEYWORD,ModbusAsyn_KEYWORD};
	
	/**
	 * Fills the inherited default map once, on the first call while it is empty; later calls
	 * return the same map.
	 */
	@Override
	public Map<String, Object> getDefaultParametersMap() {
		if(defaultParameterMap.isEmpty()){
			initParameter(IIocConfiguration.PORT_PARAM, DEFAULT_PORT);
			initParameter(PRIORITY_PARAM, DEFAULT_PRIORITY);
			initParameter(NO_AUTO_CONNECT_PARAM, DEFAULT_NO_AUTO_CONNECT);
			initParameter(NO_PROCESS_EOS_PARAM, DEFAULT_NO_PROCESS_EOS);
			initParameter(LINKTYPE_PARAM, DEFAULT_LINKTYPE);
			initParameter(IIocConfiguration.TIMEOUT_PARAM, DEFAULT_TIMEOUT);
			initParameter(WRITE_DELAY_PARAM, DEFAULT_WRITE_DELAY);
			initParameter(POLLING_DELAY_PARAM, DEFAULT_POLLING_DELAY);
			initParameter(READ_VALUE_AT_INIT_PARAM, DEFAULT_READ_VALUE_AT_INIT);
			initParameter(IIocConfiguration.ENDIANTYPE_PARAM, IIocConfiguration.DEFAULT_ENDIANTYPE);
		}
		return defaultParameterMap;
	}
	@Override
	public void updateConfiguration(IPlcIoc iocItem) {
		super.updateConfiguration(iocItem);
		
	}
	/**
	 * Addresses one record; records without a data type and calls without an IOC are skipped. The
	 * timeout falls back to DEFAULT_TIMEOUT when unset.
	 */
	@Override
	protected void updateAddress(IRecord record, IPlcIoc iocItem) {
		if (record != null && iocItem != null && record.getDataType()!=null) {
			
			IIocConfiguration iocInformation = iocItem.getIocConfiguration();
			String plcName = iocInformation.getPlcName()!=null?iocInformation.getPlcName():"";
			Object timeoutValue = iocInformation.getParameterValue(IIocConfiguration.TIMEOUT_PARAM, isReadProtocol());
			int timeout = timeoutValue!=null?((Integer)timeoutValue):DEFAULT_TIMEOUT;

			Object readAtInitValue = iocInformation.getParameterValue(READ_VALUE_AT_INIT_PARAM, isReadProtocol());
			int readAtInit = (readAtInitValue instanceof Boolean && ((Boolean)readAtInitValue)) ?1:0;
			
			// Read records carry the timeout in their address, while write records carry 1 or 0
			// for read-at-init in the same slot.
			int timeoutinfo=record.isReadOnly()?timeout:readAtInit;
			
			getPortInformationForRecord(record, plcName, timeoutinfo,false);
		}
	}
	/**
	 * Copies a Modbus type from the additional information into the record field that
	 * getPortInformationForRecord reads. Such records get port 502 when no port number is present;
	 * without a Modbus type nothing else is added.
	 */
	@Override
	protected void updateAdditionnalInformations(IRecord record, Map<String, Object> additionnalInformations) {
		super.updateAdditionnalInformations(record, additionnalInformations);
		Object modBus = additionnalInformations!=null?additionnalInformations.get(IPlcFile.MODBUS_TYPE_INFO):null;
		if (modBus instanceof IPlcFile.ModbusType) {
			record.setFieldValue(IPlcFile.MODBUS_TYPE_INFO, modBus, true);
			Object object = additionnalInformations.get(IPlcData.PORTNUMBER_INFO);
			if(object==null){
				record.setAdditionnalInformation(IPlcData.PORTNUMBER_INFO, Integer.valueOf(DEFAULT_PORT));
			}
		}
		
	}
		
	@Override
	protected String prepareAdress(String adress) {
		String newAdress = adress;
		if (adress != null) {

			try {
				newAdress = newAdress.replaceFirst(ADRESS_START_BOOL_KEY, "");
				newAdress = newAdress.replaceFirst(ADRESS_START_ANA_KEY, "");

				newAdress = newAdress.replaceFirst("#", "");

				newAdress = newAdress.substring(1);

				IPlcFile.ModbusType[] values = IPlcFile.ModbusType.values();
				for (IPlcFile.ModbusType type : values) {
					newAdress = newAdress.replaceFirst(UNDERSCORE + type.toString(), "#");
				}

			} catch (Exception e) {
				e.printStackTrace();
				newAdress = adress;
			}

		}
		return newAdress;
	}

	/**
	 * DTYP choices offered for analog and boolean records; getDTypForDataType picks from the same
	 * values.
	 */
	private static final FieldEnumeration.DTypField[] analogDTyp = {FieldEnumeration.DTypField.asynFloat64,
			FieldEnumeration.DTypField.asynInt32 };

	private static final FieldEnumeration.DTypField[] booleanDTyp = {FieldEnumeration.DTypField.asynUInt32Digital };

	@Override
	public FieldEnumeration.DTypField[] getBooleanDTypList() {
		return booleanDTyp;
	}

	@Override
	public FieldEnumeration.DTypField[] getAnalogDTypList() {
		return analogDTyp;
	}

	/**
	 * Maps a PLC type to a Modbus register type. Reals up to 32 bits become FLOAT32 and wider
	 * reals FLOAT64; any other type of 32 bits or more becomes INT32; booleans become MODBUS_DATA;
	 * WORD becomes UINT16; the rest, including null, become INT16. The FLOAT and INT32 results
	 * follow isBigEndian. The size test runs before the boolean test, so a 32-bit type flagged
	 * boolean becomes INT32.
	 */
	@Override
	protected DataType extractTypeFromPlcType(DataType plcDataType, boolean isBigEndian) {
		DataType dataType = DataType.INT16;
		if (plcDataType != null) {
			int memorySizeInBit = plcDataType.getMemorySizeInBit();
			if (plcDataType.isReal()) {
				if (memorySizeInBit <= 32) {
					dataType = (isBigEndian) ? DataType.FLOAT32_BE
							: DataType.FLOAT32_LE;
				} else {
					dataType = (isBigEndian) ? DataType.FLOAT64_BE
							: DataType.FLOAT64_LE;
				}
			} else if (memorySizeInBit >= 32) {
				dataType =  (isBigEndian) ? DataType.INT32_BE
						: DataType.INT32_LE;
			} else if (plcDataType.isBoolean()) {
				dataType = DataType.MODBUS_DATA;
			} else if (plcDataType == DataType.WORD) {
				dataType = DataType.UINT16;		
					
			} else {

				dataType = DataType.INT16;
			}
		}

		return dataType;
	}

	/**
	 * Types offered for analog and boolean records; booleans use MODBUS_DATA only.
	 */
	private static final DataType[] analogDataTypeList = { DataType.UINT16, DataType.INT16SM, DataType.BCD_UNSIGNED,
			DataType.BCD_SIGNED, DataType.INT16, DataType.INT32_LE, DataType.INT32_BE, DataType.FLOAT32_LE,
			DataType.FLOAT32_BE, DataType.FLOAT64_LE, DataType.FLOAT64_BE };

	private static final DataType[] booleanDataTypeList = { DataType.MODBUS_DATA};

	@Override
	public DataType[] getBooleanDataTypeList() {
		return booleanDataTypeList;
	}

	@Override
	public DataType[] getAnalogDataTypeList() {

		return analogDataTypeList;
	}

	public String getInclude() {
		return "modbusSupport";
	}

	public String getLIBS() {
		return "modbus";
	}
	/**
	 * Returns a configuration parameter as the text placed in a startup line. Unset numeric values
	 * fall back to their defaults, and booleans are written as 1 or 0: read-at-init defaults to 1,
	 * the two connection flags to 0. The endian type becomes 1 for big endian, and priority and
	 * link type go through the inherited converter with their defaults.
	 */
	@Override
	protected String getParameterValue(String parameterName,IIocConfiguration configuration) {
		String svalue=null;
		if(parameterName!=null && configuration!=null){
			Object parameterValue = configuration.getParameterValue(parameterName,isReadProtocol());
			switch (parameterName) {
			case IIocConfiguration.PORT_PARAM:
				svalue = parameterValue!=null?String.valueOf(parameterValue):String.valueOf(DEFAULT_PORT);
				break;
			case IIocConfiguration.TIMEOUT_PARAM:
				svalue = parameterValue!=null?String.valueOf(parameterValue):String.valueOf(DEFAULT_TIMEOUT);
				break;
			case WRITE_DELAY_PARAM:
				svalue = parameterValue!=null?String.valueOf(parameterValue):String.valueOf(DEFAULT_WRITE_DELAY);
				break;
			case POLLING_DELAY_PARAM:
				svalue = parameterValue!=null?String.valueOf(parameterValue):String.valueOf(DEFAULT_POLLING_DELAY);
				break;
			case READ_VALUE_AT_INIT_PARAM:
				boolean readValueAtInit =parameterValue instanceof Boolean? (Boolean)parameterValue:DEFAULT_READ_VALUE_AT_INIT;
				svalue = readValueAtInit?"1":"0";
				break;
			case NO_PROCESS_EOS_PARAM:
			case NO_AUTO_CONNECT_PARAM:
				Boolean booleanValue = parameterValue instanceof Boolean ? (Boolean) parameterValue : Boolean.FALSE;
				svalue = booleanValue ? "1" : "0";
				break;
			case IIocConfiguration.ENDIANTYPE_PARAM:
				boolean bigEndian = IIocConfiguration.EndianType.isBigEndian(parameterValue);
				svalue = bigEndian ? "1" : "0";
				break;
			case PRIORITY_PARAM:
				svalue = getParameterValue(parameterValue, DEFAULT_PRIORITY);
				break;
			case LINKTYPE_PARAM:
				svalue =getParameterValue(parameterValue, DEFAULT_LINKTYPE);
				break;
			default:
				// Other names are written as String.valueOf of the stored value, which is "null"
				// when unset.
				svalue = String.valueOf(parameterValue);
				break;
			}
		}
		
		return svalue;
		
	}
	
	/**
	 * Parses startup-line text back into the configuration after trimming it; null names, values
	 * or configurations are ignored. Numeric values use the inherited converter with the listed
	 * default. Link and endian types are parsed from their ordinal text and dropped when that
	 * fails.
	 */
	@Override
	protected void setParameterValue(String parameterName,Object parameterValue,IIocConfiguration configuration) {
		if(parameterName!=null && configuration!=null && parameterValue!=null){
			parameterValue=parameterValue.toString().trim();
			switch (parameterName) {
			case IIocConfiguration.PORT_PARAM:
				setParameterValue(parameterName,parameterValue,configuration,DEFAULT_PORT);
				break;
			case IIocConfiguration.TIMEOUT_PARAM:
				setParameterValue(parameterName,parameterValue,configuration,DEFAULT_TIMEOUT);
				break;
			case Modbus.WRITE_DELAY_PARAM:
				setParameterValue(parameterName,parameterValue,configuration,Modbus.DEFAULT_WRITE_DELAY);
				break;
			case Modbus.POLLING_DELAY_PARAM:
				setParameterValue(parameterName,parameterValue,configuration,Modbus.DEFAULT_POLLING_DELAY);
				break;
			case READ_VALUE_AT_INIT_PARAM:
				// Any text other than "0" enables read-at-init, while only "1" enables the two
				// connection flags, matching how getParameterValue writes them.
				Boolean booleanValue = "0".equals(parameterValue)?Boolean.FALSE:Boolean.TRUE;
				configuration.setParameterValue(parameterName, booleanValue,isReadProtocol());
				break;
			case NO_PROCESS_EOS_PARAM:
			case NO_AUTO_CONNECT_PARAM:
				booleanValue = "1".equals(parameterValue)?Boolean.TRUE:Boolean.FALSE;
				configuration.setParameterValue(parameterName, booleanValue,isReadProtocol());
				break;
					
		case LINKTYPE_PARAM:
			IIocConfiguration.LinkType linkType = IIocConfiguration.LinkType.parseValueFromOrdinal(parameterValue.toString());
			if(linkType!=null){
				configuration.setParameterValue(parameterName, linkType,isReadProtocol());
			}
			break;
		case IIocConfiguration.ENDIANTYPE_PARAM:
			IIocConfiguration.EndianType endian = IIocConfiguration.EndianType.parseValueFromOrdinal(parameterValue.toString());
			if(endian!=null){
				configuration.setParameterValue(parameterName, endian,isReadProtocol());
			}
			break;
			default:
				break;
			}
		}
		
	}
	/**
	 * Prepares this protocol's records for output and returns only the extra read records it
	 * creates, sorted; the IOC's own records are changed in place. Records are sorted first, so
	 * processing follows ascending address.
	 */
	@Override
	protected List<IRecord> createSpecificRecords(IPlcIoc iocItem,boolean generatedReadRecord) {
		List<IRecord> recordList = new ArrayList<IRecord>();

		if (iocItem != null && iocItem.getIocConfiguration() != null) {
			List<IRecord> collectionRecords = getRecords(iocItem,isReadProtocol());
			List<IRecord> createRecordList = new ArrayList<IRecord>(collectionRecords);
			CafeUtil.sortRecords(createRecordList);

			FieldEnumeration.RecordType readRecordTypeFor = null;
			IRecord readData = null;
			FieldEnumeration.DTypField dTypForDataType = null;

			for (IRecord recordData : createRecordList) {
				// In a mixed context (the inherited ismixtcontext), only records whose direction
				// matches this protocol's direction get a DTYP here.
				if(!ismixtcontext || recordData.isReadOnly()==this.isReadProtocol()){
				dTypForDataType = getDTypForDataType(recordData);
				recordData.setFieldValue("DTYP", dTypForDataType);
				}
				// When the field is blank, read records default to one-second scanning and write
				// records to processing at init.
				if (recordData.isReadOnly()) {
					Object scanValue = recordData.getFieldValue("SCAN");
					if (scanValue == null || scanValue.toString().isEmpty()) {
						recordData.setFieldValue("SCAN", FieldEnumeration.ScanField.p1_second);
					}
				} else {
					if(!ismixtcontext){
						Object piniValue = recordData.getFieldValue("PINI");
					if (piniValue == null || piniValue.toString().isEmpty()) {
						recordData.setFieldValue("PINI", FieldEnumeration.YesNoValue.YES);
					}
					}
					// With generatedReadRecord set, each write record gets a companion read record
					// that is scanned every second, named with READ_EXTENSION_NAME and linked to
					// the write record.
					if (generatedReadRecord&&!ismixtcontext) {

						int index = recordData.getIndex();
						String newName = recordData.getName() + READ_EXTENSION_NAME;

						readRecordTypeFor = getReadingRecordType(recordData.isBoolean());

						DataType dataType = recordData.getDataType();
						readData = new Record(index, newName, readRecordTypeFor, dataType, iocItem);
						readData.setLinkedRecord(recordData);
						readData.setFieldValue("SCAN", FieldEnumeration.ScanField.p1_second);
						
						dTypForDataType = getDTypForDataType(readData);
						readData.setFieldValue("DTYP", dTypForDataType);

						readData.setDescription(recordData.getDescription());

						// The companion copies every field except scanning, init processing, the
						// INP/OUT links and fields that IFieldEnumeration marks as specific.
						Set<String> fieldKeys = recordData.getFieldKeys();
						for (String field : fieldKeys) {
							switch (field) {
							case "SCAN":
							case "PINI":
							case "INP":
							case "OUT":
								break;
							default:
								if (!IFieldEnumeration.isSpecificField(field)) {
									Object fieldValue = recordData.getFieldValue(field);
									readData.setFieldValue(field, fieldValue);
								}
								break;
							}
						}

						recordList.add(readData);
						
						// Copying the additional information gives the companion the Modbus type
						// and port number that getPortInformationForRecord needs to address it.
						Map<String, Object> additionnalInformations = recordData.getAdditionnalInformations();
						updateAdditionnalInformations(readData, additionnalInformations);
					}
				
				}
			}

			
		}
		Collections.sort(recordList);
		return recordList;
	}

	/**
	 * Writes the Modbus startup block for one PLC: connection lines per TCP port, then link
	 * configuration per port, then the port lines. Ports exist only after updateAddress has
	 * addressed the records, so calling this earlier leaves out the port section.
	 */
	@Override
	public String getProtocolConfiguration(IIocConfiguration configuration) {
		StringBuilder configBuilder = new StringBuilder();
		if (configuration != null) {
			String plcName = configuration.getPlcName() != null ? configuration.getPlcName().toUpperCase() : "";
			String ip = configuration.getPlcIp() != null ? configuration.getPlcIp() : "";
			String port = getParameterValue(IIocConfiguration.PORT_PARAM, configuration);
			String priority = getParameterValue(PRIORITY_PARAM, configuration);
			String noAutoConnect = getParameterValue(NO_AUTO_CONNECT_PARAM, configuration);
			String noProcessEos = getParameterValue(NO_PROCESS_EOS_PARAM, configuration);
			
			List<Integer> list = portNumberMap.get(plcName);
			
			configBuilder.append("#-----------------------------------------------------------------\n");
			configBuilder.append("# Configure serial or TCP connections\n");
			configBuilder.append("#\n");
			configBuilder.append("# Modbus/TCP example\n");
			configBuilder.append("#\n");
			configBuilder.append("#drvAsynIPPortConfigure(portName, hostInfo, priority, noAutoConnect, noProcessEos)\n");
			configBuilder.append(
					"#noAutoConnect flag is set to 0 so that asynManager will do normal automatic connection management\n");
			configBuilder.append(
					"#noProcessEos flag is set to 1 because Modbus over TCP does not require end-of-string processing\n");
			
			// The configured port is always included; when the list came from portNumberMap, it is
			// added to the stored list itself.
			if(list==null){
				list= new ArrayList<Integer>();
			}
			int configurationPort=DEFAULT_PORT;
			try {
				configurationPort= Integer.valueOf(port);
			} catch (Exception e) {
				configurationPort= DEFAULT_PORT;
			}
			if(!list.contains(configurationPort)){
				list.add(configurationPort);
			}
			
			// Each TCP port gets its own asyn IP port named PLC name plus port number, the name
			// the drvModbusAsynConfigure lines use as tcpPortName.
			for(Integer portN:list){
				appendModbusConfiguration(configBuilder, plcName, ip, portN.toString(), priority, noAutoConnect, noProcessEos, true);
			}
			configBuilder.append("\n");
			configBuilder.append("\n");
			configBuilder.append("# modbusInterposeConfig(portName, linkType, timeoutMsec, writeDelayMsec)\n");
			configBuilder.append("# linkType: 0 = TCP/IP, 1 = RTU, 2 = ASCII\n");
			configBuilder.append("# timeoutMsec: The timeout in milliseconds for write and read\n");
			configBuilder.append("# writeDelayMsec: delay in milliseconds before each write from EPICS to the device (only needed for Serial RTU devices, default is 0)\n");

			String linkType = getParameterValue(LINKTYPE_PARAM, configuration);
			String timeout = getParameterValue(IIocConfiguration.TIMEOUT_PARAM, configuration);
			String writeDelay = getParameterValue(WRITE_DELAY_PARAM, configuration);
			// All modbusInterposeConfig lines share the same link type, timeout and write delay.
			for(Integer portN:list){
				appendModbusConfigurationLink(configBuilder, plcName, portN.toString(), linkType, timeout, writeDelay, true);
			}
			configBuilder.append("\n");

			System.out.println("plcPortMap="+plcPortMap);
			
			// The port section is written only when ports were built for this PLC name.
			Map<String, PortInformation> portMap = plcPortMap.get(plcName.toUpperCase());
			
			if (portMap != null && !portMap.isEmpty()) {
				configBuilder.append("\n");
				configBuilder.append("# Modbus port configuration\n");
				String configModbusPort = getModbusConfiguration(configuration,plcName);
				configBuilder.append(configModbusPort);
			}
		}

		return configBuilder.toString();
	}

	/**
	 * Appends one line such as drvAsynIPPortConfigure("PLC1502",
	 * "host:502",priority,noAutoConnect,noProcessEos), with a comma and two tabs before the host.
	 * With addPort false, the port number is not appended to the name.
	 */
	private void appendModbusConfiguration(StringBuilder configBuilder, String plcName, String ip, String port,
			String priority, String noAutoConnect, String noProcessEos,boolean addPort) {
		String plcPortName=plcName;
		if(addPort){
			plcPortName+=port;
		}
		configBuilder.append("\n");
		configBuilder.append(AsynIPPortConfigure_KEYWORD + "(\"" + plcPortName + CONFIG_PARAM_SEP); // drvAsynIPPortConfigure("portName",		"ip:port",priority,noAutoConnect,noProcessEos)
		configBuilder.append(ip  +":" +port + "\"" +  ","); // PLC ip
		configBuilder.append(priority + "," + noAutoConnect + "," + noProcessEos + ")"); // priority, No Auto connect, No Process Eos
		
		
	}
	/**
	 * Appends modbusInterposeConfig("PLC1502",linkType,timeout,writeDelay) for the asyn port named
	 * the same way as in appendModbusConfiguration.
	 */
	private void appendModbusConfigurationLink(StringBuilder configBuilder, String plcName, String port,
			String linkType, String timeout, String writeDelay,boolean addPort) {
		String plcPortName=plcName;
		if(addPort){
			plcPortName+=port;
		}
		
		configBuilder.append("\n");
		configBuilder.append(ModbusInterpose_KEYWORD + "(\"" + plcPortName + "\"" + ","); // modbusInterposeConfig("portName",
		configBuilder.append(linkType + "," + timeout + "," + writeDelay + ")"); // linkType, timeout Msec, writeDelayMsec
		
		
	}
	/**
	 * Booleans get asynUInt32Digital and records with a non-real data type get asynInt32. Reals,
	 * records with no data type and a null record get asynFloat64.
	 */
	protected FieldEnumeration.DTypField getDTypForDataType(IRecord record) {
		FieldEnumeration.DTypField dtyp =FieldEnumeration.DTypField.asynFloat64;
		if (record != null) {
			if (record.isBoolean()) {
				dtyp = FieldEnumeration.DTypField.asynUInt32Digital;
			}else{
				DataType dataType = record.getDataType();
				if (dataType!=null&&!dataType.isReal()) {
					dtyp = FieldEnumeration.DTypField.asynInt32;
				}
			}
		}
		return dtyp;
	}

	/**
	 * Lists the drvModbusAsynConfigure lines for one PLC. The PLC must have an entry in
	 * plcPortMap, as getProtocolConfiguration checks; otherwise the lookup yields null and
	 * values() throws.
	 */
	protected String getModbusConfiguration(IIocConfiguration configuration,String plcname) {
		StringBuilder configPort = new StringBuilder();
		String portname = null;
		int length = 0;
		DataType dataType = null;
		String addr = null;
		String pollingDelay = null;
		ModbusFunction function = null;
		
		Map<String, PortInformation> portMap=plcPortMap.get(plcname.toUpperCase());
		Collection<PortInformation> values = portMap.values();
        
        List<PortInformation> asReadPortList = new ArrayList<PortInformation>();
        List<PortInformation> aeReadPortList = new ArrayList<PortInformation>();
        List<PortInformation> tsReadPortList = new ArrayList<PortInformation>();
        List<PortInformation> teReadPortList = new ArrayList<PortInformation>();
        List<PortInformation> asWritePortList = new ArrayList<PortInformation>();
        List<PortInformation> tsWritePortList = new ArrayList<PortInformation>();
        IPlcFile.ModbusType modbusType=null;
        // Only ports with at least one live record are kept, split by direction and Modbus type.
        // Write ports of type AE or TE, and ports of any other type, fall through the default
        // cases and are not listed.
        for (PortInformation portInformation : values) {
			if(portInformation.containsValidRecord()){

    			modbusType=portInformation.getModbusType();
    			
    			if (portInformation.isReadOnly()) {
    				switch (modbusType) {
    				case AE:
    					aeReadPortList.add(portInformation);
    					break;
    				case TE:
    					teReadPortList.add(portInformation);
    					break;

    				case TS:
    					tsReadPortList.add(portInformation);
    					break;
    				case AS:
    					asReadPortList.add(portInformation);
    					break;
    				default:
    					break;
    				}
    							
    				
    				
    			} else {
    				switch (modbusType) {
    			
    				case TS:
    					tsWritePortList.add(portInformation);
    					break;
    				case AS:
    					asWritePortList.add(portInformation);
    					break;
    				default:
    					break;
    				}
    			}
			}
            
        }
		// Each group is sorted by start index, and the groups are joined in a fixed order: read
		// AS, AE, TS, TE, then write AS and TS, so all write ports follow the read ports.
		Collections.sort(asReadPortList);
		Collections.sort(aeReadPortList);
		Collections.sort(tsReadPortList);
		Collections.sort(teReadPortList);
		Collections.sort(asWritePortList);
		Collections.sort(tsWritePortList);

		List<PortInformation> portList = new ArrayList<PortInformation>();
		portList.addAll(asReadPortList);
		portList.addAll(aeReadPortList);
		portList.addAll(tsReadPortList);
		portList.addAll(teReadPortList);
		portList.addAll(asWritePortList);
		portList.addAll(tsWritePortList);

		String polling = getParameterValue(POLLING_DELAY_PARAM, configuration);
		String readAtInit = getParameterValue(READ_VALUE_AT_INIT_PARAM, configuration);

		configPort.append("# drvModbusAsynConfigure(portName, tcpPortName, slaveAddress, modbusFunction, modbusStartAddress,modbusLength,dataType,pollMsec, plcType" + "\n");
		configPort.append("# modbusLength : length in bits for TE (max 2000) and TS (max 1968) and in bytes for AE (max 125) and AS (max 123)" + "\n");
		configPort.append("# modbusFunction = 1 : Read Coils (read TS)" + "\n");
		configPort.append("# modbusFunction = 2 : Read Discrete Inputs (read TE)" + "\n");
		configPort.append("# modbusFunction = 3 : Read Multiple Registers (2 bytes = one word) (read AS)" + "\n");
		configPort.append("# modbusFunction = 4 : Read Input Registers (2 bytes = one word) (read AE)" + "\n");
		configPort.append("# modbusDataType = 0: UINT16 Unsigned 16-bit binary integers; 7 = FLOAT32_LE ; 8 = FLOAT32_BE : 32-bit floating point" + "\n");
		configPort.append("# TYPE_BE Big Endian (most significant word at Modbus address N, least significant word at Modbus address N+1)" + "\n");
		configPort.append("# TYPE_LE Little Endian" + "\n");
		configPort.append("# pollMsec: period delay in millisecond of the request" + "\n");
		configPort.append("# plcType : This parameter is currently used to print information in asynReport." + "\n");
		configPort.append("#" + "\n");
		configPort.append("#\t\t\t\t\t");
		configPort.append("portName,\ttcpPortName,\tslaveAddr,\t");
		configPort.append("modbusFct,\taddr,\tlength,\tdataType,\tpollMsec,\tplcType" + "\n");

		// The write-function legend is printed once, before the first write port, which the
		// grouping above places after every read port.
		boolean firstWriteKey = false;
		String plcModbusName=null;
		for (PortInformation portInformation : portList) {
			
			portname=portInformation.getName();
			plcModbusName=portInformation.getPlcName();
			if (!portInformation.isReadOnly() && !firstWriteKey) {
				firstWriteKey=true;
				configPort.append("\n");
				configPort.append("# modbusFunction = 5 : Write Single Coil (write TS)" + "\n");
				configPort.append("# modbusFunction = 16 : Write Multiple Holding Registers (2 bytes = one word) (write AS)" + "\n");
				configPort.append(
						"# pollMsec: For write functions, a non-zero value means that the Modbus data should be read once when the port driver is first created."
								+ "\n");
				configPort.append("#" + "\n");
				configPort.append("#\t\t\t\t\t\t\t");
				configPort.append("portName,\ttcpPortName,\tslaveAddr,\t");
				configPort.append("modbusFct,\taddr,\tlength,\tdataType,\tpollMsec,\tplcType," + "\n");
				
			}
			
			// A line reads drvModbusAsynConfigure("PORT", "PLCPORT", 1, function, address, length,
			// dataType ordinal, poll, "SIEMENS") with comma-tab separators.
			configPort.append(ModbusAsyn_KEYWORD+"(\"" + portname + "\"" + CONFIGTAB +"\"" + plcModbusName); // drvModbusAsynConfigure("portName",	"tcpPortName", slaveAddr, modbusFct, addr, length, dataType, pollMsec, "plcType")
			addr = portInformation.getAddress();
			length = portInformation.getLength();
			dataType = portInformation.getDataType();
			// Read ports poll at the polling delay, while write ports get the 1 or 0 read-at-init
			// value in the same column.
			pollingDelay =portInformation.isReadOnly() ? polling : readAtInit;
			
			function=portInformation.getModbusFunction();
			configPort.append(SLAVE_ADRESS + function + CONFIGTAB + addr + CONFIGTAB);
			configPort.append(length + CONFIGTAB + dataType.getOrdinal() + CONFIGTAB + pollingDelay + CONFIGTAB+"\"");
			configPort.append(SIEMENS_PLC + "\")" + "\n");

		}

		return configPort.toString();
	}

	/**
	 * Finds or creates the port for a record and attaches the record. A record already mapped to a
	 * generated port is returned as is, without being added again or having its address rewritten.
	 * Unmapped records and records mapped to a parsed port go through grouping. When the record
	 * has no Modbus type and no port exists, null is returned and the record gets no address.
	 */
	protected PortInformation getPortInformationForRecord(IRecord record,String plcName, int timeOut,boolean fromConfiguration) {
		PortInformation portInformation = recordMap.get(record.getName());
		if(portInformation==null||portInformation.isLoadingConfiguration){
			String plcNameToUpper = String.valueOf(plcName).toUpperCase();
			Object fieldValue = record.getFieldValue(IPlcFile.MODBUS_TYPE_INFO);
			IPlcFile.ModbusType modBusType = fieldValue instanceof IPlcFile.ModbusType ? (IPlcFile.ModbusType) fieldValue : null;
			// portIndex is the record's bit address and becomes the start index of a new port;
			// modbusPort falls back to 502 when the record carries no integer port number.
			int portIndex = record.getAddressBit();
			Object portNumberValue = record.getAdditionnalInformationValue(IPlcData.PORTNUMBER_INFO);
			int modbusPort = (portNumberValue instanceof Integer)?((Integer)portNumberValue).intValue():DEFAULT_PORT;


			// An ungrouped write port is re-pointed at this record's address, type and direction.
			// Such ports always report full, so the lookup below still runs.
			if (portInformation != null && !portInformation.isReadOnly() && !groupedWriteMsg) {
				portInformation.updateInformation(portIndex, modBusType, plcNameToUpper, record.isReadOnly(), record.isBoolean(),modbusPort);
			}
			
			
			// A new or different port is needed when none is mapped yet or the mapped one cannot
			// take this record.
			if(portInformation==null || portInformation.isFull(record.getAddressBit(), record.getDataType())){
				String portNamePrefix=plcNameToUpper;
				Map<String, PortInformation> portMap = plcPortMap.get(portNamePrefix);
				if(portMap==null){
					portMap= new HashMap<String, PortInformation>();
					plcPortMap.put(portNamePrefix, portMap);
				}
					
				List<Integer> list = portNumberMap.get(portNamePrefix);
				if(list==null){
					list=new ArrayList<Integer>();
					portNumberMap.put(portNamePrefix, list);
				}
				
				// Registering the port number here is what makes getProtocolConfiguration emit an
				// asyn IP port for it; a negative number is skipped.
				if(modbusPort>=0){
					portNamePrefix+=modbusPort;
					if(!list.contains(modbusPort)){
						list.add(modbusPort);
					}
				}
				if (modBusType != null) {
					portNamePrefix +=UNDERSCORE + modBusType.toString();
					String portName = getCalculatedPortName(plcNameToUpper, record.isReadOnly(), modBusType, portIndex, record.isBoolean(),fromConfiguration,modbusPort);
					String keyInfo = record.isReadOnly() ? READ_KEY : WRITE_KEY;
					// For read and grouped write records, a prefix such as "PLC1502_AE_READ"
					// selects ports of the same PLC, TCP port, type and direction. The first such
					// port with room is reused instead of the calculated name; which port comes
					// first depends on HashMap iteration order, which is not defined.
					if (record.isReadOnly()||groupedWriteMsg) {
						portNamePrefix += keyInfo;

						Collection<PortInformation> values = portMap.values();
						
						DataType dataType = record.getDataType();
						PortInformation info;
						String name;
						// reuse the first port of the same kind that still has room
	                    for (Iterator<PortInformation> iterator = values.iterator(); iterator.hasNext();) {
							info = iterator.next();
							name = info.getName();
							if (name.startsWith(portNamePrefix)&& !info.isFull(record.getAddressBit(), dataType)) {
								portName = info.getName();
								break;
							}
							
						}
						
					}

					
					// A name not yet in the map creates a port starting at this record, registered
					// under its own calculated name.
					portInformation = portMap.get(portName);

					if (portInformation == null) {
						portInformation = new PortInformation(portIndex, modBusType, plcNameToUpper, record.isReadOnly(),
								record.isBoolean(),modbusPort);
						portMap.put(portInformation.getName(), portInformation);

					}

				}

			}
			

			// addRecord also sets the length and address, which is why records must be addressed
			// in ascending order within a port.
			if (portInformation != null) {
				portInformation.addRecord(record,timeOut);

			}	

		}
			
		return portInformation;
	}
	
	@Override
	public String[] getConfigurationKeyword() {
		return CONFIGURATION_KEYWORDS;
	}

	/**
	 * Reads one startup line back into the configuration. The line is reduced by the inherited
	 * prepareConfigurationLine and split on commas, and the column index gives each value its
	 * meaning per keyword. For drvAsynIPPortConfigure: name, host:port, priority, noAutoConnect,
	 * noProcessEos. For modbusInterposeConfig: name, link type, timeout, write delay. For
	 * drvModbusAsynConfigure: the port name and, at column 7, the poll value.
	 */
	@Override
	public void retrieveProtocolParameter(IPlcIoc iocItem,String configurationLine,String keyword, boolean fromLoadPlcFiles) {
		
		if (configurationLine != null && keyword!=null && iocItem.getIocConfiguration()!=null) {
			IIocConfiguration configuration = iocItem.getIocConfiguration();
			String preparedLine = prepareConfigurationLine(configurationLine,keyword);
			String[] split = preparedLine.split(",");
			
			boolean asynchConfiguration = AsynIPPortConfigure_KEYWORD.equals(keyword);
			boolean interposeConfiguration = ModbusInterpose_KEYWORD.equals(keyword);
			boolean portConfiguration = ModbusAsyn_KEYWORD.equals(keyword);
			
			Object pollingDelay=null;
			if (split != null && split.length > 0) {
				String value=null;
				for (int i = 0; i < split.length; i++) {
					value=split[i];
					
					switch (i) {
					case 0:
						// The first connection or link line names the PLC only when no name is set
						// yet; case 1 later strips the port number from that name.
						if(asynchConfiguration || interposeConfiguration){
							String plcName = configuration.getPlcName();
							if(plcName==null || plcName.isEmpty()){
							configuration.setPlcName(value);
							}
						}else if(portConfiguration){
							// Port lines become PortInformation objects only outside PLC file
							// loading.
							if(!fromLoadPlcFiles){
							retrievePortConfigurationParameter(iocItem, value, split);
							}
						}
						break;
					case 1:
						if (asynchConfiguration) {
							String[] hostAndPort = value.split(":");
							if (hostAndPort != null) {
								if (hostAndPort.length > 0) {
									configuration.setPlcIp(hostAndPort[0]);
								}
								if (hostAndPort.length > 1) {
									setParameterValue(IIocConfiguration.PORT_PARAM, hostAndPort[1], configuration);
									// The asyn port name is the PLC name followed by the TCP port
									// number, as appendModbusConfiguration writes it.
									if (split[0].endsWith(hostAndPort[1])) {
										// E.g. port name "PLC1502" with a host part ending in :502
										// gives "PLC1". The configuration name is replaced only
										// while it is still the full asyn name, and 502 is
										// recorded for that PLC.
										String plcName = split[0].substring(0, split[0].length() - hostAndPort[1].length()).toUpperCase();
										if (split[0].equalsIgnoreCase(configuration.getPlcName())) {
											configuration.setPlcName(plcName);
										}
										List<Integer> list = portNumberMap.computeIfAbsent(plcName, k -> new ArrayList<Integer>());
										Integer portNumber = Integer.valueOf(hostAndPort[1]);
										if (!list.contains(portNumber)) {
											list.add(portNumber);
										}
									}
								}
							}
						}else if (interposeConfiguration) {
							setParameterValue(LINKTYPE_PARAM, value, configuration);
							
						}
						break;
					case 2:
						if (asynchConfiguration) {
							setParameterValue(PRIORITY_PARAM, value,  configuration);
							
						}else if (interposeConfiguration) {
							setParameterValue(IIocConfiguration.TIMEOUT_PARAM, value, configuration);
							
						}
						break;
					case 3:
						if (asynchConfiguration) {
							setParameterValue(NO_AUTO_CONNECT_PARAM, value, configuration);
							
						}else if (interposeConfiguration) {
							setParameterValue(WRITE_DELAY_PARAM, value,  configuration);
							
						}
						break;
					case 4:
						if (asynchConfiguration) {
							setParameterValue( NO_PROCESS_EOS_PARAM, value,  configuration);
							
						}
						break;
					// The poll column is a polling delay on read lines and the read-at-init flag
					// on write lines, told apart by READ in the line. Every parsed line overwrites
					// the stored value, so the last read line and the last write line decide.
					case 7:
						if(portConfiguration && pollingDelay==null){
							pollingDelay=value;
							boolean readOnly=preparedLine.contains(READ_KEY);
							
							if(readOnly){
								setParameterValue(POLLING_DELAY_PARAM, value, configuration);
							}else{
								setParameterValue(READ_VALUE_AT_INIT_PARAM, value, configuration);
								
							}
						}
						break;
					default:
						break;
					}

				}
			}
		}
	}
	/**
	 * Creates a loading-mode port from columns 1, 3, 4, 5 and 6 of a port line unless a port of
	 * that name exists. It then attaches every database record whose address text contains the
	 * port name, using the configured timeout. The configuration must already have a PLC name,
	 * which toUpperCase needs.
	 */
	private void retrievePortConfigurationParameter(IPlcIoc iocItem, String aportName,String[] split) {
		String plcName = iocItem.getIocConfiguration().getPlcName().toUpperCase();
		Map<String, PortInformation> portMap=plcPortMap.get(plcName);
		if(portMap==null){
			portMap= new HashMap<String, Modbus.PortInformation>();
			plcPortMap.put(plcName,portMap);
		}
		
		String portInformationName= aportName!=null?aportName.trim():"";
		PortInformation portInformation = portMap.get(portInformationName);
		if(portInformation==null){
			String tcpPortName=split.length>1?split[1].trim():null;
			String function=split.length>3?split[3]:null;
			String addr=split.length>4?split[4]:null;
			String aLength=split.length>5?split[5]:null;
			String dataType=split.length>6?split[6]:null;
			
			portInformation= new PortInformation(portInformationName, tcpPortName, function, aLength, addr, dataType);
			portMap.put(portInformation.getName(), portInformation);
		}
		
		if(iocItem!=null){
			if(iocItem.getDbRecordMap()!=null){
				 Map<String, IRecord> dbRecordMap = iocItem.getDbRecordMap();
				 Collection<IRecord> values = dbRecordMap.values();
				 String address=null;
				 for (IRecord record : values) {
					 address=record.getAddress().toString();
					 if(address!=null && address.contains(portInformation.getName())){
						 Object parameterValue = iocItem.getIocConfiguration().getParameterValue(IIocConfiguration.TIMEOUT_PARAM, isReadProtocol());
						 portInformation.addRecord(record, (Integer)parameterValue);
					 }
				}
			}
		}
		
		
		
	}
	@Override
	public void updateTimeout(Collection<IRecord> records,int oldTimeOut,int newTimeout) {
		if(records!=null && !records.isEmpty()){
			String adress=null;
			for (IRecord rec : records) {
				adress=rec.getAddress().toString();
				if(adress!=null){
					// the timeout is the last parameter before the closing parenthesis
					adress=adress.replace("," + oldTimeOut + ")", "," + newTimeout + ")");
					rec.setAddress(adress);
				}
			}
		}
		
	}

	/**
	 * Switches each non-boolean record that has a data type to its big- or little-endian variant
	 * through getDataTypeForBigEndian; boolean records are left unchanged.
	 */
	@Override
	public void updateEndianType(Collection<IRecord> records, boolean bigEndian) {
		if (records != null && !records.isEmpty()) {
			DataType dataType = null;
			DataType analogicType = null;
			for (IRecord iRecord : records) {
				if (!iRecord.isBoolean()) {
					dataType = iRecord.getDataType();
					if(dataType!=null){
						analogicType = dataType.getDataTypeForBigEndian(bigEndian);
						iRecord.setDataType(analogicType);
					}
				}
			}
		}
		
	}

	/**
	 * WORD precision is what addRecord uses to express analog offsets in registers.
	 */
	@Override
	public DataType.DataPrecision getDataPrecision() {
		return DataType.DataPrecision.WORD;
	}

	@Override
	public String[] getSupportLibraries() {
		return supportLibraries;
	}
	@Override
	public String[] getProtocolInclude() {
		return includeLibraries;
	}
	/**
	 * Drops all ports, record mappings and port numbers; without this call, a second generation or
	 * load would add to the ports of the previous one.
	 */
	@Override
	public void clearProtocol() {
		recordMap.clear();
		plcPortMap.clear();
		portNumberMap.clear();
	}

}
