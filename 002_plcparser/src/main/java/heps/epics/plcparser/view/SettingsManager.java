package heps.epics.plcparser.view;

import heps.epics.ca.view.ISettingsManagerListener;
import heps.epics.plcparser.model.protocol.Modbus;

import java.util.prefs.Preferences;

/**
 * SettingsManager class
 * 
 */
public class SettingsManager extends heps.epics.ca.view.SettingsManager {

	/**
	 * Node String for modbus grouped write messages
	 */
	private static final String GROUPED_MODBUS_NODE = "modbusGroupedWriteMsg";

	/**
	 * Shared by every caller; built once on first getInstance and routes base-class messages to
	 * PlcParserTool.
	 */
	private static ISettingsManagerListener listener = null;
	private static SettingsManager instance = null;

	/**
	 * Return Settings Manager as a Singleton instance
	 */
	public static SettingsManager getInstance() {

		// Check if listener is null
		if (listener == null) {
			listener = new ISettingsManagerListener() {
				@Override
				public void displayInfoMessage(String infoMessage) {
					PlcParserTool.displayInfoMessage(PlcParserTool.PLC_PARSER_SOURCE, infoMessage);
				} // void

				@Override
				public void displayErrorMessage(String errorMessage, Exception exception) {
					// The exception is dropped; only the message text is reported, and as a
					// warning rather than an error.
					PlcParserTool.displayWarningMessage(PlcParserTool.PLC_PARSER_SOURCE, errorMessage);
				} // void
			}; // ISettingsManagerListener
		} // if

		// Return instance
		if (instance == null) {
			// The base class singleton is set up with this listener before the subclass instance
			// exists; the value it returns is not used.
			SettingsManager.getInstance(listener);
			// Lazy creation is not synchronized, so concurrent first calls could build more than
			// one instance.
			instance = new SettingsManager();
		} // if
		return instance;
	} // SettingsManager

	/**
	 * @return true if it is to send modbus messages grouped, i.e. writing a message
	 *         for a group of addresses only one modbus writing message is needed
	 */
	public boolean isModbusGrouped() {
		// Set default value of grouped write messages
		boolean result = Modbus.isGroupedWriteMsg();

		// Open preference node of the application
		Preferences applicationNode = Preferences.userRoot().node("PlcParserTool");
		// Uses a fixed "PlcParserTool/epics" user preference node; the setter below must use the
		// same path or the value will not be read back.
		Preferences epicsNode = applicationNode.node("epics");

		// Read grouped write setting
		result = epicsNode.getBoolean(GROUPED_MODBUS_NODE, result);

		// Set result in Modbus protocol
		Modbus.setGroupedWriteMsg(result);

		// Return result
		return result;
	} // boolean

	/**
	 * @param grouped
	 *            true if it is to send modbus messages grouped, i.e. writing a message
	 *            for a group of addresses only one modbus writing message is needed
	 */
	public void setModbusGrouped(boolean grouped) {
		// Set result in Modbus protocol
		Modbus.setGroupedWriteMsg(grouped);

		// Store in user root
		Preferences applicationNode = Preferences.userRoot().node("PlcParserTool");
		Preferences epicsNode = applicationNode.node("epics");
		// Written to the preference node only; nothing here flushes it, so persistence depends on
		// the Preferences backing store.
		epicsNode.putBoolean(GROUPED_MODBUS_NODE, grouped);
	} // void
}
