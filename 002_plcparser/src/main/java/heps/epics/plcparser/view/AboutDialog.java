/*
 * Shows a non-modal, always-on-top About dialog that renders About.html, loaded from beside this
 * class, in an HTML pane. Showing is deferred: setVisible(true) starts a SwingWorker that waits
 * briefly for the pane's page property change, then packs the dialog and centres it on the owner.
 * An activated hyperlink with a jar, file or bundleresource URL is copied to a temporary .pdf
 * file, which is opened through Desktop or a shell command.
 */
package heps.epics.plcparser.view;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class AboutDialog extends JDialog
{
	
	private static final long serialVersionUID = 7084121977149778869L;

	@SuppressWarnings("serial")
	private class WaitingWorker extends SwingWorker<Void, Void> implements PropertyChangeListener {

	    @Override
	    public void propertyChange(PropertyChangeEvent evt) {
	        synchronized (this) {
	        		urlIsLoaded.set(true);
	        		notify();	
	        }
	    }		
	    
	    @Override
		protected Void doInBackground() throws java.lang.Exception {
	        synchronized (this) {
	            	// Wait with timeout for PropertyChangeEvent to kick in
	            	if (!urlIsLoaded.get()) {
	            		wait(100);
	            	}
	        }
	        return null;
	    }
		
	    @Override
	    protected void done() {
	    		// SwingWorker runs done on the event dispatch thread, so packing and showing
	    		// happen there.
	    		reallySetVisible();
	    }
	}	  

	private static final Logger LOGGER = Logger.getLogger(AboutDialog.class.getName());

	private static final String ABOUT_FILENAME = "About.html";
	
	private JEditorPane htmlPanel;

	/**
	 * Set when the page property fires and never reset.
	 */
	private final AtomicBoolean urlIsLoaded = new AtomicBoolean(false);
	/**
	 * A SwingWorker runs only once, so after it finishes later calls to setVisible(true) take the
	 * isDone branch and show the dialog at once.
	 */
	private WaitingWorker waitingWorker;
	
	public AboutDialog(Frame owner) {
		super(owner);

		setModal(false);

		setTitle("A propos");

		this.initComponents();
		this.layoutComponents();
		this.setAlwaysOnTop(true);

	}
	
	

	private void initComponents() {
		setTitle(PlcParserTool.getTitleVersion()); //$NON-NLS-1$

		waitingWorker = new WaitingWorker();
		
		htmlPanel = new JEditorPane();
		htmlPanel.setEditorKit(new HTMLEditorKit());

		htmlPanel.setEditable(false);
        // The listener is attached before setPage, so the page event cannot fire unobserved.
        htmlPanel.addPropertyChangeListener("page", waitingWorker);
        
		htmlPanel.setBackground(UIManager.getColor("Panel.background"));
		htmlPanel.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {

				// open the linked document when the hyperlink is activated
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					String file = null;
					String fullPath = null;
					try {
						final URL url = e.getURL();
						final URI uri = url.toURI();
						final String scheme = uri.getScheme();
						file = e.getURL().getFile();
						fullPath = file;
						// Takes the text between the last slash and the last dot, so
						// /docs/Guide.pdf gives Guide as the temp-file prefix. A path with no dot,
						// or a prefix shorter than three characters (rejected by
						// File.createTempFile), throws and ends in the error message below.
						final String fileName = file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("."));
						final String extension = "pdf";
						// Links with any other scheme are ignored.
						if (scheme.equalsIgnoreCase("jar")) {
							PlcParserTool.displayInfoMessage(PlcParserTool.PLC_PARSER_SOURCE,"Open File " + file); //$NON-NLS-1$
							// A jar URL has the form jar:file:<jar path>!/<entry>, so part 0 is the
							// jar's file URI and part 1 the entry name.
							final String[] pathInfo = file.split("!/");
							LOGGER.info("Jar file for help " + Arrays.toString(pathInfo)); //$NON-NLS-1$
							// Paths.get turns the jar's file URI into a local path that JarFile
							// can open.
							final String jarFileName = Paths.get(new URI(pathInfo[0])).toString();
							final String entryName = pathInfo[1];
							openFileInJar(jarFileName, entryName, fileName, extension);
						} else if (scheme.equalsIgnoreCase("file")) {
							final File tempFile = File.createTempFile(fileName, "." + extension);
							final FileInputStream is = new FileInputStream(new File(uri));
							FileUtils.duplicateFile(is, tempFile, true);
							// The copy is deleted only when the JVM exits, so the external viewer
							// can still read it after this handler returns.
							tempFile.deleteOnExit();
							fullPath = tempFile.getAbsolutePath();
							PlcParserTool.displayInfoMessage(PlcParserTool.PLC_PARSER_SOURCE,"Open File " + fullPath); //$NON-NLS-1$
							if (Desktop.isDesktopSupported()) {
								Desktop.getDesktop().open(tempFile);
							} else {
								// Without Desktop support, the temp file is handed to cmd on
								// Windows and to xterm elsewhere.
								final String commandLine = (ApplicationUtil.isWindowsOS()) ? "cmd /c " : "xterm -e ";
								Runtime.getRuntime().exec(commandLine + tempFile);
							}
						} else if (scheme.equalsIgnoreCase("bundleresource")) {
							final File tempFile = File.createTempFile(fileName, "." + extension);
							final InputStream is = FileUtils.getInputStreamFromURL(url);
							FileUtils.duplicateFile(is, tempFile, true);
							tempFile.deleteOnExit();
							fullPath = tempFile.getAbsolutePath();
							PlcParserTool.displayInfoMessage(PlcParserTool.PLC_PARSER_SOURCE,"Open File " + fullPath); //$NON-NLS-1$
							if (Desktop.isDesktopSupported()) {
								Desktop.getDesktop().open(tempFile);
							} else {
								final String commandLine = (ApplicationUtil.isWindowsOS()) ? "cmd /c " : "xterm -e ";
								Runtime.getRuntime().exec(commandLine + tempFile);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						// fullPath still holds the URL's file part if the failure happened before
						// a temp copy was made.
						PlcParserTool.displayErrorMessage(PlcParserTool.PLC_PARSER_SOURCE,"Error when opening " + fullPath + " :" + e1.getMessage());
						LOGGER.severe("Impossible to open hyperlink " + e1.getMessage());
					}
				}
			}
		});

        URL aboutURL = AboutDialog.class.getResource(ABOUT_FILENAME);

        try {
			// A null resource URL or a load failure throws IOException here. No page event then
			// fires, so showing relies on the 100 ms timeout.
			htmlPanel.setPage(aboutURL);
        } catch (IOException e) {
			LOGGER.severe ("Impossible to set htmp page " + aboutURL + " because " + e.getMessage());
        }

		// Hiding instead of disposing lets the same dialog be shown again without reloading the
		// page.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

	}
	

	
	private static void openFileInJar(String jarFileName, String entryName, String fileName, String extension) {
		String tempFileName = null;
		// try-with-resources closes the jar after the entry has been copied.
		try (JarFile jarFile = new JarFile(jarFileName)) {
			// If the entry is absent, getJarEntry returns null and the read fails. The catch below
			// reports this with tempFileName still null.
			final InputStream is = jarFile.getInputStream(jarFile.getJarEntry(entryName));
			final File tempFile = File.createTempFile(fileName, "." + extension);

			FileUtils.duplicateFile(is, tempFile, true);
			
			tempFile.deleteOnExit();
			tempFileName = tempFile.getAbsolutePath();
			
			LOGGER.info("Open help file " + tempFileName);
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(tempFile);
			} else {
				final String commandLine = (ApplicationUtil.isWindowsOS()) ? "cmd /c " : "xterm -e ";
				Runtime.getRuntime().exec(commandLine + tempFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			final String errorMessage = "Impossible open help file " + tempFileName + " " + e.getMessage();
			PlcParserTool.displayErrorMessage(PlcParserTool.PLC_PARSER_SOURCE,errorMessage);
			LOGGER.severe(errorMessage);
		} 
	}
	
	private void layoutComponents() {
	
	        JScrollPane scrollPane = new JScrollPane(htmlPanel);
	        
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());	        
		
		contentPane.add(scrollPane, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
	
	        setContentPane(contentPane);
	}
	
	private void reallySetVisible() {
            pack();
            setLocationRelativeTo(getOwner());
            super.setVisible(true);
	}	

	@Override
	public void setVisible(boolean b) {
		if (b) {		
            // Shows the dialog at once when the page is loaded or the worker has finished;
            // otherwise the worker shows it when it completes.
            if (urlIsLoaded.get() || waitingWorker.isDone()) {
	            reallySetVisible();
            } else {
            		waitingWorker.execute();
            }
		} else {
		        // Hiding needs no waiting and goes straight to JDialog.
		        super.setVisible(b);
		}
    }	

	public static void main(String[] args) {		
			AboutDialog aboutDialog = new AboutDialog(null);
			// When run standalone, closing the window exits the JVM instead of hiding the dialog.
			aboutDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			aboutDialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
			// A null owner centres the dialog on the screen.
			aboutDialog.setLocationRelativeTo(null);
			aboutDialog.setVisible(true);
	}

}
