/*
 * Shows one IOC item as tabs placed at the bottom: a binary record table, an analog record table
 * and, when the item's isCheckProtocol is true at construction, a configuration tab.
 */
package heps.epics.plcparser.view;

import heps.epics.plcparser.interfaces.IPlcIoc;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class IocItemPanel extends JPanel {
 
	private static final long serialVersionUID = -9026026229508141508L;
	RecordTable binaryTable;
	RecordTable analogTable;
	ConfigurationPanel configurationPanel ;
	
	public IocItemPanel(IPlcIoc iIocItem){
		super(new BorderLayout());
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setTabPlacement(SwingConstants.BOTTOM);
		binaryTable = new RecordTable(iIocItem, RecordTable.DisplayMode.BINARY);
		analogTable = new RecordTable(iIocItem, RecordTable.DisplayMode.ANALOG);
		tabbedPane.add(RecordTable.DisplayMode.BINARY.toString(),binaryTable);
		tabbedPane.add(RecordTable.DisplayMode.ANALOG.toString(),analogTable);
		if(iIocItem.isCheckProtocol()){
			configurationPanel = new ConfigurationPanel(iIocItem);
			tabbedPane.add("Configuration", configurationPanel);

		}
		add(tabbedPane, BorderLayout.CENTER);
	}
	
	/**
	 * Updates only the views that exist. The configuration tab is added or left out at
	 * construction, so switching to an item with a different isCheckProtocol does not add or
	 * remove it.
	 */
	public void setIocItem(IPlcIoc iIocItem){
		binaryTable.setIocItem(iIocItem);
		analogTable.setIocItem(iIocItem);
		if(configurationPanel !=null){
			configurationPanel.setIocItem(iIocItem);
		}
	}

}
