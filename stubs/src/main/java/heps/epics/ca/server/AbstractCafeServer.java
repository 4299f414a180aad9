/*
 * Replacement for outside code: compile-only shell, to be replaced by working code (see README.md, stubs/).
 */
package heps.epics.ca.server;

import heps.epics.ca.interfaces.ICafeServerProcessVariable;

import java.util.List;

public abstract class AbstractCafeServer {

	private String serverName;

	public AbstractCafeServer(String serverName) {
		this.serverName = serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	protected abstract List<ICafeServerProcessVariable<?>> initProcessVariables();

	public static void runServer(AbstractCafeServer server) throws Exception {
		throw new UnsupportedOperationException("not implemented yet " + server.serverName);
	}

	public static void stopServer(String serverName) throws Exception {
		throw new UnsupportedOperationException("not implemented yet " + serverName);
	}
}
