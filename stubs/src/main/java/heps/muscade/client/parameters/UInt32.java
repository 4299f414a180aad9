/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade.
 */
package heps.muscade.client.parameters;

import heps.muscade.client.net.Cnx;

/**
 * An unsigned 32-bit parameter, read as a Long (0..4294967295).
 * Read only here: the bridge never writes it.
 */
public class UInt32 extends AbstractParameter<Long> {

	UInt32(String name, Cnx fullAccess, Cnx readAccess) {
		super(name, fullAccess, readAccess);
	}

	@Override
	protected Long parse(String text) {
		return ((long) Double.parseDouble(text)) & 0xFFFFFFFFL;
	}
}
