/*
 * Loads the first sheet of an XLSX workbook with Apache POI into PLC settings, lists and
 * variables. loadFile turns each row into string tokens with readRow and skips header rows. It
 * then routes each row by its first token to managePLC, manageLists or manageVariables. Those
 * methods read fixed column positions, fill the PLC name and comment, or append ListData and
 * XLSXData entries. Any error ends the load as a PlcParserException naming the row.
 */
package heps.epics.plcparser.model.plc.file;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.model.plc.data.ListData;
import heps.epics.plcparser.model.plc.data.XLSXData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSXFile extends SiemensFile {
	//XLSX file columns : "Name","Path","Type","Memory area","Substitute","Adress (byte)","Bit", "Description", "HMI visible", "HMI accessible"


	// Using Apache POI, index starts at 0.
	private static final int NAME_COL_INDEX = 0;
	private static final int PATH_COL_INDEX = 1;
	private static final int TYPE_COL_INDEX = 2;
	private static final int MEMORY_COL_INDEX = 3;
	private static final int ADDRESSBYTE_COL_INDEX = 5;
	private static final int ADDRESSBIT_COL_INDEX = 6;
	private static final int DESC_COL_INDEX = 7;
	private static final int HMIVISIBLE_COL_INDEX = 8;
	private static final int HMIACCESSIBLE_COL_INDEX = 9;

	private static final String REGEX_LIST = "^(zz|zz_)?S?LIST[0-9]+$";

	private static final String REGEX_SLIST = "^(zz|zz_)?SLIST[0-9]+$";


	/**
	 * Stands in for blank cells and absent address parts so that token positions stay aligned.
	 */
	private static final String NOVALUE = "";

	/** List of lists information of the file. */
	private List<ListData> lists = new ArrayList<>();

	/** PLC comment information of the file. */
	private String plcComment;

	private static final Logger LOGGER = Logger.getLogger(XLSXFile.class.getName());

	public XLSXFile() {
		super();
		this.variables = new ArrayList<>();
		this.plcComment = null;

	}

	/**
	 * Get lists information of xlsx file.
	 *
	 * @return the lists information
	 */
	public List<ListData> getLists() {
		return lists;
	}

	/**
	 * Get PLCComment information of xlsx file.
	 *
	 * @return the plcComment information
	 */
	public String getPLCComment() {
		return plcComment;
	}

	@Override
	public String toString() {
		String result = super.toString();
		result = result.concat(
				"PLCComment : " + this.plcComment + "\n");
		return result;
	}

	/**
	 * DataFormatter gives each cell's displayed text. Row iteration visits only cells stored in
	 * the sheet, so a cell never written drops out and later tokens shift left. A cell starting
	 * with % expands into four tokens: its first two upper-case letters and its first two digit
	 * runs, with "" where absent. For example, "%MW100" gives [M, W, 100, ""] and "%I0.3" gives
	 * [I, "", 0, 3], moving the following columns three places right.
	 */
	public List<String> readRow(Row row){

		ArrayList<String> lineElements = new ArrayList<String>();
		DataFormatter formatter = new DataFormatter();

		for(Cell cell : row) {

			String text = formatter.formatCellValue(cell);

			if(text.isEmpty()) {
				lineElements.add(NOVALUE);
			}else {

				if(text.substring(0,1).equals("%")) {

					Pattern pattern = Pattern.compile("[A-Z]");
					Matcher matcher = pattern.matcher(text);

					if(matcher.find()) {
						lineElements.add(matcher.group());
					}else {
						lineElements.add(NOVALUE);
					}

					if(matcher.find()) {
						lineElements.add(matcher.group());
					}else {
						lineElements.add(NOVALUE);
					}

					pattern = Pattern.compile("[0-9]+");
					matcher = pattern.matcher(text);

					if(matcher.find()) {
						lineElements.add(matcher.group());
					}else {
						lineElements.add(NOVALUE);
					}


					if(matcher.find()) {
						lineElements.add(matcher.group());
					}else {
						lineElements.add(NOVALUE);
					}

				}else {
					lineElements.add(text);
				}
			}
		}

		return lineElements;

	}

	/**
	 * Needs at least eight tokens. The whole description cell becomes the PLC comment and its
	 * first space-separated word the PLC name, so "Main line A" names the PLC Main. A blank
	 * description makes nextToken throw, which loadFile reports as a load error.
	 */
	public void managePLC(List<String> tokens) {

		if((tokens != null) && (!tokens.isEmpty()) && (tokens.size() > DESC_COL_INDEX)) {
			String tokenComment =tokens.get(DESC_COL_INDEX);
			this.plcComment=tokenComment;
			StringTokenizer stPLC = new StringTokenizer(tokenComment, " ");
			String stPLCName = stPLC.nextToken();
			this.setPLCName(stPLCName.trim());	
		}

	}

	/**
	 * Needs at least eight tokens. The memory-area cell is stored whole, and the byte address must
	 * parse as an integer or the load fails. Names matching REGEX_SLIST become SLIST and others
	 * LIST; a blank description sets no comment.
	 */
	public void manageLists(List<String> lineElements) {

		this.lists.add(new ListData());
		//Name
		this.lists.get(this.lists.size() - 1).setName(lineElements.get(NAME_COL_INDEX));
		//Memory area
		this.lists.get(this.lists.size() - 1).setMemoryArea(lineElements.get(MEMORY_COL_INDEX));
		//Address
		this.lists.get(this.lists.size() - 1).setAddress(Integer.parseInt(lineElements.get(ADDRESSBYTE_COL_INDEX)));
		//ListType
		if(lineElements.get(NAME_COL_INDEX).matches(REGEX_SLIST)) {
			this.lists.get(this.lists.size() - 1).setListType("SLIST");
		}else {
			this.lists.get(this.lists.size() - 1).setListType("LIST");
		}
		//Comment
		if(!lineElements.get(DESC_COL_INDEX).trim().isEmpty()) {
			this.lists.get(this.lists.size() - 1).setComment(lineElements.get(DESC_COL_INDEX));
		}

	}

	/**
	 * Each column is read only when the row reaches it. The bit address is the byte times the BYTE
	 * size plus the bit, so byte 10 and bit 2 give 10 times the BYTE size plus 2. An empty cell
	 * counts as 0, and non-numeric text throws. HMI flags are true only for the text true in any
	 * letter case. The entry is added last, so a row that throws adds nothing.
	 */
	public void manageVariables(List<String> tokens) throws CafeException {

		if((tokens != null) && (!tokens.isEmpty())) {

			XLSXData xlsxData = new XLSXData();
			xlsxData.setName(tokens.get(NAME_COL_INDEX));

			int tokenSize = tokens.size();

			if(tokenSize > PATH_COL_INDEX) {
				xlsxData.setPath(tokens.get(PATH_COL_INDEX));
			}

			if(tokenSize > TYPE_COL_INDEX) {
				String dataTypeString = tokens.get(TYPE_COL_INDEX);
				final DataType plcDataType = DataType.parseValue(dataTypeString);
				xlsxData.setDataType(plcDataType);
			}

			if(tokenSize > MEMORY_COL_INDEX) {
				String memareaString = tokens.get(MEMORY_COL_INDEX);
				IPlcData.MemoryArea memoryArea = IPlcData.MemoryArea.parseValue(memareaString);
				xlsxData.setMemoryArea(memoryArea);
			}

			if(tokenSize > ADDRESSBYTE_COL_INDEX) {
				String addressByteString = tokens.get(ADDRESSBYTE_COL_INDEX);
				int octetNumber;
				int addressBit = 0;

				if(!addressByteString.isEmpty()) {
					octetNumber = Integer.parseInt(addressByteString);
					addressBit = octetNumber * DataType.DataPrecision.BYTE.getSize();
				}

				if(tokenSize > ADDRESSBIT_COL_INDEX) {
					String addressBitString = tokens.get(ADDRESSBIT_COL_INDEX);
					int bitNumber;

					if(!addressBitString.isEmpty()) {
						bitNumber = Integer.parseInt(addressBitString);
						addressBit += bitNumber;
					}
				}

				xlsxData.setAddressBit(addressBit);
			}

			if(tokenSize > DESC_COL_INDEX) {
				xlsxData.setDescription(tokens.get(DESC_COL_INDEX));
			}

			if(tokenSize > HMIVISIBLE_COL_INDEX) {
				String booleanVisible = tokens.get(HMIVISIBLE_COL_INDEX);
				xlsxData.setHmiVis(Boolean.parseBoolean(booleanVisible));
			}

			if(tokenSize > HMIACCESSIBLE_COL_INDEX) {
				String booleanAcc = tokens.get(HMIACCESSIBLE_COL_INDEX);
				xlsxData.setHmiAcc(Boolean.parseBoolean(booleanAcc));
			}

			this.variables.add(xlsxData);

		}
	}

	/**
	 * Only the first sheet is read, and the package is opened read-only. Rows whose first token is
	 * Name or Colonne1 are headers. Otherwise a name whose first three characters equal PLC marks
	 * the PLC row, then list names are checked, and everything else is a variable. lineElements
	 * still holds the failing row when an exception is caught, so the message shows its tokens.
	 */
	@Override
	public void loadFile(File file, DataType.DataPrecision dataPrecision, boolean analogOnEvenAddress) throws PlcParserException {
		List<String> lineElements = new ArrayList<String>();

		try (Workbook wb = new XSSFWorkbook(OPCPackage.open(file, PackageAccess.READ))) {
			Sheet sheet = wb.getSheetAt(0);

			for(Row row : sheet) {

				lineElements = readRow(row);

				if(!lineElements.isEmpty()) {

					if(!lineElements.get(NAME_COL_INDEX).equals("Name") && !lineElements.get(NAME_COL_INDEX).equals("Colonne1")) {

						if((lineElements.get(NAME_COL_INDEX).length() >=3)&&(lineElements.get(NAME_COL_INDEX).substring(0,3).equals(PLC))) {
							this.managePLC(lineElements);
						}else if(lineElements.get(NAME_COL_INDEX).matches(REGEX_LIST)) {
							this.manageLists(lineElements);
						}else {
							this.manageVariables(lineElements);
						}
					}
				}
				lineElements.clear();
			}
			wb.close();
		}catch (Exception e) {
			String errorLine = ((lineElements != null) && (!lineElements.isEmpty()) ? " line "+Arrays.toString(lineElements.toArray(new String[lineElements.size()])) : "");
			String errorMessage="Error when loading " + this.getFileName() + errorLine + e.getMessage();
			LOGGER.severe(errorMessage);
			throw new PlcParserException(errorMessage, e);
		}

	}

}
