package heps.epics.plcparser.view;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers about the running application: version and date of its jar, operating system.
 */
public final class ApplicationUtil {

	/** Format used to print dates with the time (e.g. in titles and generated file headers). */
	public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/** Version returned when the manifest of the jar gives none (e.g. run from classes). */
	private static final String UNKNOWN_VERSION = "dev";

	private ApplicationUtil() {
	}

	/**
	 * Get the version of the jar that contains the class.
	 *
	 * @param aClass a class of the application
	 * @return the Implementation-Version of the jar manifest, "dev" when unknown
	 */
	public static String getFileJarVersion(Class<?> aClass) {
		String version = null;
		// getPackage can be null, and the version comes only from a jar manifest.
		if (aClass != null && aClass.getPackage() != null) {
			version = aClass.getPackage().getImplementationVersion();
		}
		// An empty version is treated like a missing one.
		return (version != null && !version.isEmpty()) ? version : UNKNOWN_VERSION;
	}

	/**
	 * Get the last modification date of the jar that contains the class.
	 *
	 * @param aClass a class of the application
	 * @return the date of the jar file, null when unknown (e.g. not run from a jar)
	 */
	public static Date getFileJarDate(Class<?> aClass) {
		Date date = null;
		try {
			// A null class or a missing code source gives no date.
			CodeSource codeSource = aClass.getProtectionDomain().getCodeSource();
			URL location = (codeSource != null) ? codeSource.getLocation() : null;
			if (location != null) {
				// new File(URI) throws for URLs that are not file: URLs, and toURI throws for
				// malformed URLs. Both cases end in the catch and give null.
				File file = new File(location.toURI());
				// A folder of classes gives no date, because only a .jar file counts.
				if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
					date = new Date(file.lastModified());
				}
			}
		} catch (Exception e) {
			date = null;
		}
		return date;
	}

	/**
	 * @return true when the application runs on Windows
	 */
	public static boolean isWindowsOS() {
		String osName = System.getProperty("os.name", "");
		// Matches every os.name that begins with "Windows", whatever the version after it.
		return osName.toLowerCase().startsWith("windows");
	}

}
