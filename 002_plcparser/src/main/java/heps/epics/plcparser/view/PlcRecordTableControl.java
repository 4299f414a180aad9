package heps.epics.plcparser.view;

import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.view.AbstractControlTable;
import heps.epics.ca.view.RecordControlPanel;
import heps.epics.ca.view.RecordTableControl;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.model.ioc.PlcParserApi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

public class PlcRecordTableControl extends RecordTableControl {

	private static final long serialVersionUID = 4741120479957479917L;
	/**
	 * Frames are keyed by IOC application name, so opening a second db file whose IOC shares an
	 * application name brings back the first frame instead of building a new one.
	 */
	private static Map<String, JFrame> controlFrame = new HashMap<>();
	/**
	 * Merged recent-file list kept for the life of the program; entries are never removed, so the
	 * saved list only grows.
	 */
	private static List<String> LAST_FILE_LIST = new ArrayList<>();

	/**
	 * Constructor
	 * 
	 * @param iocItem
	 * @param displayMode
	 */
	public PlcRecordTableControl(IIocItem iocItem, AbstractControlTable.DisplayMode displayMode) {
		super(iocItem, displayMode);

	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		// First open control panel console tool
		openControlPanelTool(true);

		// Try to load a epics db from arguments
		String epicsDbFile = null;

		// Check if there is a file name to be loaded
		if (args != null && args.length > 0) {
			epicsDbFile = args[0];
		} // if

		// Check if we have any file to be loaded from command line arg
		if (epicsDbFile != null && !epicsDbFile.isEmpty()) {
			// Only a non-empty first argument is loaded; with no argument the user starts from the
			// console tool's File menu.
			launchControlPanel(epicsDbFile, false);
		} // if
	}

	/**
	 * Display a control panel tool for launching control panels
	 * 
	 * @param standAlone
	 */
	public static void openControlPanelTool(boolean standAlone) {

		// The icon is dereferenced straight away, so a missing image resource fails here with a
		// NullPointerException before the frame is built.
		final ImageIcon imageIcon = Icons.getImageIcon(Icons.CONTROL_PANEL_IOC_URL);

		// Create a frame
		final JFrame frame = new JFrame("Epics control panel");
		frame.setIconImage(imageIcon.getImage());

		// Initialize menu
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(fileMenu);

		JMenuItem openMenuItem = new JMenuItem("Open...");
		openMenuItem.setToolTipText("Open Epics db file");
		openMenuItem.setMnemonic(KeyEvent.VK_O);
		fileMenu.add(openMenuItem);
		
		JMenuItem openCustomMenuItem = new JMenuItem("Custom PV list...");
		openCustomMenuItem.setToolTipText("Create a control panel from custom PV list");
		openCustomMenuItem.setMnemonic(KeyEvent.VK_P);
		fileMenu.add(openCustomMenuItem);

		fileMenu.addSeparator();

		// Add recently open files to the menus
		String[] epicsFileList = SettingsManager.getInstance().getEpicsFileList();

		// Check for recent epics file list
		if (epicsFileList != null && epicsFileList.length > 0) {
			JMenuItem fileItem = null;

			// Add each file to the menu
			int i = 1;
			// Numbering counts only the entries that are shown, so skipped blank or "null" entries
			// leave no gaps, e.g. a list of three with a blank middle entry gives "1 - a" and "2 -
			// c".
			for (final String file : epicsFileList) {
				// The literal text "null" is skipped as well as real nulls and empty strings.
				if (file != null && !file.isEmpty() && !file.equals("null")) {
					fileItem = new JMenuItem(i + " - " + file);
					fileMenu.add(fileItem);
					i += 1;

					// Add action listener so when menu is selected it will open this epics db file
					fileItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The captured path is passed as given, so a recent file that has
							// since been deleted is silently ignored by the exists check in
							// launchControlPanel.
							launchControlPanel(file, false);
						}
					});
				} // if
			} // for
		} // if

		// Add listener for Open
		openMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing null makes launchControlPanel show the file chooser.
				launchControlPanel(null, false);
			}
		});

		// Add listener for Open Custom PV list
		openCustomMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				launchControlPanelCustomPVList(false);
			}
		});
		
		fileMenu.addSeparator();

		// Add exit menu item
		JMenuItem exitMenu = new JMenuItem("Exit");
		exitMenu.setMnemonic(KeyEvent.VK_E);
		fileMenu.add(exitMenu);
		
		// Add listener for Exit
		exitMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ensure settings are saved
				SettingsManager.getInstance().saveSettings();
				
				// If it's running as standalone then force the program to exit
				if (standAlone) {
					// In embedded use Exit only saves settings and leaves the frame open and the
					// host process running.
					System.exit(0);
				}
			}
		});

		// Set menu bar
		frame.setJMenuBar(menuBar);

		// Display frame
		frame.setVisible(true);
		frame.toFront();

		// Set size
		frame.setSize(300, 70);
		// Size is set after the frame is shown, so it may briefly appear at its default size
		// before shrinking to 300 by 70.
		frame.setResizable(false);

		// Check if this is running as stand alone
		frame.setDefaultCloseOperation(standAlone ? JFrame.EXIT_ON_CLOSE : JFrame.HIDE_ON_CLOSE);
	}

	/**
	 * Load a control panel based on epics db file
	 * 
	 * @param initialDbFile
	 *            file optionally to be loaded
	 * @param standAlone
	 */
	public static void launchControlPanel(String initialDbFile, boolean standAlone) {

		// Check if you have a file to be loaded
		String epicsDbFile = initialDbFile;
		// A null or empty path means the user is asked to pick a .db file, starting in the last
		// used path.
		if (initialDbFile == null || initialDbFile.isEmpty()) {

			// Read logo for the file chooser dialog
			final ImageIcon imageIcon = Icons.getImageIcon(Icons.CONTROL_PANEL_IOC_URL);

			final String lastEpicsPath = SettingsManager.getInstance().getLastEpicsPath();

			// Show a file choose and ask the user for a epics db file
			final File file = FileChooserDialog.createSingleFileDialog(
					"Select a Epics db file", imageIcon.getImage(),
					lastEpicsPath, "db", "db");

			// Get file path of db file
			epicsDbFile = (file != null ? file.getAbsolutePath() : null);
		} // if

		// Check if you have a valid epics db file
		if (epicsDbFile != null) {

			// Save path file to the settings
			SettingsManager.getInstance().setLastEpicsPath(epicsDbFile);

			// Add current last file to the most recent file list
			final String[] epicsFileList = SettingsManager.getInstance().getEpicsFileList();
			
			// Entries already saved in settings are merged in first, so the new file ends up after
			// them; a path counts as a duplicate only on exact string match.
			if (epicsFileList != null) {
				for (final String file : epicsFileList) {
					if (!LAST_FILE_LIST.contains(file)) {
						LAST_FILE_LIST.add(file);
					} // if
				} // for
			} // if
			
			// Add current file to the list
			if (!LAST_FILE_LIST.contains(epicsDbFile)) {
				LAST_FILE_LIST.add(epicsDbFile);
			} // if
			
			// Recent files and last path are saved before loading, so they are recorded even when
			// parsing later fails or the file does not exist.
			SettingsManager.getInstance().setEpicsFileList(LAST_FILE_LIST.toArray(new String[LAST_FILE_LIST.size()]));
			SettingsManager.getInstance().saveSettings();
		
			// Load the file
			try {
				// Check if file exist
				final File file = new File(epicsDbFile);
				// A missing file returns silently with no message to the user.
				if (file.exists()) {
					final String directoryPath = file.getAbsoluteFile().getParentFile().getAbsolutePath();
					final String epicsFile = file.getName();

					// Load IOC from file
					IPlcIoc iocItem = PlcParserApi.loadIocFromEpicsDbFile(directoryPath, epicsFile, false, null);

					// Try to load control panel from IOC item
					launchControlPanelIoc(iocItem, standAlone);
				} // if
			} catch (Exception e) {
				// Parse errors are only printed to standard error; no panel opens.
				e.printStackTrace();

			} // catch
		} // if
	}// void
	
	
	/**
	 * Load a control panel based on custom PV list
	 * 
	 * @param standAlone
	 */
	public static void launchControlPanelCustomPVList(boolean standAlone) {
		// The standAlone argument is not passed on; the custom panel always opens with false.
		RecordControlPanel.launchControlPanelCustomPVList(false);
	}

	/**
	 * Launch control panel for an IOC
	 * 
	 * @param iocItem
	 * @param standAlone
	 */
	public static void launchControlPanelIoc(IPlcIoc iocItem, boolean standAlone) {
		if (iocItem != null) {
			try {
				String iocAppName = iocItem.getIocConfiguration().getIocAppName();
				// A cached frame is reused as is, so reopening the same application shows the
				// panel built from the first load, not the newly parsed IOC.
				JFrame frame = controlFrame.get(iocAppName);

				// Check if a control panel frame for this IOC application name does not exist yet
				if (frame == null) {

					// Read logo for the frame icon
					final ImageIcon imageIcon = Icons.getImageIcon(Icons.EPICS_LOGO_URL);

					// Create control panel for IOC item
					RecordControlPanel tableControl = new RecordControlPanel(iocItem);

					// Create frame window
					frame = new JFrame();
					frame.setIconImage(imageIcon.getImage());

					// Check if this is running as stand alone
					// In stand-alone mode closing any control panel ends the whole program;
					// otherwise the frame is only hidden so it can be shown again from the cache.
					frame.setDefaultCloseOperation(standAlone ? JFrame.EXIT_ON_CLOSE : JFrame.HIDE_ON_CLOSE);

					// Add table control to the panel
					frame.add(new JScrollPane(tableControl));
					frame.setTitle(iocAppName);

					// Organize size
					frame.pack();

					// Add frame to the map for future reference
					controlFrame.put(iocAppName, frame);
				} // if

				frame.setVisible(true);
				frame.toFront();

			} catch (Exception e) {
				e.printStackTrace();
			} // catch
		} // if
	} // void
}
