/*
 * Small replacement for the Muscade client library (not the real library), written from its
 * callers in heps.epics.plcparser.server.muscade.
 */
package heps.muscade.client.parameters;

import heps.muscade.client.net.Cnx;

/**
 * Creates parameters bound to a full-access and a read-access connection.
 */
public class ParameterFactory {

	private final Cnx fullAccess;
	private final Cnx readAccess;

	private ParameterFactory(Cnx fullAccess, Cnx readAccess) {
		this.fullAccess = fullAccess;
		this.readAccess = readAccess;
	}

	/**
	 * The host is not used: both connections are already open.
	 */
	public static ParameterFactory createFactory(String host, Cnx fullAccess, Cnx readAccess) {
		return new ParameterFactory(fullAccess, readAccess);
	}

	public Bit createBit(String name) {
		return new Bit(name, fullAccess, readAccess);
	}

	public Int16 createInt16(String name) {
		return new Int16(name, fullAccess, readAccess);
	}

	public UInt16 createUInt16(String name) {
		return new UInt16(name, fullAccess, readAccess);
	}

	public Int32 createInt32(String name) {
		return new Int32(name, fullAccess, readAccess);
	}

	public UInt32 createUInt32(String name) {
		return new UInt32(name, fullAccess, readAccess);
	}

	public Float32 createFloat32(String name) {
		return new Float32(name, fullAccess, readAccess);
	}
}
