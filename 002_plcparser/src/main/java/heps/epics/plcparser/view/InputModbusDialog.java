/*
 * Builds a dialog where the user picks, from one list of files, those holding write and read-only
 * analog variables and, when a boolean file list is given, write and read-only boolean variables.
 * The constructor copies the inputs with an empty entry in front, lays out the panel and creates
 * the dialog without showing it. show then displays it, and getSelectedItem afterwards returns the
 * picks. For a mixed protocol the read-only lists are replaced by one merged list under the read
 * protocol's heading. The grouped-write checkbox writes straight into SettingsManager, whether the
 * user then presses Ok or Cancel.
 */
package heps.epics.plcparser.view;

import heps.epics.plcparser.interfaces.IProtocol;
import heps.epics.plcparser.interfaces.PlcProtocol;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * A simple dialog to choose a item from a list of items
 * 
 * 
 */
public class InputModbusDialog implements ActionListener {
	private static final String PROTOCOL_LABEL         = " PROTOCOL";
	private static final String TEXT_SEP               = "--------------------------------------------------";
	private static final String SELECT_FILES           = "Select file(s) that contain(s)";
	private static final String R_W_VARIABLES          = SELECT_FILES+" Write Analog variables";
	private static final String R_O_VARIABLES          = SELECT_FILES+" Read Only Analog variables";
	
	private static final String R_W_BOOL_VARIABLES     = SELECT_FILES+" Write Boolean variables";
	private static final String R_O_BOOL_VARIABLES     = SELECT_FILES+" Read Only Boolean variables";
	private static final String R_VARIABLES            = SELECT_FILES+" Read Only variables";
	
	/**
	 * Decides the layout: isMixtProtocol selects the write lists plus one merged read list.
	 */
	private PlcProtocol protocol;

	/**
	 * Each list stays null when its section is not laid out; handleOkButtonClick turns a null list
	 * into a null result slot.
	 */
	private JList<Object> rwList;
	private JList<Object> roList;
	private JList<Object> rwBoolList;
	private JList<Object> roBoolList;
	private JList<Object> s7PLCList;
	
	// Components
	private JOptionPane optionPane;
	private JButton okButton;
	private JButton cancelButton;
	private JDialog dialog;

	// Data
	private Object[] listToDisplay;
	/**
	 * Holds the same shape as listToDisplay, or is null when no boolean files were given, which
	 * hides both boolean sections.
	 */
	private Object[] boolToDisplay;

	/**
	 * Null until Ok is pressed; after that it holds five lists in this order: write analog,
	 * read-only analog, write boolean, read-only boolean, merged read.
	 */
	private Object[] result;
	
	/**
	 * Caps the visible height of every list; longer lists scroll.
	 */
	private static final int MAXIMUM_ROW = 5;
	

	/**
	 * This method creates the file selection dialog with the data.
	 * 
	 * @data all the list of data to display.
	 */
	public InputModbusDialog(Object[] alistToDisplay, Object[] aboolToDisplay, PlcProtocol protocol) {
		super();
		this.protocol = protocol;
		// alistToDisplay must not be null. Three files give a four-entry array: "" at index 0 as
		// the empty choice, then the three files.
		this.listToDisplay = new Object[alistToDisplay.length+1];
		System.arraycopy(alistToDisplay, 0, listToDisplay, 1, alistToDisplay.length);
		// Set the empty value
		listToDisplay[0] = "";
		
		this.boolToDisplay = null;
		// A null array and an empty one are treated alike, and both leave boolToDisplay null.
		if(aboolToDisplay!= null && aboolToDisplay.length > 0) {
			this.boolToDisplay = new Object[aboolToDisplay.length+1];
			System.arraycopy(aboolToDisplay, 0, boolToDisplay, 1, aboolToDisplay.length);
			// Set the empty value
			boolToDisplay[0] = "";
		}
		// The dialog is built but not shown; callers must call show to display it.
		createAndDisplayOptionPane();
	}
	
	public InputModbusDialog(Object[] alistToDisplay, Object[] aboolToDisplay) {
		this(alistToDisplay, aboolToDisplay, PlcProtocol.MODBUS);
	}

	private void createAndDisplayOptionPane() {
		
		setupButtons();
		// Custom component
		JPanel pane = layoutComponents();
		
		// Create the option pane, using the top as the message with two
		// buttons: OK and CANCEL
		optionPane = new JOptionPane(pane);

		optionPane.setOptions(new Object[] { okButton, cancelButton });
		// JOptionPane.createDialog returns a modal dialog, so setVisible in show blocks until hide
		// runs or the window is closed.
		dialog = optionPane.createDialog("Select the file");
		// Add the icon to the application
		
		ImageIcon imageIcon = Icons.getImageIcon(Icons.PROTOCOL_ICON_URL);
		if(imageIcon != null){
			dialog.setIconImage(imageIcon.getImage());
		}
		dialog.pack();
	}

	private void setupButtons() {
		// Create the OK button
		okButton = new JButton("Ok");
		okButton.addActionListener(this);

		// Create the CANCEL button
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
	}

	private JPanel layoutComponents() {
		JPanel panel = new JPanel();
		panel.setSize(500, 700);
		panel.setPreferredSize(panel.getSize());
		// Box Layout
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JLabel sepLabel = null;
		Icons.LogoSize size = Icons.LogoSize.SIZE_16;
		// For a mixed protocol, the top heading and the lists under it belong to the write
		// protocol; the read protocol gets its own heading further down.
		IProtocol currentProtocol = protocol.isMixtProtocol() ? protocol.getWriteProtocol() : protocol;
		sepLabel = new JLabel(currentProtocol.toString()+PROTOCOL_LABEL+ TEXT_SEP);
		ImageIcon protocolIcon = Icons.getImageForProtocol(currentProtocol, size);
		sepLabel.setIcon(protocolIcon);
		panel.add(sepLabel);
		
		JCheckBox groupedWrite = new JCheckBox("Grouped write message");
		groupedWrite.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(groupedWrite);
		// The checkbox starts from the stored setting and saves each toggle at once.
		groupedWrite.setSelected(SettingsManager.getInstance().isModbusGrouped());
		groupedWrite.addActionListener(new ActionListener() {	
			@Override
			public void actionPerformed(ActionEvent e) {
				SettingsManager.getInstance().setModbusGrouped(groupedWrite.isSelected());
				
			}
		});
		
		// Panel with JList.
		JLabel label = new JLabel(R_W_VARIABLES, SwingConstants.LEFT);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(label);
		
		rwList = new JList<Object>(listToDisplay);
		rwList.setAlignmentX(Component.LEFT_ALIGNMENT);
		//Set the number of Jlist
		int nbRow = listToDisplay.length > MAXIMUM_ROW ? MAXIMUM_ROW : listToDisplay.length;
		rwList.setVisibleRowCount(nbRow);
		
		JScrollPane jscrolled1 = new JScrollPane(rwList);
		jscrolled1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		panel.add(jscrolled1);


		boolean writeDataOnly = protocol.isMixtProtocol();
		if(!writeDataOnly){
			panel.add(new JLabel(TEXT_SEP));
			label = new JLabel(R_O_VARIABLES, SwingConstants.LEFT);
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(label);
			// The read-only list is backed by the same array as the write list, so both offer the
			// same choices.
			roList = new JList<Object>(listToDisplay);
			roList.setVisibleRowCount(nbRow);
			JScrollPane jscrolled2 = new JScrollPane(roList);
			jscrolled2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			roList.setAlignmentX(Component.LEFT_ALIGNMENT);

			panel.add(jscrolled2);
		}

		

		
		
		// 2 Extra JList, only if File list for binary value is present
		if(boolToDisplay!= null){
			
			panel.add(new JLabel(TEXT_SEP));
			label = new JLabel(R_W_BOOL_VARIABLES, SwingConstants.LEFT);
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(label);
			rwBoolList = new JList<Object>(boolToDisplay);
			rwBoolList.setAlignmentX(Component.LEFT_ALIGNMENT);

			//Set the number of Jlist
			nbRow = boolToDisplay.length > MAXIMUM_ROW ? MAXIMUM_ROW : boolToDisplay.length;
			rwBoolList.setVisibleRowCount(nbRow);
			JScrollPane jscrolled3 = new JScrollPane(rwBoolList);
			jscrolled3.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			panel.add(jscrolled3);
			if(!writeDataOnly){
				panel.add(new JLabel(TEXT_SEP));
				label = new JLabel(R_O_BOOL_VARIABLES, SwingConstants.LEFT);
				label.setAlignmentX(Component.LEFT_ALIGNMENT);
				panel.add(label);
				roBoolList = new JList<Object>(boolToDisplay);
				roBoolList.setAlignmentX(Component.LEFT_ALIGNMENT);
				//Set the number of Jlist
				roBoolList.setVisibleRowCount(nbRow);
				JScrollPane jscrolled4 = new JScrollPane(roBoolList);
				jscrolled4.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				panel.add(jscrolled4);
			}
			
		}
		if(writeDataOnly){
			IProtocol readProtocol = protocol.getReadProtocol();
			ImageIcon readProtocolIcon = Icons.getImageForProtocol(readProtocol, size);
			JLabel readProtocolLabel = new JLabel(readProtocol.toString()+PROTOCOL_LABEL+TEXT_SEP);
			readProtocolLabel.setIcon(readProtocolIcon);
			panel.add(readProtocolLabel);
			
			label = new JLabel(R_VARIABLES, SwingConstants.LEFT);
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(label);
			
			// Merge both file lists without duplicates
			List<Object> listFull = new ArrayList<Object>();
			if(listToDisplay != null){
				for(Object obj : listToDisplay){
					if(!listFull.contains(obj)){
						listFull.add(obj);
					}
				}
			}
			if(boolToDisplay != null){
				for(Object obj : boolToDisplay){
					if(!listFull.contains(obj)){
						listFull.add(obj);
					}
				}
			}
			
			if(listFull!= null){
				s7PLCList = new JList<Object>(listFull.toArray(new Object[listFull.size()]));
				// Several read files can be picked together in this list.
				s7PLCList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				s7PLCList.setAlignmentX(Component.LEFT_ALIGNMENT);
				
				//Set the number of Jlist
				nbRow = listFull.size() > MAXIMUM_ROW ? MAXIMUM_ROW : listFull.size();
				s7PLCList.setVisibleRowCount(nbRow);
				JScrollPane jscrolled5 = new JScrollPane(s7PLCList);
				jscrolled5.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				panel.add(jscrolled5);
			}
		}

		return panel;
	}

	private void handleOkButtonClick(ActionEvent e) {
		result = new Object[5];
		result[0] = rwList != null ? rwList.getSelectedValuesList() : null;
		result[1] = roList != null ? roList.getSelectedValuesList() : null;
		result[2] = rwBoolList != null ? rwBoolList.getSelectedValuesList() : null;
		result[3] = roBoolList != null ? roBoolList.getSelectedValuesList() : null;
		result[4] = s7PLCList != null ? s7PLCList.getSelectedValuesList() : null;
		// Hiding the dialog lets the blocked setVisible call in show return.
		hide();

	}

	private void handleCancelButtonClick(ActionEvent e) {
		result = null;
		hide();
	}

	/**
	 * This method shows the button choice to the user.
	 */
	public void show() {
		// Reset the result so that closing the window yields null.
		result = null;
		dialog.setVisible(true);
		dialog.toFront();
	}

	private void hide() {
		dialog.setVisible(false);
	}

	/**
	 * This method retrieves the selected item.
	 */
	public Object[] getSelectedItem() {
		return result;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Buttons are told apart by reference; events from other sources are ignored.
		Object source = e.getSource();
		if (source == okButton)
			handleOkButtonClick(e);
		else if (source == cancelButton)
			handleCancelButtonClick(e);
	}

	public static void main(String[] args) {
		String[] list = new String[] { "foo", "bar", "foobar" };

		InputModbusDialog dialog = new InputModbusDialog(list, null);
		dialog.show();
		// Prints null unless Ok was pressed.
		System.out.println("Selected Item =" + Arrays.toString(dialog.getSelectedItem()));
	}
}
