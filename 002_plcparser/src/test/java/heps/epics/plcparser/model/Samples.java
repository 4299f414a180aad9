package heps.epics.plcparser.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers: copies the sample files of src/test/resources into a folder and captures what a
 * main prints.
 */
public final class Samples {

	public static final String AWL = "plc/skid.awl";
	public static final String SDF = "plc/skid.sdf";
	public static final String XLSX = "plc/skid.xlsx";
	public static final String DB = "db/skid.db";

	private Samples() {
	}

	/**
	 * Copies the named resources into the folder, each under its simple file name
	 * @return the paths of the copies, in the given order
	 */
	public static List<String> copy(File folder, String... resources) throws IOException {
		List<String> paths = new ArrayList<>();
		// A folder that already exists is kept as it is.
		folder.mkdirs();
		for (String resource : resources) {
			// "plc/skid.awl" is copied as "skid.awl". Files.copy fails when that name already
			// exists in the folder.
			File copy = new File(folder, resource.substring(resource.lastIndexOf('/') + 1));
			// The resource path is relative to the classpath root.
			try (InputStream in = Samples.class.getResourceAsStream("/" + resource)) {
				Files.copy(in, copy.toPath());
			}
			paths.add(copy.getAbsolutePath());
		}
		return paths;
	}

	public interface Action {
		void run() throws Exception;
	}

	/**
	 * @return what the action printed on System.out
	 */
	public static String captureOut(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Written as UTF-8 with auto-flush, so the buffer holds everything when the action returns
		// and decodes the same way.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			action.run();
		} finally {
			// System.out is restored even when the action throws.
			System.setOut(out);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
