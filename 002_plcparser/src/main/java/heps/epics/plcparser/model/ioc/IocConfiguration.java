/*
 * Holds one IOC's settings (directory, PLC IP and name, app name, PV prefix, top type and
 * protocol) plus protocol parameters in a read map and a write map. Several setters look up the
 * IOC with PlcParserApi.getIocForName under the current app name and push the change to it as
 * notifications, record-address rewrites, or prefix and timeout updates. These only reach the IOC
 * once the app name is set. setPlcProtocol empties and reseeds both maps, so parameters set before
 * a protocol change are lost. setParameterValue routes well-known names to their setters and
 * stores the rest in the map that getParameterMap picks.
 */
package heps.epics.plcparser.model.ioc;

import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IIocFiles;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.IProtocol;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IocConfiguration class contains configuration informations of an IOC.
 *
 */
public class IocConfiguration implements IIocConfiguration {

	/**
	 * Holds a single protocol's parameters and the read side of a mixed protocol;
	 * writeParameterMap serves only the write side of a mixed one.
	 */
	private final Map<String, Object> readParameterMap = new HashMap<>();
	private final Map<String, Object> writeParameterMap = new HashMap<>();

	private String iocDirectoryPath=null;
	private String plcIp = "";
	private TopType topType = TopType.SARAF;
	private String appName = "";
	private String plcName = "";

	private PlcProtocol protocol;
	private String iocPrefix="";

	/**
	 * Starts with no directory and no protocol, so both maps stay empty until a protocol is set.
	 */
	protected IocConfiguration(){
		this(null,null);
	}
	protected IocConfiguration(String iocPath, PlcProtocol plcProtocol){
		setIocDirectoryPath(iocPath);
		setPlcProtocol(plcProtocol);	
	}

	/**
	 * The protocol is copied first because setting it clears the maps filled at the end. plcName
	 * and iocPrefix are assigned directly, which skips the address rewrite and IOC prefix update
	 * their setters make.
	 */
	@Override
	public void updateParametersFromConfiguration(IIocConfiguration aConfiguration){
		if(aConfiguration!=null){
			setIocDirectoryPath(aConfiguration.getIocDirectoryPath());
			setPlcProtocol(aConfiguration.getPlcProtocol());
			setIocAppName(aConfiguration.getIocAppName());
			setPlcIp(aConfiguration.getPlcIp());
			setTopType(aConfiguration.getTopType());
			plcName = aConfiguration.getPlcName();
			iocPrefix = aConfiguration.getIocPrefix();
			setParameterValueFromConfiguration(aConfiguration, true);
			setParameterValueFromConfiguration(aConfiguration, false);
		}
	}

	/**
	 * Each parameter goes through setParameterValue, so names such as the IP or top type reach
	 * their setters rather than the map.
	 */
	private void setParameterValueFromConfiguration(IIocConfiguration aConfiguration, boolean readProtocol) {
		List<String> parameterList = aConfiguration.getParameterList(readProtocol);
		if(parameterList!=null) {
			Object parameterValue = null;
			for (String param : parameterList) {
				parameterValue = aConfiguration.getParameterValue(param, readProtocol);
				setParameterValue(param, parameterValue, readProtocol);
			}
		}
	}

	/**
	 * Without a db file, the IOC folder comes from the directory path. IocFiles.IOC_FOLDER is
	 * appended when the path lacks it; otherwise a trailing backups folder is removed. The path
	 * then becomes that folder's parent, and the app name is read from the first .db file listed,
	 * which ends the search even if it yields no name. With a db file, the path becomes the parent
	 * of its folder, skipping a backups folder: /p/q/backups/x.db and /p/q/x.db both give /p.
	 * Nothing happens when both are null.
	 */
	@Override
	public void updateParametersFromDbFile(String dbFilePath) {
		if(getIocDirectoryPath()!=null && dbFilePath==null) {
			String iocFolder = getIocDirectoryPath();
			if(!iocFolder.contains(IIocFiles.IOC_FOLDER)) {
				iocFolder = iocFolder+File.separator+IIocFiles.IOC_FOLDER;
			}else if(iocFolder.endsWith(FileUtil.BACKUPFOLDER)) {
				File iocFile = new File(iocFolder);
				iocFolder = iocFile.getParent();
			}
			File iocFile = new File(iocFolder);
			if(iocFile.exists() && iocFile.isDirectory()) {
				setIocDirectoryPath(iocFile.getParentFile().getAbsolutePath());
				File[] list = iocFile.listFiles();
				if(list!=null && list.length>0) {
					for (File subfile : list) {
						if(subfile.isFile() && subfile.getName().toLowerCase().endsWith(".db")) {
							String anappName = IocFiles.getAppName(subfile);
							if(anappName!=null) {
								setIocAppName(anappName);
							}
							break;
						}
					}
				}
			}
		}else if(dbFilePath!=null) {
			File dbFile = new File(dbFilePath);
			if(dbFile.exists() && dbFile.isFile()) {
				File parentFile = dbFile.getParentFile();
				if(parentFile.getName().equals(FileUtil.BACKUPFOLDER)) {
					parentFile = parentFile.getParentFile();
				}
				parentFile=parentFile.getParentFile();
				if(parentFile!=null) {
					setIocDirectoryPath(parentFile.getAbsolutePath());
				}

				String anappName = IocFiles.getAppName(dbFile);
				if(anappName!=null) {
					setIocAppName(anappName);
				}
			}
		}
	}

	@Override
	public String getIocAppName() {
		return appName;
	}

	/**
	 * A leading IocFiles.IOC marker is removed before storing; null is stored as is.
	 */
	@Override
	public void setIocAppName(String iocAppName) {
		if(iocAppName!=null && iocAppName.startsWith(IocFiles.IOC)) {
			iocAppName=iocAppName.replaceFirst(IocFiles.IOC, "");
		}
		this.appName = iocAppName;
	}

	@Override
	public String getIocPrefix() {
		return iocPrefix;
	}

	/**
	 * When an IOC is registered under the current app name, it gets the new prefix through
	 * updatePrefix before the field changes.
	 */
	@Override
	public void setIocPrefix(String iocPrefix) {
		if(this.iocPrefix!=iocPrefix) {
			IPlcIoc iIocItem = PlcParserApi.getIocForName(getIocAppName());
			if(iIocItem!=null) {
				iIocItem.updatePrefix(iocPrefix);
			}
			this.iocPrefix=iocPrefix;
		}
	}

	@Override
	public String getIocDirectoryPath() {
		return iocDirectoryPath;
	}

	@Override
	public void setIocDirectoryPath(String iocDirectoryPath) {
		this.iocDirectoryPath = iocDirectoryPath;
	}

	@Override
	public String getPlcIp() {
		return plcIp;
	}

	/**
	 * Null becomes an empty string, other values are trimmed, and the IOC gets an IOC_UPDATE_INFO
	 * event.
	 */
	@Override
	public void setPlcIp(String ip) {
		String oldplcIp = getPlcIp();
		if(oldplcIp!=ip) {
			String newIp = ip!=null?ip.trim():"";
			plcIp = newIp;
			IIocItem iIocItem = PlcParserApi.getIocForName(getIocAppName());
			if(iIocItem!=null) {
				iIocItem.notifyIocItemListener(this, IocEvent.EventType.IOC_UPDATE_INFO,"Ip configuration changed "+newIp);
			}
		}
	}

	/**
	 * On a change, both maps are cleared and reseeded with defaults. A mixed protocol fills the
	 * read map from its read protocol and the write map from its write protocol; a plain one fills
	 * only the read map, and null leaves both empty. Setting the same protocol again keeps
	 * existing values.
	 */
	@Override
	public void setPlcProtocol(PlcProtocol aprotocol) {
		if(protocol!=aprotocol) {
			protocol = aprotocol;
			readParameterMap.clear();
			writeParameterMap.clear();
			if(protocol!=null && protocol.isMixtProtocol()) {
				Map<String, Object> defaultParametersMap;
				IProtocol readProtocol = protocol.getReadProtocol();
				defaultParametersMap = readProtocol.getDefaultParametersMap();
				if(defaultParametersMap!=null) {
					readParameterMap.putAll(defaultParametersMap);
				}
				IProtocol writeProtocol = protocol.getWriteProtocol();
				defaultParametersMap = writeProtocol.getDefaultParametersMap();
				if(defaultParametersMap!=null) {
					writeParameterMap.putAll(defaultParametersMap);
				}
			}else if(protocol!=null) {
				Map<String, Object> defaultParametersMap = protocol.getDefaultParametersMap();
				if(defaultParametersMap!=null) {
					readParameterMap.putAll(defaultParametersMap);
				}
			}
		}
	}

	@Override
	public PlcProtocol getPlcProtocol() {
		return protocol;
	}

	@Override
	public TopType getTopType() {
		return topType;
	}

	@Override
	public void setTopType(TopType atopType) {
		TopType oldTopType = getTopType();
		if(oldTopType!=atopType) {
			topType = atopType;
			IIocItem iIocItem = PlcParserApi.getIocForName(getIocAppName());
			if(iIocItem!=null) {
				iIocItem.notifyIocItemListener(this, IocEvent.EventType.IOC_UPDATE_INFO,"TopType configuration changed "+topType);
			}
		}
	}

	@Override
	public String getPlcName() {
		return plcName;
	}

	@Override
	public void setPlcName(String aplcName) {
		String oldPlcName = getPlcName();
		// The old name is upper-cased because updateParametersFromConfiguration can store one
		// without this normalization, while addresses are matched in upper case. Example: old
		// "PLC1" and new " plc2" give "PLC2", turning address "PLC1.DB10" into "PLC2.DB10".
		oldPlcName = oldPlcName!=null?oldPlcName.toUpperCase():"";
		String newPlcName = aplcName!=null?aplcName.toUpperCase().trim():"";
		if(oldPlcName!=newPlcName) {
			plcName = newPlcName;
			IPlcIoc iIocItem = PlcParserApi.getIocForName(getIocAppName());
			if(iIocItem!=null) {
				Collection<ISimpleRecord> values = iIocItem.getRecordMap().values();
				boolean addressChange = false;
				IRecord rec = null;
				for (ISimpleRecord simpleRec : values) {
					if(simpleRec instanceof IRecord) {
						rec = (IRecord)simpleRec;
						String address = rec.getAddress().toString();
						// Every record address holding the old name has its first occurrence
						// replaced, so the PLC name must not appear elsewhere in the address
						// first. A first name (the old one empty) changes no address.
						if(address!=null && !oldPlcName.isEmpty() && address.contains(oldPlcName)) {
							addressChange = true;
							String newAddress = address!=null?address.replaceFirst(oldPlcName, newPlcName):null;
							if(newAddress!=null) {
								rec.setAddress(newAddress);
							}
						}
					}
				}

				// RECORD_DATA_UPDATE goes out only when an address changed, whereas
				// IOC_UPDATE_INFO follows every name change that finds the IOC.
				if(addressChange) {
					iIocItem.notifyIocItemListener(this, IocEvent.EventType.RECORD_DATA_UPDATE,"Address change");
				}
				iIocItem.notifyIocItemListener(this, IocEvent.EventType.IOC_UPDATE_INFO,"PLC name change");
			}
		}
	}

	@Override
	public List<String> getParameterList(boolean readProtocol) {
		IProtocol aProtocol = getPlcProtocol();
		return aProtocol!=null?aProtocol.getParameterList(readProtocol):null;
	}

	@Override
	public void setParameterValue(String parameterName, Object value, boolean readProtocol) {
		if(parameterName!=null && value!=null) {
			switch(parameterName) {
			case IP_PARAM:
				setPlcIp(String.valueOf(value));
				return;
			case TOP_TYPE_PARAM:
				setTopType(TopType.valueOf(String.valueOf(value)));
				return;
			case PV_PREFIX_PARAM:
				setIocPrefix(value.toString());				
				return;
			case PLCNAME_PARAM:
				setPlcName(value.toString());
				// falls through: the value is also checked as a directory path
			case IOCPATH_PARAM:
				File file = null;
				String filePath = null;
				if(value instanceof File) {
					file = (File) value;
					filePath =file.getAbsolutePath();
				}else {
					filePath = value.toString();
					file = new File(filePath);
				}

				// A path that is empty, missing or not a directory is dropped silently, the case
				// checkParameterValidity reports as an error.
				if (!filePath.isEmpty() && file.exists() && file.isDirectory()) {
					setIocDirectoryPath(filePath);
				} 
				return;
			default:
				// Other names are stored in the map for the given direction. When the IOC is
				// found, an endian type (name matched case-insensitively) is first applied by the
				// protocol to all IRecord records.
				Map<String, Object> paramMap = getParameterMap(readProtocol);
				IPlcIoc iIocItem = PlcParserApi.getIocForName(getIocAppName());
				if(iIocItem!=null) {
					if(ENDIANTYPE_PARAM.equalsIgnoreCase(parameterName)){
						Collection<ISimpleRecord> values = iIocItem.getRecordMap().values();
						List<IRecord> recordList = new ArrayList<>();
						for (ISimpleRecord rec : values) {
							if(rec instanceof IRecord) {
								recordList.add((IRecord) rec);
							}
						}

						boolean isBigEndian = EndianType.isBigEndian(value);
						getPlcProtocol().updateEndianType(recordList, isBigEndian);
					}else if(TIMEOUT_PARAM.equals(parameterName)) {
						// The old timeout must be read before the map is updated below, or both
						// arguments would carry the new value; both are cast to Integer.
						Object oldTimeout = getParameterValue(parameterName, readProtocol);
						iIocItem.updateTimeout((Integer) oldTimeout, (Integer)value);
					}
				}
				paramMap.put(parameterName, value);
				break;
			}
		}
	}

	/**
	 * The write map is returned only for a mixed protocol with readProtocol false; in every other
	 * case, including no protocol, the read map.
	 */
	private Map<String, Object> getParameterMap (boolean readProtocol){
		IProtocol aProtocol = getPlcProtocol();
		Map<String, Object> paramMap = readParameterMap;
		if(aProtocol!=null && aProtocol.isMixtProtocol()) {
			if(!readProtocol) {
				paramMap = writeParameterMap;
			}
		}
		return paramMap;
	}

	@Override
	public Object getParameterValue(String parameterName, boolean readProtocol) {
		Map<String, Object> paramMap = getParameterMap(readProtocol);
		return paramMap.get(parameterName);
	}

	@Override
	public String checkParameterValidity(String parameterName, Object value) {
		String errorMessage = null;
		if(value == null) {
			errorMessage = parameterName+" value is not defined !";
		}else {
			switch (parameterName) {
			case APPNAME_PARAM:
			case PLCNAME_PARAM:
			case IP_PARAM:
				if (value.toString().trim().isEmpty()) {
					errorMessage = parameterName+" value cannot be empty !";
				}
				break;
			case IOCPATH_PARAM:
				File file = null;
				String filePath = null;
				if(value instanceof File) {
					file = (File) value;
					filePath =file.getAbsolutePath();
				}else {
					filePath = value.toString();
					file = new File(filePath);
				}
				if (filePath.isEmpty() || !file.exists() || !file.isDirectory()) {
					errorMessage = parameterName+" "+filePath+" does not exist or is not a directory !";
				}

				break;
			}
		}

		return errorMessage;
	}

	/**
	 * Both delegate to the protocol and fall back to null and false when none is set.
	 */
	@Override
	public String getProtocolConfiguration() {
		return getPlcProtocol()!=null?getPlcProtocol().getProtocolConfiguration(this):null;
	}

	@Override
	public boolean isMixtProtocol() {
		return getPlcProtocol()!=null?getPlcProtocol().isMixtProtocol():false;
	}

}
