/*
 * Declares a parsed PLC source file: its name, type, PLC and application names, prefix,
 * endianness, creation time, the data items read from it, an export file, nested files and a map
 * of extra information. FileType also supplies the list of accepted file extensions.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.plcparser.model.plc.file.IExportFile;

import java.util.List;
import java.util.Map;

public interface IPlcFile {
	public static final String TITLE_FORMAT_MESSAGE="Please define [TITLE=AppName, PLCName, (Prefix)]";
	public static final String MODBUS_TYPE_INFO="ModbusType";
	/**
	 * Get the file name
	 */
	public String getFileName();
	
	public List<IPlcData> getPlcDataList();
	
	public boolean isReadOnlyData();
	public void setReadOnlyData(boolean readOnlyData);
	
	public boolean isValid();

	public String getAppName();

	public String getDataBlock();
	
	public String getPLCName();
	public boolean isPLCNameExist();
	public FileType getFileType();
	public boolean containsOnlyBool();
	
	public String getPrefix();
	public void setPrefix(String prefix);
	public boolean isPrefixExist();
	
	public boolean isBigEndian();
	
	public long getTimeCreation();
	
	public IExportFile getExportFile();

	public List<IPlcFile> getPlcFileList();
	


	public void setAdditionnalInformation(String information, Object value);
	public Map<String, Object> getAdditionnalInformations();
	public Object getAdditionnalInformationValue(String information);
	
	public static enum FileType{
		UNKNOWN,AWL,SDF,XLSX;
		
		private static String[] extensionFile=null;
		
		// extensions of every type except UNKNOWN
		public static String[] getExtensionsFile(){
			// The array is built once and cached, so all callers share one array and any change to
			// it affects later calls. The loop starts at 1 and so depends on UNKNOWN being
			// declared first; the result is awl, sdf and xlsx.
			if (extensionFile==null) {
				 FileType[] values = values();
				extensionFile=new String[values.length-1];
				for (int i=1;i<values.length;i++){
					extensionFile[i-1]= values[i].toString().toLowerCase();
				}
				
			}
			return extensionFile;
		}
	}
	public static enum ModbusType {
		AS,TS,AE,TE;
	}
}
