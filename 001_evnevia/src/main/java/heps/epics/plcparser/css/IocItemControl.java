package heps.epics.plcparser.css;

import heps.epics.plcparser.view.PlcParserTool;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Logical Container Viewer Item Control class for EPICS PLC Parser Tool
 * 
 */
public class IocItemControl extends Composite {
	
	/**
	 * Hosts the shared Swing parser panel inside an SWT composite; SWT.EMBEDDED is required for
	 * SWT_AWT.new_Frame to accept this control.
	 */
	public IocItemControl(Composite parent, String epics_ioc) {
		super(parent, SWT.EMBEDDED);
		
		Frame panelFrame = SWT_AWT.new_Frame(this);
		
		JComponent iocPanel = PlcParserTool.getParserToolPanel();
		
		if (iocPanel!=null) {
			panelFrame.add(iocPanel);
			iocPanel.repaint();
			iocPanel.revalidate();
		} else {
			// With no panel available the frame shows a plain "Error" label instead of staying
			// empty.
			panelFrame.add(new JLabel("Error"));			
		}
		
		// Persist the tool settings when the control goes away
		this.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				PlcParserTool.saveSettings();
			}
		});
	}
}
