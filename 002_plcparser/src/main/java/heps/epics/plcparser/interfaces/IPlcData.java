/*
 * Declares PLC data as addressable data with a memory area. It also holds the keys that name
 * memory areas in text and the additional-information keys that AbstractPlcData stores under.
 * MemoryArea converts in both directions: toString writes one key per area, and parseValue reads
 * keys back, accepting both the _EN and _GE spellings where both exist.
 */
package heps.epics.plcparser.interfaces;

import heps.epics.ca.interfaces.IAdressableData;

public interface IPlcData extends IAdressableData{
	
	public static final String DATABLOCK_KEY="DB";
	public static final String FLAG_KEY_EN="F";
	public static final String FLAG_KEY_GE="M";
	public static final String INPUT_MEMORY_IMAGE_KEY_EN="I";
	public static final String INPUT_MEMORY_IMAGE_KEY_GE="E";
	public static final String OUTPUT_MEMORY_IMAGE_KEY_EN="Q";
	public static final String OUTPUT_MEMORY_IMAGE_KEY_GE="A";
	public static final String TIMER_KEY="T";
	public static final String COUNTER_KEY_EN="C";
	public static final String COUNTER_KEY_GE="Z";
	
	public static final String MEMORY_AREA_INFO="MemoryArea";
	public static final String VALUE_INFO="value";
	public static final String PREFIX_INFO="Prefix";
	public static final String STRUCTURE_NAME_INFO="StructureName";
	public static final String PORTNUMBER_INFO="PortNumber";
	
	public enum MemoryArea{
		DATABLOCK,FLAGS,INPUT_MEMORY_IMAGE,OUTPUT_MEMORY_IMAGE, TIMERS, COUNTERS,MEMENTO;

		@Override
		public String toString(){
			// Starts from the constant name, so MEMENTO, which has no key, prints as MEMENTO.
			// Every other area prints its _EN key or its single key; for example, FLAGS prints F.
			String string=super.toString();
			switch (this) {
			case DATABLOCK  :
				string=DATABLOCK_KEY;
				break;

			case FLAGS:
				string=FLAG_KEY_EN;
				break;
			case INPUT_MEMORY_IMAGE:
				string=INPUT_MEMORY_IMAGE_KEY_EN;
				break;
			case OUTPUT_MEMORY_IMAGE:
				string=OUTPUT_MEMORY_IMAGE_KEY_EN;
				break;
			case TIMERS:
				string=TIMER_KEY;
				break;
			case COUNTERS:
				string=COUNTER_KEY_EN;
				break;
			default:
				break;
			}
			return string;
		}
		public static MemoryArea parseValue(String val){
			MemoryArea marea=null;
			if (val!=null) {
				// Input is upper-cased and trimmed first, so " db " gives DATABLOCK and "e" gives
				// INPUT_MEMORY_IMAGE. Null, unknown text and "MEMENTO" all give null, so MEMENTO
				// does not survive a toString and parseValue round trip.
				switch(val.toUpperCase().trim()){
				case DATABLOCK_KEY  :
					marea = DATABLOCK;
					break;
				case FLAG_KEY_EN:
				case FLAG_KEY_GE:
					marea= FLAGS;
					break;
				case INPUT_MEMORY_IMAGE_KEY_EN:
				case INPUT_MEMORY_IMAGE_KEY_GE:
					marea= INPUT_MEMORY_IMAGE;
					break;
				case OUTPUT_MEMORY_IMAGE_KEY_EN:
				case OUTPUT_MEMORY_IMAGE_KEY_GE:
					marea= OUTPUT_MEMORY_IMAGE;
					break;
				case TIMER_KEY:
					marea= TIMERS;
					break;
				case COUNTER_KEY_EN:
				case COUNTER_KEY_GE:
					marea= COUNTERS;
					break;

				}
			}
			
			return marea;
		}
	}
	
	public MemoryArea getMemoryArea();
	
	public void setMemoryArea(MemoryArea memoryArea);
}
