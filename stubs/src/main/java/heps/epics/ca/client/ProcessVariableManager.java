/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.client;

import gov.aps.jca.CAException;
import gov.aps.jca.Context;
import gov.aps.jca.JCALibrary;
import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the PVs of the records of an IOC and holds the Channel Access client context (CAJ) they
 * share. CAJ reads its addresses from the system properties, e.g.
 * com.cosylab.epics.caj.CAJContext.addr_list.
 */
public class ProcessVariableManager {

	private static final ProcessVariableManager INSTANCE = new ProcessVariableManager();

	private Context context = null;

	public static ProcessVariableManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return one PV per record of the IOC, by name: a {@link CafeBooleanProcessVariable} for a
	 *         bi/bo record, a {@link CafeProcessVariable} for a string record or a record without
	 *         type, a {@link CafeNumberProcessVariable} otherwise
	 */
	public Map<String, ICafeProcessVariable<?>> loadProcessVariablesFromIocItem(IIocItem iocItem) throws CafeException {
		if (iocItem == null) {
			throw new CafeException("No IOC to load process variables from");
		}
		Map<String, ICafeProcessVariable<?>> processVariables = new LinkedHashMap<String, ICafeProcessVariable<?>>();
		for (ISimpleRecord record : iocItem.getRecordMap().values()) {
			RecordType recordType = record.getRecordType();
			ICafeProcessVariable<?> processVariable;
			if (record.isBoolean()) {
				processVariable = new CafeBooleanProcessVariable(record);
			} else if (recordType == RecordType.stringin || recordType == RecordType.stringout
					|| record.getDataType() == DataType.STRING) {
				processVariable = new CafeProcessVariable<String>(record);
			} else if (recordType != null || CafeNumberProcessVariable.getStateLabels(record) != null) {
				processVariable = new CafeNumberProcessVariable(record);
			} else {
				processVariable = new CafeProcessVariable<Object>(record);
			}
			processVariables.put(record.getName(), processVariable);
		}
		return processVariables;
	}

	/**
	 * @return the client context, created on first use. CAJ would start its CA repeater in a new
	 *         JVM that outlives this one; unless told otherwise (CA_DISABLE_REPEATER or
	 *         CA_FORCE_NATIVE_REPEATER system properties) it is not started.
	 */
	public synchronized Context getContext() throws CafeException {
		if (context == null) {
			if (System.getProperty("CA_DISABLE_REPEATER") == null && System.getProperty("CA_FORCE_NATIVE_REPEATER") == null) {
				System.setProperty("CA_DISABLE_REPEATER", "true");
			}
			try {
				context = JCALibrary.getInstance().createContext(JCALibrary.CHANNEL_ACCESS_JAVA);
			} catch (CAException e) {
				throw new CafeException("Cannot create the Channel Access context", e);
			}
		}
		return context;
	}
}
