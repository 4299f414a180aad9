/*
 * Wraps one PLC export file. The constructor picks an AWL, SDF or XLSX parser from the file's
 * extension, loads it, and registers itself under the trimmed data block name in a static map
 * shared by all instances. If no parser matches or loading throws, exportFile is null, isValid
 * returns false, and the delegating getters return null, false, empty or big-endian defaults.
 * Extra key/value information set on the wrapper is copied onto every parsed variable. For SDF
 * files, getPlcFileList uses the shared map to collect the files registered for each data block
 * the SDF lists.
 */
package heps.epics.plcparser.model.plc.file;

import heps.epics.ca.common.CafeUtil;
import heps.epics.ca.interfaces.DataType;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.model.plc.data.DataBlockData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlcFile implements IPlcFile {

	/**
	 * Keyed by trimmed data block name; each list holds every PlcFile loaded for that block in
	 * load order, including repeats of the same path.
	 */
	private static Map<String, List<IPlcFile>> datablockMap = new HashMap<>();

	private IExportFile exportFile = null;
	
	private boolean readOnlyData = false;
	
	/**
	 * Wall-clock milliseconds taken at the start of construction, even for files that fail to
	 * load.
	 */
	private long timeCreation = 0;
	
	/**
	 * Created lazily by setAdditionnalInformation and null until then.
	 */
	private Map<String, Object> additionnalInfo = null;

	public PlcFile(final String plcFileName, final DataType.DataPrecision dataPrecision, final boolean analogOnEvenAddress) {

		timeCreation = System.currentTimeMillis();

		if (plcFileName != null && !plcFileName.isEmpty()) {

			// Case-insensitive suffix match on the enum name, e.g. "Line.AWL" selects AWLFile;
			// other suffixes leave exportFile null.
			if (plcFileName.toLowerCase().endsWith(IPlcFile.FileType.AWL.toString().toLowerCase())) {
				exportFile = new AWLFile();
			} else if (plcFileName.toLowerCase().endsWith(IPlcFile.FileType.SDF.toString().toLowerCase())) {
				exportFile = new SDFFile();
			} else if (plcFileName.toLowerCase().endsWith(IPlcFile.FileType.XLSX.toString().toLowerCase())) {
				exportFile = new XLSXFile();
			}

			if(exportFile != null) {
				try {
					exportFile.load(plcFileName, dataPrecision, analogOnEvenAddress);

					//Additionnal Informations
					updateAdditionnalInformations();

					String dataBlock = exportFile.getDataBlock();
					// Files with a blank data block are loaded but never registered.
					if (dataBlock != null && !dataBlock.trim().isEmpty()) {
						List<IPlcFile> list = datablockMap.get(dataBlock.trim());
						if (list == null) {
							list = new ArrayList<IPlcFile>();
							datablockMap.put(dataBlock.trim(), list);
						}
						list.add(this);
					}
				} catch (Exception e) { e.printStackTrace();
				exportFile = null; }
			}
		}
	}

	@Override
	public String getFileName() {
		return exportFile != null ? exportFile.getFileName() : null;
	}
	
	@Override
	public boolean isReadOnlyData(){ 
		return readOnlyData;
	}
	
	@Override
	public IExportFile getExportFile() {
		return exportFile;
	}
	
	@Override
	public void setReadOnlyData(final boolean readOnly) {
		this.readOnlyData = readOnly;
	}

	@Override
	public boolean isValid() {
		return exportFile != null;
	}

	@Override
	public String toString() {

		String fileName = getFileName();
		// Keeps the text after the last separator, or the whole path when there is none because
		// lastIndexOf gives -1; e.g. "/plc/db10.awl" becomes "db10.awl".
		return fileName != null ? fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length()) : "";
	}

	@Override
	public List<IPlcData> getPlcDataList() {
		return getExportFile() != null ? getExportFile().getVariables() : null;
	}

	@Override
	public String getDataBlock() {
		return exportFile != null ? exportFile.getDataBlock() : null;
	}

	@Override
	public String getPLCName() {
		return exportFile != null ? exportFile.getPLCName() : null;
	}

	@Override
	public FileType getFileType() {

		FileType fileType = FileType.UNKNOWN;
		if (exportFile instanceof AWLFile) {
			fileType = FileType.AWL;
		} else if (exportFile instanceof SDFFile) {
			fileType = FileType.SDF;
		} else if (exportFile instanceof XLSXFile) {
			fileType = FileType.XLSX;
		}
		
		return fileType;
	}

	@Override
	public boolean containsOnlyBool() {
		return exportFile != null ? exportFile.containsOnlyBool() : false;
	}
	
	@Override
	public boolean isPLCNameExist() {
		return exportFile != null ? exportFile.isPLCNameExist() : false;
	}
	
	@Override
	public String getPrefix() {
		return exportFile != null ? exportFile.getPrefix() : "";
	}
	
	@Override
	public void setPrefix(final String prefix) {
		if(exportFile != null) { exportFile.setPrefix(prefix); }
	}
	
	@Override
	public boolean isPrefixExist() {
		return exportFile != null ? exportFile.isPrefixExist() : false;
	}
	
	@Override
	public String getAppName() {
		String appName = exportFile != null ? exportFile.getTitle() : null;
		// Only a null title falls back to the file name; an empty title is returned as is.
		if(appName == null) { appName = exportFile != null ? exportFile.getName() : null; }
		return appName;
	}
	
	@Override
	public long getTimeCreation() {
		return timeCreation;
	}
	
	@Override
	public boolean isBigEndian() {
		// Invalid files report big-endian, matching the ExportFile default.
		return exportFile != null ? exportFile.isBigEndian() : true;
	}
	
	public static List<IPlcFile> getPlcFileForDatablock(final String datablock) {
		List<IPlcFile> plcFiles = null;
		if(datablock != null && !datablock.trim().isEmpty()) {
			// Returns the registry's own list, so changes to it affect later lookups; returns null
			// for a blank or unregistered name.
			plcFiles = datablockMap.get(datablock.trim());
		}
		return plcFiles;
	}
	
	@Override
	public List<IPlcFile> getPlcFileList() {
		List<IPlcFile> plcFileList = null;
		FileType fileType = getFileType();
		// Non-SDF files get null; an SDF whose blocks have no registered files gets an empty list,
		// and only files constructed before this call are found.
		if(fileType == FileType.SDF) {
			SDFFile sdfFile = (SDFFile) exportFile;
			List<DataBlockData> dataBlocks = sdfFile.getDataBlocks();
			if(dataBlocks != null && !dataBlocks.isEmpty()) {
				plcFileList = new ArrayList<>();
				List<IPlcFile> plcFileForDatablock = null;
				for(DataBlockData db : dataBlocks) {
					plcFileForDatablock = getPlcFileForDatablock(db.getName());
					if(plcFileForDatablock != null) {
						plcFileList.addAll(plcFileForDatablock);
					}
				}
			}
		}
		
		return plcFileList;
	}
	
	@Override
	public Map<String, Object> getAdditionnalInformations(){
		return additionnalInfo;
	}
	
	@Override
	public Object getAdditionnalInformationValue(final String informationName) {
		return additionnalInfo!= null ? additionnalInfo.get(informationName) : null;
	}
	
	@Override
	public void setAdditionnalInformation(final String informationName, final Object value) {
		// Each call re-applies every stored entry to every variable, so a newer value replaces the
		// older one for the same key.
		if(additionnalInfo == null) {
			additionnalInfo = new HashMap<>();
		}
		additionnalInfo.put(informationName, value);
		
		updateAdditionnalInformations();
	}
	
	private void updateAdditionnalInformations() {
		Map<String, Object> additionnalInformations = getAdditionnalInformations();
		Set<Map.Entry<String, Object>> entrySet = additionnalInformations != null ? additionnalInformations.entrySet() : null;
		List<IPlcData> plcDataList = getPlcDataList();
		
		// Does nothing until both some information and some variables exist.
		if(entrySet != null && !entrySet.isEmpty() &&
		   plcDataList != null && !plcDataList.isEmpty()) {
			
			for(IPlcData plcData : plcDataList) {
				for(Map.Entry<String, Object> entry : entrySet) {
					plcData.setAdditionnalInformation(entry.getKey(), entry.getValue());
				}
			}
		}
	}
	
	/**
	 * Empties the shared registry; existing PlcFile objects stay usable but are no longer found by
	 * data block.
	 */
	public static void clearPlcFile() {
		datablockMap.clear();
	}
	
	public static void main(String[] args) {
		
		if(args != null && args.length > 0) {
		
			String filePath = args[0];
		
			try {
				// Command-line check: parses the first argument with byte precision and no
				// even-address rule, then prints the header fields and each variable after
				// sorting.
				IPlcFile file = new PlcFile(filePath, DataType.DataPrecision.BYTE, false);
				System.out.println("File =" + file);
				System.out.println("AppName =" + file.getAppName());
				System.out.println("Datablock =" + file.getDataBlock());
				System.out.println("PLCName =" + file.getPLCName());
				System.out.println("Prefix =" + file.getPrefix());

				List<IPlcData> plcDataList = file.getPlcDataList();
				
				CafeUtil.sortRecords(plcDataList);
				
				int index = 0;
				
				for (IPlcData data : plcDataList) {
					
					System.out.println("------------------------------------------");
					
					System.out.println("Data " + index + "=" + data.getName());
					System.out.println("DataType =" + data.getDataType());
					System.out.println("MemoryArea =" + data.getMemoryArea());
					System.out.println("Comment =" + data.getDescription());
					System.out.println("addressBit =" + data.getAddressBit());
					System.out.println("startAddressBit =" + data.getStartAdressBit());

					
					System.out.println("isReadOnly =" + data.isReadOnly());
					System.out.println("isBoolean =" + data.isBoolean());
					
					index ++;
				}
				
			} catch (Exception e) { e.printStackTrace(); }
			
		} else {
			
			System.out.println("No file to read");
		}
		
		// Exits the JVM explicitly whether or not parsing succeeded.
		System.exit(0);
	}
	
}
