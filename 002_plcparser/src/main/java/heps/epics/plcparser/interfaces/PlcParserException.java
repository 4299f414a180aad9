/*
 * Exception type for the parser's IOC loading and generation errors; it adds nothing beyond
 * CafeException's message and cause constructors.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.ca.interfaces.CafeException;

public class PlcParserException extends CafeException  {

	private static final long serialVersionUID = -4018285899687470119L;
	
	public PlcParserException(String message, Throwable cause) {
		super(message, cause);
	}

	public PlcParserException(String message) {
		super(message);
	} 

	public PlcParserException(Throwable cause) {
		super(cause);
	}
	
}
