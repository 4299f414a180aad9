/*
 * Serves an EPICS database as a simulated IOC through AbstractCafeServer: a db file is parsed into
 * an IPlcIoc, its records become process variables through ProcessVariableManager, and each one is
 * wrapped in a server-side PV chosen by kind (boolean, enumerated, number, string, or a simulated
 * counter). The wrappers collect in pvServerList, which initProcessVariables hands to the base
 * server, so loading has to happen before the server runs; runSimulatedIoc does both, in that
 * order, on a new thread and reports the outcome to the item's listeners. The server is named
 * after the IOC app name, which is also the key stopSimulatedIoc uses to stop it.
 */
package heps.epics.plcparser.server;

import heps.epics.ca.client.ProcessVariableManager;
import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.ICafeBooleanProcessVariable;
import heps.epics.ca.interfaces.ICafeNumberProcessVariable;
import heps.epics.ca.interfaces.ICafeProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.ca.server.AbstractCafeServer;
import heps.epics.ca.server.pv.CasBooleanProcessVariable;
import heps.epics.ca.server.pv.CasEnumerateProcessVariable;
import heps.epics.ca.server.pv.CasNumberProcessVariable;
import heps.epics.ca.server.pv.CasStringProcessVariable;
import heps.epics.ca.server.pv.sim.CafeSimulatedCounterProcessVariable;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.model.ioc.PlcParserApi;
import heps.epics.plcparser.view.FileChooserDialog;
import heps.epics.plcparser.view.PlcRecordTableControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimulatedEpicsDbServer extends AbstractCafeServer
{
    /**
     * Each load appends to this list, and initProcessVariables returns this same list to the base
     * server.
     */
    protected List<ICafeServerProcessVariable<?>> pvServerList = new ArrayList<>();

    public SimulatedEpicsDbServer()
    {
        // Initial server name; loadIocItem replaces it with the IOC app name.
        super("SimulatedJavaIoc");
    }

    public void loadEpicsDbFile(String epicsDbFilePath) throws CafeException
    {
        // A path that does not exist or names a directory is ignored; otherwise the file is parsed
        // from its parent directory and file name.
        File file = new File(epicsDbFilePath);
        if (file.exists() && file.isFile())
        {
            String epicsDbFile = file.getName();
            String directoryPath = file.getAbsoluteFile().getParentFile().getAbsolutePath();
            final IPlcIoc iocItem = PlcParserApi.loadIocFromEpicsDbFile(directoryPath, epicsDbFile,
                    false, null);
            loadIocItem(iocItem);
        }
    }

    public void loadIocItem(final IPlcIoc iocItem) throws CafeException
    {
        if (iocItem != null)
        {
            // The app name becomes the server name, the key stopSimulatedIoc later passes to
            // AbstractCafeServer.stopServer.
            super.setServerName(iocItem.getIocConfiguration().getIocAppName());
            Map<String, ICafeProcessVariable<?>> processVariablesByName = ProcessVariableManager.getInstance()
                    .loadProcessVariablesFromIocItem(iocItem);
            List<ICafeProcessVariable<?>> pvList = new ArrayList<>(processVariablesByName.values());
            loadServerPvVariables(pvList);
        }
    }

    protected void loadServerPvVariables(List<ICafeProcessVariable<?>> processVariables)
    {
        ICafeServerProcessVariable<?> serverPv = null;
        String pvName = null;
        // Each PV yields at most one wrapper; a PV that is neither boolean, number nor STRING
        // typed is skipped.
        for (ICafeProcessVariable<?> pv : processVariables)
        {
            serverPv = null;
            pvName = pv.getName();
            if (pv instanceof ICafeBooleanProcessVariable)
            {
                String trueLabel = ((ICafeBooleanProcessVariable) pv).getTrueLabel();
                String falseLabel = ((ICafeBooleanProcessVariable) pv).getFalseLabel();
                // Missing labels fall back to ON and OFF so the boolean PV always has both state
                // names.
                if (trueLabel == null)
                {
                    trueLabel = "ON";
                }
                if (falseLabel == null)
                {
                    falseLabel = "OFF";
                }
                serverPv = new CasBooleanProcessVariable(pvName, falseLabel, trueLabel);
            }
            else if (pv instanceof ICafeNumberProcessVariable)
            {
                // The record is looked up by PV name; when none is found, the PV counts as having
                // no linked record.
                IRecord recordForName = PlcParserApi.getRecordForName(pv.getName());
                // retrieve record linked to the PV to check whether it is an output or not
                IRecord linkedRec = recordForName != null ? recordForName.getLinkedRecord() : null;
                // Only a PV named COUNTER in any letter case, not an ao record and without a
                // linked record, is served by CafeSimulatedCounterProcessVariable instead of
                // holding a set value.
                if (pv.getRecordType() != FieldEnumeration.RecordType.ao && linkedRec == null
                        && "COUNTER".equalsIgnoreCase(pvName))
                {
                    serverPv = new CafeSimulatedCounterProcessVariable(pvName);
                }
                else
                {
                    String[] enumLabels = ((ICafeNumberProcessVariable) pv).getEnumLabels();
                    // Records that carry enum labels become enumerated PVs whose value starts at
                    // index 0.
                    if (enumLabels != null && enumLabels.length > 0)
                    {
                        serverPv = new CasEnumerateProcessVariable(pvName, enumLabels);
                        ((CasEnumerateProcessVariable) serverPv).setValue(0);
                    }
                    else
                    {
                        // The start value is VAL parsed as a double; e.g. "3.5" gives 3.5, while
                        // missing or unparsable text such as "abc" gives 0.
                        Object fieldValue = pv.getFieldValue("VAL");
                        double initVal = 0d;
                        if (fieldValue != null)
                        {
                            try
                            {
                                initVal = Double.valueOf(String.valueOf(fieldValue));
                            }
                            catch (NumberFormatException e)
                            {
                                initVal = 0d;
                            }
                        }
                        serverPv = new CasNumberProcessVariable(pvName, pv.getDataType(), initVal);
                    }
                }
            }
            else if (pv.getDataType() == DataType.STRING)
            {
                serverPv = new CasStringProcessVariable(pvName);
            }
            if (serverPv != null)
            {
                // The wrapper keeps a link to its source PV before being registered for the
                // server.
                serverPv.setRecord(pv);
                pvServerList.add(serverPv);
            }
        }
    }

    @Override
    protected List<ICafeServerProcessVariable<?>> initProcessVariables()
    {
        return pvServerList;
    }

    public static void main(String args[])
    {
        SimulatedEpicsDbServer simulatedEpicsDbServer = new SimulatedEpicsDbServer();
        runServer(args, simulatedEpicsDbServer, true, true);
    }

    protected static void runServer(String args[], SimulatedEpicsDbServer simulatedEpicsDbServer, boolean withGui,
            boolean standAlone)
    {
        // The first argument is the db file path; without one a file dialog asks for it, and
        // cancelling the dialog uses a fixed default path.
        String epicsDbFile = null;
        if (args != null && args.length > 0)
        {
            epicsDbFile = args[0];
        }
        if (epicsDbFile == null || epicsDbFile.isEmpty())
        {

            File file = FileChooserDialog.createSingleFileDialog("Select a Epics db file", (String) null, "db", "db");
            epicsDbFile = file != null ? file.getAbsolutePath() : "D:\\EPICS\\CAFEIOC\\simulatedjavaioc.db";
        }

        try
        {
            File file = new File(epicsDbFile);
            // Nothing runs unless the resolved path is an existing file; exceptions while loading
            // are only printed.
            if (file.exists() && file.isFile())
            {
                String fileName = file.getName();
                String directoryPath = file.getAbsoluteFile().getParentFile().getAbsolutePath();
                IPlcIoc iocItem = PlcParserApi.loadIocFromEpicsDbFile(directoryPath, fileName, false, null);
                runSimulatedIoc(iocItem, simulatedEpicsDbServer, withGui, standAlone);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void runSimulatedIoc(final IPlcIoc iocItem, boolean withGui, boolean standAlone)
    {
        final SimulatedEpicsDbServer simulatedEpicsDbServer = new SimulatedEpicsDbServer();
        runSimulatedIoc(iocItem, simulatedEpicsDbServer, withGui, standAlone);

    }

    protected static void runSimulatedIoc(final IPlcIoc iocItem, final SimulatedEpicsDbServer simulatedEpicsDbServer,
            final boolean withGui, final boolean standAlone)
    {
        if (iocItem != null)
        {
            // Loading, the optional control panel and the server run happen off the caller's
            // thread, in that order; a failure in any step is sent to listeners as IOC_RUN_ERROR.
            final Thread thread = new Thread()
            {

                @Override
                public void run()
                {
                    try
                    {
                        simulatedEpicsDbServer.loadIocItem(iocItem);
                        if (withGui)
                        {
                            PlcRecordTableControl.launchControlPanelIoc(iocItem, standAlone);
                        }
                        iocItem.notifyIocItemListener(iocItem, IocEvent.EventType.IOC_RUN_INFO,
                                "Run a simulated ioc succeed");
                        // This one-argument runServer is inherited from AbstractCafeServer; it is
                        // not the file-loading runServer above, and the success event is sent
                        // before it is called.
                        SimulatedEpicsDbServer.runServer(simulatedEpicsDbServer);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        iocItem.notifyIocItemListener(iocItem, IocEvent.EventType.IOC_RUN_ERROR,
                                "Error when running a simulated ioc " + e.getMessage());
                    }
                }

            };
            thread.start();
        }
    }

    public static void stopSimulatedIoc(IPlcIoc iocItem)
    {
        if (iocItem != null)
        {
            try
            {
                // Stops the server registered under the IOC app name set by loadIocItem; any
                // exception becomes an IOC_STOP_ERROR event instead of propagating.
                AbstractCafeServer.stopServer(iocItem.getIocConfiguration().getIocAppName());
                iocItem.notifyIocItemListener(iocItem, IocEvent.EventType.IOC_STOP_INFO,
                        "Stop simulated ioc succeed");
            }
            catch (Exception e)
            {
                iocItem.notifyIocItemListener(iocItem, IocEvent.EventType.IOC_STOP_ERROR,
                        "Error when stopping simulated ioc " + e.getMessage());
            }
        }
    }

}
