/*
 * Eclipse command handler that builds a LoadExportFileHandlerSwing on its first execution and
 * forwards that and every later execution to it.
 */
package evnevia.handlers.files;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class LoadExportFileHandler extends AbstractHandler {
	AbstractHandler handler = null;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (handler==null)
			handler = new LoadExportFileHandlerSwing();
		return handler.execute(event);
	}
}
