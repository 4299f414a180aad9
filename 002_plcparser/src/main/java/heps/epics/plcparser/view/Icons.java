/*
 * Loads Swing icons from image resources next to this class and caches those looked up by
 * protocol, message type and sort direction. Every loader ends in getImageIcon, which returns null
 * instead of throwing when a resource is absent or unreadable. The three maps fill lazily and hold
 * only icons that were found, so a missing image is searched for again on each request.
 */
package heps.epics.plcparser.view;

import heps.epics.plcparser.interfaces.IProtocol;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class Icons {
	
	public static final String PROTOCOL_ICON_URL           = "protocol.png";
	public static final String SEARCH_ICON_URL             = "table_tab_search.png";
	public static final String EPICS_LOGO_32_URL           = "EPICS_LOGO_32.png";
	public static final String FIELD_ADD_URL               = "table_col_add.png";
	public static final String FIELD_REMOVE_URL            = "table_col_delete.png";
	public static final String RECORD_REMOVE_URL           = "table_row_delete.png";
	public static final String RECORD_ADD_URL              = "table_row_insert.png";
	public static final String TIA_LOGO_URL                = "TiaLogo32.png";
	public static final String EPICS_LOGO_URL              = "epics_logo.png";
	public static final String MODBUS_LOGO_URL             = "MODBUS_LOGO.png";
	public static final String MODBUS_LOGO_32_URL          = "MODBUS_LOGO_32.png";
	public static final String MODBUS_LOGO_16_URL          = "MODBUS_LOGO_16.png";
	public static final String SPLASH_ICON_URL             = "IRFU_SplashScreen.jpg";
	public static final String ERASE_URL                   = "draw_eraser.png";
	public static final String HELP_URL                    = "help.png";
	public static final String GENERATE_EPICS_URL          = "GenerateEPICSIcon.png";
	public static final String POWER_OFF_URL               = "control_power_blue.png";
	private static final String SORT_DESCENDING_URL        = "sort_descending.png";
	private static final String SORT_ASCENDING_URL         = "sort_ascending.png";
	public static final String RUN_IOC_URL                 = "control_play_blue.png";
	public static final String STOP_IOC_URL                = "control_stop_blue.png";
	public static final String CONTROL_PANEL_IOC_URL       = "table_heatmap.png";
	
	
	/**
	 * Its toString supplies the file-name suffix used by getImageForProtocol: FULL gives an empty
	 * string, SIZE_32 gives "_32" and SIZE_16 gives "_16".
	 */
	public static enum LogoSize{
		FULL, 
		SIZE_32, 
		SIZE_16;
		
		@Override
		public String toString() {
			String value = "";
			if(!this.equals(LogoSize.FULL)){
				String name = super.toString();
				value = name.replaceFirst("SIZE_", "");
				value = "_"+value;
			}
			return value;
		}
	}
	
	
	/**
	 * Keyed by the protocol text plus the size suffix, so each size of a protocol logo is cached
	 * separately.
	 */
	private static final Map<String, ImageIcon> protocolIconMap         = new HashMap<String, ImageIcon>();
	private static final Map<LoggingView.MessageType, ImageIcon> messageTypeIconMap = new HashMap<LoggingView.MessageType, ImageIcon>();
	private static final Map<Boolean, ImageIcon> sortingIconMap         = new HashMap<Boolean, ImageIcon>();
	
	public static ImageIcon getImageIcon(String url){
		ImageIcon icon  = null;
		// Load the icon from the class resources
		try {
			// The names are relative, so Class.getResource resolves them against this class's
			// package.
			URL imgURL =  Icons.class.getResource(url);
			if (imgURL != null) {
				icon = new ImageIcon(imgURL);
			}
		} catch (Exception e) {
			icon = null;
		}
		return icon;
	}
	
	public static ImageIcon getImageForProtocol(IProtocol protocol, LogoSize size){
		ImageIcon icon   = null;
		// Retrieve the cached icon if present.
		if(protocol != null){
			// size must not be null here. If a protocol's toString were "Modbus" with SIZE_16, the
			// key is "Modbus_16" and the file looked up is "MODBUS_LOGO" + "_16" + ".png", that is
			// MODBUS_LOGO_16.png, which matches MODBUS_LOGO_16_URL.
			String protoKey = protocol.toString()+size.toString();
			icon = protocolIconMap.get(protoKey);
			if(icon == null){
				String prefixLogo = protocol.toString().toUpperCase()+"_LOGO";
				String suffix     = size.toString()+".png";
				String logoName   = prefixLogo+suffix;
				icon = Icons.getImageIcon(logoName);
				if(icon !=null){
					protocolIconMap.put(protoKey, icon);
				}
			}
		}
		return icon;
	}
	
	public static ImageIcon getImageForMessageType(LoggingView.MessageType messageType){
		ImageIcon icon   = null;
		// Retrieve the cached icon if present.
		if(messageType != null){
			icon = messageTypeIconMap.get(messageType);
			if(icon == null){
				// The image name is the upper-cased message type followed by .png, with no size
				// suffix.
				String logoName   = messageType.toString().toUpperCase()+".png";
				icon = Icons.getImageIcon(logoName);
				if(icon !=null){
					messageTypeIconMap.put(messageType, icon);
				}
			}
		}
		return icon;
	}
	
	public static ImageIcon getSortingIcon(boolean ascending){
		// The boolean is boxed to Boolean.TRUE or Boolean.FALSE, so this map holds at most two
		// entries.
		ImageIcon icon = sortingIconMap.get(ascending);
		if(icon == null){
			String url            = ascending ? SORT_ASCENDING_URL : SORT_DESCENDING_URL;
			icon                  = Icons.getImageIcon(url);
			if(icon != null){
				sortingIconMap.put(ascending, icon);
			}
		}
		return icon;
	}

}
