package heps.epics.plcparser.view;

import heps.epics.ca.interfaces.IIocItemListener;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.Utils;
import heps.epics.plcparser.model.ioc.PlcParserApi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Class to manage the creation of the plc parser tool panel The panel is
 * composed of a tabbed panel. Each tab is created by an IocItemPanel that manage
 * the interface to configure and display the correspond IOC.
 * <p>
 *
 * The class manages the opening of the interface PlcParserTool that is a plc
 * parser and EPICS db file generator.
 */
public class PlcParserTool {

    // IOC panel storage, keyed by the lower-case IOC name
    private static Map<String, IocItemPanel> iocPanelMap = new HashMap<>();

    public static final String PLC_PARSER_SOURCE = PlcParserTool.class.getSimpleName();

    private static JPanel mainPanel = null;
    private static final JTabbedPane tabPane = new JTabbedPane();
    private static JFrame frame = null;
    private static ListDialog protocolDialog = null;
    private static IIocItemListener iocListener = null; // callback when an event is generated
    private static AboutDialog aboutDialog = null;
    private static JSplitPane split = null;
    
    /**
     * Get the panel to manage a particular IOC. Created if it does not exist.
     *
     * @param iocName the ioc name to reference the panel
     * @return the panel to manage the ioc.
     */
    public static IocItemPanel getIocPanel(String iocName) {

        // Names are lower-cased and trimmed so that tabs and lookups ignore case and surrounding
        // spaces; a null name becomes the empty key.
        String iocKey = iocName != null ? iocName.toLowerCase().trim() : "";
        IPlcIoc iIocItem = PlcParserApi.getIocForName(iocKey);
        
        IocItemPanel iocPanel = iocPanelMap.get(iocKey);       
        // A panel is created only when the API knows the IOC, so an unknown name returns null and
        // nothing is cached.
        if ((iocPanel == null) && (iIocItem != null)) {
            iocPanel = new IocItemPanel(iIocItem);
            iocPanelMap.put(iocKey, iocPanel);
        }
        // An existing panel is rebound to the current IOC object, which may have been reloaded
        // since the panel was created.
        if (iocPanel != null) {
            iocPanel.setIocItem(iIocItem);
        }
        return iocPanel;
    }
    
    private static void createJFrame(boolean standAlone) {
        
        // The frame is built once; later calls ignore standAlone and only bring it to the front.
        if (frame == null) {
        
            String title = getTitleVersion();

            JFrame.setDefaultLookAndFeelDecorated(true);
            
            frame = new JFrame(title);
            frame.setResizable(true);

            // Change default icon for JFrame
            ImageIcon epicsimageIcon = Icons.getImageIcon(Icons.EPICS_LOGO_URL);
            frame.setIconImage(epicsimageIcon.getImage());
            
            // True disposes only the frame, false ends the JVM when the window is closed.
            frame.setDefaultCloseOperation(standAlone ? JFrame.DISPOSE_ON_CLOSE : JFrame.EXIT_ON_CLOSE);
            
            
            Toolkit tk = Toolkit.getDefaultToolkit();

            Dimension screenSize = tk.getScreenSize();

            // frame slightly smaller than the screen
            Dimension frameDimension = new Dimension((int) (screenSize.getWidth() - 100), (int) (screenSize.getHeight() - 100));
            
            JComponent panel = getParserToolPanel();
            frame.setContentPane(panel);

            // Set frameDimensions
            frame.setSize(frameDimension);
            
            // Settings are saved on every close request, before the default close operation runs.
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    saveSettings();
                    super.windowClosing(e);
                }
               
            });
        }
        frame.toFront();
        
    }

    public static void saveSettings() {
        
        // Bounds and divider are stored only for components already created; the settings are
        // saved in any case.
        if (frame != null) {
            Rectangle bounds = frame.getBounds();
            SettingsManager.getInstance().setWindowBounds(bounds);
        }
        if (split != null) {
            SettingsManager.getInstance().setDividerLocation(split.getDividerLocation());
        }
            
        SettingsManager.getInstance().saveSettings();
    }
    
    /**
     * Get the application title string
     * 
     * @return the title string
     */
    protected static String getTitleVersion() {
        String version = ApplicationUtil.getFileJarVersion(PlcParserTool.class);
        Date fileJarDate = ApplicationUtil.getFileJarDate(PlcParserTool.class);
        // The update date is appended only when the jar date is known.
        String date = ((fileJarDate != null) ? " - last update "
                + ApplicationUtil.DATE_TIME_FORMAT.format(fileJarDate) : "");
        return "Plc Parser Tool " + version + date;
    }

    private static void createMainPanel() {
        
        // The panel is a singleton, so embedding it in another interface and showing the frame
        // share the same component.
        if (mainPanel == null) {
            mainPanel = new JPanel(new BorderLayout());
            // The split pane holds the shared tab pane above the log view, and its divider starts
            // at the saved location.
            if (split == null) {
                split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, 
                        tabPane, LoggingView.getInstance());
            }
            split.setDividerLocation(SettingsManager.getInstance().getDividerLocation());
            mainPanel.add(split, BorderLayout.CENTER);
        }
    }
    
    /**
     * Get the panel for parser tools. Can be used as component of another
     * interface
     *
     * @return panel with parser tool.
     */
    public static JComponent getParserToolPanel() {
        createMainPanel();

        return mainPanel;
    }

    /**
     * Display the parser tool panel as a JFrame.
     *
     * @param standAlone true to only dispose the frame when closed, false to
     * terminate the JVM when closed.
     */
    public static void showParserToolPanel(boolean standAlone) {
        createJFrame(standAlone);
        frame.setVisible(true);
        frame.toFront();
    }

    /**
     * Load PLC files that describe PLC variables to be sent to EPICS
     * @return null if error otherwise the IOC name.
     */
    public static String loadPlcFile() {

        String iocName = null;
        
        try {
            // Passing nulls makes the user choose both protocol and directory.
            iocName = loadPlcFile(null, null);
            // A null name from a cancelled or failed load only clears the frame title.
            loadIocPanel(iocName);
        } catch (Exception ex) {
            ex.printStackTrace();
            displayErrorMessage(PLC_PARSER_SOURCE, ex.getMessage());
        }
        return iocName;
    }

    /**
     * Show in the tools panel the IOC selected.
     * 
     * @param iocName the ioc name reference.
     */
    public static void loadIocPanel(String iocName) {
        
        JPanel iocPanel = null;
        
        // The frame title is replaced by the IOC name, and set to null when the name is null.
        if (frame != null) {
            frame.setTitle(iocName);
        }
        if (iocName != null) {
            String iocKey = iocName.toLowerCase().trim();
            IPlcIoc iIocItem  = PlcParserApi.getIocForName(iocKey);
            // The map is checked before getIocPanel so that a tab is added only the first time a
            // panel is created; reloading an IOC reuses its tab.
            iocPanel = iocPanelMap.get(iocKey);
            // The IOC is read without a null check, so the name must already be known to the API.
            PlcProtocol protocol = iIocItem.getIocConfiguration().getPlcProtocol();
            ImageIcon imageForProtocol = Icons.getImageForProtocol(protocol, Icons.LogoSize.SIZE_16);
            if (iocPanel == null) {
                iocPanel = getIocPanel(iocKey);
                if (iocPanel != null) {
                    String iocDirectoryPath = iIocItem.getIocConfiguration().getIocDirectoryPath();      
                    // The tab shows the name as given, not the lower-cased key, with the IOC
                    // directory as tooltip.
                    tabPane.addTab(iocName, imageForProtocol, iocPanel, iocDirectoryPath);
                }
            } else {
                ((IocItemPanel) iocPanel).setIocItem(iIocItem);
            }
        }
        
        if (iocPanel != null) {
            tabPane.setSelectedComponent(iocPanel);
        }
    }

    /**
     * Load and parse a EPICS db file.
     *
     * @return null if error otherwise the IOC name.
     */
    public static String loadEpicsFile() {
        return loadEpicsFile(null);
    }

    /**
     * Load and parse a EPICS db file. If no path is given, a file dialog asks
     * the user to select a db file.
     *
     * @param epicsDbFilePath EPICS db file path. Can be null.
     * @return null if error otherwise the IOC name.
     */
    public static String loadEpicsFile(String epicsDbFilePath) {
        
        String appName = null;
        File epicsFile = null;
        
        if (epicsDbFilePath == null) {
            epicsFile = FileChooserDialog.createFileDialog("Select an EPICS db file or a directory that contains db file ",
                    SettingsManager.getInstance().getLastEpicsPath(), "EPICS db file or directory", "db");
        }
        else {
            epicsFile = new File(epicsDbFilePath);
        }
        if (epicsFile != null) {
            // A directory or missing path is refused here even though the chooser invites a
            // directory.
            if ((!epicsFile.exists()) || (epicsFile.isDirectory())) {
                displayErrorMessage(PLC_PARSER_SOURCE, "No file selected !");
                return null;
            }
            createListener();

            try {
                String dbFilePath = epicsFile.getName();
                // The parent directory is remembered before parsing, so it is kept even when
                // loading fails.
                String directoryPath = epicsFile.getParentFile().getAbsolutePath();
                // Remember the directory for the next selection
                SettingsManager.getInstance().setLastEpicsPath(directoryPath);
                
                // Generate the IOC
                IPlcIoc iocItem = PlcParserApi.loadIocFromEpicsDbFile(directoryPath, dbFilePath, iocListener);
                // A null IOC gives a null name; loadIocPanel then only updates the frame title.
                appName = (iocItem != null) ? iocItem.getIocConfiguration().getIocAppName(): null;
                loadIocPanel(appName);
            } catch (PlcParserException e) {
                e.printStackTrace();
                // The app name is still null when the load itself throws, so the tool name is used
                // as source.
                String source = (appName != null) ? appName : PLC_PARSER_SOURCE;
                displayErrorMessage(source, e.getMessage());
            }
        }
        
        return appName;
    }

    /**
     * Load a directory that contains one and multiples PLC files and parse it
     * based on the given protocol.
     *
     * @param directoryPath directory absolute path
     * @param protocol the protocol to be used to parse data
     * @return null if error otherwise the IOC name.
     */
    public static String loadPlcFile(String directoryPath, PlcProtocol protocol) {
        
        String iocName = null;
        boolean generateInput = false; // set from the protocol dialog
        
        ImageIcon imageIcon = Icons.getImageIcon(Icons.PROTOCOL_ICON_URL);
        
        if (protocol == null) {
            // The protocol dialog is built once and reused, so later calls show the same list and
            // options.
            if (protocolDialog == null) {
                protocolDialog = new ListDialog("Communication protocol",
                    "Select a protocol", PlcProtocol.values(), true, imageIcon.getImage());
            }
            protocolDialog.show();

            List<Object> selectedItems = protocolDialog.getSelectedItems();
            // Only the first selected protocol is used; an empty or null selection leaves the
            // protocol null and the method returns null.
            protocol = ((selectedItems != null) && (!selectedItems.isEmpty())) ? (PlcProtocol) selectedItems.get(0) : null;
            generateInput = protocolDialog.isGenerateInputSelected();
        }
        
        if (protocol == null) {
            return null;
        }

        File directoryFile = null;
        if (directoryPath == null) {
            directoryFile = FileChooserDialog.createDirectoryDialog("Select a directory that contains plc files ...",
                    SettingsManager.getInstance().getLastPlcPath());
        }
        else {
            directoryFile = new File(directoryPath);
        }

        // A null file from the chooser means cancel, which returns quietly without an error
        // message.
        if (directoryFile == null) {
            // user has cancel the operation
            return null;
        }
                
        // The existence check applies only here; a given path that is a plain file passes on to
        // the parser.
        if (!directoryFile.exists()) {
            displayErrorMessage(PLC_PARSER_SOURCE, "The directory does not exist !");
            return null;
        }
            
        try {
            
            IPlcIoc loadIocItem = null;

            // The listener is created lazily and shared by all loads.
            createListener();
            
            SettingsManager.getInstance().setLastPlcPath(directoryFile.getAbsolutePath());

            // The listener is passed so parser messages go to the log view while loading.
            List<IPlcFile> plcFileList = PlcParserApi.loadPlcDataFromDirectory(directoryFile.getAbsolutePath(),
                    protocol, iocListener);

            // An empty or null file list is reported as an error and returns null.
            if ((plcFileList != null) && (!plcFileList.isEmpty())) {
                
                ImageIcon imageForProtocol = Icons.getImageForProtocol(protocol, Icons.LogoSize.SIZE_16);

                switch (protocol) {
                    case S7PLC: {
                        List<String> readOnlyPlcFile  = new ArrayList<>();
                        List<String> readWritePlcFile = new ArrayList<>();
                        // The flag is only set when the protocol dialog was shown, so a caller
                        // that supplies a protocol always gets the read/write file selection
                        // dialog.
                        if (generateInput) {
                            File selectedFile = FileChooserDialog.createSingleFileDialog(
                                    "Select a file that contains write plc data ", imageForProtocol.getImage(),
                                    directoryFile.getAbsolutePath(),"PLC files", IPlcFile.FileType.getExtensionsFile());
                            // In input-generation mode only the one chosen file is passed as
                            // read-write, and the read-only list is left empty.
                            if (selectedFile == null) {
                                // cancel is selected !
                                return null;
                            }                            
                            
                            readWritePlcFile.add(selectedFile.getAbsolutePath());
                        } else {
                            // Ask the user which file holds the PLC variables read by EPICS
                            IPlcFile[] array
                                    = plcFileList.toArray(new IPlcFile[plcFileList.size()]);
        
                            ListDialog readDialog = new ListDialog("Reading data",
                                    "Select(s) file(s) that contains PLC variables send to EPICS", 
                                    array, false, imageForProtocol.getImage());

                            readDialog.show();
                            
                            List<Object> selectedFiles = readDialog.getSelectedItems();
                            // A null selection means cancel and aborts the whole load, while an
                            // empty selection falls through to the default write file below.
                            if (selectedFiles == null) {
                                // cancel is selected !
                                return null;
                            }
                            if (!selectedFiles.isEmpty()) {
                                Object objread = selectedFiles.get(0);
                                String readPlcFile  = (objread instanceof IPlcFile) ? 
                                        ((IPlcFile) objread).getFileName() : null;
                                readOnlyPlcFile.add(readPlcFile);
                            }
                            // When a read file was chosen, only the first remaining file in
                            // directory order becomes the write file; any further unselected files
                            // are not loaded.
                            if (!readOnlyPlcFile.isEmpty()) {
                                for (IPlcFile plcFile : plcFileList) {
                                    if (!readOnlyPlcFile.contains(plcFile.getFileName())) {
                                        // The first file not selected for reading holds the write operations
                                        readWritePlcFile.add(plcFile.getFileName());
                                        break;
                                    }
                                }
                            } else {
                                // With an empty read selection, the first file of the directory
                                // list is taken as the write file and the read list stays empty.
                                readWritePlcFile.add(plcFileList.get(0).getFileName());
                            }
                        }
                        loadIocItem = PlcParserApi.loadS7PLCIocFromPlcFiles(iocListener, readWritePlcFile, 
                                readOnlyPlcFile, generateInput);

                        break;
                    }
                    case MODBUS:
                    case S7PLC_READ_MODBUS_WRITE: {
                        List<Object> boolFileList = new ArrayList<>();
                        for (IPlcFile file : plcFileList) {
                            if (file.containsOnlyBool()) {
                                boolFileList.add(file);
                            }
                        }
                        // A null array, rather than an empty one, is handed to the dialog when no
                        // file holds only booleans.
                        Object[] boolFileArray = (!boolFileList.isEmpty()) ? 
                          boolFileList.toArray(new Object[boolFileList.size()]) : null;
                        
                        Object[] anaFileArray = (!plcFileList.isEmpty()) ? 
                            plcFileList.toArray(new Object[plcFileList.size()]) : null;
                        
                        InputModbusDialog modBusDialog = new InputModbusDialog(anaFileArray, boolFileArray, protocol);

                        modBusDialog.show();
                        
                        Object[] result = modBusDialog.getSelectedItem();
                        if (result == null) {
                            // cancel is selected !
                            return null;
                        }
                        
                        if (result.length > 0) {
                            Object object = result[0];
                            List<Object> asPlcFile = (object instanceof List) ? (List<Object>) object : null;
                            // Missing trailing entries in the dialog result are read as null
                            // lists, so a shorter result array still reaches the loader below with
                            // nulls in place of the absent groups.
                            object = (result.length > 1) ? result[1] : null;
                            List<Object> aePlcFile = (object instanceof List) ? (List<Object>) object : null;
                            object = (result.length > 2) ? result[2] : null;
                            List<Object> tsPlcFile = (object instanceof List) ? (List<Object>) object : null;
                            object = (result.length > 3) ? result[3] : null;
                            List<Object> tePlcFile = (object instanceof List) ? (List<Object>) object : null;
                            object = (result.length > 4) ? result[4] : null;
                            List<Object> s7PLCFile = (object instanceof List) ? (List<Object>) object : null;
                            
                            // Plain Modbus passes four file groups; the mixed protocol passes the
                            // first and third groups plus the S7 group, and ignores the second and
                            // fourth.
                            if (!protocol.isMixtProtocol()) {
                                loadIocItem = PlcParserApi.loadModbusIocFromPlcFiles(iocListener, asPlcFile,
                                        aePlcFile, tsPlcFile, tePlcFile, generateInput);
                            } else {
                                loadIocItem = PlcParserApi.loadS7PlcModbusIocFromPlcFiles(iocListener, asPlcFile,
                                        tsPlcFile, s7PLCFile, generateInput);                            
                            }
                        }
                        break;
                    }
                    default: {
                        // The directory is parsed a second time here and all its files go to the
                        // loader as a single group, without asking the user.
                        List<IPlcFile> plcFiles = PlcParserApi.loadPlcDataFromDirectory(directoryFile.getAbsolutePath(),
                            protocol, iocListener);
                        if (plcFiles != null) {
                            List<List<String>> fileList = new ArrayList<>();
                            fileList.add(Utils.convertToFileNameList(plcFiles));
                            loadIocItem = PlcParserApi.loadIocFromPlcFiles(iocListener,
                                protocol, false, fileList);
                        }
                    }
                }
                
                // The IOC name is returned only when a loader produced an IOC.
                if (loadIocItem != null) {
                    iocName = loadIocItem.getIocConfiguration().getIocAppName();
                }

            } else {
                String source = (iocName != null) ? iocName : PLC_PARSER_SOURCE;
                displayErrorMessage(source, "No PLC file found in directory " + (directoryFile != null ? directoryFile.getAbsolutePath() : ""));
            }
            
        } catch (PlcParserException e) {
            e.printStackTrace();
            // If something not ok, will display the message
            String source = (iocName != null) ? iocName : PLC_PARSER_SOURCE;
            displayErrorMessage(source, e.getMessage());
        }
        
        return iocName;
    }

    /**
     * Create the IocListener if null.
     */
    private static void createListener() {
        // Events are routed by type to the log view, with error taking precedence over warning,
        // then debug, and anything else shown as info.
        if (iocListener == null) {
            iocListener = new IIocItemListener() {
                @Override
                public void iocChanged(IocEvent event) {
                    displayMessage(event);
                }

                private void displayMessage(IocEvent event) {
                    IocEvent.EventType eventType = event.getEventType();
                    if (eventType.isAnErrorType()) {
                        displayErrorMessage(event.getSource(),
                            event.getMessage());
                    } else if (eventType.isAWarningType()) {
                        displayWarningMessage(event.getSource(), event.getMessage());
                    } else if (eventType.isADebugType()) {
                        displayDebugMessage(event.getSource(), event.getMessage());
                    } else {
                        displayInfoMessage(event.getSource(), event.getMessage());
                    }
                }
            };
        }
    }

    /**
     * Display an error message.
     *
     * @param source the source of the message
     * @param message the error message
     */
     public static void displayErrorMessage(Object source, String message) {
        LoggingView.displayErrorMessage(source, message);
    }

    /**
     * Display a warning message.
     *
     * @param source the source of the message
     * @param message the warning message
     */
     public static void displayWarningMessage(Object source, String message) {
        LoggingView.displayWarningMessage(source, message);
    }

    /**
     * Display an info message.
     *
     * @param source the source of the message
     * @param message the info message
     */
     public static void displayInfoMessage(Object source, String message) {
        LoggingView.displayInfoMessage(source, message);
    }

    /**
     * Display a debug message.
     *
     * @param source the source of the message
     * @param message the debug message
     */
     public static void displayDebugMessage(Object source, String message) {
        LoggingView.displayDebugMessage(source, message);
    }

    /**
     * Method that starts the application.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        openParserTool(false);
    }

    /**
     * Start the parser tool application.
     *
     * @param standAlone false to terminate the JVM when closed, true to only
     * dispose the frame.
     */
    public static void openParserTool(boolean standAlone) {

        String title = getTitleVersion();
        Splash.getInstance().setTitle(title);
        Splash.getInstance().setMessage("Start plc parser tool ...");
        Splash.getInstance().progress(0);
        // The pauses keep each splash message visible for half a second during start-up.
        threadPause(500);
        
        Splash.getInstance().setMessage("Frame initialization ...");
        Splash.getInstance().progress(5);

        createJFrame(standAlone);
        // The saved bounds override the size set in createJFrame; the location is applied before
        // showing and the size after.
        Rectangle windowBounds = SettingsManager.getInstance().getWindowBounds();
        Dimension frameDimension = windowBounds.getSize();
         threadPause(500);

        Splash.getInstance().setMessage("Menu application initialization ...");
        Splash.getInstance().progress(50);

        JMenuBar jMenuBar = new JMenuBar();
        // Button to load PLC files from a directory
        JButton tiaButton = new JButton();
        tiaButton.setToolTipText("Load a PLC file");
        ImageIcon tiaimageIcon = Icons.getImageIcon(Icons.TIA_LOGO_URL);
        tiaButton.setIcon(tiaimageIcon);

        jMenuBar.add(tiaButton);
        tiaButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    loadPlcFile();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    displayErrorMessage(PLC_PARSER_SOURCE, ex.getMessage());
                }

            }
        });
          // Button to load an EPICS db file
        JButton loadDbButton = new JButton();
        loadDbButton.setToolTipText("Load a EPICS db File");
        ImageIcon loadDbIcon = Icons.getImageIcon(Icons.EPICS_LOGO_32_URL);
        loadDbButton.setIcon(loadDbIcon);

        jMenuBar.add(loadDbButton);
        loadDbButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    loadEpicsFile();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    displayErrorMessage(PLC_PARSER_SOURCE, ex.getMessage());
                }

            }
        });

         // Display the help
        ImageIcon imageIcon = Icons.getImageIcon(Icons.HELP_URL);
        JButton helpButton = new JButton(imageIcon);
        helpButton.setToolTipText("About ...");
        
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The about dialog is created once on first use and then reused.
                if (aboutDialog == null) {
                    aboutDialog = new AboutDialog(null);
                }
                aboutDialog.setVisible(true);
            }
        });
        jMenuBar.add(helpButton);
        // The glue pushes the exit button to the right end of the menu bar.
        jMenuBar.add(Box.createGlue());

        // Button to close the tool 
        JButton exitButton = new JButton();
        exitButton.setToolTipText("Exit application");
        ImageIcon exitIcon = Icons.getImageIcon(Icons.POWER_OFF_URL);
        exitButton.setIcon(exitIcon);

        jMenuBar.add(exitButton);
        exitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The frame is hidden; if it exits on close, settings are saved and the JVM terminates.
                if (PlcParserTool.frame != null) {
                    // The close operation is read before hiding, because only exit-on-close saves
                    // settings and stops the JVM; a disposing frame is just hidden.
                    int defaultCloseOperation = PlcParserTool.frame.getDefaultCloseOperation();
                    PlcParserTool.frame.setVisible(false);
                    if (defaultCloseOperation == JFrame.EXIT_ON_CLOSE) {
                        saveSettings();
                        System.exit(0);
                    }
                }
            }
        });

          
        // Set menuBar
        frame.setJMenuBar(jMenuBar);
       
        threadPause(500);
        
        frame.setLocation(windowBounds.x, windowBounds.y);
        frame.setVisible(true);
          
        // Set frameDimensions
        frame.setSize(frameDimension);
        
        Splash.getInstance().setMessage("End of launching ...");
        Splash.getInstance().progress(100);
        Splash.getInstance().setVisible(false);

        threadPause(500);
    }

    /**
     * Interruption and other exceptions are ignored, so a pause may end early without notice.
     */
    private static void threadPause(long pause) {
        try {
            Thread.sleep(pause);
        }
        catch (Exception e) {
        }
    }
    
}
