package heps.epics.plcparser.model.protocol;

import heps.epics.plcparser.interfaces.PlcProtocol;

/**
 * The Class S7plcModbus.
 */
public class S7plcModbus extends MixtProtocol
{

	/**
	 * Instantiates a new s7plc modbus.
	 */
	public S7plcModbus()
	{
		super(PlcProtocol.S7PLC, PlcProtocol.MODBUS);
	}

}
