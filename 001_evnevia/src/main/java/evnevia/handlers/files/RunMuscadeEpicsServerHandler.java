/*
 * Eclipse command handler that starts the Muscade EPICS server whenever the command runs.
 */
package evnevia.handlers.files;

import heps.epics.plcparser.server.muscade.MuscadeEpicsServer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class RunMuscadeEpicsServerHandler extends AbstractHandler implements IHandler {
	AbstractHandler handler = null;
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Runs on the calling thread, not through the Swing queue, and the command always returns
		// null.
		MuscadeEpicsServer.runMuscadeEpicsServer(null, false);
	    return null;
	}
}
