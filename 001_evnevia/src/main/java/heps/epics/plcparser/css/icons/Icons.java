/*
 * Builds JFace image descriptors for image resources stored next to this class.
 */
package heps.epics.plcparser.css.icons;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

public class Icons {
	
	/** ICONS Buttons */
	public static final String EPICS_LOGO_URL = "epics_logo.png";		//Eclipse icons
	
	public static ImageDescriptor getImageIcon(String url) {
		// A relative name resolves against this class's package; a missing resource gives null.
		URL imgURL = Icons.class.getResource(url);
		return ImageDescriptor.createFromURL(imgURL);
	}

}
