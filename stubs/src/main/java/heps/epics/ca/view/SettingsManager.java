/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library's settings,
 * written from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.view;

import java.awt.Rectangle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings of the EPICS tools kept between runs in the user's preferences (node
 * PlcParserTool/epics): window bounds, divider location, last paths, recent EPICS files
 */
public class SettingsManager {

	private static final String WINDOW_BOUNDS = "windowBounds";
	private static final String DIVIDER_LOCATION = "dividerLocation";
	private static final String LAST_EPICS_PATH = "lastEpicsPath";
	private static final String LAST_PLC_PATH = "lastPlcPath";
	private static final String EPICS_FILE_LIST = "epicsFileList";
	/**
	 * Separates the recent files in one preference value
	 */
	private static final String FILE_SEPARATOR = "\n";

	private static SettingsManager instance = null;
	private static ISettingsManagerListener listener = null;

	protected SettingsManager() {
	}

	public static SettingsManager getInstance(ISettingsManagerListener settingsListener) {
		listener = settingsListener;
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}

	private static Preferences getNode() {
		return Preferences.userRoot().node("PlcParserTool").node("epics");
	}

	public Rectangle getWindowBounds() {
		String[] bounds = getNode().get(WINDOW_BOUNDS, "100,100,1000,700").split(",");
		try {
			return new Rectangle(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]),
					Integer.parseInt(bounds[3]));
		} catch (RuntimeException e) {
			return new Rectangle(100, 100, 1000, 700);
		}
	}

	public void setWindowBounds(Rectangle bounds) {
		getNode().put(WINDOW_BOUNDS, bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
	}

	public int getDividerLocation() {
		return getNode().getInt(DIVIDER_LOCATION, 450);
	}

	public void setDividerLocation(int dividerLocation) {
		getNode().putInt(DIVIDER_LOCATION, dividerLocation);
	}

	public String getLastEpicsPath() {
		return getNode().get(LAST_EPICS_PATH, null);
	}

	public void setLastEpicsPath(String lastEpicsPath) {
		getNode().put(LAST_EPICS_PATH, String.valueOf(lastEpicsPath));
	}

	public String getLastPlcPath() {
		return getNode().get(LAST_PLC_PATH, null);
	}

	public void setLastPlcPath(String lastPlcPath) {
		getNode().put(LAST_PLC_PATH, String.valueOf(lastPlcPath));
	}

	public String[] getEpicsFileList() {
		String files = getNode().get(EPICS_FILE_LIST, "");
		return files.isEmpty() ? new String[0] : files.split(FILE_SEPARATOR);
	}

	public void setEpicsFileList(String[] epicsFileList) {
		getNode().put(EPICS_FILE_LIST, String.join(FILE_SEPARATOR, epicsFileList));
	}

	/**
	 * Writes the settings to the preferences store
	 */
	public void saveSettings() {
		try {
			getNode().flush();
			if (listener != null) {
				listener.displayInfoMessage("Settings saved");
			}
		} catch (BackingStoreException e) {
			if (listener != null) {
				listener.displayErrorMessage("Settings not saved: " + e.getMessage(), e);
			}
		}
	}
}
