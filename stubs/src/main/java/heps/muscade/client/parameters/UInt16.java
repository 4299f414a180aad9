/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade.
 */
package heps.muscade.client.parameters;

import heps.muscade.client.net.Cnx;

/**
 * An unsigned 16-bit parameter, read as an Integer (0..65535).
 * Read only here: the bridge never writes it.
 */
public class UInt16 extends AbstractParameter<Integer> {

	UInt16(String name, Cnx fullAccess, Cnx readAccess) {
		super(name, fullAccess, readAccess);
	}

	@Override
	protected Integer parse(String text) {
		return ((int) Double.parseDouble(text)) & 0xFFFF;
	}
}
