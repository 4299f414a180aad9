/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.view;

import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.ioc.IocItem;
import heps.epics.ca.ioc.Record;
import heps.epics.ca.view.AbstractControlTable.DisplayMode;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The control panel of an IOC: the live tables of its binary and of its analog records
 */
public class RecordControlPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final RecordTableControl binaryTable;
	private final RecordTableControl analogTable;

	public RecordControlPanel(IIocItem iocItem) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		binaryTable = new RecordTableControl(iocItem, DisplayMode.BINARY);
		analogTable = new RecordTableControl(iocItem, DisplayMode.ANALOG);
		if (binaryTable.getProcessVariableCount() > 0) {
			binaryTable.setBorder(BorderFactory.createTitledBorder("Binary records"));
			add(binaryTable);
		}
		if (analogTable.getProcessVariableCount() > 0) {
			analogTable.setBorder(BorderFactory.createTitledBorder("Analog records"));
			add(analogTable);
		}
	}

	public RecordTableControl getBinaryTable() {
		return binaryTable;
	}

	public RecordTableControl getAnalogTable() {
		return analogTable;
	}

	/**
	 * Closes the channels of the PVs
	 */
	public void dispose() {
		binaryTable.dispose();
		analogTable.dispose();
	}

	/**
	 * Asks for PV names, one per line, and opens a control panel for them in its own window
	 * 
	 * @param standAlone true to end the program when the window closes
	 */
	public static void launchControlPanelCustomPVList(boolean standAlone) {
		JTextArea textArea = new JTextArea(10, 30);
		JScrollPane scrollPane = new JScrollPane(textArea);
		int answer = JOptionPane.showConfirmDialog(null, new Object[] { "PV names, one per line:", scrollPane },
				"Custom PV list", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION) {
			return;
		}
		IocItem iocItem = new IocItem(null);
		int index = 0;
		for (String line : textArea.getText().split("\\R")) {
			String name = line.trim();
			if (!name.isEmpty() && !iocItem.getRecordMap().containsKey(name)) {
				// a new record registers itself among the records of the model: put back the one it
				// replaces
				IRecord modelRecord = IRecord.RECORD_MAP.get(name);
				Record record = new Record(index++, name, null);
				if (modelRecord != null) {
					IRecord.RECORD_MAP.put(name, modelRecord);
				} else {
					IRecord.RECORD_MAP.remove(name, record);
				}
				iocItem.getRecordMap().put(name, record);
			}
		}
		if (iocItem.getRecordMap().isEmpty()) {
			return;
		}
		final RecordControlPanel panel = new RecordControlPanel(iocItem);
		JFrame frame = new JFrame("Custom PV list");
		frame.setDefaultCloseOperation(standAlone ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				panel.dispose();
			}
		});
		frame.add(new JScrollPane(panel));
		frame.pack();
		frame.setMinimumSize(new Dimension(300, 150));
		frame.setVisible(true);
		frame.toFront();
	}
}
