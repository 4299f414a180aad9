/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade.
 */
package heps.muscade.client.parameters;

import heps.muscade.client.net.Cnx;

import java.io.IOException;

/**
 * A signed 16-bit parameter; a value text with decimals is truncated.
 */
public class Int16 extends AbstractParameter<Short> {

	Int16(String name, Cnx fullAccess, Cnx readAccess) {
		super(name, fullAccess, readAccess);
	}

	@Override
	protected Short parse(String text) {
		return (short) (int) Double.parseDouble(text);
	}

	public void setValue(short value) throws IOException {
		writeText(String.valueOf(value));
	}
}
