/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade.
 */
package heps.muscade.client.parameters;

import heps.muscade.client.net.Cnx;

import java.io.IOException;

/**
 * A 32-bit floating point parameter.
 */
public class Float32 extends AbstractParameter<Float> {

	Float32(String name, Cnx fullAccess, Cnx readAccess) {
		super(name, fullAccess, readAccess);
	}

	@Override
	protected Float parse(String text) {
		return Float.parseFloat(text);
	}

	public void setValue(float value) throws IOException {
		writeText(String.valueOf(value));
	}
}
