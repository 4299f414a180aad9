package evnevia.handlers.files;

import heps.epics.plcparser.view.PlcParserTool;

import javax.swing.SwingUtilities;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Eclipse Handler for EPICS PLC Parser Tool for New Contextual Menu OpenTool
 * 
 */
public abstract class  AbstractHandlerSwing extends AbstractHandler {

	private static String lastLoadedIoc = null;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		//Eclipse Update
		PlcParserTool.openParserTool(true);
		
		//FORCE Layout Refresh
		try {
		    // Runs the action later on the Swing event thread, after the tool has been opened, so
		    // the panel loads into the opened tool.
		    SwingUtilities.invokeLater(new Runnable()  {
		    	@Override
		        public void run() {
		            // Stored for getLastLoadedIoc; readers on other threads may still see the
		            // previous value until this runnable has run.
		            lastLoadedIoc = executeAction();
					PlcParserTool.loadIocPanel(lastLoadedIoc);
		        }
		    });
		} catch (Exception ex) { ex.printStackTrace(); }

		return null;		//Eclipse ExecuteResult
	}

	/** Runs the concrete action and returns the name of the loaded IOC, if any */
	protected abstract String executeAction();
	
	/**
	 * Returns null until some action has completed, or when the last action returned null.
	 */
	public static String getLastLoadedIoc(){
		return lastLoadedIoc;
	}
}
