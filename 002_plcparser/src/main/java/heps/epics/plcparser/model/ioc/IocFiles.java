/*
 * Reads EPICS db files into a list of IRecord objects plus an IIocConfiguration, and writes the
 * IOC file set (db, one cmd file per protocol, Makefile, include dbd, deploy script) back out from
 * that model. Loading runs loadIoc, then loadIocFromDbFilePath, then convertVDCTToIOC, where
 * extractProtocol deduces the PLC protocol from DTYP and INP/OUT fields, then loadIocBootFile,
 * which reads protocol parameters back from the cmd files. Generation runs generateIoc, which
 * calls the five writers in a fixed order, all writing under the folder from getIocDirectoryPath.
 * The records list and iocConfiguration are the state both paths share. Progress and failures are
 * logged and also sent to the ioc item's listener as IocEvent types.
 */
package heps.epics.plcparser.model.ioc;

import com.cosylab.vdct.db.DBData;
import com.cosylab.vdct.db.DBFieldData;
import com.cosylab.vdct.db.DBRecordData;
import com.cosylab.vdct.db.DBResolver;

import heps.epics.ca.common.CafeUtil;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IFieldEnumeration;
import heps.epics.ca.interfaces.IIocItem;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.ca.interfaces.IocEvent.EventType;
import heps.epics.ca.ioc.FieldEnumeration.DTypField;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;
import heps.epics.ca.ioc.Record;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IIocConfiguration.TopType;
import heps.epics.plcparser.interfaces.IIocFiles;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.IProtocol;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.FileUtil;
import heps.epics.plcparser.model.Utils;
import heps.epics.plcparser.view.ApplicationUtil;
import heps.epics.plcparser.view.PlcParserTool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Loads an IOC model from EPICS db and cmd files, and generates the IOC files from the model */
public class IocFiles implements IIocFiles {

	/**
	 * Shared logger; the generation steps log success at INFO and failure at SEVERE here as well
	 * as notifying the ioc item.
	 */
	public static final Logger LOGGER = Logger.getLogger(IocFiles.class.getName());
	/**
	 * Prefix for generated names: with app name "skid" the db file is "iocSkid.db" and the include
	 * file "iocSkidInclude.dbd".
	 */
	public static final String IOC = "ioc";
	/**
	 * Charset used when reading cmd files back in retrieveConfigurationParameters.
	 */
	private static final Charset ENCODING = StandardCharsets.UTF_8;
	private static final String DB_FILE = "DB file ";
	private static final String CMD_FILE = "Cmd file ";
	private static final String DEPLOY_FILE = "Deploy script file ";
	private static final String MAKE_FILE = "Makefile ";
	private static final String INCLUDE_FILE = "Include file ";
	/**
	 * Prefix of the failure messages; protected, so it is also visible to subclasses and the
	 * package.
	 */
	protected static final String GENERATION_FAILED = "Generation failed EPICS ";
	private static final String GENERATION_SUCCEED = "Generation succeed EPICS ";
	/**
	 * Placeholder in the cmd file name, replaced by each protocol's text before a cmd file is
	 * written or read.
	 */
	private static final String PROTOCOL_NAME = "PROTOCOL";

	/**
	 * Configuration read by every path: directory, app name, protocol, PLC name, prefix and
	 * parameters. It is filled while loading and overwritten from the ioc item's configuration
	 * before generating.
	 */
	private IIocConfiguration iocConfiguration;
	/**
	 * Records shared by loading and generation: cleared and refilled by loadIocFromDbFilePath and
	 * by generateIoc, and written out by writeRecords in list order.
	 */
	List<IRecord> records = null;

	/**
	 * With no path nothing is loaded, so the object starts with an empty record list and a fresh
	 * configuration.
	 */
	public IocFiles() throws PlcParserException {
		this(null);
	}

	/**
	 * Loads records from the given db file without deducing the protocol.
	 */
	public IocFiles(String dbfilePath) throws PlcParserException {
		this(dbfilePath, false);
	}

	public IocFiles(String dbfilePath, boolean checkProtocol) throws PlcParserException {
		// Both fields are created before loading because loadIocFromDbFilePath clears records and
		// reads iocConfiguration.
		records = new ArrayList<>();
		iocConfiguration = new IocConfiguration();
		// With no ioc item and throwError false, a missing or unreadable file is only logged and
		// leaves the record list empty.
		loadIocFromDbFilePath(null, dbfilePath, checkProtocol, false);
	}

	@Override
	public List<IRecord> getRecords() {
		// Sorts the shared list in place, so the order used by later writes changes too.
		CafeUtil.sortRecords(records);
		return records;
	}

	@Override
	public IIocConfiguration getIocConfiguration() {
		return iocConfiguration;
	}

	@Override
	public void loadIoc(IPlcIoc iocItem, String fileDbPath, boolean checkProtocol, boolean throwError)
			throws PlcParserException {
		LOGGER.log(Level.INFO, "load Ioc from db file " + fileDbPath);
		String iocFolder = null;
		try {
			// Nothing is loaded unless the item carries a configuration; the item's parameters are
			// copied in first so that the directory and app name, which decide the db and cmd file
			// paths, are known.
			if (iocItem != null && iocItem.getIocConfiguration() != null) {
				IIocConfiguration iocConfigurationItem = iocItem.getIocConfiguration();
				iocConfiguration.updateParametersFromConfiguration(iocConfigurationItem);
				String iocDirectoryPath = iocConfigurationItem.getIocDirectoryPath();
				iocConfiguration.setIocDirectoryPath(iocDirectoryPath);
				// The db file path is given to the configuration only after the item's directory
				// is set.
				iocConfiguration.updateParametersFromDbFile(fileDbPath);
				iocFolder = getIocDirectoryPath();
				iocItem.notifyIocItemListener(iocItem, IocEvent.EventType.IOC_UPDATE_INFO, "Load Ioc from folder :" + iocFolder);
				// With no explicit path the default one is used, built from directory and app
				// name, e.g. ".../iocSkid.db" for app "skid".
				String dbFilePath = fileDbPath != null ? fileDbPath : getDbFilePath();
				// Records are loaded before the boot file because loading them can set the
				// protocol that loadIocBootFile needs to name and parse the cmd files.
				loadIocFromDbFilePath(iocItem, dbFilePath, checkProtocol, throwError);
				loadIocBootFile(iocItem, throwError);
				// Copies the loaded configuration back so the caller's item sees the protocol,
				// prefix and parameters found.
				iocConfigurationItem.updateParametersFromConfiguration(iocConfiguration);
			}
		}
		catch (PlcParserException e) {
			if (throwError) {
				throw e;
			}
		}
		catch (Exception e) {
			// Any other failure is reported as an error when throwError is set and as a warning
			// otherwise, and rethrown only in the first case.
			EventType eventType = throwError ? EventType.IOC_UPDATE_ERROR : EventType.IOC_UPDATE_WARNING;
			String errorMessage = "Cannot load Ioc from folder " + iocFolder + " : " + e.getMessage();
			LOGGER.log(Level.SEVERE, errorMessage, e);
			iocItem.notifyIocItemListener(iocItem, eventType, errorMessage);
			if (throwError) {
				throw new PlcParserException(errorMessage, e);
			}
		}
	}

	/**
	 * Builds records from one db file, then derives from them the prefix and endian type and, for
	 * an ioc item, fills its db record map. A null path does nothing at all and leaves records
	 * untouched.
	 */
	private void loadIocFromDbFilePath(IPlcIoc iocItem, String dbFilePath, boolean checkProtocol, boolean throwError)
			throws PlcParserException {
		if (dbFilePath != null) {
			// Problems are reported as errors when the caller wants failures thrown and as
			// warnings otherwise; this one choice is reused for every report below.
			EventType eventType = throwError ? EventType.IOC_UPDATE_ERROR : EventType.IOC_UPDATE_WARNING;
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_UPDATE_INFO, "Load Ioc records from db file :" + dbFilePath);
			}
			try {
				// Records from any earlier load are dropped, so the list holds only this file's
				// content.
				records.clear();
				DBData dbData = null;
				File dbFile = new File(dbFilePath);
				// A missing path and a directory are both reported as a file that does not exist.
				if (dbFile.exists() && dbFile.isFile()) {
					// Parse the db file
					dbData = DBResolver.resolveDB(dbData, dbFilePath);
					// A null parse result adds no records and is then reported below as an empty
					// file.
					if (dbData != null) {
						convertVDCTToIOC(iocItem, dbData, checkProtocol);
					}
				}
				else {
					String errorMessage = dbFilePath + " file does not exist !";
					if (iocItem != null) {
						iocItem.notifyIocItemListener(iocItem, eventType, errorMessage);
					}
					if (throwError) {
						throw new PlcParserException(errorMessage);
					}
				}
			}
			catch (Exception e) {
				// Any parse or conversion failure, including a protocol that cannot be deduced,
				// ends here; without throwError the method goes on with whatever records were
				// added before the failure.
				e.printStackTrace();
				String errorMessage = "Error when loading " + dbFilePath + " " + e.getMessage();
				LOGGER.severe(errorMessage);
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, eventType, errorMessage);
				}
				if (throwError) {
					throw new PlcParserException(errorMessage, e);
				}
			}

			// An empty result is only reported here. The later protocol and endian steps
			// still run on the empty list.
			if (records.isEmpty()) {
				String errorMessage = "No record found in " + dbFilePath;
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, eventType, errorMessage);
				}
				if (throwError) {
					throw new PlcParserException(errorMessage);
				}
			}
			// Read here, after convertVDCTToIOC may have set the protocol.
			boolean mixtProtocol = iocConfiguration.getPlcProtocol() != null && iocConfiguration.getPlcProtocol().isMixtProtocol();
			// A missing protocol is only reported when the caller asked for protocol checking;
			// without it a db file with no PLC device support is accepted.
			if (iocConfiguration.getPlcProtocol() == null && checkProtocol) {
				String errorMessage = "No protocol found in " + dbFilePath;
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, eventType, errorMessage);
				}
				if (throwError) {
					throw new PlcParserException(errorMessage);
				}
			}

			// find prefix
			List<String> recNameList = new ArrayList<>();
			for (IRecord rec : records) {
				recNameList.add(rec.getName());
			}
			// The prefix comes from all record names together; it is stored in the configuration
			// below only when there is at least one record.
			String recordPrefix = Utils.calculatePrefix(recNameList);

			if (iocItem != null) {
				if (recordPrefix != null && !recordPrefix.isEmpty()) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_UPDATE_INFO, "Record prefix found " + recordPrefix);

				}
			}
			if (records != null && !records.isEmpty()) {
				iocConfiguration.setIocPrefix(recordPrefix);
				String recName = null;
				IIocConfiguration.EndianType endianType = null;
				for (IRecord recData : records) {
					recName = recData.getName();
					// Only the first record whose data type maps to an endian type sets the endian
					// parameter; later records are not looked at for it, and nothing is set when
					// protocol checking is off.
					if (endianType == null && checkProtocol) {
						endianType = IIocConfiguration.EndianType.getEndianTypeForDataType(recData.getDataType());
						if (endianType != null) {
							// The last argument is true except when the protocol is mixed and that
							// first record is an output record.
							boolean readProto = !mixtProtocol || recData.isReadOnly();
							iocConfiguration.setParameterValue(IIocConfiguration.ENDIANTYPE_PARAM, endianType, readProto);
						}
					}
					// Stores the source path in each record's "File" field.
					recData.setFieldValue("File", dbFilePath, true);
					if (iocItem != null) {
						Map<String, IRecord> dbRecordMap = iocItem.getDbRecordMap();
						// On a duplicate name the record already in the item's map stays, so a
						// record from an earlier loaded db file is kept and this file's copy is
						// only warned about.
						if (!dbRecordMap.containsKey(recName)) {
							dbRecordMap.put(recName, recData);
						}
						else {
							String warningMessage = recName + IPlcIoc.RECORD_ALREADY_DEFINED + dbFilePath + " skip record";
							iocItem.notifyIocItemListener(this, EventType.IOC_UPDATE_WARNING, warningMessage);
						}
					}
				}
			}
		}
	}

	@Override
	public void generateIoc(IPlcIoc iocItem) throws PlcParserException {
		// With an item, records and configuration are replaced from it; with null, the files are
		// written from whatever the last load left.
		if (iocItem != null) {
			records.clear();
			Map<String, ISimpleRecord> recordMap = iocItem.getRecordMap();
			Collection<ISimpleRecord> values = recordMap.values();
			for (ISimpleRecord rec : values) {
				// Map entries that are only ISimpleRecord are left out of the db file.
				if (rec instanceof IRecord) {
					records.add((IRecord)rec);
				}
			}
			// Sorted so the db file lists records in CafeUtil's order rather than in the map's
			// iteration order.
			CafeUtil.sortRecords(records);
			for (IRecord record : records) {
				// Truncation is only warned about; the shortened DESC is what gets written.
				if (record.isDescriptionTruncated()) {
					Object description = record.getFieldValue("DESC");
					iocItem.notifyIocItemListener(this, EventType.IOC_GENERATE_WARNING, IPlcIoc.RECORD + record.getName() + " description is truncated to " + description);
				}
			}

			IIocConfiguration iocItemConfiguration = iocItem.getIocConfiguration();
			getIocConfiguration().updateParametersFromConfiguration(iocItemConfiguration);
		}
		// generateDbFile and generateCmdFile create the IOC folder when missing before the later
		// writers open files in it; the first writer that throws stops the rest.
		generateDbFile(iocItem);
		generateCmdFile(iocItem);
		generateMakeFile(iocItem);
		generateIncludeFile(iocItem);
		generateDeployIocScript(iocItem);
	}

	/**
	 * @return The Ioc Cmd file name created an loaded by Ioc
	 */
	private String getIocCmdFileName() {
		// Gives "IOC_PROTOCOL_CONFIGURATION.cmd"; PROTOCOL is replaced per protocol before use, so
		// a protocol whose text is "MODBUS" gives "IOC_MODBUS_CONFIGURATION.cmd".
		return "IOC_" + PROTOCOL_NAME + "_CONFIGURATION.cmd";
	}

	/**
	 * Generates the Deploy Ioc script to be excuted at the first time.
	 */
	private void generateDeployIocScript(IIocItem iocItem) throws PlcParserException {
		String scriptFilePath = getIocDirectoryPath() + File.separator + "deploy_ioc.sh";
		File shFile = new File(scriptFilePath);
		// The script is overwritten on each generation.
		try (FileWriter fileWriter = new FileWriter(shFile, false); BufferedWriter writer = new BufferedWriter(fileWriter);) {
			StringBuilder bash = new StringBuilder();
			TopType topType = getIocConfiguration().getTopType();
			// The top type name, lowercased, is the template passed to makeBaseApp.pl -t.
			String top = topType.toString().toLowerCase();
			String formatAppName = getFormatAppName();
			bash.append("#This script generates the App and the IOC files structure. You run it at the first time\n");
			bash.append("#This cript has to be excecuted in youe EPICS TOP folder\n");
			bash.append("\n#This instruction creates folders and files of the application part\n");
			// The application part uses the app name in lower case while the IOC part below uses
			// the formatted name, e.g. "SKID" gives "skid" and "Skid".
			bash.append("makeBaseApp.pl -t " + top + " " + getIocConfiguration().getIocAppName().toLowerCase());
			bash.append("\n");
			bash.append("\n#This instruction creates folders and files of the IOC part\n");
			bash.append("makeBaseApp.pl -i -t " + top + " " + formatAppName);
			bash.append("\n#After those instruction, you copy the files in iocBoot folders");
			writer.write(bash.toString());
			// Permissions are set only after the content has been written.
			shFile.setExecutable(true);
			shFile.setReadable(true);
			String succeedMessage = GENERATION_SUCCEED + DEPLOY_FILE + scriptFilePath;
			LOGGER.log(Level.INFO, succeedMessage);
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_INFO, succeedMessage);
			}
		}
		catch (Exception e) {
			// A write failure is logged, reported as a generation error and rethrown, which stops
			// generateIoc at this step.
			String errorMessage = GENERATION_FAILED + DEPLOY_FILE + scriptFilePath + " : " + e.getMessage();
			LOGGER.log(Level.SEVERE, errorMessage, e);
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_ERROR, errorMessage);
			}
			throw new PlcParserException(errorMessage, e);
		}
	}

	/**
	 * @return The Include file path
	 */
	@Override
	public String getIncludeFilePath() {
		StringBuilder sb = new StringBuilder();
		sb.append(getIocDirectoryPath());
		sb.append(File.separator);
		// For app "skid" this gives "iocSkidInclude.dbd" in the IOC folder.
		sb.append(IOC).append(getFormatAppName()).append("Include.dbd");
		return sb.toString();
	}

	/**
	 * Generates the Include file.
	 */
	private void generateIncludeFile(IIocItem iocItem) throws PlcParserException {
		String includeFilePath = getIncludeFilePath();
		File includeFile = new File(includeFilePath);
		String formatAppName = getFormatAppName();
		StringBuilder sb = new StringBuilder();
		try (FileWriter fileWriter = new FileWriter(includeFile, false); BufferedWriter writer = new BufferedWriter(fileWriter);) {
			// Only MODBUS gets the commented header block; every protocol gets the include lines
			// that follow.
			if (getIocConfiguration().getPlcProtocol() == PlcProtocol.MODBUS) {
				String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
				sb.append("# Sample Institute CTRL/GRP\n");
				sb.append("# Include this file in the folder /iocBoot/yourIoc/src\n");
				sb.append("# Generated ").append(date).append("\n");
				sb.append("#\n# This database definition file must include all support database\n");
				sb.append("# definition files needed by the IOC " + IOC + formatAppName + ". It will be expanded as \n");
				sb.append("# file " + IOC + formatAppName + ".dbd and installed in <top>/dbd.");
				sb.append("\n\n# EPICS BASE\n");
				sb.append("include \"base.dbd\" \n");
				sb.append("\n# IOC shell command to touch a file \n");
				sb.append("registrar(touchRegister)\n");
				sb.append("\n# Autosave support\n");
				sb.append("#include \"asSupport.dbd\"\n");
				sb.append("\n# Add here all the support database definition files needed by this IOC \n");
				sb.append("#include \"<support name>.dbd \" \n");
			}
			// asyn and its IP port driver are written for every protocol; each protocol then adds
			// its own dbd files from getProtocolInclude.
			sb.append("include \"asyn.dbd\"\n");
			sb.append("include \"drvAsynIPPort.dbd\"\n");
			PlcProtocol plcProtocol = getIocConfiguration().getPlcProtocol();
			String[] protocolInclude = plcProtocol.getProtocolInclude();
			for (String include : protocolInclude) {
				sb.append("include \"" + include + "\"\n");
			}
			writer.write(sb.toString());
			String succeedMessage = GENERATION_SUCCEED + INCLUDE_FILE + includeFilePath;
			LOGGER.log(Level.INFO, succeedMessage);
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_INFO, succeedMessage);
			}
		}
		catch (Exception e) {
			String errorMessage = GENERATION_FAILED + INCLUDE_FILE + includeFilePath + " : " + e.getMessage();
			LOGGER.log(Level.SEVERE, errorMessage, e);
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_ERROR, errorMessage);
			}
			throw new PlcParserException(errorMessage, e);
		}
	}

	/**
	 * Generates the Db file.
	 * @throws PlcParserException
	 */
	private void generateDbFile(IIocItem iocItem) throws PlcParserException {
		// The path is computed before the try so the failure message can name it.
		String dbPath = getDbFilePath();
		try {
			if (getIocConfiguration() != null) {
				File file = new File(getIocDirectoryPath());
				// Creates the whole folder chain before writing, as generateCmdFile also does, so
				// neither depends on the other running first.
				if (!file.exists()) {
					file.mkdirs();
				}
				generateDbFile(iocItem, dbPath);
			}

		}
		catch (PlcParserException e) {
			// Already reported where it was raised, so passed on unchanged.
			throw e;
		}
		catch (Exception e) {
			String messageError = GENERATION_FAILED + DB_FILE + dbPath;
			messageError += " " + e.getMessage();
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_ERROR, messageError);
			}
			throw new PlcParserException(messageError, e);
		}
	}

	/**
	 * Generates the Db file.
	 * @throws PlcParserException
	 */
	private void generateDbFile(IIocItem iocItem, String filePath) throws PlcParserException {
		if (filePath != null) {
			File dbFile = new File(filePath);
			// A backup of the existing file is made before it is overwritten; only a non-null
			// backup path is logged and reported.
			String backupFilePath = FileUtil.generateBackup(dbFile);
			if (backupFilePath != null) {
				String infoMessage = backupFilePath + " backup file is done";
				LOGGER.log(Level.INFO, infoMessage);
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_INFO, infoMessage);
				}
			}
			try (FileWriter fileWriter = new FileWriter(dbFile); FileReader fileReader = new FileReader(dbFile); BufferedWriter writer = new BufferedWriter(fileWriter);) {
				try (BufferedReader reader = new BufferedReader(fileReader)) {
					long nbLine = reader.lines().count();
					// For a file with no lines the DBDSTART marker and a title with the jar
					// version and time come first; the records and the closing DBDEND marker are
					// written in every case.
					if (nbLine == 0) {
						writer.write("#! DBDSTART");
						writer.newLine();

						String version = ApplicationUtil.getFileJarVersion(PlcParserTool.class);
						String date = " the " + ApplicationUtil.DATE_TIME_FORMAT.format(new Date());
						String title = "#! Generated by PlcParserTool " + version + date;
						writer.write(title);
					}
					// Each record starts with two line breaks, so a blank line separates the title
					// from the first record.
					writeRecords(iocItem, writer);
					writer.write("#! DBDEND");
					String succeedMessage = GENERATION_SUCCEED + DB_FILE + filePath;
					LOGGER.log(Level.INFO, succeedMessage);
					if (iocItem != null) {
						iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_INFO, succeedMessage);
					}
				}
			}
			catch (PlcParserException e) {
				throw e;
			}
			catch (Exception e) {
				e.printStackTrace();
				String errorMessage = GENERATION_FAILED + DB_FILE + filePath + " : " + e.getMessage();
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_ERROR, errorMessage);
				}
				LOGGER.log(Level.SEVERE, errorMessage, e);
				throw new PlcParserException(errorMessage, e);
			}
		}
	}

	/**
	 * @return The Cmd file path.
	 */
	@Override
	public String getCmdFilePath() {
		// The result still holds the PROTOCOL placeholder; callers replace it for each protocol.
		return getIocDirectoryPath() + File.separator + getIocCmdFileName();
	}

	/**
	 * Generates the Cmd file.
	 * @throws PlcParserException
	 */
	private void generateCmdFile(IIocItem iocItem) throws PlcParserException {
		String messageError = GENERATION_FAILED + "";
		String iocCmdFilePath = null;
		try {
			iocCmdFilePath = getCmdFilePath();
			File directory = new File(getIocDirectoryPath());
			if (!directory.exists()) {
				directory.mkdirs();
			}
			// Writes one cmd file, or two for a mixed protocol; its own failures arrive as
			// PlcParserException and are rethrown below.
			generateProtocolConfigurationFile(iocItem, iocCmdFilePath);
		}
		catch (PlcParserException e) {
			throw e;
		}
		catch (Exception e) {
			messageError = GENERATION_FAILED + CMD_FILE + iocCmdFilePath + " :";
			messageError += e.getMessage();
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_ERROR, messageError);
			}
			throw new PlcParserException(messageError, e);
		}
	}

	/**
	 * @return The Db file path
	 */
	@Override
	public String getDbFilePath() {
		String directoryPath = getIocDirectoryPath();
		// For app "skid" the name is "iocSkid.db"; the name is never null, so only the directory
		// decides whether a path is returned.
		String dbFileName = IOC + getFormatAppName() + ".db";
		boolean pathDefined = directoryPath != null && dbFileName != null;
		return pathDefined ? directoryPath + File.separator + dbFileName : null;
	}

	private String getIocDirectoryPath() {
		String directoryPath = iocConfiguration != null ? iocConfiguration.getIocDirectoryPath() : null;
		// All loaded and generated IOC files live in the IOC_FOLDER subfolder of the configured
		// directory.
		return directoryPath + File.separator + IOC_FOLDER;
	}

	@Override
	public String getMakeFilePath() {
		return getIocDirectoryPath() + File.separator + "Makefile";
	}

	/**
	 * Generates the Makefile to put in the folder iocBoot/yourIOC/src.
	 * @throws PlcParserException
	 */
	private void generateMakeFile(IPlcIoc iocItem) throws PlcParserException {
		String makeFilePath = getMakeFilePath();
		File iocSrcMakeFile = new File(makeFilePath);
		try (FileWriter fileWriter = new FileWriter(iocSrcMakeFile); BufferedWriter writer = new BufferedWriter(fileWriter);) {
			File parentFile = iocSrcMakeFile.getParentFile();
			// mkdir creates only the last folder level, not missing parents.
			if (parentFile != null && !parentFile.exists()) {
				parentFile.mkdir();
			}
			String formatAppName = getFormatAppName();
			String formatIocName = IOC + formatAppName;

			StringBuilder sb = new StringBuilder();
			sb.append("# Sample Institute CTRL/GRP \n");
			sb.append("# Makefile to place in the folder iocBoot/yourIOC/src\n#\n");
			String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
			sb.append("# Generated ").append(date).append("\n\n");
			sb.append("TOP=../../..\n");
			sb.append("include $(TOP)/configure/CONFIG \n");
			sb.append("\n#=======================================================\n");
			sb.append("# Build the expanded database definition file " + formatAppName + ".dbd\n");
			sb.append("# and install it in <top>/dbd\n");
			sb.append("# ioc").append(formatAppName).append(".dbd derives from ioc").append(formatAppName).append("Include.dbd\n");
			sb.append("DBD +=").append(" ").append(formatIocName).append(".dbd\n");

			sb.append("\n#=======================================================\n");
			sb.append("# Build the Linux IOC application " + formatAppName + "\n");
			sb.append("# and install it in <top>/bin/linux-x86_64\n");
			TopType topType = iocItem.getIocConfiguration().getTopType();
			// IFMIF tops get a single PROD_IOC_Linux line; other tops name the linux-x86_64 target
			// and select it through PROD_IOC_$(T_A), the architecture being built.
			if (topType == TopType.IFMIF) {
				sb.append("PROD_IOC_Linux = ").append(formatIocName).append("\n");
			}
			else {
				sb.append("PROD_IOC_linux-x86_64 = ").append(formatIocName).append("\n");
				sb.append("PROD_IOC=$(PROD_IOC_$(T_A))\n");
			}

			sb.append("\n# Sequencer libraries \n");
			sb.append(formatIocName).append("_LIBS += seq pv\n");
			sb.append("\n# Add here all the support libraries needed by this IOC\n");
			sb.append("#").append(formatAppName).append("_LIBS += <support library name>\n");
			sb.append("#").append(formatAppName).append("_LIBS += ...\n");
			String libsString = formatIocName + "_LIBS += ";
			// Each support library of the protocol becomes its own line, e.g. "iocSkid_LIBS +=
			// <lib>".
			String[] supportLibraries = iocItem.getIocConfiguration().getPlcProtocol().getSupportLibraries();
			for (String lib : supportLibraries) {
				sb.append(libsString).append(lib + "\n");
			}
			sb.append("\n# Autosave library\n");
			sb.append("# ").append(formatIocName).append("_LIBS += autosave\n");
			sb.append("\n# EPICS Base IOC libraries\n");
			sb.append(formatIocName).append("_LIBS += $(EPICS_BASE_IOC_LIBS)\n");
			sb.append("\n#").append(formatIocName).append("_registerRecordDeviceDriver.cpp derives from ").append(formatAppName).append(".dbd\n");
			sb.append(formatIocName).append("_SRCS += ").append(formatIocName).append("_registerRecordDeviceDriver.cpp\n");
			sb.append(formatIocName).append("_SRCS += ").append(formatIocName).append("Main.cpp\n");
			sb.append(formatIocName).append("_SRCS += ").append("touch.c\n");
			sb.append("\n").append("include $(TOP)/configure/RULES");
			writer.write(sb.toString());

			String succeedMessage = GENERATION_SUCCEED + MAKE_FILE + makeFilePath;
			LOGGER.log(Level.INFO, succeedMessage);
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_INFO, succeedMessage);
			}
		}
		catch (Exception e) {
			String errorMessage = GENERATION_FAILED + MAKE_FILE + makeFilePath + " : " + e.getMessage();
			LOGGER.log(Level.SEVERE, errorMessage, e);
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_ERROR, errorMessage);
			}
			throw new PlcParserException(errorMessage, e);
		}
	}

	/**
	 * Generates the Configuration file from Protocol Name.
	 * @throws PlcParserException
	 */
	private void generateProtocolConfigurationFile(IIocItem iocItem, String cmdFilePath) throws PlcParserException {
		if (getIocConfiguration() != null) {
			PlcProtocol plcProtocol = getIocConfiguration().getPlcProtocol();
			// A mixed protocol writes two cmd files, one named by its read protocol and one by its
			// write protocol; any other protocol writes one, and a null protocol writes none.
			if (plcProtocol != null && plcProtocol.isMixtProtocol()) {
				IProtocol readProtocol = plcProtocol.getReadProtocol();
				generateProtocolConfigurationFile(iocItem, cmdFilePath, readProtocol);
				IProtocol writeProtocol = plcProtocol.getWriteProtocol();
				generateProtocolConfigurationFile(iocItem, cmdFilePath, writeProtocol);
			}
			else {
				generateProtocolConfigurationFile(iocItem, cmdFilePath, plcProtocol);
			}

		}
	}

	/**
	 * Writes the cmd file of one protocol, the protocol name replacing the placeholder in the file path.
	 * @param cmdFilePath the cmd file path with the protocol placeholder
	 * @param plcProtocol the protocol to configure
	 * @throws PlcParserException 
	 */
	private void generateProtocolConfigurationFile(IIocItem iocItem, String cmdFilePath, IProtocol plcProtocol) throws PlcParserException {
		if (plcProtocol != null) {
			// "PROTOCOL" has no regular expression metacharacters, so replaceFirst matches it
			// literally.
			String protoCmdFilePath = cmdFilePath.replaceFirst(PROTOCOL_NAME, plcProtocol.toString());
			File cmdFile = new File(protoCmdFilePath);
			// Same backup step as for the db file: an existing cmd file is copied before being
			// overwritten.
			String backupFilePath = FileUtil.generateBackup(cmdFile);
			if (backupFilePath != null) {
				String infoMessage = backupFilePath + " backup file is done";
				LOGGER.log(Level.INFO, infoMessage);
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_INFO, infoMessage);
				}
			}
			// Get commonly used formatted Date
			String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
			try (FileWriter fileWriter = new FileWriter(protoCmdFilePath); BufferedWriter bufwriter = new BufferedWriter(fileWriter);) {
				bufwriter.write("# Protocol configuration generated by PLCParserTool version " + ApplicationUtil.getFileJarVersion(getClass()) + " the " + date);
				bufwriter.newLine();
				bufwriter.append("#=======================================================\n");
				// The body comes entirely from the protocol, given the current configuration; a
				// null or empty body leaves only the header and the two separator lines.
				String protocolConfiguration = plcProtocol.getProtocolConfiguration(getIocConfiguration());
				if (protocolConfiguration != null && !protocolConfiguration.isEmpty()) {
					bufwriter.write(protocolConfiguration);
					bufwriter.newLine();
				}
				bufwriter.append("#=======================================================\n");
				String succeedMessage = GENERATION_SUCCEED + CMD_FILE + protoCmdFilePath;
				LOGGER.log(Level.INFO, succeedMessage);
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_INFO, succeedMessage);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				String errorMessage = GENERATION_FAILED + CMD_FILE + protoCmdFilePath + " : " + e.getMessage();
				LOGGER.log(Level.SEVERE, errorMessage, e);
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_ERROR, errorMessage);
				}
				throw new PlcParserException(errorMessage, e);
			}
		}
	}

	/**
	 * Load the Cmd file
	 * @throws PlcParserException
	 */
	private void loadIocBootFile(IPlcIoc iocItem, boolean throwError) throws PlcParserException {
		// This protocol was set while the db file was loaded, and may still be null.
		PlcProtocol plcProtocol = getIocConfiguration().getPlcProtocol();
		// Update Ioc configuration
		IIocConfiguration iocConfigItem = iocItem.getIocConfiguration();
		if (iocConfigItem != null) {
			// The item's configuration receives the protocol and parameters before the cmd files
			// are parsed with that item.
			iocConfigItem.setPlcProtocol(plcProtocol);
			iocConfigItem.updateParametersFromConfiguration(getIocConfiguration());
		}
		if (plcProtocol != null) {
			String[] configurationKeywords = plcProtocol.getConfigurationKeyword();
			// Protocols with no configuration keywords have nothing to read back, so their cmd
			// files are not opened.
			if (configurationKeywords != null && configurationKeywords.length > 0) {
				String fileName = getCmdFilePath();
				if (plcProtocol.isMixtProtocol()) {
					IProtocol readProtocol = plcProtocol.getReadProtocol();
					retrieveConfigurationParameters(iocItem, fileName, readProtocol, throwError);
					IProtocol writeProtocol = plcProtocol.getWriteProtocol();
					retrieveConfigurationParameters(iocItem, fileName, writeProtocol, throwError);
				}
				else {
					retrieveConfigurationParameters(iocItem, fileName, plcProtocol, throwError);
				}
			}
		}
	}

	/**
	 * Reads the protocol parameters from the cmd file of the given protocol.
	 * @param iocItem the ioc to update
	 * @param cmdFilePath the cmd file path with the protocol placeholder
	 * @param plcProtocol the protocol whose cmd file is read
	 */
	private void retrieveConfigurationParameters(IPlcIoc iocItem, String cmdFilePath, IProtocol plcProtocol, boolean throwError) {
		// Same name as generateProtocolConfigurationFile writes, so a generated cmd file is read
		// back from where it was written.
		String protoCmdFilePath = cmdFilePath.replaceFirst(PROTOCOL_NAME, plcProtocol.toString());
		Path path = Paths.get(protoCmdFilePath);
		String infoMessage = "Load " + CMD_FILE + protoCmdFilePath;
		LOGGER.log(Level.INFO, infoMessage);
		String[] configurationKeywords = plcProtocol.getConfigurationKeyword();
		if (configurationKeywords != null && configurationKeywords.length > 0) {
			IIocConfiguration iocConfigItem = iocItem.getIocConfiguration();
			if (iocItem != null) {
				iocItem.notifyIocItemListener(iocItem, EventType.IOC_UPDATE_INFO, infoMessage);
			}
			try (BufferedReader reader = Files.newBufferedReader(path, ENCODING)) {
				String line = null;
				String foundKeyWord = null;
				// Each line holding one of the keywords is handed to the protocol with that
				// keyword; other lines are ignored.
				while ((line = reader.readLine()) != null) {
					foundKeyWord = foundKeyWord(line, configurationKeywords);
					if (foundKeyWord != null) {
						// With throwError false the protocol is told the parameters come from the
						// PLC file.
						boolean loadFromPLCFile = !throwError;
						plcProtocol.retrieveProtocolParameter(iocItem, line, foundKeyWord, loadFromPLCFile);
						// Update Ioc configuration
						getIocConfiguration().updateParametersFromConfiguration(iocConfigItem);
						if (iocItem != null) {
							String debugMessage = plcProtocol.toString() + " retrieve parameters from line " + line;
							iocItem.notifyIocItemListener(iocItem, EventType.IOC_UPDATE_DEBUG, debugMessage);
						}
					}
				}
			}
			catch (Exception e) {
				String errorMessage = CMD_FILE + protoCmdFilePath + " : " + e.getMessage();
				errorMessage = "Cannot load " + errorMessage;
				LOGGER.log(Level.WARNING, errorMessage);
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_UPDATE_WARNING, errorMessage);
				}
			}
		}
	}

	/**
	 * @param readLine the line to search
	 * @param configurationKeywords the keywords to look for
	 * @return the keyword found in the line, or null
	 */
	private String foundKeyWord(String readLine, String[] configurationKeywords) {
		return Utils.foundKeyWord(readLine, configurationKeywords);
	}

	private String getFormatAppName() {
		String appName = getIocConfiguration().getIocAppName() != null ? getIocConfiguration().getIocAppName() : "";
		// First letter upper case and the rest lower case, e.g. "skidAPP" gives "Skidapp".
		return appName.substring(0, 1).toUpperCase() + appName.substring(1).toLowerCase();
	}

	// Dirty implementation get whole name without extension
	protected static String getAppName(File dbFile) {
		// For example, "skid.db" gives "skid".
		String appName = dbFile != null ? dbFile.getName().replaceAll("\\.db$", "") : null;
		// For a backup file name the backup prefix and the one character after it are dropped,
		// then everything up to and including the first BACKUP_SEP, leaving the name of the file
		// that was backed up.
		if (appName != null && appName.startsWith(FileUtil.BACKUP_PREFIX)) {
			appName = appName.substring(FileUtil.BACKUP_PREFIX.length() + 1);
			int indexOf = appName.indexOf(FileUtil.BACKUP_SEP);
			appName = appName.substring(indexOf + FileUtil.BACKUP_SEP.length());
		}
		return appName;
	}

	/**
	 * Converts the records read from the db file into IOC records.
	 * @param dbData the parsed db file
	 * @param checkProtocol whether the protocol is deduced from the records
	 * @throws PlcParserException 
	 */
	@SuppressWarnings("deprecation")
	private void convertVDCTToIOC(IPlcIoc iocItem, DBData dbData, boolean checkProtocol) throws PlcParserException {
		// Turns each parsed record into a Record in file order, setting its fields, data type or
		// PLC name on the way, and appends it to records.
		if (iocConfiguration != null && dbData != null) {
			Vector<DBRecordData> recordsVDCT = dbData.getRecordsV();
			PlcProtocol protocol = null;
			if (checkProtocol) {
				protocol = extractProtocol(iocItem, recordsVDCT);
			}
			// Without checking, records are always converted; with checking, extractProtocol has
			// either returned a protocol or thrown, apart from an empty record list.
			if (protocol != null || !checkProtocol) {
				if (recordsVDCT != null) {
					int index = 0;
					Map<String, Object> fieldMap = null;
					RecordType recordType = null;
					String recordTypeString = null;
					String plcName = null;
					String addressValue = null;
					String plcNameTmp = null;
					IProtocol tmpProto = null;
					DataType addressDataType = null;
					for (DBRecordData recordDataVDCT : recordsVDCT) {
						fieldMap = new HashMap<>();
						// Fields go through a map, so a field repeated within one record keeps its
						// last value.
						List<DBFieldData> fieldsVDCT = new ArrayList<>(recordDataVDCT.getFieldsV());
						for (DBFieldData fieldDataVDCT : fieldsVDCT) {
							fieldMap.put(fieldDataVDCT.getName(), fieldDataVDCT.getValue());
						}
						recordTypeString = recordDataVDCT.getRecord_type();
						// INP wins over OUT when both are present; the chosen field, or null, is
						// passed to RecordType.parseStringValue with the record type text.
						String addressField = fieldMap.containsKey("INP") ? "INP" : null;
						addressField = addressField == null && fieldMap.containsKey("OUT") ? "OUT" : addressField;
						recordType = RecordType.parseStringValue(recordTypeString, addressField);
						// The index is the record's position in the db file, starting at 0.
						IRecord recordDataIOC = new Record(index, recordDataVDCT.getName(), recordType);
						Set<Entry<String, Object>> entrySet = fieldMap.entrySet();
						for (Entry<String, Object> entry : entrySet) {
							recordDataIOC.setFieldValue(entry.getKey(), entry.getValue());
						}

						addressValue = recordDataIOC.getAddress().toString();
						if (!checkProtocol) {
							// Without protocol checking the data type is read from the address
							// text; with it, no data type is set here.
							addressDataType = DataType.extractTypeFromAddress(addressValue);
							recordDataIOC.setDataType(addressDataType);
						}
						if (checkProtocol) {
							// extract plc Name from address
							boolean readProtocol = recordDataIOC.isReadOnly() || !protocol.isMixtProtocol();
							// Only the first record that yields a PLC name sets it; once the
							// configuration holds a non-empty name, later addresses are not parsed
							// for it.
							plcNameTmp = iocConfiguration.getPlcName();
							if (plcNameTmp == null || plcNameTmp.isEmpty()) {
								// For a mixed protocol, input records are parsed with the read
								// protocol and output records with the write protocol.
								tmpProto = !protocol.isMixtProtocol() ? protocol : readProtocol ? protocol.getReadProtocol() : protocol.getWriteProtocol();
								plcName = tmpProto.getPlcNameFromAdress(addressValue);
								if (plcName != null) {
									iocConfiguration.setPlcName(plcName);
									if (iocItem != null) {
										iocItem.notifyIocItemListener(iocItem, EventType.IOC_UPDATE_INFO, "PLC Name found from EPICS DB file  " + plcName);
									}
								}
							}
						}
						String infoMessage = "Record load from EPICS DB file " + recordDataIOC.getName();
						if (iocItem != null) {
							iocItem.notifyIocItemListener(iocItem, EventType.RECORD_ADD, infoMessage);
						}
						records.add(recordDataIOC);
						index++;
					}
				}
			}
		}
	}

	/**
	 * Deduces the PLC protocol from the DTYP of the input and output records.
	 * @param iocItem the ioc to notify
	 * @param recordsVDCT the records read from the db file
	 * @throws PlcParserException when no protocol can be deduced
	 */
	@SuppressWarnings("deprecation")
	private PlcProtocol extractProtocol(IPlcIoc iocItem, List<DBRecordData> recordsVDCT) throws PlcParserException {
		PlcProtocol protocoltmp = null;
		if (iocConfiguration != null && recordsVDCT != null && !recordsVDCT.isEmpty()) {
			PlcProtocol protocolread = null;
			PlcProtocol protocolwrite = null;
			String fieldName = null;
			Boolean readOnly = null;
			for (DBRecordData recordDataVDCT : recordsVDCT) {
				Vector<DBFieldData> fieldsVDCT = recordDataVDCT.getFieldsV();
				// Reset for every record, so each record is judged on its own fields.
				protocoltmp = null;
				fieldName = null;
				readOnly = null;
				for (DBFieldData fieldDataVDCT : fieldsVDCT) {
					fieldName = fieldDataVDCT.getName();
					switch (fieldName.toUpperCase()) {
						case "DTYP":
							String dtypString = fieldDataVDCT.getValue();
							DTypField dTyp = DTypField.parseValue(dtypString);
							// A device support the model does not know gives no protocol.
							protocoltmp = dTyp != null ? Utils.getProtocolForDtyp(dTyp) : null;
							break;
						case "INP":
							readOnly = true;
							break;
						case "OUT":
							readOnly = false;
							break;
					}
					// Once a record has both a DTYP mapped to a protocol and an INP or OUT field,
					// in either order, the protocol is kept as read (INP) or write (OUT) and its
					// remaining fields are skipped; e.g. OUT with a MODBUS DTYP sets
					// protocolwrite.
					if (readOnly != null && protocoltmp != null) {
						if (readOnly) {
							protocolread = protocoltmp;
						}
						else {
							protocolwrite = protocoltmp;
						}
						break;
					}
				}
				// The record scan stops once both a read and a write protocol are known. Only
				// S7PLC reading with MODBUS writing is merged into the combined protocol. Any
				// other pair keeps the protocol of the last PLC record scanned.
				if (protocolread != null && protocolwrite != null) {
					// Example: an INP record with S7PLC and an OUT record with MODBUS give
					// S7PLC_READ_MODBUS_WRITE, set in the configuration even when it already held
					// a protocol.
					if (protocolread == PlcProtocol.S7PLC && protocolwrite == PlcProtocol.MODBUS) {
						protocoltmp = PlcProtocol.S7PLC_READ_MODBUS_WRITE;
						iocConfiguration.setPlcProtocol(protocoltmp);
					}
					break;
				}
			}
			// A last record without a PLC device support (a soft record) leaves the protocol found
			// on the records before it.
			if (protocoltmp == null) {
				protocoltmp = protocolwrite != null ? protocolwrite : protocolread;
			}
			// A protocol already in the configuration is kept; the deduced one only fills an empty
			// slot.
			if (iocConfiguration.getPlcProtocol() == null && protocoltmp != null) {
				iocConfiguration.setPlcProtocol(protocoltmp);
			}
			protocoltmp = iocConfiguration.getPlcProtocol();
			// For a non-empty list, having no protocol from either the configuration or the
			// records is an error.
			if (protocoltmp == null) {
				String errorMessage = "Plc Protocol cannot be deduced from db file";
				LOGGER.log(Level.SEVERE, errorMessage);
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_UPDATE_ERROR, errorMessage);
				}
				throw new PlcParserException(errorMessage);
			}
			return protocoltmp;
		}
		// Reached only with no configuration or an empty record list.
		return protocoltmp;
	}

	/**
	 * write each record line by line
	 * 
	 * @param bw
	 *            a BufferedWriter:
	 * @throws PlcParserException
	 */
	private void writeRecords(IIocItem iocItem, BufferedWriter bw) throws PlcParserException {
		// Each record is written as record(TYPE, "NAME"){ then one field(NAME, "value") line per
		// field, then }, e.g. record(ai, "X"){ field(DESC, "d") }. Values are written as given.
		if (records != null) {
			String recordName = null;
			try {
				String recordType = null;
				Object value = null;
				Set<String> fields = null;
				for (IRecord recordData : records) {
					bw.newLine();
					bw.newLine();
					recordType = recordData.getRecordType().toString();
					recordName = recordData.getName();
					bw.write("record(" + recordType + ", ");
					bw.write("\"" + recordName + "\"){");
					fields = recordData.getFieldKeys();
					if (fields != null) {
						for (String fieldName : fields) {
							value = recordData.getFieldValue(fieldName);
							// Fields that IFieldEnumeration marks as specific, and null or blank
							// values, are left out.
							if (!isSpecificField(fieldName)) {
								if (value != null && !value.toString().trim().isEmpty()) {
									bw.newLine();
									bw.write(" field(" + fieldName + ", ");
									bw.write("\"" + value + "\")");
								}
							}
						}
					}
					bw.newLine();
					bw.write("}");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// The message names the record being written when the failure occurred.
				String errorMessage = GENERATION_FAILED + DB_FILE + "writeRecords " + recordName + " : " + e.getMessage();
				if (iocItem != null) {
					iocItem.notifyIocItemListener(iocItem, EventType.IOC_GENERATE_ERROR, errorMessage);
				}
				LOGGER.log(Level.SEVERE, errorMessage, e);
				throw new PlcParserException(errorMessage, e);
			}
		}
	}

	private boolean isSpecificField(String fieldName) {
		return IFieldEnumeration.isSpecificField(fieldName);
	}

	/**
	 * Prints each record of the db file given as first argument, or of a default path, then the
	 * protocol and PLC name. The one-argument constructor leaves protocol checking off, so neither
	 * is deduced from the records.
	 */
	public static void main(String[] args) {
		String defaultFileName = "D:\\EPICS\\SKID\\SKID\\skidApp\\db\\skid.db";
		String fileName = args != null && args.length > 0 ? args[0] : defaultFileName;
		try {
			IocFiles iocFile = new IocFiles(fileName);
			List<IRecord> recordList = iocFile.getRecords();
			for (IRecord rec : recordList) {
				System.out.println("Record Name =" + rec.getName());
				System.out.println("Record Type Object =" + rec.getRecordType());
				System.out.println("Record Data Type =" + rec.getDataType());
				Set<String> fields = rec.getFieldKeys();
				for (String fieldName : fields) {
					System.out.println(fieldName + " = " + rec.getFieldValue(fieldName));
				}
			}
			System.out.println("iocFile.protocol = " + iocFile.getIocConfiguration().getPlcProtocol());
			System.out.println("iocFile.plcnameread = " + iocFile.getIocConfiguration().getPlcName());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
