/*
 * Eclipse command handler that creates one LoadDatabaseFileHandlerSwing on first use and passes
 * every execution to it.
 */
package evnevia.handlers.files;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class LoadDatabaseFileHandler extends AbstractHandler implements IHandler {
	AbstractHandler handler = null;
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The delegate is built once and then reused.
		if (handler==null)
			handler = new LoadDatabaseFileHandlerSwing();
		return handler.execute(event);
	}
}
