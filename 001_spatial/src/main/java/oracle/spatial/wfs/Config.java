/*
 * Holds WFS service settings per data source. Static setters fix the directory, file name and
 * extension parts. Each getter asks getServiceConfiguration for the WFSService of the data source
 * DBUtil names at that moment, and that WFSService is loaded and cached on first use. A WFSService
 * reads two capabilities templates and an XML configuration file, whose paths join the working
 * directory, config path, base name, data source name and extension, and it attaches a rotating
 * log handler to the shared oracle.spatial.wfs logger. Paths must be set before the first getter
 * call, because loaded values stay cached until reloadServiceConfiguration; the save methods and
 * restoreBackup write the per-data-source files.
 */
package oracle.spatial.wfs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.wcs.util.Util;
import oracle.spatial.wfs.db.DBUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Config {

    private final static Logger logger = Logger.getLogger(Config.class.getName());
    /**
     * One loaded WFSService per data source name; entries are added on first lookup and never
     * removed here, and reloads update the cached object in place.
     */
    private static ConcurrentMap<String, WFSService> serviceConfigurationMap = new ConcurrentHashMap<String, WFSService>();

    /**
     * Prefix of every file path, joined directly with configFilePath or logDirectory, which begin
     * with a separator, so a prefix ctx gives ctx/WEB-INF/conf/.
     */
    private static String workingDirectory;
    private static String configFilePath = File.separator + "WEB-INF" + File.separator + "conf" + File.separator;
    private static String logDirectory = File.separator + "WEB-INF" + File.separator + "log" + File.separator;
    /**
     * Base name and extension are kept apart so a data source name can go between them: WFSConfig,
     * data source ds1 and .xml give WFSConfigds1.xml.
     */
    private static String fileName = "WFSConfig";
    private static String fileExtension = ".xml";
    private static String capabilitiesFileName = "capabilitiesTemplate";

    public static String getContextPath() {
        return workingDirectory;
    }

    public static void setContextPath(String path) {
        workingDirectory = path;
    }

    public static void setFileName(String name) {
        // Splits at the first dot: WFSConfig.xml gives base WFSConfig and extension .xml, a.b.xml
        // gives a and .b.xml; without a dot the previous extension is kept.
        int index = name.indexOf('.');
        if (index != -1) {
            fileName = name.substring(0, index);
            fileExtension = name.substring(index);
        } else {
            fileName = name;
        }
    }

    public static void setCapabilitiesFileName(String name) {
        capabilitiesFileName = name;
    }

    public static String getConfigFilePath() {
        return configFilePath;
    }

    public static void setConfigFilePath(String path) {
        configFilePath = path;
    }

    public static void setLogDirectory(String dir) {
        logDirectory = dir;
    }

    public static void reloadServiceConfiguration() {
        // Re-reads the files into the current data source's cached service, creating it first if
        // absent; settings missing from the file keep their earlier values.
        getServiceConfiguration().loadConfiguration();
    }

    public static void loadConfiguration() {
        // Closes and removes every handler on the package logger; level ALL then leaves filtering
        // to each handler's own level, and parent handlers are bypassed so output goes only to
        // handlers that WFSService adds.
        Logger mainLogger = Logger.getLogger("oracle.spatial.wfs");
        for (Handler h : mainLogger.getHandlers()) {
            h.close();
            mainLogger.removeHandler(h);
        }
        mainLogger.setLevel(Level.ALL);
        mainLogger.setUseParentHandlers(false);
    }

    private static WFSService getServiceConfiguration() {
        // On a miss, a new service is fully loaded before it is put in the map, so an exception
        // from loadConfiguration leaves nothing cached and the next call tries again.
        String dataSource = DBUtil.getDataSourceName();
        WFSService sc = serviceConfigurationMap.get(dataSource);
        if(sc == null) {
            sc = new Config.WFSService(dataSource);
            sc.loadConfiguration();
            serviceConfigurationMap.put(dataSource, sc);
        }
        return sc;
    }

    /**
     * Settings of one data source; its fields are assigned by loadConfiguration and, for
     * updateSequence, by saveCapabilitiesTempalte, and are read through Config's static getters.
     */
    private static class WFSService {
        /**
         * Reference instant in seconds, parsed in the JVM's default time zone; updateSequence is a
         * file modification time in seconds minus this value.
         */
        private static final long REFTIME = Timestamp.valueOf("2011-01-01 00:00:00").getTime() / 1000;
        private String dataSource;

        private String protocol,
                host,
                port,
                contextRoot,
                serviceName;
        private String[] logPath;
        private FileHandler fh;
        private String capabilitiesTempalte1_0_0,
                capabilitiesTempalte1_1_0;
        private long updateSequence;
        /**
         * Defaults used when the configuration file has no wfs_query_timeout or wfs_lock_expiry
         * element.
         */
        private int queryTimeout=10, lockExpiry=4;
        private String xsdLocURL = "", ex_xsd_loc_url = "", GML3_XSD_loc_url = "";
        private boolean GML_consider_axis_sequence_ordering = false;

        public WFSService(String dataSource) {
            this.dataSource = dataSource;
        }

        public void loadConfiguration() {

            try {
                // A per-data-source copy such as capabilitiesTemplate1.0.0ds1.xml is made from the
                // shared capabilitiesTemplate1.0.0.xml the first time and read from then on, so a
                // template saved for one data source leaves the others alone.
                File capfile = new File(workingDirectory + configFilePath + capabilitiesFileName + "1.0.0" + dataSource + fileExtension);
                if (!capfile.exists()) {
                    Files.copy(new File(workingDirectory + configFilePath + capabilitiesFileName + "1.0.0" + fileExtension).toPath(), capfile.toPath());
                    capfile.setWritable(true);
                }
                capabilitiesTempalte1_0_0 = getFileContent(capfile.getAbsolutePath()).toString();
                capabilitiesTempalte1_0_0 = DataValidator.sanitizeXML(capabilitiesTempalte1_0_0);

                capfile = new File(workingDirectory + configFilePath + capabilitiesFileName + "1.1.0" + dataSource + fileExtension);
                if (!capfile.exists()) {
                    Files.copy(new File(workingDirectory + configFilePath + capabilitiesFileName + "1.1.0" + fileExtension).toPath(), capfile.toPath());
                    capfile.setWritable(true);
                }
                capabilitiesTempalte1_1_0 = getFileContent(capfile.getAbsolutePath()).toString();
                capabilitiesTempalte1_1_0 = DataValidator.sanitizeXML(capabilitiesTempalte1_1_0);
                // capfile now refers to the 1.1.0 file, so only its modification time sets
                // updateSequence; a file written 3600 seconds after the reference instant gives
                // 3600.
                updateSequence = Files.readAttributes(capfile.toPath(), BasicFileAttributes.class).lastModifiedTime().to(TimeUnit.SECONDS) - REFTIME;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "error loading capabilities templates", ex);
            }
            String fName = workingDirectory + configFilePath + fileName + dataSource + fileExtension;
            // restoreBackup throws IllegalStateException, not IOException, when no backup exists;
            // that exception leaves this method, so getServiceConfiguration caches nothing.
            if (!(new File(fName)).exists()) {
                try {
                    restoreBackup();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "config file error", ex);
                }
            }
            try {
                // From here on, any exception stops the reading and is logged at the end, so every
                // later setting keeps its previous or default value.
                FileInputStream fis = new FileInputStream(fName);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // the configuration file can be uploaded, so external entities are not resolved
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document doc = builder.parse(fis);
                XPath xpath = XPathFactory.newInstance().newXPath();
                try {
                    // Each element child of proxy sets one field. An empty element such as <port/>
                    // sets it to null, and any other element sets the trimmed text. Unknown tags
                    // and comment nodes fall through the switch. Without a proxy element the
                    // fields keep their earlier values.
                    Node serverOptsNode = (Node) xpath.compile("/WFSConfig/proxy").evaluate(doc, XPathConstants.NODE);
                    if (serverOptsNode != null) {
                        NodeList serverOpts = serverOptsNode.getChildNodes();
                        for(int i = 0; i< serverOpts.getLength(); i++) {
                            Node protocolNode = serverOpts.item(i);
                            if(protocolNode.getNodeType() == Node.TEXT_NODE) {
                                continue;
                            }
                            String tag = protocolNode.getNodeName();
                            Node valueNode = protocolNode.getFirstChild();
                            String value = protocolNode.getTextContent().trim();
                            switch(tag) {
                                case "protocol": protocol = valueNode == null ? null : value; break;
                                case "host": host = valueNode == null ? null : value; break;
                                case "port": port = valueNode == null ? null : value; break;
                                case "contextRoot": contextRoot = valueNode == null ? null : value; break;
                                case "serviceName": serviceName = valueNode == null ? null : value; break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "error parsing wfs proxy configuration", ex);
                }
                // a configFile hands logging to LogManager: no handler is made here, the settings below are
                // still read
                logging: {
                    // Defaults are 10 MiB per file, 10 files and level INFO; size_limit is given
                    // in MiB, so 5 becomes 5 * 1024 * 1024 = 5242880 bytes.
                    Node loggingNode = (Node) xpath.compile("/WFSConfig/logging").evaluate(doc, XPathConstants.NODE);
                    int limit = 10 * 1024 * 1024;
                    int count = 10;
                    Level level = Level.INFO;
                    if (loggingNode != null) {
                        // Children are read in document order and configFile ends the loop at
                        // once, so entries after it are not read.
                        Node child = loggingNode.getFirstChild();
                        while (child != null) {
                            if (child.getNodeType() == Node.TEXT_NODE) {
                                child = child.getNextSibling();
                                continue;
                            }
                            String name = child.getNodeName();
                            if ("level".equals(name)) {
                                level = Level.parse(child.getFirstChild().getNodeValue());
                            } else if ("size_limit".equals(name)) {
                                limit = Integer.parseInt(child.getFirstChild().getNodeValue()) * 1024 * 1024;
                            } else if ("file_count".equals(name)) {
                                count = Integer.parseInt(child.getFirstChild().getNodeValue());
                            } else if ("configFile".equals(name)) {
                                FileInputStream confFile = null;
                                try {
                                    confFile = new FileInputStream(child.getFirstChild().getNodeValue());
                                    LogManager.getLogManager().readConfiguration(confFile);
                                } finally {
                                    Util.close(confFile);
                                }
                                // Leaves the whole labeled block, so the handler below is not
                                // replaced and logPath keeps its previous value, which is null on
                                // a first load.
                                break logging;
                            }
                            child = child.getNextSibling();
                        }
                    }
                    Logger mainLogger = Logger.getLogger("oracle.spatial.wfs");
                    // The previous handler is closed and detached first, so repeated reloads do
                    // not stack handlers on the shared logger.
                    if (fh != null) {
                        fh.close();
                        mainLogger.removeHandler(fh);
                    }
                    // %g is the generation number, so with count 10 and data source ds1 the files
                    // rotate from wfs_ds1_0.log to wfs_ds1_9.log; append mode keeps existing
                    // content when the handler is recreated.
                    fh = new FileHandler(workingDirectory + logDirectory + "wfs_" + dataSource + "_%g.log", limit, count, true);
                    fh.setFormatter(new SpatialFormatter());
                    mainLogger.addHandler(fh);
                    // Every service adds its handler to the same logger, so each handler keeps
                    // only the records logged while its own data source is the current one.
                    fh.setFilter(new Filter() {
                        @Override
                        public boolean isLoggable(LogRecord record) {
                            if(WFSService.this.dataSource.equals(DBUtil.getDataSourceName())) {
                                return true;
                            }
                            return false;
                        }
                    });
                    fh.setLevel(level);
                    // read the resolved log file paths from the handler's private field
                    Field f;
                    // If this reflective access fails, the outer catch logs the error, and the
                    // timeout, lock, schema and axis settings below are not read.
                    f = FileHandler.class.getDeclaredField("files");
                    boolean accessible = f.isAccessible();
                    f.setAccessible(true);
                    File files[] = (File[]) f.get(fh);
                    f.setAccessible(accessible);
                    logPath = new String[files.length];
                    for (int i = 0; i < files.length; i++) {
                        logPath[i] = files[i].getAbsolutePath();
                    }
                }

                // Each setting is read only when its element exists; an element with no text has
                // no first child, which throws and ends the reading of the settings after it.
                Node logLevelNode = (Node) xpath.compile("/WFSConfig/wfs_query_timeout").evaluate(doc, XPathConstants.NODE);
                if (logLevelNode != null) {
                    queryTimeout = Integer.parseInt(logLevelNode.getFirstChild().getNodeValue());
                }

                Node physicalLockExpiryNode = (Node) xpath.compile("/WFSConfig/wfs_lock_expiry").evaluate(doc, XPathConstants.NODE);
                if (physicalLockExpiryNode != null) {
                    lockExpiry = Integer.parseInt(physicalLockExpiryNode.getFirstChild().getNodeValue());
                }
                Node xsdLocURLNode = (Node) xpath.compile("/WFSConfig/wfs_xsd_loc_url").evaluate(doc, XPathConstants.NODE);
                if(xsdLocURLNode != null) {
                    xsdLocURL = (String) xsdLocURLNode.getFirstChild().getNodeValue();
                }
                Node ex_xsd_loc_urlNode = (Node) xpath.compile("/WFSConfig/wfs_ex_xsd_loc_url").evaluate(doc, XPathConstants.NODE);
                if(ex_xsd_loc_urlNode != null) {
                    ex_xsd_loc_url = (String) ex_xsd_loc_urlNode.getFirstChild().getNodeValue();
                }
                Node gml3_xsd_loc_url = (Node) xpath.compile("/WFSConfig/gml3_xsd_loc_url").evaluate(doc, XPathConstants.NODE);
                if(gml3_xsd_loc_url != null){
                    GML3_XSD_loc_url= (String) gml3_xsd_loc_url.getFirstChild().getNodeValue();
                }
                
                Node gml_axis_ordering_node = (Node) xpath.compile("/WFSConfig/gml_consider_coordinate_axis_sequence_ordering").evaluate(doc, XPathConstants.NODE);
                if(gml_axis_ordering_node != null){
                    // Only the text 1, after trimming, turns the option on; any other text sets it
                    // to false.
                    GML_consider_axis_sequence_ordering = "1".equals(((String) gml_axis_ordering_node.getFirstChild().getNodeValue()).trim()) ? true : false;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Config file error", e);
            }
        }
    }

    public static void restoreBackup() throws IOException {
        String dirpath = workingDirectory + configFilePath;
        // The backup, e.g. WFSConfig.xml.bk, is shared by all data sources and is copied to the
        // current data source's file, e.g. WFSConfigds1.xml.
        File bkFile = new File(dirpath + fileName + fileExtension + ".bk");
        if (!bkFile.exists()) {
            throw new IllegalStateException("configuration backup file not found");
        }
        File target = new File(dirpath + fileName + DBUtil.getDataSourceName() + fileExtension);
        if (target.exists()) {
            // The existing file is renamed to old0, old1 and so on until a rename succeeds, for at
            // most 101 tries; if all fail the target still exists and Files.copy throws, since it
            // does not overwrite.
            int i = 0;
            // move the current file aside, giving up after a bounded number of attempts
            while (!target.renameTo(new File(dirpath + "old" + (i++))) && i <= 100);
        }
        Files.copy(bkFile.toPath(), target.toPath());
        target.setWritable(true);
    }

    public static CharSequence getFileContent() {
        // Returns the current data source's configuration text, first recreating the file from the
        // backup when it is missing.
        File file = new File(workingDirectory + configFilePath + fileName + DBUtil.getDataSourceName() + fileExtension);
        if (!file.exists()) {
            try {
                restoreBackup();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "could not create default config file", ex);
            }
        }
        return getFileContent(file.getAbsolutePath());
    }

    private static CharSequence getFileContent(String path) {
        File file = new File(path);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new IllegalStateException("file not found" + file.getAbsolutePath());
        }
        // The file length in bytes only presizes the builder; the first pass of the loop appends
        // nothing because n starts at 0.
        StringBuilder fileContent = new StringBuilder((int) file.length());
        char[] buffer = new char[2048];
        int n;
        BufferedReader reader = null;
        try {
            // FileReader decodes with the platform default charset.
            reader = new BufferedReader(new FileReader(file));
            n = 0;
            do {
                fileContent.append(buffer, 0, n);
            } while ((n = reader.read(buffer)) != -1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error reading file", ex);
        } finally {
            Util.close(reader);
        }
        return fileContent;

    }

    public static void saveConfigurationFile(CharSequence fileContent) throws IOException, SAXException {
        // Content is validated against wfsconfig.xsd in the conf directory before the file is
        // opened, so invalid XML throws and nothing is written. Cached settings stay as they are
        // until reloadServiceConfiguration reads the saved file.
        oracle.spatial.ws.common.Util.validateXML(workingDirectory + configFilePath + "wfsconfig.xsd", fileContent.toString());
        FileWriter writer = null;
        try {
            writer = new FileWriter(workingDirectory + configFilePath + fileName + DBUtil.getDataSourceName() + fileExtension);
            writer.write(fileContent.toString());
        } finally {
            Util.close(writer);
        }
    }

    public static void saveCapabilitiesTempalte(String fileContent, String version) throws IOException {
        // Only the exact strings 1.0.0 and 1.1.0 are accepted.
        if (!"1.0.0".equals(version) && !"1.1.0".equals(version)) {
            throw new IllegalArgumentException("invalid version");
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(workingDirectory + configFilePath + capabilitiesFileName + version + DBUtil.getDataSourceName() + fileExtension);
            writer.write(fileContent.toString());
        } finally {
            Util.close(writer);
            // Runs in finally, so it runs even when writing fails. It sets updateSequence from the
            // written file's time for either version, while the cached template text changes only
            // on reload.
            getServiceConfiguration().updateSequence = Files.readAttributes(FileSystems.getDefault().getPath(workingDirectory + configFilePath + capabilitiesFileName + version + DBUtil.getDataSourceName() + fileExtension), BasicFileAttributes.class).lastModifiedTime().to(TimeUnit.SECONDS) - WFSService.REFTIME;
        }
    }

    private static class SpatialFormatter extends Formatter {

        /**
         * One Date is reused for every record, which is why format is synchronized.
         */
        private final Date dat = new Date();

        @Override
        public String getHead(Handler h) {
            return super.getHead(h);
        }

        @Override
        public String getTail(Handler h) {
            return super.getTail(h);
        }

        @Override
        public synchronized String format(LogRecord record) {
            dat.setTime(record.getMillis());
            String source;
            // Source is the class name plus the method name when known, otherwise the logger name.
            if (record.getSourceClassName() != null) {
                source = record.getSourceClassName();
                if (record.getSourceMethodName() != null) {
                    source += " " + record.getSourceMethodName();
                }
            } else {
                source = record.getLoggerName();
            }
            String message = formatMessage(record);
            String throwable = "";
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println();
                record.getThrown().printStackTrace(pw);
                pw.close();
                throwable = sw.toString();
            }
            // Argument 1 is the record time, printed as month, day, two-digit year, time and zone;
            // then come the level (3), source (2), message (4) and the stack trace text (5), which
            // starts with a line break when present.
            return String.format("%1$tm %1$te %1$ty %1$tT %1$tZ %3$s %2$s: %4$s %5$s%n", dat, source, record.getLevel().getName(), message, throwable);
        }
    }

    public static String getCapabilitiesTemplateFile(String version) {
        // Returns the shared base template, not the per-data-source copy that loadConfiguration
        // reads; any version other than 1.1.0 yields the 1.0.0 template.
        if ("1.1.0".equals(version)) {
            return getFileContent(workingDirectory + configFilePath + capabilitiesFileName + "1.1.0" + fileExtension).toString();
        }
        return getFileContent(workingDirectory + configFilePath + capabilitiesFileName + "1.0.0" + fileExtension).toString();
    }

    public static String getProtocol() {
        // Each getter resolves the current data source's service, so the first call for a data
        // source loads its files.
        return getServiceConfiguration().protocol;
    }

    public static String getHost() {
        return getServiceConfiguration().host;
    }

    public static String getPort() {
        return getServiceConfiguration().port;
    }

    public static String getContextRoot() {
        return getServiceConfiguration().contextRoot;
    }

    public static String getServiceName() {
        return getServiceConfiguration().serviceName;
    }

    public static String[] getLogPath() {
        // Returns the service's own array, which is null if logging used a configFile or failed on
        // the first load.
        return getServiceConfiguration().logPath;
    }

    public static String getCapabilitiesTemplate1_0_0() {
        return getServiceConfiguration().capabilitiesTempalte1_0_0;
    }

    public static String getCapabilitiesTemplate1_1_0() {
        return getServiceConfiguration().capabilitiesTempalte1_1_0;
    }

    public static long getUpdateSequence() {
        return getServiceConfiguration().updateSequence;
    }

    public static int getQueryTimeout() {
        return getServiceConfiguration().queryTimeout;
    }

    public static int getLockExpiry() {
        return getServiceConfiguration().lockExpiry;
    }
    
    public static String getExXsdLocURL(){
        return getServiceConfiguration().ex_xsd_loc_url;
    }
    
    public static String getXsdLocURL(){
        return getServiceConfiguration().xsdLocURL;
    }
    
    public static String getGML3_XSD_loc_url(){
        return getServiceConfiguration().GML3_XSD_loc_url;
    }
    
    public static boolean getGML_consider_axis_sequence_ordering(){
        return getServiceConfiguration().GML_consider_axis_sequence_ordering;
    }
}
