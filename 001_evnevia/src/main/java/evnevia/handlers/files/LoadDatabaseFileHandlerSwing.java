package evnevia.handlers.files;

import heps.epics.plcparser.view.PlcParserTool;

/**
 * Eclipse Handler for EPICS PLC Parser Tool for New Contextual Menu OpenTool
 * 
 */

public class LoadDatabaseFileHandlerSwing extends AbstractHandlerSwing {

	@Override
	protected String executeAction() {
		// The returned name is what the base class passes to loadIocPanel.
		return PlcParserTool.loadEpicsFile();
	}
}
