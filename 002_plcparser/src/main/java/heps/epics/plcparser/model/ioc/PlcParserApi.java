package heps.epics.plcparser.model.ioc;

import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.IIocItemListener;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.IProtocol;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.Utils;
import heps.epics.plcparser.model.plc.file.PlcFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static facade holding two process-wide caches: parsed PLC files keyed by path, and IOCs keyed by
 * lower-case application name. Both maps are plain HashMaps with no synchronization.
 */
public class PlcParserApi {

	private final static Map<String, IPlcFile> plcFileMap = new HashMap<>(); // Plc file path / IPlcFile

	private final static Map<String, IPlcIoc> iocItemMap = new HashMap<>(); // Ioc name / IPlcIoc

	public static IPlcIoc loadS7PLCIocFromPlcFiles(IIocItemListener listener, List<String> writeDataPlcFilePath,
			List<String> readOnlyDataPlcFilePath, boolean generatedInputRecord) throws PlcParserException {
		PlcProtocol proto = PlcProtocol.S7PLC;
		List<List<String>> fileList = new ArrayList<>();
		// Order matters: index 0 holds writable setpoint files and index 1 read-only files, as the
		// S7PLC branch of loadIocFromPlcFiles reads them.
		fileList.add(writeDataPlcFilePath);
		fileList.add(readOnlyDataPlcFilePath);
		return loadIocFromPlcFiles(listener, proto, generatedInputRecord, fileList);

	}

	public static IIocItem loadS7PLCIocFromPlcFiles(List<String> writeDataPlcFilePath,
			List<String> readOnlyDataPlcFilePath, boolean generatedInputRecord) throws PlcParserException {
		return loadS7PLCIocFromPlcFiles(null, writeDataPlcFilePath, readOnlyDataPlcFilePath, generatedInputRecord);
	}

	@SuppressWarnings("unchecked")
	public static IPlcIoc loadModbusIocFromPlcFiles(IIocItemListener listener, List<Object> asDataPlcFilePath, // Analog
																												// Setpoint
			List<Object> aeDataPlcFilePath, // Analog Readback
			List<Object> tsDataPlcFilePath, // Binary Setpoint
			List<Object> teDataPlcFilePath, // Binary ReadBack
			boolean generatedInputRecord) throws PlcParserException {
		PlcProtocol proto = PlcProtocol.MODBUS;
		// Null or empty lists are still added below so each keeps its position, which sets its
		// Modbus type.
		if ((asDataPlcFilePath != null && !asDataPlcFilePath.isEmpty())
				|| (aeDataPlcFilePath != null && !aeDataPlcFilePath.isEmpty())
				|| (tsDataPlcFilePath != null && !tsDataPlcFilePath.isEmpty())
				|| (teDataPlcFilePath != null && !teDataPlcFilePath.isEmpty())) {
			List<List<String>> fileList = new ArrayList<>();
			fileList.add(convertToFileNameList(asDataPlcFilePath));
			fileList.add(convertToFileNameList(aeDataPlcFilePath));
			fileList.add(convertToFileNameList(tsDataPlcFilePath));
			fileList.add(convertToFileNameList(teDataPlcFilePath));

			return loadIocFromPlcFiles(listener, proto, generatedInputRecord, fileList);
		} else {
			String message = "At least one of the argin file path have to be defined  ! ";
			throw new PlcParserException(message, new Exception(message));
		}
	}

	private static List<String> convertToFileNameList(List<Object> aplcFileList) {
		return Utils.convertToFileNameList(aplcFileList);
	}

	@SuppressWarnings("unchecked")
	public static IPlcIoc loadS7PlcModbusIocFromPlcFiles(IIocItemListener listener, List<Object> asDataPlcFilePath, // Analog
																													// Setpoint
			List<Object> tsDataPlcFilePath, // Binary Setpoint
			List<Object> s7PlcFiles, boolean generatedInputRecord) throws PlcParserException {
		PlcProtocol proto = PlcProtocol.S7PLC_READ_MODBUS_WRITE;
		if ((asDataPlcFilePath != null && !asDataPlcFilePath.isEmpty())
				|| (tsDataPlcFilePath != null && !tsDataPlcFilePath.isEmpty())
				|| (s7PlcFiles != null && !s7PlcFiles.isEmpty())) {

			List<List<String>> fileList = new ArrayList<>();
			fileList.add(convertToFileNameList(asDataPlcFilePath));
			fileList.add(convertToFileNameList(tsDataPlcFilePath));
			// A null S7 list is left out instead of added, so the list may hold only two entries;
			// the AS and TS positions are unchanged either way.
			if (s7PlcFiles != null) {
				fileList.add(convertToFileNameList(s7PlcFiles));
			}
			return loadIocFromPlcFiles(listener, proto, generatedInputRecord, fileList);
		} else {
			String message = "At least one of the argin file path have to be defined  ! ";
			throw new PlcParserException(message, new Exception(message));
		}
	}

	public static IIocItem loadModbusIocFromPlcFiles(List<Object> asDataPlcFilePath, // Analog Setpoint
			List<Object> aeDataPlcFilePath, // Analog Readback
			List<Object> tsDataPlcFilePath, // Binary Setpoint
			List<Object> teDataPlcFilePath, // Binary ReadBack
			boolean generatedInputRecord) throws PlcParserException {
		return loadModbusIocFromPlcFiles(null, asDataPlcFilePath, aeDataPlcFilePath, tsDataPlcFilePath, teDataPlcFilePath,
				generatedInputRecord);
	}

	/**
	 * Build the PlcIoc for the protocol and the listener that is in input of this
	 * method. Takes the lists of PLC data file names in input.
	 * 
	 * @param listener             the IOC listener
	 * @param protocol             PlcProtocol attach to this object
	 * @param generatedInputRecord whether input records are generated
	 * @param plcFileList          lists of PLC data file names
	 * @return the IocItem created
	 * @throws PlcParserException Exception when building IocItem
	 */
	public static IPlcIoc loadIocFromPlcFiles(IIocItemListener listener, PlcProtocol protocol,
			boolean generatedInputRecord, List<List<String>> plcFileList) throws PlcParserException {
		if ((plcFileList == null) || (plcFileList.isEmpty())) {
			String message = "The plc data file list is empty  ! ";
			throw new PlcParserException(message, new Exception(message));
		} else {

			String directoryPath = null;
			File file = null;
			// Only the parent folder of the first existing regular file across all lists is kept;
			// the other files may live elsewhere, and this folder is only read by the default
			// branch below.
			for (List<String> fileNameList : plcFileList) {
				if (fileNameList == null || fileNameList.isEmpty()) {
					continue;
				}
				for (String fileName : fileNameList) {
					file = new File(fileName);
					if (file.exists() && file.isFile()) {
						directoryPath = file.getAbsoluteFile().getParentFile().getAbsolutePath();
						break;
					}
				}
				if (directoryPath != null) {
					break;
				}
			}

			// This check runs before the protocol switch, so even S7PLC and MODBUS loads fail when
			// none of the named files exists yet.
			if (directoryPath == null) {
				String message = "The directory path cannot be deduced  ! ";
				throw new PlcParserException(message, new Exception(message));
			}

			List<IPlcFile> plcFiles = new ArrayList<>();
			switch (protocol) {
			case MODBUS: {
				IPlcFile plcFile = null;
				int index = 0;
				// The position of each list, not its content, selects the Modbus type: 0 is AS, 1
				// is AE, 2 is TS and 3 is TE. The index still advances past null or empty lists so
				// later lists keep their type.
				for (List<String> fileNameList : plcFileList) {
					if (fileNameList != null && !fileNameList.isEmpty()) {
						for (String plcfileName : fileNameList) {
							plcFile = loadPlcDataFromFile(plcfileName, protocol);
							plcFiles.add(plcFile);
							// Invalid files are still added to plcFiles, only without a Modbus
							// type or read-only flag.
							if (plcFile.isValid()) {
								switch (index) {
								case 0:
									plcFile.setAdditionnalInformation(IPlcFile.MODBUS_TYPE_INFO, IPlcFile.ModbusType.AS);
									plcFile.setReadOnlyData(false);
									break;
								case 1:
									plcFile.setAdditionnalInformation(IPlcFile.MODBUS_TYPE_INFO, IPlcFile.ModbusType.AE);
									plcFile.setReadOnlyData(true);
									break;
								case 2:
									plcFile.setAdditionnalInformation(IPlcFile.MODBUS_TYPE_INFO, IPlcFile.ModbusType.TS);
									plcFile.setReadOnlyData(false);
									break;
								case 3:
									plcFile.setAdditionnalInformation(IPlcFile.MODBUS_TYPE_INFO, IPlcFile.ModbusType.TE);
									plcFile.setReadOnlyData(true);
									break;
								default:
									break;
								}
							}
						}
					}
					index++;
				}
			}
				break;
			case S7PLC_READ_MODBUS_WRITE: {
				IPlcFile plcFile = null;
				int index = 0;
				// Lists 0 and 1 are the Modbus AS and TS setpoints; every later list is read-only
				// S7 data with no Modbus type.
				for (List<String> fileNameList : plcFileList) {
					if (fileNameList != null && !fileNameList.isEmpty()) {
						for (String plcfileName : fileNameList) {
							plcFile = loadPlcDataFromFile(plcfileName, protocol);
							plcFiles.add(plcFile);
							if (plcFile.isValid()) {
								switch (index) {
								case 0:
									plcFile.setAdditionnalInformation(IPlcFile.MODBUS_TYPE_INFO, IPlcFile.ModbusType.AS);
									plcFile.setReadOnlyData(false);
									break;
								case 1:
									plcFile.setAdditionnalInformation(IPlcFile.MODBUS_TYPE_INFO, IPlcFile.ModbusType.TS);
									plcFile.setReadOnlyData(false);
									break;
								default:
									plcFile.setReadOnlyData(true);
									break;
								}
							}
						}
					}
					index++;
				}
			}
				break;
			case S7PLC:
				List<String> fileNameList = null;
				IPlcFile plcFile = null;
				for (int i = 0; i < plcFileList.size(); i++) {
					fileNameList = plcFileList.get(i);
					if (fileNameList == null || fileNameList.isEmpty()) {
						continue;
					}
					// Names are trimmed only in this branch; in the Modbus branches they are
					// passed as given, so a padded name gets its own cache entry.
					for (String plcFileName : fileNameList) {
						plcFile = loadPlcDataFromFile(plcFileName.trim(), protocol); // The first list of file of S7PLC is
																																					// the setpoint
						if (i == 0) {
							plcFile.setReadOnlyData(false);
						} else {
							plcFile.setReadOnlyData(true);
						}
						plcFiles.add(plcFile);
					}

				}
				break;
			// Protocols without their own branch ignore the given lists and load every file in the
			// deduced folder.
			default:
				plcFiles = loadPlcDataFromDirectory(directoryPath, protocol, listener);
				break;
			}

			return loadIocFromPlcData(listener, protocol, generatedInputRecord, plcFiles);
		}
	}

	public static IIocItem loadIocFromPlcFiles(PlcProtocol protocol, boolean generatedInputRecord,
			List<List<String>> plcFileList) throws PlcParserException {
		return loadIocFromPlcFiles(null, protocol, generatedInputRecord, plcFileList);
	}

	/**
	 * Load an Epics Database file
	 * 
	 * @param directoryPath parent folder of the db file
	 * @param epicsDbFile   Epics db file name
	 * @param listener      The listener
	 * @return the IocItem created
	 * @throws PlcParserException Exception when building IocItem
	 */
	public static IPlcIoc loadIocFromEpicsDbFile(String directoryPath, String epicsDbFile,
			IIocItemListener listener) throws PlcParserException {
		return loadIocFromEpicsDbFile(directoryPath, epicsDbFile, true, listener);
	}

	/**
	 * Load an Epics Data Base File
	 * 
	 * @param directoryPath Parent folder of the db file
	 * @param epicsDbFile   Epics db file name
	 * @param checkProtocol whether the protocol is checked
	 * @param listener      The listener
	 * @return the IocItem created
	 * @throws PlcParserException Exception when building IocItem
	 */
	public static IPlcIoc loadIocFromEpicsDbFile(String directoryPath, String epicsDbFile, boolean checkProtocol,
			IIocItemListener listener) throws PlcParserException {
		IPlcIoc iocItem = null;
		try {
			iocItem = new IocItem(directoryPath, epicsDbFile, checkProtocol, listener);
			String iocAppName = iocItem.getIocConfiguration().getIocAppName();
			String appName = iocAppName != null ? iocAppName.toLowerCase() : null;
			// The lookup key is null when the configuration has no application name, and a HashMap
			// accepts null keys.
			final IPlcIoc oldiocItem = iocItemMap.get(appName);
			// When an IOC with the same name is already loaded, the old record map is emptied and
			// the new item takes its place in the map.
			if (oldiocItem != null) {
				Map<String, ISimpleRecord> recordMap = oldiocItem.getRecordMap();
				recordMap.clear();
				if (listener != null) {
					listener.iocChanged(new IocEvent(oldiocItem, IocEvent.EventType.IOC_UPDATE_WARNING,
							appName + " ioc is already loaded"));
					oldiocItem.removeIocItemListener(listener);
				}
			}
			if (iocItem != null) {
				iocItemMap.put(appName, iocItem);
			}
			return iocItem;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PlcParserException("Cannot load " + epicsDbFile + " " + e.getMessage());
		}
	}

	public static void generateIoc(IPlcIoc iocItem) throws PlcParserException {
		if (iocItem != null) {
			iocItem.generateIocFiles();
		}
	}

	public static IPlcIoc getIocForName(String iocName) {
		// Names are lower-cased and trimmed here, but keys are stored only lower-cased, so a
		// stored name with surrounding spaces cannot be found.
		String iocNameLowerCase = (iocName != null) ? iocName.toLowerCase().trim() : "";
		return iocItemMap.get(iocNameLowerCase);
	}

	/**
	 * Get the instance record for a record name in the model
	 * 
	 * @param recordname record name
	 * @return the record for the record name
	 */
	public static IRecord getRecordForName(String recordname) {
		return IRecord.RECORD_MAP.get(recordname);
	}

	public static Map<String, IRecord> getLoadedRecords() {
		return IRecord.RECORD_MAP;
	}

	/**
	 * Linear scan over all IOCs; the first one whose record map holds the name wins.
	 */
	private static IPlcIoc getIocItemForRecord(String recordName) {
		IPlcIoc foundIocItem = null;
		Collection<IPlcIoc> values = iocItemMap.values();
		for (IPlcIoc iocItem : values) {
			Map<String, ISimpleRecord> recordMap = iocItem.getRecordMap();
			if (recordMap.containsKey(recordName)) {
				foundIocItem = iocItem;
				break;
			}
		}
		return foundIocItem;
	}

	public static void renameRecord(IRecord record, String newName) {
		if (record != null) {
			String oldName = record.getName();
			record.setName(newName);
			// The lookup must use the old name, since setName has already changed the record.
			IPlcIoc iocItem = getIocItemForRecord(oldName);
			if (iocItem != null) {
				Map<String, ISimpleRecord> recordMap = iocItem.getRecordMap();
				recordMap.remove(oldName);
				recordMap.put(newName, record);
			}
		}
	}

	/**
	 * This method create the interfaces out of each file that are included in the
	 * directory.
	 * 
	 * @param directoryPath directory containing the PLC data files
	 * @param protocol      PlcProtocol used to read the files
	 * @param iocListener   listener notified of each file read, may be null
	 * @return the list of valid PLC files
	 * @throws PlcParserException if the directory is not defined, not a directory
	 *                            or empty
	 */
	public static List<IPlcFile> loadPlcDataFromDirectory(String directoryPath, PlcProtocol protocol, IIocItemListener iocListener)
			throws PlcParserException {
		List<IPlcFile> plcFileList = new ArrayList<>();
		if (directoryPath != null && !directoryPath.isEmpty()) {
			File file = new File(directoryPath);
			if (file.exists() && file.isDirectory()) {
				String[] list = file.list();
				// File.list returns null on an I/O error, which is treated the same as an empty
				// folder.
				if (list == null || list.length == 0) {
					throw new PlcParserException(directoryPath + " is empty !");
				}
				String fullPath = null;
				IocEvent eventInfo = null;
				File tmpFile = null;
				for (String fileName : list) {
					fullPath = directoryPath + File.separator + fileName;
					tmpFile = new File(fullPath);
					// Subfolders are skipped and not searched.
					if (tmpFile.exists() && tmpFile.isFile()) {
						IPlcFile plcFile = loadPlcDataFromFile(fullPath, protocol);

						// Invalid files are left out of the result and reported as a warning only
						// when a listener is given.
						if ((plcFile != null) && (plcFile.isValid())) {
							plcFileList.add(plcFile);
							if (iocListener != null) {
								eventInfo = new IocEvent(PlcParserApi.class.getSimpleName(),
										IocEvent.EventType.PLC_FILE_INFO, "Reading file " + fullPath + " succeed"); //$NON-NLS-1$ //$NON-NLS-2$
								iocListener.iocChanged(eventInfo);
							}
						} else if (iocListener != null) {
							eventInfo = new IocEvent(PlcParserApi.class.getSimpleName(),
									IocEvent.EventType.PLC_FILE_WARNING,
									"File " + fullPath + " is an unknown plc file format"); //$NON-NLS-1$ //$NON-NLS-2$
							iocListener.iocChanged(eventInfo);
						}
					}
				}
				return plcFileList;
			} else {
				throw new PlcParserException(directoryPath + " is not a directory !");
			}
		} else {
			throw new PlcParserException("A directory path is not defined");
		}

	}

	/**
	 * The name is matched case-insensitively through getIocForName.
	 */
	protected static void generateIoc(String iocName) throws PlcParserException {
		if (iocName == null || iocName.isEmpty()) {
			throw new PlcParserException(
					"IOC name is empty or null, check in the TIA Portal file that TITLE is correct");
		}
		IPlcIoc iocItem = getIocForName(iocName);
		if (iocItem == null) {
			throw new PlcParserException("There is no IOC data for the IOC name: " + iocName);
		}
		generateIoc(iocItem);
	}

	public static IPlcFile loadPlcDataFromFile(String plcFileName, IProtocol protocol)
			throws PlcParserException {
		IPlcFile plcFile = plcFileMap.get(plcFileName);
		// test if file is modified and in this case reload the plc file
		boolean modification = true;
		if (plcFile != null) {
			long timeCreation = plcFile.getTimeCreation();
			File file = new File(plcFileName);
			if (file.exists()) {
				long lastModified = file.lastModified();
				// The cached entry is kept only when the file on disk is strictly older than its
				// creation time; equal times, a missing file or an absent entry all force a new
				// PlcFile to be built.
				if (lastModified < timeCreation) {
					modification = false;
				}
			}
		}

		// With a null protocol nothing is rebuilt, so the cached entry is returned even if stale,
		// or null when none is cached.
		if ((modification || plcFile == null) && protocol != null) {
			plcFile = new PlcFile(plcFileName, protocol.getDataPrecision(), protocol.isAnalogOnEvenAddress());
			// Invalid files are still returned to the caller but never cached, so each later call
			// parses them again.
			if (plcFile.isValid()) {
				plcFileMap.put(plcFileName, plcFile);
			}
		}
		return plcFile;
	}

	protected static IPlcIoc loadIocFromPlcData(IIocItemListener ioclistener, PlcProtocol protocol, boolean generatedInputRecord,
			List<IPlcFile> plcFileList) throws PlcParserException {
		IPlcIoc iocItem = null;
		try {
			iocItem = new IocItem(protocol, generatedInputRecord, plcFileList, ioclistener, generatedInputRecord);
			String iocAppName = iocItem.getIocConfiguration().getIocAppName();
			String appName = (iocAppName != null) ? iocAppName.toLowerCase() : "";
			// A new IOC built from PLC data always replaces an older one with the same name. A
			// missing name is stored under the empty string.
			IIocItem oldIocItem = iocItemMap.get(appName);
			if (oldIocItem != null) {
				oldIocItem.removeIocItemListener(ioclistener);
				iocItemMap.remove(appName);
				oldIocItem = null;
			}

			iocItemMap.put(appName, iocItem);
			return iocItem;
		} catch (PlcParserException plcE) {
			throw plcE;
		} catch (Exception e) {
			throw new PlcParserException(e.getMessage(), e);
		}
	}

	/**
	 * Clear all the resources associated with this API
	 */
	public static void clearAll() {
		// Both the local caches and the static state in PlcFile and PlcProtocol are cleared, so
		// every later load parses again.
		plcFileMap.clear();
		iocItemMap.clear();
		PlcFile.clearPlcFile();
		PlcProtocol.clearAllProtocol();
	}

	public static void main(String[] args) {
		IIocItem iocItem = mainCreateIIocItem(args);
		// iocItem is null when loading failed; the error is already printed.
		if (iocItem != null) {
			System.out.println("Binary records =" + iocItem.getBinaryRecord());
			System.out.println("Analog records =" + iocItem.getAnalogRecord());
		}
	}

	private static IIocItem mainCreateIIocItem(String[] args) {
		/* Initialize with a directory */
		String directory = (args != null && args.length > 0) ? args[0] : "D:\\EPICS\\SKID\\SKID";

		// The protocol argument must match an enum constant name exactly, or valueOf throws
		// IllegalArgumentException.
		PlcProtocol protocol = (args != null && args.length > 1) ? PlcProtocol.valueOf(args[1]) : PlcProtocol.S7PLC;
		IIocItem iocItem = null;
		try {
			List<IPlcFile> plcFiles = loadPlcDataFromDirectory(directory, protocol, null);
			if (plcFiles != null) {
				List<String> fileList = new ArrayList<String>();
				for (int i = 0; i < plcFiles.size(); i++) {
					fileList.add(plcFiles.get(i).getFileName());
				}
				List<List<String>> plcFileList = new ArrayList<List<String>>();
				// All files go into one list, so with S7PLC they are all treated as writable
				// setpoint files.
				plcFileList.add(fileList);
				iocItem = loadIocFromPlcFiles(protocol, true, plcFileList);
			}
		} catch (PlcParserException e) {
			e.printStackTrace();
		}
		return iocItem;
	}

}
