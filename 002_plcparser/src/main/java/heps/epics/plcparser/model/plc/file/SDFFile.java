/*
 * Parses a Siemens symbol file of quoted, comma-separated fields into data blocks, functions,
 * lists, PLC settings and variables. loadFile reads the file as UTF-8, one line at a time.
 * readLine turns each line into tokens, and the first two tokens decide which manage method
 * consumes them. Each manage method appends one entry to its list, except the PLC line, which
 * fills the inherited name, prefix and port and the PLC comment. Memento variables copy the port
 * at the time they are read, so the PLC line must come before them.
 */
package heps.epics.plcparser.model.plc.file;

import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.interfaces.DataType;
import heps.epics.plcparser.interfaces.IPlcData;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.model.plc.data.DataBlockData;
import heps.epics.plcparser.model.plc.data.FunctionData;
import heps.epics.plcparser.model.plc.data.ListData;
import heps.epics.plcparser.model.plc.data.VariableData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class SDFFile extends SiemensFile {
	/**
	 * Positions in the token list readLine builds for a variable line, e.g. [Start, M, 10.2,
	 * BOOL].
	 */
	private static final int INDEX_VARIABLE_NAME = 0;
	private static final int INDEX_MEMORY = 1;
	private static final int INDEX_ADDRESS = 2;
	private static final int INDEX_DATA_TYPE = 3;

	/**
	 * Token 7 is read as the comma-separated PLC settings on the PLC01 line and as the description
	 * on variable lines; token 8 is the PLC comment.
	 */
	private static final int INDEX_PLC_INFO = 7;
	private static final int INDEX_DESCRIPTION = 7;
	private static final int INDEX_PLC_COMMENT = 8;


	private static final int INDEX_PLC_NAME = 0;
	private static final int INDEX_PLC_NUMBER = 1;
	private static final int INDEX_PLC_PREFIX = 2;
	private static final int INDEX_PLC_PORT = 3;

	private static final String COMMA_SEP = ",";
	
	/** SDF File PLC name.<br> Keep format like PLC01 M ...*/
	private static final String PLC_INFO = "PLC01";

	/** List of data block information of the file. */
	private List<DataBlockData> dataBlocks = new ArrayList<>();

	/** List of functions information of the file. */
	private List<FunctionData> functions = new ArrayList<>();

	/** List of lists information of the file. */
	private List<ListData> lists = new ArrayList<>();

	/** PLC comment information of the file. */
	private String plcComment;

	private static final Logger LOGGER = Logger.getLogger(SDFFile.class.getName());

	private static final String REGEX_DOT = "\\.";

	private static final String REGEX_SPACE = "\\s+";

	/**
	 * Matches a trimmed field such as "DB 12" or "M   10.2", which readLine splits at whitespace
	 * into separate tokens.
	 */
	private static final String REGEX_NO_ATOMIC="^[A-Z]+\\s+[0-9.]+$";

	private static final String REGEX_FUNCTION = "^(FB|FC|OB|SFC|SFB)+$";

	/**
	 * Matches list names such as LIST2, SLIST10 or zz_SLIST3; REGEX_SLIST picks out the S forms to
	 * set the list type.
	 */
	private static final String REGEX_LIST = "^(zz|zz_)?S?LIST[0-9]+$";

	private static final String REGEX_SLIST = "^(zz|zz_)?SLIST[0-9]+$";

	protected static final String VAT = "VAT";
	protected static final String DB = "DB";

	public SDFFile() {
		super();
		this.variables = new ArrayList<>();
		this.plcComment = null;
	}

	/**
	 * Get dataBlocks information of siemens file.
	 *
	 * @return the dataBlocks information
	 */
	public List<DataBlockData> getDataBlocks() {
		return dataBlocks;
	}


	@Override
	public String getDataBlock() {
		// Name of the first data block read, or null before any DB line has been parsed.
		return ((dataBlocks!=null) && (!dataBlocks.isEmpty()) ?dataBlocks.get(0).getName():null);
	}
	
	/**
	 * Get functions information of siemens file.
	 *
	 * @return the functions information
	 */
	public List<FunctionData> getFunctions() {
		return functions;
	}

	/**
	 * Get lists information of siemens file.
	 *
	 * @return the lists information
	 */
	public List<ListData> getLists() {
		return lists;
	}

	/**
	 * Get PLCComment information of siemens file.
	 *
	 * @return the PLC comment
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
	 * Splitting on double quotes yields each quoted field and each separating comma as its own
	 * token. Comma tokens are dropped, and two in a row mark an empty field "", which is kept as
	 * "" so later positions stay fixed. A field such as "%M10.2" becomes two tokens, M and 10.2,
	 * and whitespace-only tokens are dropped. Example: "Start","M   10.2","BOOL" yields [Start, M,
	 * 10.2, BOOL].
	 */
	protected List<String> readLine(String line) {
		ArrayList<String> lineElements = new ArrayList<String>();
		
		StringTokenizer st = new StringTokenizer(line, "\"");
		String content;
		boolean commaTokenBefore = false;
		boolean isComma = false;
		while (st.hasMoreTokens()) {
			content = st.nextToken();
			isComma = (COMMA_SEP.equalsIgnoreCase(content) );
			
			if (isComma && commaTokenBefore) {
				lineElements.add("");
			}
			commaTokenBefore = isComma;
			if (isComma) {
				continue;
			}
			
			LocalAddressType addressType=LocalAddressType.parseAddressType(content);
			if (addressType!=null) {
				lineElements.add(addressType.toString());
				content = content.replaceFirst("%" + addressType.toString(), "");
				lineElements.add(content);
			}
			else if(!content.matches(REGEX_SPACE)) {
				content = content.trim();
				//Split non-atomic content into separate tokens
				if(content.matches(REGEX_NO_ATOMIC)) {
					StringTokenizer stNoAtomic = new StringTokenizer(content, " ");
					String stNoAtomicContent;
					while (stNoAtomic.hasMoreTokens()) {
						stNoAtomicContent = stNoAtomic.nextToken();
						lineElements.add(stNoAtomicContent);
					}
				}else {
					lineElements.add(content);
				}
			}
		}
		return lineElements;
	}

	/**
	 * Needs at least four tokens. The line "Motors","DB 12","FB 3","Pumps" gives [Motors, DB, 12,
	 * FB, 3, Pumps], which becomes number 12 of type DBI, with FB number 3 and comment Pumps. Any
	 * other token 3 gives a plain DB, and the comment is read only when exactly six tokens exist.
	 */
	protected void manageDataBlocks(List<String> tokens) {
		this.dataBlocks.add(new DataBlockData());
		this.dataBlocks.get(this.dataBlocks.size() - 1).setName(tokens.get(0));
		this.dataBlocks.get(this.dataBlocks.size() - 1).setNum(tokens.get(2));

		if (tokens.size() == 6) {
			this.dataBlocks.get(this.dataBlocks.size() - 1).setComment(tokens.get(5));
		}
		
		if (tokens.get(3).equals("FB")) {
			this.dataBlocks.get(this.dataBlocks.size() - 1).setNumFB(tokens.get(4));
			this.dataBlocks.get(this.dataBlocks.size() - 1).setType("DBI");
		}else {
			this.dataBlocks.get(this.dataBlocks.size() - 1).setType(DB);
		}
	}

	/**
	 * Token 1 is the block kind matched in loadFile and token 2 its number. For example, [Init,
	 * FC, 5, FC, 5, Startup] gives FC 5 with comment Startup; only a six-token line sets the
	 * comment.
	 */
	protected void manageFunctions(List<String> tokens) {
		this.functions.add(new FunctionData());
		this.functions.get(this.functions.size() - 1).setName(tokens.get(0));
		this.functions.get(this.functions.size() - 1).setNum(tokens.get(2));
		this.functions.get(this.functions.size() - 1).setType(tokens.get(1));

		if (tokens.size() == 6) {
			this.functions.get(this.functions.size() - 1).setComment(tokens.get(5));
		}
	}



	/**
	 * The first letter of token 1 is the memory area, and token 2 must parse as an integer or the
	 * load fails. [SLIST3, MW, 100, WORD, Alarms] gives area M, address 100, type SLIST and
	 * comment Alarms; the comment is read only with exactly five tokens.
	 */
	protected void manageLists(List<String> tokens) {

		this.lists.add(new ListData());
		this.lists.get(this.lists.size() - 1).setName(tokens.get(0));
		this.lists.get(this.lists.size() - 1).setMemoryArea(tokens.get(1).substring(0,1));
		this.lists.get(this.lists.size() - 1).setAddress(Integer.parseInt(tokens.get(2)));
		if(tokens.get(0).matches(REGEX_SLIST)) {
			this.lists.get(this.lists.size() - 1).setListType("SLIST");
		}else {
			this.lists.get(this.lists.size() - 1).setListType("LIST");
		}
		if (tokens.size() == 5) {
			this.lists.get(this.lists.size() - 1).setComment(tokens.get(4));
		}
	}

	/**
	 * Acts only when the first token is PLC01 in any letter case. Token 7, e.g. "Main,1,PFX,2000",
	 * sets the PLC name Main, prefix PFX and port 2000. Blank fields leave current values, the
	 * prefix is stored untrimmed, and a port that does not parse is ignored. A non-blank token 8
	 * becomes the PLC comment.
	 */
	protected void managePLC(final List<String> tokens) {
		int tokenSize=(tokens!=null?tokens.size():0);
		final boolean plcLine =((tokenSize>0) && (tokens.get(0).toUpperCase().equals(PLC_INFO)));
		if(plcLine) {
			String plcInformation=(tokenSize>INDEX_PLC_INFO?tokens.get(INDEX_PLC_INFO):null); 
			if(plcInformation!=null && (!plcInformation.isEmpty())) {
				final String[] splitPlc=plcInformation.split(COMMA_SEP);
				int nbPlcSize=(splitPlc!=null?splitPlc.length:0);
				if(nbPlcSize>0) {
					String stPLCName = splitPlc[INDEX_PLC_NAME];
					if((stPLCName!=null) && (!stPLCName.trim().isEmpty())){
						this.setPLCName(stPLCName.trim());
					}
				}
				if(nbPlcSize>INDEX_PLC_PREFIX) {
					String prefix=splitPlc[INDEX_PLC_PREFIX];
					if((prefix!=null) && (!prefix.trim().isEmpty())){
						this.setPrefix(prefix);
					}
				}
				if(nbPlcSize>INDEX_PLC_PORT) {
					String portString=splitPlc[INDEX_PLC_PORT];
					if((portString!=null) && (!portString.trim().isEmpty())){
						try {
							final int port=Integer.valueOf(portString);
							this.setPortNumber(port);
						}catch(Exception e) {}
					}
				}
			}
			
			if(tokenSize>INDEX_PLC_COMMENT) {
				String comment = tokens.get(INDEX_PLC_COMMENT);
				if((comment!=null) && (!comment.trim().isEmpty())){
					this.plcComment = comment;
				}
			}
		}
	}

	/**
	 * The entry joins the list before its fields are set, so an exception part way leaves it
	 * partly filled. Token 1 sets read-only and memento status when it names an address letter;
	 * other names such as DB make valueOf throw, which is caught and ignored.
	 */
	protected void manageVariables(List<String> tokens, DataType.DataPrecision dataPrecision) throws CafeException {
		boolean isMemento=false;
		
		VariableData variableData = new VariableData();
		this.variables.add(variableData);
		variableData.setName(tokens.get(INDEX_VARIABLE_NAME));

		String dataTypeString=null;
		if(tokens.size()>INDEX_MEMORY) {
			String memoryTypeString=tokens.get(INDEX_MEMORY);
			try{
				LocalAddressType addressType=LocalAddressType.valueOf(memoryTypeString);
				if(addressType!=null) {
					variableData.setReadOnly(addressType.isReadOnly());
					isMemento=(addressType==LocalAddressType.M);
					if(isMemento) {
						variableData.setMemoryArea(IPlcData.MemoryArea.MEMENTO);
						// Attaches the port only when one has been set to a non-negative value.
						if(this.getPortNumber()>=0)
							variableData.setAdditionnalInformation(IPlcData.PORTNUMBER_INFO, this.getPortNumber());
					}
				}
			}catch(Exception e) {
				
			}
		}
		if( tokens.size() > INDEX_DESCRIPTION ) {
			String description=tokens.get(INDEX_DESCRIPTION);
			variableData.setDescription(description);
		}
		if( tokens.size() > INDEX_DATA_TYPE ) {
			dataTypeString = tokens.get(INDEX_DATA_TYPE);
			final DataType dataType = DataType.parseValue(dataTypeString);
			variableData.setDataType(dataType);
		}

		if( tokens.size() > INDEX_ADDRESS ) {
			String addressString=tokens.get(INDEX_ADDRESS);
			// Any type prefix is removed before splitting on the dot into byte and bit. For 10.2:
			// addressBit is 10 times the BYTE size plus 2, bit position is 2, and the start
			// address is 10 times the BYTE size. A part that does not parse counts as 0.
			addressString=DataType.removeTypeFromAddress(addressString);
			
			final String[] split=addressString.split(REGEX_DOT);

			String octetAddress;
			int addressBit=0;
			int octetNumber;
			int bitPosition=0;
			String bitPositionString;
			if(split!=null && split.length>0) {
				octetAddress=split[0];
				
				
				try {
					octetNumber=Integer.parseInt(octetAddress.trim());
					addressBit = octetNumber* DataType.DataPrecision.BYTE.getSize();
				}catch(Exception oae) {
				}
				
				if(split.length>1) {
					bitPositionString=split[1];
					try {
						bitPosition=Integer.parseInt(bitPositionString.trim());
						addressBit += bitPosition;
						variableData.setBitPosition(bitPosition);
					}catch(Exception oae) {
					}
				}
				
				variableData.setStartAdressBit(addressBit-bitPosition);
				variableData.setAddressBit(addressBit);
			}
		}
		
		//Case of Siemens symbol variable
		else if(tokens.get(INDEX_MEMORY).length()==1) {
			String memareaString = tokens.get(INDEX_MEMORY);
			IPlcData.MemoryArea memoryArea = IPlcData.MemoryArea.parseValue(memareaString);
			variableData.setMemoryArea(memoryArea);
		}
		else if(tokens.get(INDEX_MEMORY).length()==2) {
			//Case of DB symbol variable
			String memareaString = tokens.get(INDEX_MEMORY).substring(0,1);
			IPlcData.MemoryArea memoryArea = IPlcData.MemoryArea.parseValue(memareaString);
			variableData.setMemoryArea(memoryArea);
		}else {
		//Otherwise the memory token holds the data type
			String dataTypeVatString = tokens.get(INDEX_MEMORY);
			DataType dataType = DataType.parseValue(dataTypeVatString);
			variableData.setDataType(dataType);
		}
		if(variableData.isBoolean() && isMemento) {
			//Boolean mementos are read only
			variableData.setReadOnly(true);
		}
	}
	
	/**
	 * Order matters: a DB second token wins, then a function kind, then a list name, then PLC01
	 * with M as second token, which would otherwise be read as a memento variable. Every other
	 * non-empty line becomes a variable, and blank lines give no tokens. Any exception is printed,
	 * logged with the current line and rethrown as PlcParserException; entries parsed so far
	 * remain.
	 */
	@Override
	public void loadFile(File file, DataType.DataPrecision dataPrecision, boolean analogOnEvenAddress) throws PlcParserException {
		String line=null;
		try (FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader br = new BufferedReader(isr)) {
			while ((line = br.readLine()) != null) {
				List<String> lineElements = readLine(line);
				String firstToken=(lineElements!=null && lineElements.size()>0 ? lineElements.get(0):null);
				String secondToken=(lineElements!=null && lineElements.size()>1 ? lineElements.get(1):null);

				if(firstToken!=null) {
					if ((secondToken != null)&&(secondToken.toUpperCase().equals(DB))) {
						this.manageDataBlocks(lineElements);
					} else if((secondToken != null)&&(secondToken.matches(REGEX_FUNCTION))) {
						this.manageFunctions(lineElements);
					} else if(firstToken.matches(REGEX_LIST)) {
						this.manageLists(lineElements);
					} else if((firstToken.toUpperCase().equals(PLC_INFO)) && ("M".equals(secondToken))) {
						this.managePLC(lineElements);
					} else {
						//Default case :
						this.manageVariables(lineElements,dataPrecision);
					}
					lineElements.clear();
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			String errorLine = (line != null ? " line "+line : "");
			String errorMessage="Error when loading " + this.getFileName() + errorLine + e.getMessage();
			LOGGER.severe(errorMessage);
			throw new PlcParserException(errorMessage, e);
		}

	}

}
