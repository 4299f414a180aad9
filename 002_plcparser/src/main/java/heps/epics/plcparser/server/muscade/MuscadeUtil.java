/*
 * Keeps static state shared by every PV: one lazily opened pair of Muscade connections to the
 * local host (full access and read access) and a parameter factory built on them. getParameter
 * maps an EPICS data type to a Muscade parameter kind and caches the result by PV name.
 * readParameter and writeParameter build on it. They print IO errors and then return null or write
 * nothing, so callers never see the failure.
 */
package heps.epics.plcparser.server.muscade;

import heps.epics.ca.interfaces.DataType;
import heps.muscade.client.net.Cnx;
import heps.muscade.client.parameters.AbstractParameter;
import heps.muscade.client.parameters.Bit;
import heps.muscade.client.parameters.Float32;
import heps.muscade.client.parameters.Int16;
import heps.muscade.client.parameters.Int32;
import heps.muscade.client.parameters.ParameterFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MuscadeUtil {

	private static Cnx fullAccessCnx = null;
	private static Cnx readAccessCnx = null;
	private static ParameterFactory parameterFactory = null;

	private static final String LOCAL_HOST = "127.0.0.1";	
	
	private static Map<String, AbstractParameter<?>> parameterMap = new HashMap<>();
	
	
	private static ParameterFactory getParameterFactory() {
		// If any of the three is missing, all three are created again. A failed connection is
		// therefore retried the next time a parameter is first needed.
		if ((fullAccessCnx == null) || (readAccessCnx == null) || (parameterFactory == null)) {
			try {
				int fullAccessPort = 10001;
				int readAccessPort = 10000;
				
				fullAccessCnx = Cnx.create(LOCAL_HOST, fullAccessPort);
				readAccessCnx = Cnx.create(LOCAL_HOST, readAccessPort);
				parameterFactory = ParameterFactory.createFactory(LOCAL_HOST, fullAccessCnx, readAccessCnx);
				
				// quick test
	            String[] transaction = fullAccessCnx.transaction("*", true);
	            // Prints the result of a transaction on "*" as a connection check. The factory is
	            // already assigned at this point, so if the check throws, the factory is still
	            // returned.
	            for (String trans : transaction) {
	            	System.out.println("transaction - " + trans); 
	            }
	            
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return parameterFactory;	
	}
	

	/**
	 * Parameters are cached by name, so the type used on first access fixes the parameter type for
	 * later calls. Types without a case, no type or no factory (no Muscade connection) return null
	 * and are not cached.
	 */
	private static AbstractParameter<?> getParameter(String pvName, DataType dataType) {
		AbstractParameter<?> parameter = parameterMap.get(pvName);
		if (parameter == null) {
			ParameterFactory paramFactory = getParameterFactory();
			if ((paramFactory == null) || (dataType == null)) {
				return null;
			}
			
			// BOOL and SHORT map to Bit. Every floating-point type, plus DWORD and WORD, maps to
			// Float32; for example, a DOUBLE PV is read and written as a 32-bit float.
			switch (dataType) {
			case BOOL :
			case SHORT :
				parameter = paramFactory.createBit(pvName);
				break;				
			case INT8 :
			case INT :
			case INT16 :
			case INT16SM :
			case UINT8 :
				parameter = paramFactory.createInt16(pvName);
				break;				
			case UINT16 :
				parameter = paramFactory.createUInt16(pvName);
				break;				
			case FLOAT32 :
			case REAL32 :				
			case FLOAT :
			case REAL :
			case FLOAT64 :
			case DOUBLE :
			case DWORD :
			case WORD :
			case FLOAT32_BE :
			case FLOAT32_LE :
			case FLOAT64_BE :
			case FLOAT64_LE :
				parameter = paramFactory.createFloat32(pvName);
				break;	
			case INT32 : 
			case INT32_BE :
			case LONG :
			case INT32_LE :
				parameter = paramFactory.createInt32(pvName);
				break;		
			case UINT32 :
				parameter = paramFactory.createUInt32(pvName);
				break;		
			// Unlisted types leave parameter null. Nothing is cached, reads return null and writes
			// are skipped.
			default :				
			}
			
			if (parameter != null) {
				parameterMap.put(pvName, parameter);
			}
		}
		return parameter;
	}
	

	
	
	public static Object readParameter(String pvName, DataType dataType) {
		AbstractParameter<?> abstractParameter = getParameter(pvName, dataType);
		Object readValue = null;
        if (abstractParameter != null) {
			try {
				readValue = abstractParameter.readValue();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		return readValue;
	}
	


	public static void writeParameter(String pvName, DataType dataType, Object value) {
		AbstractParameter<?> abstractParameter = getParameter(pvName, dataType);
        if (abstractParameter != null) {
			try {
				 // Booleans are written only to Bit parameters. Numbers are narrowed to the
				 // parameter's width: 70000 sent to an Int16 becomes 4464 through shortValue. Any
				 // other pairing writes nothing.
				 if ((abstractParameter instanceof Bit) && (value instanceof Boolean)) {
					 ((Bit) abstractParameter).setValue((Boolean) value);
				 } else if (value instanceof Number) {
					 Number number = (Number) value;
					 if (abstractParameter instanceof Float32) {
						 ((Float32) abstractParameter).setValue(number.floatValue());
					 } else if (abstractParameter instanceof Int32) {
						 ((Int32) abstractParameter).setValue(number.intValue());
					 } else if (abstractParameter instanceof Int16) {
						 ((Int16) abstractParameter).setValue(number.shortValue());
					 }
				 }
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}	
	
	
}
