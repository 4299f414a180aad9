/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade.
 */
package heps.muscade.client.parameters;

import heps.muscade.client.net.Cnx;

import java.io.IOException;

/**
 * A boolean parameter, sent as 1 or 0; "true"/"false" and any other number (non-zero is true)
 * are read too.
 */
public class Bit extends AbstractParameter<Boolean> {

	Bit(String name, Cnx fullAccess, Cnx readAccess) {
		super(name, fullAccess, readAccess);
	}

	@Override
	protected Boolean parse(String text) {
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) { //$NON-NLS-1$ //$NON-NLS-2$
			return Boolean.valueOf(text);
		}
		return Double.parseDouble(text) != 0;
	}

	public void setValue(Boolean value) throws IOException {
		writeText(value.booleanValue() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
