/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.server.pv.sim;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.server.pv.CasNumberProcessVariable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A simulated integer PV that counts up by one every second from 0 until its server stops; a
 * written value is the new start
 */
public class CafeSimulatedCounterProcessVariable extends CasNumberProcessVariable {

	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Simulated counters");
		thread.setDaemon(true);
		return thread;
	});

	private final ScheduledFuture<?> counting;

	public CafeSimulatedCounterProcessVariable(String name) {
		super(name, DataType.INT32, 0);
		counting = TIMER.scheduleAtFixedRate(() -> setValue(getValue().intValue() + 1), 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Stops counting
	 */
	@Override
	public void dispose() {
		counting.cancel(false);
	}
}
