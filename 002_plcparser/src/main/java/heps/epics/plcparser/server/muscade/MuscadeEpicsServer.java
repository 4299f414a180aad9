/*
 * Runs a simulated EPICS Channel Access server named MuscadeIoc whose PVs read and write Muscade
 * parameters. loadServerPvVariables turns each parsed process variable into a server PV: boolean
 * ones become CasBooleanProcessVariable, numeric ones CasNumberProcessVariable and STRING ones
 * CasStringProcessVariable. It copies enum labels, attaches the parsed record and adds the PV to
 * pvServerList. runMuscadeEpicsServer takes the db file from the first argument, then from a file
 * dialog, then from a fixed default path, in that order.
 */
package heps.epics.plcparser.server.muscade;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.ICafeBooleanProcessVariable;
import heps.epics.ca.interfaces.ICafeNumberProcessVariable;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;
import heps.epics.ca.server.pv.CasStringProcessVariable;
import heps.epics.plcparser.server.SimulatedEpicsDbServer;
import heps.epics.plcparser.view.FileChooserDialog;

import java.io.File;
import java.util.List;

public class MuscadeEpicsServer extends SimulatedEpicsDbServer {

	
	public MuscadeEpicsServer() {
		super();
		setServerName("MuscadeIoc"); //$NON-NLS-1$
	}
	   

	
	@Override
    protected void loadServerPvVariables(List<ICafeProcessVariable<?>> processVariables) {
        ICafeServerProcessVariable<?> pvServer = null;
        
        String pvName = null;
		for (ICafeProcessVariable<?> pv : processVariables) {	
			pvServer = null;
			pvName = pv.getName();
			System.out.println("pv " + pvName + " class " + pv.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Only numeric variables carry enum labels, and only a non-empty label array marks the
			// PV as an enum.
			String[] enumLabels = pv instanceof ICafeNumberProcessVariable ? ((ICafeNumberProcessVariable) pv).getEnumLabels() : null;
			boolean isEnum = enumLabels != null && enumLabels.length > 0;
			
			// The boolean test comes before the number test. Any other variable becomes a server
			// PV only if its data type is STRING; the rest are skipped and never reach
			// pvServerList.
			if (pv instanceof ICafeBooleanProcessVariable) {
				pvServer = new CasBooleanProcessVariable(pvName, isEnum);
			} else if (pv instanceof ICafeNumberProcessVariable) {
				pvServer = new CasNumberProcessVariable(pvName, pv.getDataType(), isEnum);
			} else if (pv.getDataType() == DataType.STRING) {
				pvServer = new CasStringProcessVariable(pvName);
			}
			
			if (pvServer != null) {
				if (isEnum) {
					((ICafeNumberProcessVariable) pvServer).setEnumLabels(enumLabels);
				}
				
				pvServer.setRecord(pv);

				pvServerList.add(pvServer);
				System.out.println("pvServer " + pvServer.getName() + " class " + pvServer.getClass().getName());  //$NON-NLS-1$//$NON-NLS-2$
				
			}
		}
	}
	

	
	public static void main(final String[] args) {
	    runMuscadeEpicsServer(args, true);
	}


	public static void runMuscadeEpicsServer(final String[] args, boolean executeDaemon) {
		
		final String [] serverArgs;
		final String defaultMuscadeEpicsDbFile = "D:\\EPICS\\MUSCADE\\iocmuscade.db"; //$NON-NLS-1$

		String epicsDbFile = null;
		if ((args != null) && (args.length > 0)) {
			epicsDbFile = args[0];
		}
		
		// An empty first argument counts as missing. A cancelled dialog returns a null file, which
		// selects the default path.
		if ((epicsDbFile == null) || epicsDbFile.isEmpty()) {
			File file = FileChooserDialog.createSingleFileDialog("Select an Epics for Muscade db file", (String) null, "db", "db"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			epicsDbFile = (file != null) ? file.getAbsolutePath() : defaultMuscadeEpicsDbFile;
		}		
		
		
		serverArgs = new String[] { epicsDbFile };
		

		
		MuscadeEpicsServer muscadeEpicsServer = new MuscadeEpicsServer();
		
		SimulatedEpicsDbServer.runServer(serverArgs, muscadeEpicsServer, true, executeDaemon);
	}
}
