/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.server;

import gov.aps.jca.CAException;
import gov.aps.jca.cas.ProcessVariable;
import heps.epics.ca.interfaces.ICafeServerProcessVariable;
import heps.epics.ca.server.pv.AbstractCasProcessVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.cosylab.epics.caj.cas.CAJServerContext;
import com.cosylab.epics.caj.cas.util.DefaultServerImpl;

/**
 * A Channel Access server (CAJ) serving the PVs given by {@link #initProcessVariables()}. The
 * running servers are kept by name so that {@link #stopServer(String)} can stop them. CAJ reads
 * its addresses from the system properties, e.g.
 * com.cosylab.epics.caj.cas.CAJServerContext.beacon_addr_list.
 */
public abstract class AbstractCafeServer {

	/**
	 * Contexts of the running servers by server name
	 */
	private static final Map<String, CAJServerContext> RUNNING_SERVERS = new HashMap<String, CAJServerContext>();

	private String serverName;

	public AbstractCafeServer(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * @param serverName the name under which the server runs and is stopped
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * @return the PVs to serve; the server serves the ones that are CAJ process variables
	 */
	protected abstract List<ICafeServerProcessVariable<?>> initProcessVariables();

	/**
	 * Serves the PVs of the server until {@link #stopServer(String)} is called with its name; the
	 * PVs are disposed then
	 * 
	 * @throws CAException when the server cannot start, e.g. a server of that name runs already
	 */
	public static void runServer(AbstractCafeServer server) throws Exception {
		String name = server.serverName;
		List<ProcessVariable> processVariables = new ArrayList<ProcessVariable>();
		for (ICafeServerProcessVariable<?> pv : server.initProcessVariables()) {
			if (pv instanceof ProcessVariable) {
				processVariables.add((ProcessVariable) pv);
			}
		}
		try {
			DefaultServerImpl serverImpl = new DefaultServerImpl();
			for (ProcessVariable pv : processVariables) {
				serverImpl.registerProcessVaribale(pv);
			}
			CAJServerContext context = new CAJServerContext();
			synchronized (RUNNING_SERVERS) {
				if (RUNNING_SERVERS.containsKey(name)) {
					throw new CAException("A server named " + name + " is already running");
				}
				context.initialize(serverImpl);
				RUNNING_SERVERS.put(name, context);
			}
			try {
				context.run(0);
			} finally {
				synchronized (RUNNING_SERVERS) {
					if (RUNNING_SERVERS.get(name) == context) {
						RUNNING_SERVERS.remove(name);
					}
				}
				if (!context.isDestroyed()) {
					context.destroy();
				}
			}
		} finally {
			for (ProcessVariable pv : processVariables) {
				if (pv instanceof AbstractCasProcessVariable) {
					((AbstractCasProcessVariable) pv).dispose();
				}
			}
		}
	}

	/**
	 * Stops the server running under that name
	 * 
	 * @throws CAException when no server runs under that name
	 */
	public static void stopServer(String serverName) throws Exception {
		CAJServerContext context;
		synchronized (RUNNING_SERVERS) {
			context = RUNNING_SERVERS.remove(serverName);
		}
		if (context == null) {
			throw new CAException("No server named " + serverName + " is running");
		}
		context.destroy();
	}
}
