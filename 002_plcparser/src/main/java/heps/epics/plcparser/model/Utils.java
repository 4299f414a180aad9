/*
 * Static helpers for the PLC parser that share no state. They find a common name prefix, lay out
 * bit addresses for addressable data in words of a given precision, and map device types to PLC
 * protocols. They also collect records from a PLC IOC, detect keywords in configuration lines and
 * turn mixed file lists into names.
 */
package heps.epics.plcparser.model;

import heps.epics.ca.common.CafeUtil;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IAdressableData;
import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.PlcProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class with some static utils.
 *
 */
public class Utils {

	/**
	 * Get the common prefix name of a group of variables
	 * @param nameList
	 * @return group prefix or empty string is no common prefix can be found
	 */
	public static String calculatePrefix(List<String> nameList) {
		String prefix = "";
		String substring = null;
		String varname=null;
		try {
			if (nameList != null && !nameList.isEmpty()) {
				boolean endProcess = false;
				int index = 0;
				// Each pass grows the candidate by one character, always cut from the first name,
				// and keeps it once every name starts with it. The first name must be longer than
				// the candidate, so the prefix is always shorter than that name. Example:
				// "AB_X","AB_Y" pass "A","AB","AB_" and stop at index 3, giving "AB_". With
				// "AB_X","AC", the "AB" pass fails and "A" is kept.
				while(!endProcess) {
					substring=null;
					for (int i=0;i<nameList.size();i++) {
						varname= nameList.get(i);
						// A null or blank name anywhere makes the result empty, even after earlier
						// passes found a prefix.
						if(varname==null || varname.trim().isEmpty()) {
							prefix="";
							endProcess=true;
							break;
						}
						if(substring==null && varname.length()>index+1) {
							substring = varname.substring(0, index+1);
						}
						if(substring==null) {
							endProcess=true;
							break;
						}
						if(!varname.startsWith(substring)) {
							if(substring.length()==1) {
								prefix="";
							}
							endProcess=true;
							break;
						}
						if(i==nameList.size()-1) {
							prefix = substring;
							break;
						}
					}
					index++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prefix;
	}

	/**
	 * Walks the sorted entries with a running bit offset, using the word size from the precision.
	 * Booleans pack bit by bit. Other entries first pad to the next word boundary; when
	 * analogOnEvenAddress is set, they skip one more word if DataType.getMemorySize reports an odd
	 * value. Example with 16-bit words: two booleans get bits 0 and 1 with start bit 0, and a
	 * following 32-bit entry pads to 16, gets start 16 and moves the offset to 48.
	 */
	public static void updateAddress(List<? extends IAdressableData> datas, DataType.DataPrecision dataPrecision, boolean analogOnEvenAddress) {
		if (datas != null && !datas.isEmpty() && dataPrecision != null) {
			int totalBits = 0;
			int bitPosition = 0;
			int addressByte = 0;
			int memorySizeInBit = 0;
			int lastStartBit = 0;
			DataType dataType = null;
			// sort datas 
			CafeUtil.sortRecords(datas);
			int size = dataPrecision.getSize(); // bits	
			for (IAdressableData addressableData : datas) {
				// Only addressable entries get addresses; others take no space.
				if (addressableData.isAddressable()) {
					bitPosition = totalBits%size;
					if (bitPosition>0 && !addressableData.isBoolean()) {
						totalBits = totalBits + (size - bitPosition);
						bitPosition = totalBits%size;
					}
					if(analogOnEvenAddress && !addressableData.isBoolean()) {
						addressByte = DataType.getMemorySize(totalBits, dataPrecision);
						if (addressByte%2!=0) { // if odd, add one
							totalBits = totalBits + size;
						}
					}
					addressableData.setAddressBit(totalBits);
					addressableData.setBitPosition(bitPosition);
					// A boolean inside a word keeps the start bit of whichever entry last began on
					// a boundary.
					if (bitPosition==0) {
						lastStartBit = totalBits;
					}
					addressableData.setStartAdressBit(lastStartBit);
					dataType = addressableData.getDataType();
					// A missing data type takes no bits, and a boolean always takes exactly one
					// bit.
					memorySizeInBit = dataType!=null?dataType.getMemorySizeInBit():0;
					if (addressableData.isBoolean() && memorySizeInBit!=1) {
						memorySizeInBit = 1;
					}
					totalBits = totalBits + memorySizeInBit;
				}
			}
		}	
	}

	/**
	 * Gets the correct Plc protocol for the selected fields with given DType
	 * @param dtyp
	 * @return plc protocol
	 */
	public static PlcProtocol getProtocolForDtyp(FieldEnumeration.DTypField dtyp) {
		PlcProtocol proto = null;
		// Device types without a PLC protocol give null.
		switch (dtyp) {
		case S7plc:
		case S7plc_stat:
			proto = PlcProtocol.S7PLC;
			break;
		case s7nodave:
			proto = PlcProtocol.S7NODAVE;
			break;
		case asynFloat64:
		case asynInt32:
		case asynUInt32Digital:
			proto = PlcProtocol.MODBUS;
			break;
		default:
			proto = null;
			break;
		}
		return proto;
	}

	public static List<IRecord> getRecords(IIocItem iocItem, boolean readOnly, boolean mixtContext) {
		List<IRecord> records = new ArrayList<>();
		if(iocItem instanceof IPlcIoc && iocItem.getRecordMap()!=null) {
			Collection<ISimpleRecord> collectionRecords = iocItem.getRecordMap().values();
			if(collectionRecords!=null) {
				// Outside a mixed context every record is returned whatever its read-only flag. In
				// a mixed context only records whose flag equals readOnly are returned, each cast
				// to IRecord.
				if(!mixtContext) {
					for (ISimpleRecord simpleRecord : collectionRecords) {
						records.add((IRecord) simpleRecord);
					}
				}else {
					for (ISimpleRecord rec : collectionRecords) {
						if(rec.isReadOnly()==readOnly) {
							records.add((IRecord) rec);								
						}
					}
				}
			}
		}
		return records;
	}

	/**
	 * Gets the keyword present in the given line
	 * @param readLine
	 * @param configurationKeywords keywords to search
	 * @return keyword found or null if none is found
	 */
	public static String foundKeyWord(String readLine, String [] configurationKeywords) {
		String keyWord = null;
		// Trimmed lines starting with # are comments and give no keyword.
		if(readLine==null || readLine.trim().startsWith("#")) {
			return keyWord;
		}
		// Matching is a case-insensitive substring test and the first keyword in array order wins,
		// so a short keyword listed before a longer one containing it shadows it.
		for (String key : configurationKeywords) {
			if(readLine.toLowerCase().contains(key.toLowerCase())) {
				keyWord = key;
				break;
			}
		}
		return keyWord;
	}

	/**
	 * Gets the Plc file list (source files) name
	 * @param aplcFileList
	 * @return list files names
	 */
	public static List<String> convertToFileNameList(List<?> aplcFileList){
		List<String> fileNameList = new ArrayList<>();
		if(aplcFileList!=null && !aplcFileList.isEmpty()) {
			// Elements that are neither IPlcFile nor String are skipped.
			for (Object obj : aplcFileList) {
				if(obj instanceof IPlcFile) {
					fileNameList.add(((IPlcFile)obj).getFileName());
				}else if(obj instanceof String) {
					fileNameList.add(obj.toString());
				}
			}
		}

		return fileNameList;

	}
}
