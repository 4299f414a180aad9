package heps.epics.plcparser.model.plc.file;

/**
 * The abstract Class SiemensFile. <br>
 * Contain information and methods used to create an Siemens PLC file.<br>
 * This file can be transformed into an EPICS database.<br>
 */
public abstract class SiemensFile extends ExportFile {

	/**
	 * Returned by getTitleFormat only when no title is set, as a guide to the expected PLC01 line.
	 */
	private final String TITLE = "PLC01 variable (* mandatory)= TITLE=PLCName*, PLCNumber, Prefix , pornumber";

	protected static enum LocalAddressType{
			E, //ON INPUT IMAGE (ENTREE)
			I, //ON INPUT IMAGE (ENTREE)
			O, //ON OUTPUT IMAGE (SORTIE)
			Q, //ON OUTPUT IMAGE (SORTIE)
			A, //ON OUTPUT IMAGE (SORTIE)
			M; //ON INTERNAL MEMORY LOCATION
		
		protected boolean isReadOnly() {
			boolean readOnly=false;
			switch(this) {
				case O:
				case Q:
				case M:
				case A:
					readOnly=false;
					break;
				case E:
				case I:
					readOnly=true;
					break;
			}
			return readOnly;
		}
		
		/**
		 * Matches without regard to case a value that starts with "%" and a type letter.
		 * Declaration order decides ties, and a null or empty value gives null.
		 */
		protected static LocalAddressType parseAddressType(final String localAddress) {
			LocalAddressType addressType=null;
			if(localAddress!=null && (!localAddress.isEmpty())) {
				LocalAddressType[] values=LocalAddressType.values();
				for(final LocalAddressType type : values) {
					if(localAddress.toUpperCase().startsWith("%"+type.toString())) {
						addressType=type;
						break;
					}
				}
			}
			return addressType;
		}
	}
	
	/**
	 * Get the title format of siemens file.
	 *
	 * @return the title format, empty when a title is set
	 */
	@Override
	public String getTitleFormat() {
		String title = getTitle();
	
		final boolean noTitle = ((title==null) || (title.isEmpty()));
		
		return noTitle?TITLE:"";
	}

}
