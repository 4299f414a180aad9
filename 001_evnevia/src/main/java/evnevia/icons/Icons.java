package evnevia.icons;

import java.net.URL;

import javax.swing.ImageIcon;

public class Icons {
	
	/** ICONS file path */
	public static final String PROTOCOL_ICON_URL = "protocol.png";		//Default icon
	public static final String HELP_URL = "support.png";				//Help icon
	public static final String BUG_URL = "bug_add.png";					//Bug icon
	
	/** Returns the icon for the given resource name, or null if it is not found */
	public static ImageIcon getImageIcon(String url) {
		// Stays null when the resource is absent, so callers must check before use.
		ImageIcon icon = null;
		URL imgURL = Icons.class.getResource(url);
		if (imgURL!=null) {
			icon = new ImageIcon(imgURL);
		}
		return icon;
	}

}
