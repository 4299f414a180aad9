/*
 * Builds and edits the record set of an EPICS IOC, either from a list of PLC files through the
 * configured PlcProtocol or by reading records back from an existing db file. The PLC-file
 * constructor first fills the IocConfiguration with the directory, application name, PLC name and
 * prefix. It then runs updateIoc, which reloads any existing db records into dbRecordMap and lets
 * the protocol create records into the inherited recordMap. The directory constructor instead
 * loads a db file, copies its records into recordMap and pairs each record with its read
 * counterpart. Later edits such as rename by prefix, field add or remove, timeout change and
 * record add or remove act on recordMap and on the cached analog and binary name lists, and each
 * one reports to the listener.
 */
package heps.epics.plcparser.model.ioc;

import heps.epics.ca.common.CafeUtil;
import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IIocItemListener;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent.EventType;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;
import heps.epics.ca.ioc.Record;
import heps.epics.plcparser.interfaces.IIocConfiguration;
import heps.epics.plcparser.interfaces.IIocFiles;
import heps.epics.plcparser.interfaces.IPlcFile;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.IProtocol;
import heps.epics.plcparser.interfaces.PlcParserException;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages the EPICS IOC elements built from a list of PLC files or loaded from a db file.<br>
 * Modification is allowed by using setters and getters
 * @see IocConfiguration
 */
public class IocItem extends heps.epics.ca.ioc.IocItem implements IPlcIoc  {

    /**
     * Base name for records made by addRecord(boolean); when IocConfiguration has a prefix, the
     * prefix goes in front of it.
     */
    private static final String NEW_RECORD = "New_Record";
    private static final String PLC_FILE_LIST_ERROR_MESSAGE = "Error the list of IPlcFile is emtpy , please create with PlcParserApi.createPlcFile";
    /**
     * Records read back from an existing db file, keyed by record name; kept apart from the
     * inherited recordMap, which holds the records the item works on.
     */
    private Map<String, IRecord> dbRecordMap = null;
    /**
     * PLC files from the last updateIoc run, keyed by IPlcFile.getFileName(); cleared and refilled
     * on every run.
     */
    private Map<String, IPlcFile> plcFileMap = null;
    protected IIocConfiguration config = null;
    /**
     * Set only through the constructors; the directory constructor always passes false.
     */
    private boolean  generateInputRecord = false;
    /**
     * Passed to IocFiles.loadIoc on every db load; when false, loadIocFromDirectoryPath also
     * derives missing data types from record addresses.
     */
    private boolean  checkProtocol = true;
    
    
    /**
     * Base constructor used by the other two; it makes empty maps and a fresh IocConfiguration, so
     * config is never null right after construction.
     */
    protected IocItem(IIocItemListener iocListener, boolean generateInput) {
        super(iocListener);
        this.dbRecordMap = new HashMap<String, IRecord>();
        this.plcFileMap = new HashMap<String, IPlcFile>();
        this.config = new IocConfiguration();
        this.generateInputRecord = generateInput;
    }
    
    /**
     * Builds the IOC from PLC files; any failure is reported to the listener as IOC_UPDATE_ERROR
     * before it propagates.
     */
    protected IocItem(PlcProtocol protocol,boolean generateInput, List<IPlcFile> plcFileList, IIocItemListener iocListener ,boolean  generatedReadRecord)throws PlcParserException{
        this(iocListener,generateInput);
        try{
            // The protocol must be set first, because updateIoc reads config.getPlcProtocol() and
            // calls createRecords on it without a null check.
            config.setPlcProtocol(protocol);
            // Must run before updateIoc: updateIoc throws CONFIG_ERROR_MESSAGE unless the IOC
            // directory path has been filled, and updateIocPath is what fills it from the file
            // list.
            this.updateConfigurationInfos(plcFileList);
            this.updateIoc(plcFileList,generatedReadRecord);
        }catch(PlcParserException e){
            notifyIocItemListener(this, EventType.IOC_UPDATE_ERROR, e.getMessage());
            throw e;
        }catch(Exception e){
            e.printStackTrace();
            notifyIocItemListener(this, EventType.IOC_UPDATE_ERROR, e.getMessage());
            throw new PlcParserException(e.getMessage());
        }
    }
    
    /**
     * Builds the IOC from an existing directory or db file; no PLC files are involved, so
     * input-record generation is off.
     */
    protected IocItem(String iocDirectoryPath, String dbFilePath,boolean checkProtocol,IIocItemListener iocListener)throws PlcParserException {
       this(iocListener, false);
       // Set before loading because loadDbRecordMapFromDbFile hands the flag to IocFiles.loadIoc,
       // and the linking loop in loadIocFromDirectoryPath reads it too.
       setCheckProtocol(checkProtocol);
       loadIocFromDirectoryPath(iocDirectoryPath, dbFilePath);
    }
    
    
    /**
     * Update plc name defined in list of plcfiles<br>
     * The first found value is taken as a final value<br>
     * Use {@link IPlcFile#isPLCNameExist()} to verify if plc name exist on plcfile<br>
     * @param plcFileList  list of plc file
     * @throws PlcParserException if no configuration is defined
     * @see #updateConfigurationInfos(List)
     * @see IIocConfiguration#setPlcName(String)
     */
    private void updatePlcName(final List<IPlcFile> plcFileList)throws PlcParserException{
        // With no configuration there is nowhere to store the name, so the method throws
        // CONFIG_ERROR_MESSAGE instead of returning silently.
        if (config != null) {
            boolean tmpPlcExist;
            // A PLC name already in the configuration is kept; the file list is only searched when
            // none is set.
            boolean plcExist = config.getPlcName() != null;
            String plcName;
            // Example: files [A without a name, B named "PLC1", C named "PLC2"] give "PLC1",
            // because the loop stops at the first file whose isPLCNameExist() is true.
            if (!plcExist && plcFileList != null && !plcFileList.isEmpty()) {
                for (IPlcFile plcFile : plcFileList) {
                    tmpPlcExist = plcFile.isPLCNameExist();
                    plcName = tmpPlcExist ? plcFile.getPLCName() : null;
                    if (tmpPlcExist && !plcExist) {
                        config.setPlcName(plcName);
                        break;
                    }
                }
            }
        } else {
            throw new PlcParserException(
                    CONFIG_ERROR_MESSAGE);
        }
    }
    
    /**
     * Update prefix defined in plc file.<br>
     * Try to calculate prefix define in list of plcfiles<br>
     *<br>
     * Use {@link IPlcFile#isPrefixExist()} to verify if the Prefix exist on plcfile<br>
     * If one plc file has no prefix the IOC Prefix is empty, otherwise
     * the IOC Prefix will be the common string shared by all plc files prefix
     * @param plcFileList list of plc file
     * @see #updateConfigurationInfos(List)
     * @see IIocConfiguration#setIocPrefix(String)
     */
    private void updatePrefix(final List<IPlcFile> plcFileList) {
        // A null or empty list leaves the configured prefix untouched; otherwise the prefix is
        // always overwritten, possibly with "".
        if (plcFileList != null && !plcFileList.isEmpty()) {
            final List<String> prefixList = new ArrayList<String>();
            String currentPrefix = null;
            String prefix = "";
            for (IPlcFile plcFile : plcFileList) {
                currentPrefix = plcFile.getPrefix();
                // A single file without a prefix forces the IOC prefix to "" and drops the
                // prefixes already collected, whatever position that file has in the list.
                if (!plcFile.isPrefixExist()) {
                    prefix = "";
                    prefixList.clear();
                    break;
                } else if (!prefixList.contains(currentPrefix)) {
                    prefixList.add(currentPrefix);
                }
            }
            // Only two or more distinct prefixes are passed to Utils.calculatePrefix to find their
            // shared part.
            if (!prefixList.isEmpty()) {
                prefix = prefixList.size() == 1 ? prefixList.get(0) : Utils.calculatePrefix(prefixList);
            }
            config.setIocPrefix(prefix);
        }
    }
    
    /**
     * Update ioc and plc configuration information<br>
     * it will call various sub methods to extract information 
     * <ol>
     * <li>iocPath
     * <li>iocAppName
     * <li>plcName
     * <li>prefix
     * </ol>
     * @param plcFileList
     * @throws PlcParserException
     */
    private void updateConfigurationInfos(final List<IPlcFile> plcFileList)throws PlcParserException{
        // The order matters: updateAppName searches the IOC directory for a .db file, so the
        // directory path has to be found first.
        updateIocPath(plcFileList);
        updateAppName(plcFileList);
        // Once the application name is known, the PLC name and the prefix are taken from the first
        // files that define them.
        updatePlcName(plcFileList);
        updatePrefix(plcFileList);
    }
    
    
    
    
    /**
     * load new ioc configuration from the specific list of PLC file<br>
     * clear previous records and DB configuration map {@link #dbRecordMap},
     * reload the existing DB records and remove their generated fields {@link IRecord#removeGeneratedFields()},
     * then create the records with the configured protocol
     * @param plcFileList the list of plc file to generate EPICS application
     * @param generatedReadRecord passed to the protocol when creating records
     * @throws PlcParserException if the ioc directory or the plc file list is missing
     */
    private void updateIoc(final List<IPlcFile> plcFileList, final boolean generatedReadRecord)throws PlcParserException{
        // The directory path is required because loadDbRecordMap looks for the db file under it.
        final String directoryPath = (config != null) ?  config.getIocDirectoryPath() :   null;
        if(config!=null && directoryPath!=null && !directoryPath.isEmpty()){
            if(plcFileList!=null &&!plcFileList.isEmpty()){
                notifyIocItemListener(config, EventType.IOC_UPDATE_INFO, "Update Configuration ");
                // Every earlier state is dropped before the rebuild: the file map, the inherited
                // records and the db records.
                this.plcFileMap.clear();
                this.clearRecords();
                this.dbRecordMap.clear();
                notifyIocItemListener(this, EventType.RECORD_DELETE, "Clear records map");
                try{
                    // Reloads the records of the current db file under the IOC folder, if one is
                    // present, with throwError false.
                    this.loadDbRecordMap();
                    Collection<IRecord> values = dbRecordMap.values();
                    // Generated fields are stripped from the reloaded db records so that only the
                    // fields present in the file remain; the protocol can then regenerate the
                    // others.
                    for (IRecord rec : values) {
                    	rec.removeGeneratedFields(); //remove generated fields from the db records
					}
                }catch (Exception e) {
                    notifyIocItemListener(this, EventType.IOC_UPDATE_INFO, "No ioc files found");
                }
                notifyIocItemListener(this, EventType.RECORD_DELETE, "Remove Record ");
                final PlcProtocol plcprotocol = config.getPlcProtocol();
                notifyIocItemListener(config, EventType.IOC_UPDATE_INFO, "Update Configuration protocol " + plcprotocol.toString());
                
                String plcName =config.getPlcName();
                String appName =config.getIocAppName();
                // Fills a PLC name or app name that is still empty from the first valid file that
                // supplies one. Each file, valid or not, is stored in plcFileMap.
                for (IPlcFile plcFile : plcFileList) {
                    if(plcFile.isValid()) {
                        // An empty string counts as missing, so a name of "" is replaced as well.
                        if(plcName ==null || plcName.isEmpty()){
                            plcName =  plcFile.getPLCName();
                            config.setPlcName(plcName);
                            notifyIocItemListener(config, EventType.IOC_UPDATE_INFO, "Update Configuration PLC name "+plcName);
                        }
                        if(appName ==null || appName.isEmpty()){
                            appName = plcFile.getAppName();
                            config.setIocAppName(appName);
                            notifyIocItemListener(this, EventType.IOC_UPDATE_INFO, "Update Configuration ioc app name "+appName);
                        }
                    }
                     plcFileMap.put(plcFile.getFileName(), plcFile);
                }
                // The protocol receives the whole list, invalid files included, and this item as
                // the target for the records it creates.
                plcprotocol.createRecords(plcFileList,this,generatedReadRecord);
            }else{
                // A configured directory with no PLC files is rejected, and nothing is cleared in
                // that case.
                throw  new PlcParserException(PLC_FILE_LIST_ERROR_MESSAGE);
            }
        }else{
            throw new PlcParserException(CONFIG_ERROR_MESSAGE);
        }
    }
    
    /**
     * try to extract iocPath information based on {@link IPlcFile#getFileName()}<br>
     * the parent directory of the first existing plc file is taken
     * @param plcFileList
     * @throws PlcParserException
     */
    private void updateIocPath(final List<IPlcFile> plcFileList)throws PlcParserException{
        // Only fills the path when the configuration has none; a path that is already set is never
        // replaced.
        if(plcFileList!=null&&!plcFileList.isEmpty()){
            final String iocPath = (config != null) ?  config.getIocDirectoryPath() :   null;
            if(iocPath ==null||iocPath.isEmpty()){
                String fileName = null;
                File file = null;
                File parentFile = null;
                for (IPlcFile plcFile : plcFileList) {
                    fileName = plcFile.getFileName();
                    file = new File(fileName);
                    // Names that point to no file on disk are skipped. If none exists the path
                    // stays empty, and updateIoc later throws CONFIG_ERROR_MESSAGE.
                    if(file.exists() && file.isFile()){
                        // A relative name such as "plc/a.xls" is resolved against the working
                        // directory first, so the stored path is always absolute.
                        parentFile = file.getAbsoluteFile().getParentFile();
                        config.setIocDirectoryPath(parentFile.getAbsolutePath());
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * the first .db file found on the ioc directory is taken as ioc Name.
     * <br>
     * otherwise take first app name found on list of valid plc files<br>
     * if no app name is found an exception will be raised<br>
     * @param plcFileList  list of plc file
     * @throws PlcParserException
     */
    private void updateAppName(final List<IPlcFile> plcFileList)throws PlcParserException{
        //THE first .db file found on the ioc directory is taken as a IocName
        String appName = (config != null) ? config.getIocAppName() : null;
        // An app name already in the configuration is kept, and the method then only checks that
        // it is not empty.
        if(appName ==null || appName.isEmpty()){
            final String directoryPath = (config != null) ?  config.getIocDirectoryPath() :   null;
            // The directory is searched for a .db file before the PLC files are asked, so a db
            // file that is already there takes priority over the titles in the files.
            if(directoryPath !=null){  // open ioc directory and search .db file 
                File file = new File(directoryPath);
                if(file.exists() && file.isDirectory()){
                    String[] list = file.list();
                    if(list!=null && list.length > 0){
                        File subfile = null;
                        
                        for (String child : list) {
                            subfile = new File(file, child); 
                            // The suffix check ignores case, but the name keeps its case:
                            // "MyIoc.DB" gives the app name "MyIoc". The order File.list returns
                            // is not specified, so with several .db files any of them may win.
                            if(subfile.isFile() && child.toLowerCase().endsWith(".db")){
                                appName = child.substring(0, child.length()-".db".length());
                                if(config !=null){
                                    config.setIocAppName(appName);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // Collects one line for each valid file that has no title, so the final exception lists
        // every file that has to be fixed.
        StringBuilder titleFormatMessage = new StringBuilder();
        if((appName == null || appName.isEmpty()) && plcFileList!=null &&!plcFileList.isEmpty()){ //The first app name found in the valid plc files is taken
            for (IPlcFile plcFile : plcFileList) {
                if(plcFile.isValid()) {
                    appName = plcFile.getAppName();
                    if(appName == null || appName.isEmpty()){
                        // getExportFile() is called only for valid files that have no app name;
                        // its title format is added to the message.
                        String titleFormat = plcFile.getExportFile().getTitleFormat();
                        titleFormatMessage.append(" Missing title in " +plcFile.getFileName()+ " "+titleFormat+"\n");
                    }else{
                        if(config != null){
                            config.setIocAppName(appName);
                        }
                        break;
                    }
                }
            }
        }
        
        // Reached with no name when neither a .db file nor a valid titled PLC file supplied one,
        // and also when the list is null or empty.
        if((appName ==null || appName.isEmpty())){
            throw new PlcParserException("Ioc Name is not found in plcFile\n"+titleFormatMessage.toString());
        }
    }
    
    

    @Override
    public IIocConfiguration getIocConfiguration() {
        return config;
    }

    /**
     * Writes the IOC files through a new IocFiles; with a null configuration it does nothing.
     */
    @Override
    public void generateIocFiles()throws PlcParserException {
        try{
            if (config != null){
                IocFiles iocFiles = new IocFiles();
                iocFiles.generateIoc(this);
            }
        }catch (Exception e) {
            e.printStackTrace();
            String messageError = IocFiles.GENERATION_FAILED;
            messageError+= " " +e.getMessage();
            notifyIocItemListener(this, EventType.IOC_GENERATE_ERROR,messageError);
            throw new PlcParserException(messageError, e);
        }
    }

    /**
     * Loads records from disk into recordMap, links each record to its read counterpart, and
     * returns the configured app name.
     */
    @Override
    public String loadIocFromDirectoryPath(String directoryPath, final String dbFilePath) throws PlcParserException{
        // Records are cleared first. If both paths are null nothing is loaded, and the linking
        // loop below then works on whatever getRecordMap() returns.
        clearRecords();
        // Either path is enough: with only a db file path, that path is loaded as it stands.
        if(directoryPath!=null||dbFilePath!=null){
            // throwError is true here, unlike the reload in updateIoc, so a failing load reaches
            // the caller.
            loadDbRecordMapFromDbFile(directoryPath,dbFilePath,true);
            // An empty load is reported to the listener, not thrown, and the method goes on.
            if(dbRecordMap==null || dbRecordMap.isEmpty()){
                notifyIocItemListener(this, EventType.IOC_GENERATE_ERROR,"directory or db file does not exist !");
            }else{
                // Each db record is given this item as its owner and put into recordMap under its
                // own name, so a name that was already there is replaced.
                Collection<IRecord> values = dbRecordMap.values();
                for (IRecord recData : values) {
                    recData.setIocItem(this);
                    recordMap.put(recData.getName(), recData);
                    notifyIocItemListener(this,EventType.RECORD_ADD,"Add Record "+recData.getName() + " Type " + recData.getRecordType() +" adress "+recData.getAddress());
                }
            }
        }
        //add and make link between record and generated R  record
        //dbRecordMap empty if no db found
        final Map<String, ISimpleRecord> plcRecordMap = getRecordMap();
        Set<Entry<String, ISimpleRecord>> entrySet = plcRecordMap.entrySet();
        
        String recordName = null;
        ISimpleRecord rRecord = null;
        ISimpleRecord cRecord = null;
        String addressValue =null;
        DataType dataType =null;
        for (Entry<String, ISimpleRecord> entry : entrySet) {
            recordName = entry.getKey();
            cRecord = entry.getValue();
            // Pairs record X with the record named X plus IProtocol.READ_EXTENSION_NAME. Names
            // that already end with that extension are only the targets of a lookup, never the
            // start of one.
            if(!recordName.endsWith(IProtocol.READ_EXTENSION_NAME)){
                rRecord = plcRecordMap.get(recordName+IProtocol.READ_EXTENSION_NAME);
                // They are linked only when both are IRecord and agree on isBoolean(); a binary
                // record never links to an analog read record. The link is set in both directions.
                if(rRecord!=null&&rRecord.isBoolean() == cRecord.isBoolean() && rRecord instanceof IRecord && cRecord instanceof IRecord){
                    ((IRecord)rRecord).setLinkedRecord((IRecord)cRecord);
                	((IRecord)cRecord).setGeneratedRecord((IRecord)rRecord);
                }
            }
            
            /*Try to extract datatype*/
            dataType = cRecord.getDataType();
            // Only when the protocol check is off and the record has no data type: the type is
            // then derived from the address text through DataType.extractTypeFromAddress.
            if(!checkProtocol && dataType ==null&& cRecord instanceof IRecord && ((IRecord)cRecord).getAddress() != null){
            	addressValue = ((IRecord)cRecord).getAddress().toString();
            	dataType = DataType.extractTypeFromAddress(addressValue);
            	((IRecord)cRecord).setDataType(dataType);
            }
        }
        // The app name is whatever the configuration holds; this method never sets it, so it can
        // be null.
        return (getIocConfiguration() != null) ? getIocConfiguration().getIocAppName() :null;
    }
    
    
    /**
     * Loads the records of a db file into {@link #dbRecordMap}.<br>
     * Without db file path, the first .db file of the iocFiles folder is used
     */
    private void loadDbRecordMapFromDbFile(String directoryPath, final String dbFilePath, final boolean throwError)throws PlcParserException{
    	// Work on copies of the parameters: the IOC folder and the db file name may be filled in
    	// below.
    	String iocPath = directoryPath;
    	String _dbFilePath = dbFilePath;
    	// With a directory but no db file, the IOC folder is added to the directory unless the
    	// path already ends with it, and the first .db file found there is used.
    	if(_dbFilePath ==null && directoryPath != null){
			if(!directoryPath.endsWith(IIocFiles.IOC_FOLDER)){
				iocPath = directoryPath+File.separator+IIocFiles.IOC_FOLDER;
			}
			
			if(_dbFilePath ==null || _dbFilePath.isEmpty()){
				File iocDirectory = new File(iocPath);
		        File[] list = iocDirectory.listFiles();
                if(list!=null&& list.length>0){
                    for (File dbFile : list) {
                        if(dbFile.isFile()&&dbFile.getName().toLowerCase().endsWith(".db")){
                            // Only the bare file name is kept; it is joined to iocPath at the call
                            // below.
                            _dbFilePath = dbFile.getName();
                            break;
                        }
                    }
                }
            }
		}
		// Example: directory "/d" and db file "x.db" load "/d" + separator + "x.db" with no IOC
		// folder added; directory null and db file "/e/x.db" load "/e/x.db" as given.
		if(iocPath!=null||_dbFilePath!=null){
			// Cleared just before the load, so after a load that throws the map is left empty
			// rather than stale.
			dbRecordMap.clear();
			final IIocFiles existingDbFile = new IocFiles();
			existingDbFile.loadIoc(this,iocPath!=null?iocPath+File.separator+_dbFilePath:_dbFilePath,checkProtocol,throwError);
			final List<IRecord> records = existingDbFile.getRecords();
			// Records with the same name collapse to the last one returned by getRecords().
			for (IRecord rec : records) {
				dbRecordMap.put(rec.getName(), rec);
			}
		}
    }
    
    /**
     * Reads config without a null check; updateIoc, its caller, has already checked that config
     * and its directory path are set.
     */
    private void loadDbRecordMap()throws PlcParserException{
    	loadDbRecordMapFromDbFile(config.getIocDirectoryPath(),null,false);
    }

    /**
     * Builds the cached binaryRecordList once, from every IRecord whose isBoolean() is true,
     * sorted by CafeUtil.sortRecords. The cache is rebuilt only when the list is empty.
     */
    @Override
    public List<String> getBinaryRecord() {
        if(binaryRecordList.isEmpty()){
            final Map<String, ISimpleRecord> plcRecordMap = getRecordMap();
            Set<Entry<String, ISimpleRecord>> entrySet = plcRecordMap.entrySet();
            ISimpleRecord value = null;
            List<IRecord> recordList = new ArrayList<IRecord>();
            for (Entry<String, ISimpleRecord> entry : entrySet) {
                value = entry.getValue();
                if(value.isBoolean() && value instanceof IRecord){
                    recordList.add((IRecord)value);
                }
            }
            CafeUtil.sortRecords(recordList);
            for (IRecord record : recordList) {
                binaryRecordList.add(record.getName());
            }
        }
        // Returns a new list, so callers can change it without touching the cache; removeRecord,
        // updatePrefix and addRecord keep the cache itself current.
        List<String> binaryList = new ArrayList<String>();
        binaryList.addAll(binaryRecordList);
        return binaryList;
    }

    /**
     * Same as getBinaryRecord, but for the IRecord entries whose isBoolean() is false.
     */
    @Override
    public List<String> getAnalogRecord() {
        if(analogRecordList.isEmpty()){
            final Map<String, ISimpleRecord> plcRecordMap = getRecordMap();
            Set<Entry<String, ISimpleRecord>> entrySet = plcRecordMap.entrySet();
            ISimpleRecord value = null;
            List<IRecord> recordList = new ArrayList<IRecord>();
            for (Entry<String, ISimpleRecord> entry : entrySet) {
                value = entry.getValue();
                if(!value.isBoolean() && value instanceof IRecord){
                    recordList.add((IRecord)value);
                }
            }
            CafeUtil.sortRecords(recordList);
            for (IRecord record : recordList) {
                analogRecordList.add(record.getName());
            }
        }
        List<String> analogList = new ArrayList<String>();
        analogList.addAll(analogRecordList);
        return analogList;
    }

    /**
     * The new record's index is recordMap.size() at the time of the call. A name already present
     * is replaced in recordMap, and the size used as the index does not grow.
     */
    @Override
    public IRecord addRecord(final String name, final RecordType recordType, final DataType dataType, final Map<String, Object> fields ) {
        final IRecord newRecord = new Record(recordMap.size(), name, recordType, dataType, this);
        // Fields are copied one by one through setFieldValue; a null or empty map leaves the
        // record with only what the Record constructor sets.
        if (fields != null && !fields.isEmpty()) {
            Set<Entry<String, Object>> entrySet = fields.entrySet();
            for (Entry<String, Object> entry : entrySet) {
                newRecord.setFieldValue(entry.getKey(),entry.getValue());
            }
        }
        recordMap.put(name, newRecord);
        return newRecord;
    }

    /**
     * Adds a blank record of type bi (binary) or ai (analog), marked as generated. It does nothing
     * unless a configuration with a protocol exists.
     */
    @Override
    public void addRecord(boolean isBinary) {
        final RecordType rectype = isBinary ? RecordType.bi :RecordType.ai;
        if(getIocConfiguration() !=null){
            final PlcProtocol plcProtocol = getIocConfiguration().getPlcProtocol();
            if(plcProtocol !=null){
                // Example: prefix "P:" gives "P:New_Record"; if that is taken the loop tries
                // "P:New_Record_1", then "P:New_Record_2", until a free name is found.
                String recordBaseName = getIocConfiguration().getIocPrefix()!=null? getIocConfiguration().getIocPrefix()+NEW_RECORD:NEW_RECORD;
                String recordName = recordBaseName;
                int index = 0;
                
                while(recordMap.containsKey(recordName)){
                    index+=  1;
                    if(index >0){
                        recordName = recordBaseName +"_"+index;
                    }
                }
                final Map<String, Object> fields = new HashMap<String, Object>();
                // The name is also added to the cached list, so getBinaryRecord or getAnalogRecord
                // shows it without a rebuild.
                List<String> recNameList = isBinary ? binaryRecordList :analogRecordList ;
                recNameList.add(recordName);
                IRecord newRecord = addRecord(recordName, rectype, DataType.NONE, fields);
                ((Record)newRecord).setGenerated(true);
                notifyIocItemListener(this,EventType.RECORD_ADD,ADD+newRecord.getRecordType()+" record "+newRecord.getName() + " adress "+newRecord.getAddress());
            }
        }
    }

    /**
     * Each name is removed from recordMap, dbRecordMap and both cached lists. Unknown names are
     * skipped, and the listener gets one event for the whole list.
     */
    @Override
    public void removeRecord( final List<String> nameList) {
        if(nameList!=null && !nameList.isEmpty()){
            for (String name : nameList) {
                if(recordMap.containsKey(name)){
                    recordMap.remove(name); 
                }
                
                if(dbRecordMap.containsKey(name)){
                    dbRecordMap.remove(name); 
                }
                if(analogRecordList.contains(name)){
                    analogRecordList.remove(name);
                }
                if(binaryRecordList.contains(name)){
                    binaryRecordList.remove(name);
                }
            }
            notifyIocItemListener(this,EventType.RECORD_DELETE,"Remove record(s) "+nameList.toString());
        }
    }
 
    /**
     * Every IRecord gets the field with an empty string as its value, which may overwrite a value
     * that was already set.
     */
    @Override
    public void addField(final String fieldName) {
        final Map<String, ISimpleRecord> plcRecordMap = getRecordMap();
        final Collection<ISimpleRecord> values = plcRecordMap.values();
        for (ISimpleRecord record : values) {
            if(record instanceof IRecord){
                ((IRecord)record).setFieldValue(fieldName,"");
            }
        }
        notifyIocItemListener(this,EventType.RECORD_FIELD_ADD,"Add Field "+fieldName);
    }

    @Override
    public void removeField(final String fieldName) {
        final Map<String, ISimpleRecord> plcRecordMap = getRecordMap();
        final Collection<ISimpleRecord> values = plcRecordMap.values();
        for (ISimpleRecord record : values) {
            if(record instanceof IRecord){
                ((IRecord)record).removeField(fieldName);
            }
        }
        notifyIocItemListener(this,EventType.RECORD_FIELD_REMOVE,"Remove Field "+fieldName);
    }

    /**
     * Renames records from the old configured prefix to newPrefix. Nothing happens if either
     * prefix is null, and this method does not update the prefix stored in config.
     */
    @Override
    public void updatePrefix( final String newPrefix) {
        final String oldPrefix = config.getIocPrefix();
        if(oldPrefix !=null && newPrefix!=null){
            final Map<String, ISimpleRecord> plcRecordMap = getRecordMap();
            final Collection<ISimpleRecord> values = plcRecordMap.values();
            String recname = null;
            String newName = null;
            List<String> oldKeyToRemove = new ArrayList<String>();
            List<ISimpleRecord> newRecordToAdd = new ArrayList<ISimpleRecord>();
            
            for (ISimpleRecord rec : values) {
                recname = rec.getName();
                if(rec instanceof IRecord){
                    // Example: old "A:", new "B:": "A:T1" becomes "B:T1" and "B:T2" is left alone.
                    // With a blank newPrefix every IRecord is renamed, so "A:T1" becomes "T1".
                    if(!recname.startsWith(newPrefix) ||newPrefix.trim().isEmpty()){ // update record name only if not starts with new prefix or ioc new prefix is empty !
                        newRecordToAdd.add(rec);
                        oldKeyToRemove.add(recname);
                        // The first occurrence of oldPrefix is replaced, anywhere in the name.
                        newName =  recname.replaceFirst(Pattern.quote(oldPrefix), Matcher.quoteReplacement(newPrefix));
                        ((IRecord)rec).setName(newName);
                        // The cached analog or binary list entry is renamed in place, so its
                        // sorted position is kept.
                        if(analogRecordList.contains(recname)){
                            int indexOf = analogRecordList.indexOf(recname);
                            analogRecordList.set(indexOf, newName);
                        }else if(binaryRecordList.contains(recname)){
                            int indexOf = binaryRecordList.indexOf(recname);
                            binaryRecordList.set(indexOf, newName);
                        }
                    }
                }
            }
            
            // Every old key is removed before any new one is put. If a record takes a name that
            // another renamed record used to have, that entry is not removed afterwards.
            for (String oldKey : oldKeyToRemove) {
               recordMap.remove(oldKey); 
            }
            
            for (ISimpleRecord rec : newRecordToAdd) {
                recordMap.put(rec.getName(), rec);
            }
            // The event is sent only when at least one record was renamed.
            if(!oldKeyToRemove.isEmpty()){
            	notifyIocItemListener(config,EventType.RECORD_NAME_PREFIX_UPDATE,"Prefix change : "+newPrefix);
            }
        }
    }

    /**
     * Passes every IRecord to the protocol's updateTimeout; equal timeouts do nothing.
     */
    @Override
    public void updateTimeout(int oldTimeout,int newTimeout) {
        if(newTimeout !=oldTimeout){
            final Map<String, ISimpleRecord> plcRecordMap = getRecordMap();
            final Collection<ISimpleRecord> values = plcRecordMap.values();
            
            List<IRecord> recordList = new ArrayList<IRecord>();
            for (ISimpleRecord rec : values) {
                if(rec instanceof IRecord){
                    recordList.add((IRecord)rec);
                }
            }
            final PlcProtocol plcProtocol = config.getPlcProtocol();
            plcProtocol.updateTimeout(recordList,oldTimeout, newTimeout);
            notifyIocItemListener(config, EventType.IOC_UPDATE_INFO, "Time out change : "+newTimeout);
        }
    }

    /**
     * Returns the field itself, not a copy, so changes by the caller change this item's db
     * records.
     */
    @Override
    public Map<String, IRecord> getDbRecordMap() {
        return dbRecordMap;
    }

    /**
     * Asks the protocol to reapply the configuration, then clears the inherited recordChanged.
     * Further calls do nothing until a new change is recorded.
     */
    @Override
    public void updateDataType() {
        if(!recordChanged.isEmpty()){
            PlcProtocol plcProtocol = getIocConfiguration().getPlcProtocol();
            plcProtocol.updateConfiguration(this);
            recordChanged.clear();
        }
    }

    /**
     * Indicates whether input records are automatically generated or not
     * @return true if input records are generated
     */
    @Override
    public boolean isGenerateInputRecord() {
        // Fixed at construction: the PLC-file constructor passes its generateInput argument, and
        // the directory constructor passes false.
        return generateInputRecord;
    }
 
    /**
     * Sets whether the protocol is checked when loading db files;
     * when off, missing data types are extracted from the record addresses
     * @param checkProtocol
     */
    @Override
    public void setCheckProtocol(boolean checkProtocol) {
        // Affects only later loads; records already loaded keep the data types they were given.
        this.checkProtocol = checkProtocol;
    }
    
    /**
     * Indicates whether the protocol is checked when loading db files
     * @return true if the protocol is checked
     */
    @Override
    public boolean isCheckProtocol() {
        return checkProtocol;
    }

}
