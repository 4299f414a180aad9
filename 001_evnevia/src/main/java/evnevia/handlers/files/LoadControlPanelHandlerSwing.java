/*
 * Opens the control panel tool from an Eclipse command by queuing the work on the Swing event
 * thread and returning right away.
 */
package evnevia.handlers.files;

import heps.epics.plcparser.view.PlcRecordTableControl;

import javax.swing.SwingUtilities;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Eclipse Handler for EPICS PLC Parser Tool for New Contextual Menu OpenTool
 * 
 */

public class LoadControlPanelHandlerSwing extends AbstractHandlerSwing {

	/**
	 * Overrides the base execute, so the parser tool is not opened and the last loaded IOC is
	 * neither set nor loaded; exceptions are only printed.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

	    SwingUtilities.invokeLater(new Runnable()  {
	    	@Override
	        public void run() {
	            try {
					executeAction();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    });

	    return null;		//Eclipse ExecuteResult
	}
	
	@Override
	protected String executeAction() {
		PlcRecordTableControl.openControlPanelTool(false);
		PlcRecordTableControl.launchControlPanel(null, false);
		return null;
	}
}
