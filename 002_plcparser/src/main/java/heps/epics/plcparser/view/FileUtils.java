package heps.epics.plcparser.view;

import heps.epics.plcparser.model.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Static helpers to copy documents opened from the view (e.g. the About dialog links).
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Copy a stream into a file. The copy is done by {@link FileUtil#copyFile(InputStream, File)},
	 * which leaves the stream open.
	 *
	 * @param in the stream to copy
	 * @param dest the file to write (created or overwritten)
	 * @param closeInput true to close the stream once copied
	 * @throws IOException if the stream cannot be closed
	 */
	public static void duplicateFile(InputStream in, File dest, boolean closeInput) throws IOException {
		// The stream is closed even when the copy throws. With closeInput false, the caller stays
		// in charge of closing it.
		try {
			FileUtil.copyFile(in, dest);
		} finally {
			if (closeInput && in != null) {
				in.close();
			}
		}
	}

	/**
	 * Open a stream on the resource of the URL (any scheme known by the JVM, e.g. bundleresource
	 * under Eclipse).
	 *
	 * @param url the resource
	 * @return the opened stream, to be closed by the caller
	 * @throws IOException if the resource cannot be opened
	 */
	public static InputStream getInputStreamFromURL(URL url) throws IOException {
		// Each call opens a new stream, and the caller must close it.
		return url.openStream();
	}

}
