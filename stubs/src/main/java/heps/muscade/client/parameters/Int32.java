/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade.
 */
package heps.muscade.client.parameters;

import heps.muscade.client.net.Cnx;

import java.io.IOException;

/**
 * A signed 32-bit parameter; a value text with decimals is truncated.
 */
public class Int32 extends AbstractParameter<Integer> {

	Int32(String name, Cnx fullAccess, Cnx readAccess) {
		super(name, fullAccess, readAccess);
	}

	@Override
	protected Integer parse(String text) {
		return (int) Double.parseDouble(text);
	}

	public void setValue(int value) throws IOException {
		writeText(String.valueOf(value));
	}
}
