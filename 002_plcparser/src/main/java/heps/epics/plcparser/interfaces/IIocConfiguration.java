/*
 * Declares the settings of one IOC, such as PLC name, application name, prefix, directory, IP
 * address, protocol and top type, which can be read through typed accessors or by parameter name.
 * It also declares the enums those settings use. LinkType, Priority and EndianType implement
 * IFieldEnumeration through its static parse helpers, and each adds a parseValueFromOrdinal that
 * falls back to one fixed constant when the text resolves to nothing of its own type.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IFieldEnumeration;

import java.util.List;

public interface IIocConfiguration {
	
	public static final String IOCPATH_PARAM="Ioc directory path";
	public static final String PLCNAME_PARAM="PLC name";
	public static final String APPNAME_PARAM="AppName";
	public static final String PROTOCOL_PARAM="Protocol";
	public static final String PV_PREFIX_PARAM="PV Prefix";
	public static final String IP_PARAM="Ip";
	public static final String TOP_TYPE_PARAM="Top type";
	public static final String ENDIANTYPE_PARAM="Endian type";
	public static final String PORT_PARAM="Port";
	public static final String TIMEOUT_PARAM="Timeout";
	
	/**
	 * Big-endian is also what EndianType.isBigEndian(Object) and EndianType.parseValueFromOrdinal
	 * assume when their input gives no answer.
	 */
	public static final EndianType DEFAULT_ENDIANTYPE=EndianType.BigEndian;
	public static enum LinkType implements IFieldEnumeration{
		TCP_IP,
		RTU,
		ASCII;

		@Override
		public IFieldEnumeration[] getValues() {
			return values();
		}

		@Override
		public int getOrdinal() {
			return ordinal();
		}
		
		@Override
		public IFieldEnumeration getValueFromString(String stringValue) {
			return IFieldEnumeration.parseValueFromString(this, stringValue);
		}
		
		public String getDescription() {
			// Returns the simple class name, "LinkType", not a text specific to each constant.
			return LinkType.class.getSimpleName();
		}
		
		public static LinkType parseValueFromOrdinal(String ordinal){
			LinkType linkType=TCP_IP;			
			// Whatever the helper returns, a result that is not a LinkType (null included) is
			// replaced by TCP_IP, so callers never get null.
			IFieldEnumeration parseValueFromOrdinal = IFieldEnumeration.parseValueFromOrdinal(TCP_IP, ordinal);
			linkType=parseValueFromOrdinal instanceof LinkType ? (LinkType)parseValueFromOrdinal : LinkType.TCP_IP;
			
			return linkType;
		}
	} 
	
	public static enum Priority implements IFieldEnumeration {
		LOW, MEDIUM, HIGH;
		
		
		public static Priority parseValueFromOrdinal(String ordinal){
			Priority prio=MEDIUM;			
			IFieldEnumeration parseValueFromOrdinal = IFieldEnumeration.parseValueFromOrdinal(LOW, ordinal);
			// A result that is not a Priority, null included, becomes LOW.
			prio=parseValueFromOrdinal instanceof Priority ? (Priority)parseValueFromOrdinal : Priority.LOW;
			
			return prio;
		}

		@Override
		public IFieldEnumeration[] getValues() {
			return Priority.values();
		}

		@Override
		public int getOrdinal() {
			return ordinal();
		}
		
		@Override
		public IFieldEnumeration getValueFromString(String stringValue) {
			return IFieldEnumeration.parseValueFromString(this, stringValue);
		}
		
		public String getDescription() {
			return Priority.class.getSimpleName();
		}
	}
	public static enum EndianType implements IFieldEnumeration {
		LittleEndian, BigEndian;
		
		/**
		 * Only BigEndian answers true; the static overload below extends the test to Boolean and
		 * other inputs.
		 */
		public boolean isBigEndian() {
			return this == EndianType.BigEndian;
		}
		
		
		public static boolean isBigEndian(Object value){
			boolean isBigEndian=true;
			// Accepts a Boolean or an EndianType: Boolean.FALSE gives false, LittleEndian gives
			// false, and any other object, null included, gives true.
			if (value instanceof Boolean ){
				isBigEndian=((Boolean)value);
			} else if (value instanceof EndianType) {
				isBigEndian=((EndianType)value).isBigEndian();
			}
			return isBigEndian;
		}

		@Override
		public IFieldEnumeration[] getValues() {
			return values();
		}
		
		@Override
		public int getOrdinal() {
			return ordinal();
		}
		
		@Override
		public IFieldEnumeration getValueFromString(String stringValue) {
			return IFieldEnumeration.parseValueFromString(this, stringValue);
		}
		

		public String getDescription() {
			// The same text for every value: "EndianType of the protocol".
			return EndianType.class.getSimpleName()+" of the protocol";
		}
		
		public static EndianType parseValueFromOrdinal(String ordinal){
			EndianType endianType=EndianType.BigEndian;			
			IFieldEnumeration parseValueFromOrdinal = IFieldEnumeration.parseValueFromOrdinal(EndianType.BigEndian, ordinal);
			// A result that is not an EndianType, null included, is replaced by BigEndian,
			// matching DEFAULT_ENDIANTYPE.
			endianType=parseValueFromOrdinal instanceof EndianType ? (EndianType)parseValueFromOrdinal : EndianType.BigEndian;
			
			return endianType;
		}
		
		public static EndianType getEndianTypeForDataType(DataType dataType){
			EndianType endianType=null;
			if (dataType!=null) {
				// Decides by the suffix of the constant's text. A DataType whose toString ends in
				// BE maps to BigEndian and one ending in LE maps to LittleEndian. Any other data
				// type, or null, yields null, so callers must handle null.
				if (dataType.toString().endsWith("BE")){
					endianType=BigEndian;
				} else if (dataType.toString().endsWith("LE")){
					endianType=LittleEndian;
				}
			}
			return endianType;
		}
	}
	public static enum TopType {
		IFMIF, SARAF;
	}
	public void updateParametersFromConfiguration(IIocConfiguration iocConfiguration); 
	public void updateParametersFromDbFile(String dbFileName) ;
	
	public String getPlcName();
	public void setPlcName(String plcName);
	public String getIocAppName();
	public void setIocAppName(String iocAppName);
	
	public String getIocPrefix();
	public void setIocPrefix(String iocPrefix);
	
	public String getIocDirectoryPath();
	public void setIocDirectoryPath(String iocDirectoryPath);
	
	public String getPlcIp();
	public void setPlcIp(String plcIp);

	public void setPlcProtocol(PlcProtocol protocol);
	public PlcProtocol getPlcProtocol();

	public TopType getTopType();
	public void setTopType(TopType topType);

	public List<String> getParameterList(boolean readProtocol);
	
	/**
	 * Get the parameter value
	 */
	public Object getParameterValue(String parameterName, boolean readProtocol);
	public void setParameterValue(String parameterName, Object value, boolean readProtocol);
	
	public String checkParameterValidity(String parameterName, Object value);
	
	public String getProtocolConfiguration();
	
	public boolean isMixtProtocol();
}
