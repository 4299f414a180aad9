/*
 * Names the supported protocols and makes each constant act as an IProtocol by forwarding every
 * call to an implementation object. getProtocolObject creates that object the first time a
 * constant needs it and keeps it in a static map shared by all constants. Every later call on the
 * same constant therefore reaches the same instance and whatever state it holds. clearAllProtocol
 * walks that map to clear the state of each instance created so far.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.plcparser.model.protocol.Modbus;
import heps.epics.plcparser.model.protocol.S7PLC;
import heps.epics.plcparser.model.protocol.S7nodave;
import heps.epics.plcparser.model.protocol.S7plcModbus;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PlcProtocol implements IProtocol {
	MODBUS, S7PLC, S7NODAVE, S7PLC_READ_MODBUS_WRITE;

	// protocol implementations created on first use
	private static final Map<PlcProtocol, IProtocol> protocolMap = new HashMap<PlcProtocol, IProtocol>();

	@Override
	public IProtocol getProtocolObject() {
		// Looking up before creating means each constant builds its implementation at most once
		// per class loading, and state set on it persists between calls.
		IProtocol protocolObject = protocolMap.get(this);
		if (protocolObject == null) {
			switch (this) {
			case S7PLC:
				// Here S7PLC in the new expression resolves to the imported class, not to this
				// enum's constant of the same name.
				protocolObject = new S7PLC();
				break;
			case MODBUS:
				protocolObject = new Modbus();
				break;
			case S7NODAVE:
				protocolObject = new S7nodave();
				break;
			case S7PLC_READ_MODBUS_WRITE:
				protocolObject = new S7plcModbus();
				break;
			default:
				protocolObject=null;
				break;
			}
			if (protocolObject != null) {
				protocolMap.put(this, protocolObject);
			}
		}
		return protocolObject;
	}

	@Override
	public DataType[] getBooleanDataTypeList() {
		// Like every method below, this forwards to getProtocolObject(), so the first call of any
		// of them on a constant creates its implementation.
		return getProtocolObject().getBooleanDataTypeList();
	}

	@Override
	public DataType[] getAnalogDataTypeList() {
		return getProtocolObject().getAnalogDataTypeList();
	}

	@Override
	public FieldEnumeration.DTypField[] getBooleanDTypList() {
		return getProtocolObject().getBooleanDTypList();
	}

	@Override
	public FieldEnumeration.DTypField[] getAnalogDTypList() {
		return getProtocolObject().getAnalogDTypList();
	}

	@Override
	public List<String> getParameterList(boolean readProtocol) {
		return getProtocolObject().getParameterList(readProtocol);
	}

	@Override
	public String getPlcNameFromAdress(String adress) {
		return getProtocolObject().getPlcNameFromAdress(adress);
	}

	@Override
	public Map<String, Object> getDefaultParametersMap() {
		return getProtocolObject().getDefaultParametersMap();
	}

	@Override
	public String getProtocolConfiguration(IIocConfiguration configuration) {
		return getProtocolObject().getProtocolConfiguration(configuration);
	}

	@Override
	public void createRecords(List<IPlcFile> plcfileList, IPlcIoc iocItem, boolean generatedReadRecord)
			throws PlcParserException {
		// The parameter is named generatedReadRecord here, but it is passed straight on as the
		// implementation's generateInputRecords argument.
		getProtocolObject().createRecords(plcfileList, iocItem, generatedReadRecord);
	}

	@Override
	public String[] getConfigurationKeyword() {
		return getProtocolObject().getConfigurationKeyword();
	}

	@Override
	public void retrieveProtocolParameter(IPlcIoc iocItem, String configurationLine, String keyword,
			boolean fromLoadPlcFiles) {
		getProtocolObject().retrieveProtocolParameter(iocItem, configurationLine, keyword, fromLoadPlcFiles);

	}

	@Override
	public void updateTimeout(Collection<IRecord> records, int oldTimeOut, int newTimeout) {
		getProtocolObject().updateTimeout(records, oldTimeOut, newTimeout);
	}

	@Override
	public void updateEndianType(Collection<IRecord> records, boolean bigEndian) {
		getProtocolObject().updateEndianType(records, bigEndian);
	}

	@Override
	public void updateConfiguration(IPlcIoc iocItem) {
		getProtocolObject().updateConfiguration(iocItem);
	}

	@Override
	public String[] getSupportLibraries() {
		return getProtocolObject().getSupportLibraries();
	}

	@Override
	public DataType.DataPrecision getDataPrecision() {
		return getProtocolObject().getDataPrecision();
	}

	@Override
	public boolean isAnalogOnEvenAddress() {
		return getProtocolObject().isAnalogOnEvenAddress();
	}

	@Override
	public IProtocol getReadProtocol() {
		return getProtocolObject().getReadProtocol();
	}

	@Override
	public IProtocol getWriteProtocol() {
		return getProtocolObject().getWriteProtocol();
	}

	@Override
	public boolean isMixtProtocol() {
		return getProtocolObject().isMixtProtocol();
	}

	@Override
	public boolean isReadProtocol() {
		return getProtocolObject().isReadProtocol();
	}

	@Override
	public String[] getProtocolInclude() {
		return getProtocolObject().getProtocolInclude();
	}

	@Override
	public void clearProtocol() {
		// Clears only this constant's implementation, creating it first if no earlier call has
		// done so.
		getProtocolObject().clearProtocol();
	}

	public static void clearAllProtocol() {
		// Only implementations already created are cleared, since unused constants have no entry
		// in the map. Entries stay in the map afterwards, so later calls reuse the cleared
		// instances.
		Collection<IProtocol> values = protocolMap.values();
		for (IProtocol proto : values) {
			proto.clearProtocol();
		}
	}

}
