package heps.epics.plcparser.view;

import heps.epics.ca.interfaces.IFieldEnumeration;
import heps.epics.ca.interfaces.IIocItemListener;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.IProtocol;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.ioc.PlcParserApi;
import heps.epics.plcparser.server.SimulatedEpicsDbServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.JXLabel;

/**
 * A panel to configure an IOC linked to a PLC server.
 *
 */
public class ConfigurationPanel extends JPanel implements KeyListener, ActionListener, ChangeListener, IIocItemListener {

	/** Serial version UID. */
	private static final long serialVersionUID = -8697012340687684721L;

	/** The disable color. */
	private static Color disableColor = null;

	/** The error color. */
	private static Color errorColor = null;

	/** The dimension. */
	private Dimension dimension = null;

	/** The IOC Item. */
	private IPlcIoc iIocItem;

	/** The message for error. */
	JXLabel messageError = null;

	/** The EPICS generation button. */
	JButton epicsGenerate = null;

	/** The protocol common panel. */
	private JPanel commonPanel;

	/** The read protocol panel. */
	private JPanel readPanel;

	/** The write protocol panel. */
	private JPanel writePanel;

	/** The components map for protocol common part. */
	private Map<String, JComponent> componentsMapCommon = null;

	/** The components map for protocol read part. */
	private Map<String, JComponent> componentsMapRead = null;

	/** The components map for protocol write part. */
	private Map<String, JComponent> componentsMapWrite = null;

	/**
	 * Constructor for configuration panel.
	 *
	 * @param iIocItem The ioc item.
	 */
	public ConfigurationPanel(IPlcIoc iIocItem) {
		super(new BorderLayout());
		this.dimension = new Dimension(1000, 600);
		// The common panel is built before readPanel and writePanel exist. isReadComponent
		// compares against all three, and writePanel stays null unless the protocol is mixed.
		this.initCommonPanel();
		// init panels/scrollpanes
		JScrollPane readScrolledPanel = new JScrollPane();
		readPanel = new JPanel(new SpringLayout());
		readScrolledPanel.setViewportView(readPanel);
		
		// Init colors
		if(disableColor == null) {
			disableColor = new Color(237, 237, 237);
		}
		if(errorColor == null) {
			errorColor = new Color(255, 203, 96);
		}
		
		// get configuration data
		this.iIocItem = iIocItem;	
		// iIocItem may be null here. In that case the read panel holds only the Protocol row and
		// no write panel is created.
		IIocConfiguration iocConfiguration = iIocItem != null ? iIocItem.getIocConfiguration() : null;
		PlcProtocol plcProtocol = iocConfiguration != null ? iocConfiguration.getPlcProtocol() : null;
		boolean isMixt = plcProtocol != null ? plcProtocol.isMixtProtocol() : false;
		
		// init read panel components
		this.initComponents(readPanel, true);
		if(isMixt) {			
			// init write panel
			JScrollPane writeScrolledPanel = new JScrollPane();			
			writePanel = new JPanel(new SpringLayout());
			writeScrolledPanel.setViewportView(writePanel);
			this.initComponents(writePanel, false);
			
			// add tab pane
			JTabbedPane pane = new JTabbedPane();
			ImageIcon readIcon = Icons.getImageForProtocol(plcProtocol.getReadProtocol(), Icons.LogoSize.SIZE_16);
			pane.addTab("Reading protocol", readIcon, readScrolledPanel, "Protocol configuration for reading");
			ImageIcon writeIcon = Icons.getImageForProtocol(plcProtocol.getWriteProtocol(), Icons.LogoSize.SIZE_16);
			pane.addTab("Writing protocol", writeIcon, writeScrolledPanel, "Protocol configuration for writing");
			add(pane, BorderLayout.CENTER);
		} else {
			add(readScrolledPanel, BorderLayout.CENTER);
		}
		
		// init error message
		messageError = new JXLabel();
		messageError.setLineWrap(true);
		messageError.setForeground(Color.RED);
		add(messageError, BorderLayout.SOUTH);
		
		// update configuration 
		this.updateConfiguration();
		
		// Add listener
		if(iIocItem != null) {
			iIocItem.addIocItemListener(this);
		}
	}
	
	/**
	 * Set the IOC item.
	 * 
	 * @param iIocItem The ioc item.
	 */
	public void setIocItem(IPlcIoc iIocItem) {		
		if(this.iIocItem != null) {
			this.iIocItem.removeIocItemListener(this);
		}
		this.iIocItem = iIocItem;
		if(iIocItem != null) {
			iIocItem.addIocItemListener(this);
		}
		// The panels are not rebuilt for the new item, only refilled. A new item with a different
		// parameter list or mixed state finds no matching components for those keys.
		this.updateConfiguration();
	}
	
	private void initCommonPanel() {
		// init panels
		JPanel northPanel = new JPanel(new BorderLayout());		
		
		// start control panel
		JPanel controlPanel = new JPanel();
		
		// generate button
		ImageIcon imageIcon = Icons.getImageIcon(Icons.GENERATE_EPICS_URL);
		epicsGenerate = new JButton("Click here to ", imageIcon);
		Font font = epicsGenerate.getFont();
		Font deriveFont = font.deriveFont(Font.BOLD, font.getSize() + 2);
		epicsGenerate.setFont(deriveFont);
		epicsGenerate.setToolTipText("Generate Ioc Files");
		epicsGenerate.setHorizontalTextPosition(JButton.LEADING);
		epicsGenerate.setBackground(new Color(116, 208, 241));
		epicsGenerate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					PlcParserApi.generateIoc(iIocItem);
				} catch (PlcParserException e1) {
					// nothing to do: the IOC listeners have already shown the error
				}				
			}
		});
		controlPanel.add(epicsGenerate);
		
		// start button
		ImageIcon runimageIcon = Icons.getImageIcon(Icons.RUN_IOC_URL);
		JButton runIocButton = new JButton(runimageIcon);
		runIocButton.setToolTipText("Run a simulated Ioc");
		controlPanel.add(runIocButton);
		
		// stop button
		ImageIcon stopimageIcon = Icons.getImageIcon(Icons.STOP_IOC_URL);
		JButton stopIocButton = new JButton(stopimageIcon);
		stopIocButton.setEnabled(false);
		stopIocButton.setToolTipText("Stop simulated Ioc");
		controlPanel.add(stopIocButton);
		
		runIocButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				runIocButton.setEnabled(false);
				stopIocButton.setEnabled(true);
				SimulatedEpicsDbServer.runSimulatedIoc(iIocItem, false, false);
			}			
		});
		stopIocButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				runIocButton.setEnabled(true);
				stopIocButton.setEnabled(false);
				SimulatedEpicsDbServer.stopSimulatedIoc(iIocItem);
			}			
		});
		
		// control button
		ImageIcon controlimageIcon = Icons.getImageIcon(Icons.CONTROL_PANEL_IOC_URL);
		JButton controlIocButton = new JButton(controlimageIcon);
		controlIocButton.setToolTipText("Launch a control panel");
		controlPanel.add(controlIocButton);
		controlIocButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PlcRecordTableControl.launchControlPanelIoc(iIocItem, false);
			}			
		});
		
		northPanel.add(controlPanel, BorderLayout.NORTH);
		
		// initialization of common panel
		componentsMapCommon = new HashMap<String, JComponent>();
		commonPanel = new JPanel(new SpringLayout());
		List<String> fieldOrder = new ArrayList<String>();
		
		JComponent component = new JTextField();
		// The name given here is both the map key and the component name.
		// updateConfigurationCommon looks components up by these exact strings, and keyReleased
		// compares against them too.
		this.initComponent(component, IIocConfiguration.APPNAME_PARAM, fieldOrder, componentsMapCommon);
		component.addKeyListener(this);
		((JTextField)component).addActionListener(this);
		
		component = new FileBrowserFieldButton();
		this.initComponent(component, IIocConfiguration.IOCPATH_PARAM, fieldOrder, componentsMapCommon);
		((FileBrowserFieldButton)component).addComponentKeyListener(this);
		
		component = new JTextField();
		this.initComponent(component, IIocConfiguration.PLCNAME_PARAM, fieldOrder, componentsMapCommon);
		component.addKeyListener(this);
		((JTextField)component).addActionListener(this);
		
		component = new JTextField();
		this.initComponent(component, IIocConfiguration.PV_PREFIX_PARAM, fieldOrder, componentsMapCommon);
		component.addKeyListener(this);
		((JTextField)component).addActionListener(this);
		
		component = new JTextField();
		this.initComponent(component, IIocConfiguration.IP_PARAM, fieldOrder, componentsMapCommon);
		component.addKeyListener(this);
		((JTextField)component).addActionListener(this);
		
		// The combo box is built from every TopType value, so setSelectedItem in
		// updateConfigurationCommon always finds the configured type.
		component = new JComboBox<>(IIocConfiguration.TopType.values());
		this.initComponent(component, IIocConfiguration.TOP_TYPE_PARAM, fieldOrder, componentsMapCommon);
		((JComboBox<?>)component).addActionListener(this);
		
		this.layoutGrid(commonPanel, fieldOrder, componentsMapCommon);
		
		northPanel.add(commonPanel, BorderLayout.CENTER);
		add(northPanel, BorderLayout.NORTH);
		
	}
	
	/**
	 * Init the protocol configuration panel components.
	 * 
	 * @param panel The GUI panel.
	 * @param readPanel true if it is for reading panel, false for a writing one.
	 */
	private void initComponents(JPanel panel, boolean readPanel) {		
		// init components map
		if(readPanel) {
			componentsMapRead = new HashMap<String, JComponent>();
		} else {
			componentsMapWrite = new HashMap<String, JComponent>();
		}
		// A fresh map replaces any earlier one for this part, so calling this again drops the old
		// components from later lookups.
		Map<String, JComponent> aComponentMap = readPanel ? componentsMapRead :  componentsMapWrite;
		
		// init fields
		List<String> fieldOrder = new ArrayList<String>();					
		
		JLabel protocolField = new JLabel();
		initComponent(protocolField, IIocConfiguration.PROTOCOL_PARAM, fieldOrder, aComponentMap);
		
		// get configuration data
		IIocConfiguration config = iIocItem != null ? iIocItem.getIocConfiguration() : null;
		List<String> parameterList = config != null ? config.getParameterList(readPanel) : null;
		
		if(parameterList != null && !parameterList.isEmpty()) {
					
			Object value = null;
			JComponent comp = null;
			for(String key : parameterList) {
				
				// get current value
				value = config.getParameterValue(key, readPanel);
				
				// init component depending on the type of value
				if(value instanceof IFieldEnumeration) {
					IFieldEnumeration[] values = ((IFieldEnumeration)value).getValues();
					comp = new JComboBox<>(values);
					((JComboBox<?>)comp).addActionListener(this);
				} else if(value instanceof Boolean) {
					comp = new JCheckBox();
					((JCheckBox)comp).addActionListener(this);
				} else if (value instanceof Number) {
					comp = new FrenchBigIntegerSpinner();
					((JSpinner)comp).addChangeListener(this);
					JComponent editor = ((JSpinner)comp).getEditor();	
					JTextField jtf = ((JSpinner.DefaultEditor) editor).getTextField();
					jtf.setHorizontalAlignment(JTextField.LEFT);
					// The editor text field gets the parameter key as its name because keyReleased
					// reports this field, not the spinner, as the source. updateParameter looks
					// the parameter up by that name.
					jtf.setName(key);
					jtf.addKeyListener(this);
				} else {
					comp = new JTextField();
					comp.addKeyListener(this);
					((JTextField)comp).addActionListener(this);
				}
				
				initComponent(comp, key, fieldOrder, aComponentMap);
			}
		}
		
		this.layoutGrid(panel, fieldOrder, aComponentMap);
	}

	
	/**
	 * Layout a grid on the panel.
	 *
	 * @param panel the panel
	 * @param fieldOrder the field order
	 * @param acomponentsMap The components map.
	 */
	private void layoutGrid(JPanel panel, List<String> fieldOrder, Map<String, JComponent> acomponentsMap) {
		for(String field : fieldOrder) {
			// Create and populate the panel.
			JLabel l = new JLabel(field + " : ", JLabel.TRAILING);
			panel.add(l);
			panel.add(acomponentsMap.get(field));
		}
		
		// Lay out the panel.
		SpringUtilities.makeCompactGrid(panel, acomponentsMap.size(), 2, //rows, cols
				6, 6,        //initX, initY
				6, 6);  //xPad, yPad
				
	}
	
	/**
	 * Inits a component.
	 *
	 * @param comp The component.
	 * @param compName The component name.
	 * @param fieldOrder The field order list.
	 * @param acomponentsMap The components map to update.
	 */
	private void initComponent(JComponent comp, String compName, List<String> fieldOrder, Map<String, JComponent> acomponentsMap) {
		comp.setMaximumSize(dimension);
		comp.setName(compName);
		acomponentsMap.put(compName, comp);
		fieldOrder.add(compName);
	}
	
	/**
	 * update the configuration.
	 */
	private void updateConfiguration() {
		// common part
		this.updateConfigurationCommon();
			
		// read part
		this.updateConfiguration(true);
		
		// write part
		// get configuration data
		IIocConfiguration config = iIocItem != null ? iIocItem.getIocConfiguration() : null;
		PlcProtocol plcProtocol = config != null ? config.getPlcProtocol() : null;
		boolean isMixt = plcProtocol != null ? plcProtocol.isMixtProtocol() : false;
		// A panel built for a non-mixed item has no write part to refill.
		if(isMixt && componentsMapWrite != null) {
			this.updateConfiguration(false);
		}
		
	}
	
	private void updateConfigurationCommon() {		
		IIocConfiguration config = iIocItem != null ? iIocItem.getIocConfiguration() : null;
		if(config != null) {
			// App name
			String iocAppName = config.getIocAppName();
			JTextField jtextFieldAppName = (JTextField) componentsMapCommon.get(IIocConfiguration.APPNAME_PARAM);
			jtextFieldAppName.setText(iocAppName);
			
			// Ioc directory path
			String iocPath = config.getIocDirectoryPath();
			FileBrowserFieldButton browser = (FileBrowserFieldButton) componentsMapCommon.get(IIocConfiguration.IOCPATH_PARAM);
			browser.setText(iocPath);
			
			// Plc name
			String plcName = config.getPlcName();
			JTextField jtextFieldPlcName = (JTextField) componentsMapCommon.get(IIocConfiguration.PLCNAME_PARAM);
			jtextFieldPlcName.setText(plcName);
			
			// Prefix
			String prefix = config.getIocPrefix();
			JTextField jtextFieldprefix = (JTextField) componentsMapCommon.get(IIocConfiguration.PV_PREFIX_PARAM);
			jtextFieldprefix.setText(prefix);	
			
			// Ip
			String ip = config.getPlcIp();
			JTextField jtextFieldip = (JTextField) componentsMapCommon.get(IIocConfiguration.IP_PARAM);
			jtextFieldip.setText(ip);	
			
			// Top Type
			IIocConfiguration.TopType topType = config.getTopType();
			JComboBox<?> topTypeCombo = (JComboBox<?>) componentsMapCommon.get(IIocConfiguration.TOP_TYPE_PARAM);
			topTypeCombo.setSelectedItem(topType);		
		}				
	}
	
	/**
	 * update the configuration for a given part : reading or writing one.
	 * 
	 * @param readProtocol indicates the part to update : true for reading part, and false for writing part.
	 * 
	 */
	private void updateConfiguration(boolean readProtocol) {
		
		// get configuration data
		IIocConfiguration config = iIocItem != null ? iIocItem.getIocConfiguration() : null;
		if(config != null) {
			// get componentMap according to the read or write part
			Map<String, JComponent> componentsMap = readProtocol ? componentsMapRead : componentsMapWrite;		
			// For a non-mixed protocol the whole protocol is shown. For a mixed one only the read
			// or write sub-protocol is shown, chosen by the part being refreshed.
			IProtocol plcProtocol = config != null ? config.getPlcProtocol() : null;
			boolean isMixt = plcProtocol != null ? plcProtocol.isMixtProtocol() : false;
			if(isMixt) {
				plcProtocol = readProtocol ? plcProtocol.getReadProtocol() : plcProtocol.getWriteProtocol();
			}
			// Protocol
			JLabel protocolLabel = (JLabel) componentsMap.get(IIocConfiguration.PROTOCOL_PARAM);
			protocolLabel.setToolTipText(plcProtocol.toString());
			ImageIcon imageForProtocol = Icons.getImageForProtocol(plcProtocol, Icons.LogoSize.FULL);
			protocolLabel.setIcon(imageForProtocol);
	
			// get configuration data
			List<String> parameterList = config != null ? config.getParameterList(readProtocol) : null;

			if(parameterList != null && !parameterList.isEmpty()) {

				Object value = null;
				JComponent comp = null;
				for(String key : parameterList) {
					value = config.getParameterValue(key, readProtocol);
					comp = componentsMap.get(key);
					if(comp instanceof JTextField) {
						((JTextField)comp).setText(String.valueOf(value));
					} else if (comp instanceof JSpinner){
						((JSpinner)comp).setValue((value));
					} else if(comp instanceof JCheckBox) {
						((JCheckBox)comp).setSelected(Boolean.valueOf(String.valueOf(value)));
					} else if(comp instanceof JComboBox<?>) {
						((JComboBox<?>)comp).setSelectedItem(value);
					}				
				}	
			}
			this.updateMessageError(config);
		}		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		//nothing to see here
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		//nothing to see here
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		// update the value according to the new one
		Object source = e.getSource();		
		String parameterName = ((Component)source).getName();
		// Edits to the PV prefix and PLC name are only checked for validity while typing. They are
		// never written to the configuration from here, so those two fields only show errors.
		boolean update = !IIocConfiguration.PV_PREFIX_PARAM.equals(parameterName) && !IIocConfiguration.PLCNAME_PARAM.equals(parameterName);
		this.updateParameter(source, update);
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		this.updateParameter(e.getSource(),true);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		// Only combo box actions whose modifiers equal the BUTTON1 mouse mask or that come
		// from a key update the parameter. Programmatic setSelectedItem calls during a refresh
		// fire actions with no modifiers, so this keeps a refresh from writing values back into
		// the configuration.
		if(!(source instanceof JComboBox<?>) || (e.getModifiers() == InputEvent.BUTTON1_MASK) || (EventQueue.getCurrentEvent() instanceof KeyEvent)) {
			this.updateParameter(e.getSource(), true);	
		}		
	}
	
	/*
	 * Update parameter according to its new value.
	 * 
	 * @param source The GUI component.
	 * @param update indicates if it is necessary to update the value in the IOC configuration.
	 */
	private void updateParameter(Object source, boolean update) {
		// get configuration data
		IIocConfiguration config = iIocItem != null ? iIocItem.getIocConfiguration() : null;	
		
		String errorMessage = null;
		if(config != null) {
			// get new value
			Object value = null;
			String parameterName = ((Component)source).getName();				
			value = this.getComponentValue((JComponent)source);			
			
			// update the parameter and check error
			errorMessage = config.checkParameterValidity(parameterName, value);
			if(errorMessage == null && update) {
				// update parameter in the configuration depending on read/write protocol
				boolean readProtocol = isReadComponent(source);
				config.setParameterValue(parameterName, value, readProtocol);
			}
			
			// Every field is checked again, not just the edited one, because one change can make
			// another parameter valid or invalid.
			this.updateMessageError(config);
		}
	}
	
	/*
	 * Indicates if the source component belongs to reading part or not.
	 * 
	 * @return boolean true if it is a reading component.
	 */
	private boolean isReadComponent(Object source) {	
		boolean readProtocol = true;
		
		// find the ancestor panel part
		Container parent = null;
		boolean found = false;
		Component searchComp = (Component) source;
		// This walks up through the JPanel ancestors until it reaches one of the three section
		// panels. The loop has no other exit, so the source must sit inside commonPanel, readPanel
		// or writePanel. Anything in the common panel counts as reading.
		while(!found) {
			parent = SwingUtilities.getAncestorOfClass(JPanel.class, searchComp);
			if(parent == commonPanel || parent == readPanel || parent == writePanel) {
				found = true;
				readProtocol = parent == writePanel ? false : true;
			} else {
				searchComp = parent;
			}			
		}
				
		return readProtocol;
	}
	
	/*
	 * Gets the new value of a component.
	 * 
	 * @param source The source component.
	 * 
	 * @return the new component value.
	 */
	private Object getComponentValue(JComponent source) {
		Object value = null;
		// JFormattedTextField is tested before JTextField because it is a subclass and must return
		// its parsed value, not its raw text. A spinner's editor field is a JFormattedTextField,
		// so key events from it land here.
		if(source instanceof JFormattedTextField) {
			value = ((JFormattedTextField)source).getValue();
		} else if (source instanceof JTextField) {
			value = ((JTextField)source).getText();	
		} else if (source instanceof JSpinner){
			value = ((JSpinner)source).getValue();
		} else if(source instanceof JComboBox<?>) {
			value = ((JComboBox<?>)source).getSelectedItem();
		} else if(source instanceof JCheckBox) {
			value = ((JCheckBox)source).isSelected();
		} else if(source instanceof FileBrowserFieldButton) {
			value = ((FileBrowserFieldButton)source).getFile();
		}	
		
		return value;
	}
	
	/**
	 * Update the error message.
	 */
	private void updateMessageError(IIocConfiguration config) {
		// Collection of components
		List<JComponent> compList = new ArrayList<>();
		if(componentsMapCommon != null && !componentsMapCommon.isEmpty()) {
			compList.addAll(componentsMapCommon.values());
		}
		
		if(componentsMapRead != null && !componentsMapRead.isEmpty()) {
			compList.addAll(componentsMapRead.values());
		}
		
		if(componentsMapWrite != null && !componentsMapWrite.isEmpty()) {
			compList.addAll(componentsMapWrite.values());
		}
				
		// check if the parameter is valid
		Object componentValue = null;
		StringBuilder mesError = new StringBuilder();
		String message = null;
		String parameterName = null;
		for(JComponent comp : compList) {
			parameterName = comp.getName();
			// The "Protocol" label holds no value and is skipped. The check compares references,
			// so it relies on the name being the same string literal given in initComponents.
			if(parameterName != null && parameterName != IIocConfiguration.PROTOCOL_PARAM) {
				componentValue = this.getComponentValue(comp);
				message = this.updateMessageError(config, comp, comp.getName(), componentValue);
				if(message != null) {
					mesError.append(message + "\n");
				}	
			}
			
		}
		messageError.setText(mesError.toString());
		
		// set enable for the generation button
		epicsGenerate.setEnabled(mesError.toString().trim().isEmpty());
	}
	
	/**
	 * update the message error.
	 * 
	 * @param config The IOC configuration
	 * @param source The GUI comp.
	 * @param parameterName Name of the parameter.
	 * @param value The value.
	 * 
	 * @return an error message if exists, null otherwise.
	 */
	private String updateMessageError(IIocConfiguration config, JComponent source, String parameterName, Object value) {
		String errorMessage = null;
		if(config != null) {
			errorMessage = config.checkParameterValidity(parameterName, value);
			if(errorMessage == null) {
				// no error message
				// reset the background
				source.setBackground(Color.WHITE);
			} else {
				// set error background
				source.setBackground(errorColor);
			}
			
		}
		return errorMessage;	
	}

	@Override
	public void iocChanged(IocEvent event) {
		// get the event type
		IocEvent.EventType eventType = event.getEventType();

		if(eventType == IocEvent.EventType.IOC_CONFIGURATION_INFO) {
			// ioc configuration has changed outside !
			this.updateConfiguration();
		}
		
	}
}
