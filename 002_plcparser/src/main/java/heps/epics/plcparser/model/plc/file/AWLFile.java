/*
 * Turns a text export of a PLC data block into AWLData variables in the inherited variables list,
 * and fills the file's header properties. loadFile reads line by line; readLine tokenizes each
 * line, and keyword checks on its first token set the title, data block, byte order, name, family,
 * author and version, or open and close the structure and value sections. Structure lines go
 * through readLineData and manageTokenDataDefinition to create variables, lines after BEGIN copy
 * initial values onto those variables, and Utils.updateAddress assigns addresses last.
 */
package heps.epics.plcparser.model.plc.file;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.model.Utils;
import heps.epics.plcparser.model.plc.data.AWLData;
import heps.epics.plcparser.model.plc.data.VariableData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class AWLFile extends ExportFile {

	/**
	 * Shared delimiters: ';' ends the type and ':' ends the variable name; trimmed lines starting
	 * with // or * count as comments and are skipped by readLine, readStructureName and
	 * readLineData.
	 */
	public static String END_TYPE_DELIMITER = ";";
	public static String END_VAR_DELIMITER = ":";
	public static String COMMENT_SYMBOL_SLASH = "//";
	public static String COMMENT_SYMBOL_STAR = "*";
	/**
	 * Returned by getTitleFormat while no PLC name has been read from the title line.
	 */
	private static final String TITLE_FORMAT = "Title format  (* mandatory) = [TITLE=PLCName*, PLCNumber, Prefix , pornumber]";
	private static final int SLASH_CODE = 47;

	private final static Logger LOGGER = Logger.getLogger(AWLFile.class.getName());

	public AWLFile() {
		super();

	}

	/**
	 * Returns an empty list for null, empty or comment lines. A line starting with TITLE
	 * (case-sensitive here) yields TITLE followed by the trimmed comma-separated fields after the
	 * first '='. If the text after '=' is "PLC1, 1, PFX, 5000", the list is TITLE, PLC1, 1, PFX,
	 * 5000; text after a second '=' is dropped.
	 */
	public List<String> readLine(String line) {
		List<String> lineElements = new ArrayList<String>();

		if (line != null && !line.isEmpty()) {

			if (!line.trim().startsWith(COMMENT_SYMBOL_SLASH) && !line.trim().startsWith(COMMENT_SYMBOL_STAR)) {
				if (line.startsWith(TITLE)) {

					lineElements.add(TITLE);

					String[] split = line.split("=");
					if (split != null && split.length > 1) {
						String titleLine = split[1];
						String[] titleElements = titleLine.split(",");

						for (String elem : titleElements) {
							lineElements.add(elem.trim());
						}
					}
				} else {
					// Other lines split on ':', ';', ',' and '='. Each token is trimmed before its
					// leading slashes are removed, so "  x : INT ; // note" yields x, INT and "
					// note" with its space kept, and a token made only of slashes becomes an empty
					// entry.
					StringTokenizer st = new StringTokenizer(line, END_VAR_DELIMITER + END_TYPE_DELIMITER + ",=");
					while (st.hasMoreTokens()) {
						String content = st.nextToken();

						if (content != null && !content.trim().isEmpty()) {
							content = content.trim();
							char firstChar = content.charAt(0);
							// skip the leading / characters
							while (firstChar == SLASH_CODE && !content.isEmpty()) {
								content = content.substring(1, content.length());
								if (!content.isEmpty()) {
									firstChar = content.charAt(0);
								}
							}
							lineElements.add(content);
						}
					}
				}
			}
		}

		return lineElements;
	}

	/**
	 * Returns the name before the STRUCT constant, or an empty string for null, empty or comment
	 * lines. With one ':' the name is the trimmed text before it. With several, the name runs from
	 * after an optional leading quote to two characters before the last ':', so "\"A:B\":" gives
	 * A:B. A trailing quote is removed last.
	 */
	private String readStructureName(String line) {
		String structureName = "";

		if (line != null && !line.isEmpty() && !line.trim().startsWith(COMMENT_SYMBOL_SLASH) && !line.trim().startsWith(COMMENT_SYMBOL_STAR)) {
			String newLine = line.trim();
			String[] splitStruct = newLine.split(STRUCT);
			String firstPart = splitStruct != null && splitStruct.length > 0 ? splitStruct[0] : null;

			if (firstPart != null) {
				int count = firstPart != null && firstPart.length() > 0 ? firstPart.length() - firstPart.replace(END_VAR_DELIMITER, "").length() : 0;
				if (count > 1) {
					int delimiterVarName = firstPart.lastIndexOf(END_VAR_DELIMITER);
					int beginIndex = firstPart.startsWith("\"") ? 1 : 0;
					structureName = firstPart.substring(beginIndex, delimiterVarName - 1);
				} else {
					String[] splitParam = firstPart.split(AWLFile.END_VAR_DELIMITER);
					structureName = splitParam[0].trim();
				}

				//remove last character
				if (structureName.endsWith("\"")) {
					structureName = structureName.substring(0, structureName.length() - 1);
				}
			}

		}

		return structureName;
	}

	/**
	 * Returns the variable name, type and description as three untrimmed strings, or an empty list
	 * for null, empty or comment lines; manageTokenDataDefinition trims them later.
	 */
	protected List<String> readLineData(String line) throws PlcParserException {

		List<String> lineSplitted = new ArrayList<String>();

		String var = "";
		String type = "";
		String descr = "";

		if (line != null && !line.isEmpty() && !line.trim().startsWith(COMMENT_SYMBOL_SLASH) && !line.trim().startsWith(COMMENT_SYMBOL_STAR)) {

			String newLine = line.trim();

			if (!newLine.contains(AWLFile.END_TYPE_DELIMITER)) {
				throw new PlcParserException("Missing ; delimiter after the type in awl file:" + line);
			}

			String initKey = AWLFile.END_VAR_DELIMITER + "=";

			// The initializer between ':=' and the first ';' is cut out first. For example, "Speed
			// : REAL := 1.5; // rpm" becomes "Speed : REAL ; // rpm", which gives name "Speed ",
			// type " REAL " and description "  rpm" once the slashes are removed.
			if (newLine.contains(initKey)) {
				int indexInit = newLine.indexOf(initKey);
				int indexEndType = newLine.indexOf(AWLFile.END_TYPE_DELIMITER);

				//remove the initialisation between := and ;
				newLine = newLine.substring(0, indexInit) + newLine.substring(indexEndType);
			}

			String[] splitType = newLine.split(END_TYPE_DELIMITER);

			int count = splitType[0].length() - splitType[0].replace(END_VAR_DELIMITER, "").length();

			String firstPart = splitType[0];
			// With more than one ':' the name may itself contain colons: it ends two characters
			// before the last ':', and the type is everything after that colon.
			if (count > 1) {
				int delimiterVarName = firstPart.lastIndexOf(END_VAR_DELIMITER);
				int beginIndex = firstPart.startsWith("\"") ? 1 : 0;
				var = firstPart.substring(beginIndex, delimiterVarName - 1);
				type = firstPart.substring(delimiterVarName + 1, firstPart.length());
			} else {
				String[] splitParam = firstPart.split(AWLFile.END_VAR_DELIMITER);

				if (splitParam.length < 2) {
					throw new PlcParserException("Parsing error on " + line);
				}

				var = splitParam[0];
				type = splitParam[1];
			}

			// split drops trailing empty strings, so "x : INT;" has one part and an empty
			// description; text after a second ';' is ignored.
			if (splitType.length > 1) {
				descr = splitType[1];
				descr = descr.replaceAll(COMMENT_SYMBOL_SLASH, "");
			}

			lineSplitted.add(var);
			lineSplitted.add(type);
			lineSplitted.add(descr);

		}

		return lineSplitted;
	}

	/**
	 * Maps title tokens from readLine by position: index 1 to the title, 2 to the PLC name, 3 to
	 * the prefix and 4 to the port. A list of one token or none changes nothing.
	 */
	public void manageTokenTitle(List<String> tokens) {
		if (tokens != null && tokens.size() > 1) {
			int size = tokens.size();
			String firstToken = tokens.get(1) != null ? tokens.get(1).trim() : null;
			this.setTitle(firstToken);
			if (size > 2) {
				this.setPLCName(tokens.get(2) != null ? tokens.get(2).trim() : null);
			}
			if (size > 3) {
				String prefix = tokens.get(3) != null ? tokens.get(3).trim() : null;
				this.setPrefix(prefix);
			}
			if (size > 4) {
				String port = tokens.get(4) != null ? tokens.get(4).trim() : "-1";
				// A port that is not an integer is ignored and the previous port number stays; a
				// null fourth token becomes -1.
				try {
					int portNumber = Integer.parseInt(port);
					this.setPortNumber(portNumber);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Builds one AWLData from name and type tokens; lists shorter than two are ignored. The memory
	 * area comes from the current data block name, so the data block line must be read before the
	 * structure. The port number is attached only when it is zero or more, and a non-null
	 * structName tags members of a named sub-structure.
	 */
	public void manageTokenDataDefinition(List<String> tokens, String structName) throws CafeException {
		if (tokens != null && tokens.size() > 1) {
			String variableName = tokens.get(0) != null ? tokens.get(0).trim() : "";
			String dataTypeString = tokens.get(1) != null ? tokens.get(1).trim() : "";

			DataType plcDataType = DataType.parseValue(dataTypeString);

			IPlcData plcData = new AWLData();
			plcData.setName(variableName);
			plcData.setDataType(plcDataType);
			String memoryAreaName = this.getDataBlock();
			IPlcData.MemoryArea memoryArea = IPlcData.MemoryArea.parseValue(memoryAreaName);
			plcData.setMemoryArea(memoryArea);
			if (this.getPortNumber() >= 0) {
				plcData.setAdditionnalInformation(IPlcData.PORTNUMBER_INFO, this.getPortNumber());
			}
			this.variables.add(plcData);

			if (tokens.size() > 2) {
				String comment = tokens.get(2) != null ? tokens.get(2).trim() : "";
				plcData.setDescription(comment);
			}

			if (structName != null) {
				plcData.setAdditionnalInformation(IPlcData.STRUCTURE_NAME_INFO, structName);
			}
		}
	}

	/**
	 * Flags persist across lines: flagStruct and flagSubStruct mark the structure and one named
	 * sub-structure level, and flagValues marks the value section. The currentFlag pair is reset
	 * for each line, so the line that opens a section is not itself read as data or values.
	 */
	public void loadFile(File file, DataType.DataPrecision dataPrecision, boolean analogOnEvenAddress) throws PlcParserException {
		System.out.println("loadFile=" + getFileName());

		String currentline = null;

		try {

			try (FileInputStream fis = new FileInputStream(file); InputStreamReader isr = new InputStreamReader(fis, "UTF-8"); BufferedReader br = new BufferedReader(isr);) {

				String line;
				List<String> lineElements = new ArrayList<>();
				boolean flagStruct = false;
				boolean flagSubStruct = false;
				boolean flagValues = false;
				boolean currentFlagIsStruct = false;
				boolean currentFlagIsValue = false;

				String firstToken = null;
				String secondToken = null;
				String structName = null;

				while ((line = br.readLine()) != null) {
					currentFlagIsStruct = false;
					currentFlagIsValue = false;

					currentline = line;
					lineElements = readLine(line);

					if (!lineElements.isEmpty()) {

						firstToken = lineElements.get(0);

						secondToken = lineElements.size() > 1 ? lineElements.get(1) : null;

						//data block name
						if (firstToken.toUpperCase().contains(DATA_BLOCK)) {
							int indexDb = firstToken.indexOf(DATA_BLOCK);
							String dataBlockName = firstToken.substring(indexDb + DATA_BLOCK.length()).replace("\"", "");
							this.setDataBlock(dataBlockName);
						}

						if (firstToken.toUpperCase().contains(TITLE)) {
							//title line: title, PLC name, prefix, port number
							manageTokenTitle(lineElements);
						}

						if (firstToken.toUpperCase().contains(INTEL) && secondToken != null) {
							// big endian unless the field contains YES
							boolean bigEndian = secondToken == null || !secondToken.toUpperCase().contains("YES");
							this.setBigEndian(bigEndian);
						}

						if (firstToken.toUpperCase().contains(NAME)) {
							this.setName(secondToken);
						}
						if (firstToken.toUpperCase().contains(FAMILY)) {
							this.setFamily(secondToken);
						}

						if (firstToken.toUpperCase().contains(AUTHOR)) {
							this.setAuthor(secondToken);
						}

						if (firstToken.toUpperCase().contains(VERSION)) {
							this.setVersion(secondToken);

						}

						//flag structure
						if (firstToken.toUpperCase().contains(STRUCT)) {
							flagStruct = true;
							currentFlagIsStruct = true;
						}

						//flag sub structure: a named STRUCT, not the block's own STRUCT line
						String structLine = currentline.trim().toUpperCase();
						// Only one sub-structure level is tracked. A line ending with the STRUCT
						// constant, but not equal to it, opens that level, and its name tags the
						// following variables until END_STRUCT.
						if (!flagSubStruct && structLine.endsWith(STRUCT) && !structLine.equals(STRUCT)) {
							flagSubStruct = true;
							currentFlagIsStruct = true;
							structName = readStructureName(currentline);
						}

						//end of structure
						if (firstToken.toUpperCase().contains(END_STRUCT)) {

							if (flagSubStruct) {
								flagSubStruct = false;
								structName = null;
							} else {
								flagStruct = false;
							}
						}

						// A PlcParserException on one definition line is logged as a warning, and
						// reading continues with the next line.
						if (flagStruct && !currentFlagIsStruct) {
							try {
								lineElements = readLineData(line);
								manageTokenDataDefinition(lineElements, structName);
							} catch (PlcParserException exception) {
							    String errorLine = (currentline != null) ? " line " + currentline : "";
								String errorMessage = "Error on structure parsing " + this.getFileName() + errorLine + exception.getMessage();
								LOGGER.warning(errorMessage);
							}
						}

						if (firstToken.toUpperCase().contains(BEGIN)) {
							flagValues = true;
							currentFlagIsValue = true;
						}

						//end of values
						if (firstToken.toUpperCase().contains(END_DATA_BLOCK)) {
							flagValues = false;
						}

						if (flagValues && !currentFlagIsValue) {

							// Values match by substring: every variable whose name occurs in the
							// line gets the text between the first '=' and the last ';', so "Speed
							// := 2.0;" sets 2.0. A line without ';' makes substring throw, which
							// ends the load through the outer catch.
							for (IPlcData iPlcData : variables) {
								String varname = iPlcData.getName();
								if (currentline.contains(varname)) {
									int indexOf = currentline.indexOf("=");
									int lastIndexOf = currentline.lastIndexOf(END_TYPE_DELIMITER);
									String value = currentline.substring(indexOf + 1, lastIndexOf);

									((VariableData) iPlcData).setValue(value.trim());
								}
							}

						}

						lineElements.clear();
					}
				}
				br.close();

				// Addresses are assigned only after every variable is known, using the requested
				// precision and even-address rule.
				Utils.updateAddress(variables, dataPrecision, analogOnEvenAddress);
			}

		} catch (Exception e) {
			e.printStackTrace();
			String errorLine = (currentline != null) ? " line " + currentline : "";
			String errorMessage = "Error when loading " + this.getFileName() + errorLine + e.getMessage();
            LOGGER.severe(errorMessage);
			throw new PlcParserException(errorMessage, e);
		}

	}

	/**
	 * Read an AWL file and display its content for debugging
	 */
	public static void main(String[] args) {
		if (args != null && args.length > 0) {
			String filePath = args[0];

			AWLFile awlFile = new AWLFile();

			try {
				awlFile.load(filePath, DataType.DataPrecision.BYTE, false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.out.println("awlFile =" + awlFile);
			System.out.println("prefix= " + awlFile.getPrefix());

			List<IPlcData> variablesList = awlFile.getVariables();
			for (IPlcData data : variablesList) {
				System.out.println(data.toString());
				System.out.println("getAddressBit=" + data.getAddressBit());
				System.out.println("getStartAdressBit=" + data.getStartAdressBit());
				System.out.println("getBitPosition=" + data.getBitPosition());
				System.out.println("additionnalInformations=" + data.getAdditionnalInformations());

			}
			System.out.println("Is Big Endian =" + awlFile.isBigEndian());

		} else {
			System.out.println("No file to read");
		}

	}

	@Override
	public String getTitleFormat() {
		// Returns the expected title layout as a hint while no PLC name is known; otherwise
		// returns an empty string.
		String plcName = getPLCName();
		return (plcName == null || plcName.isEmpty() ) ? TITLE_FORMAT : "";
	}

}
