/*
 * Keeps one WCSInstance per data source name, created and loaded the first time
 * getDataSourceInstance sees that name, and every static getter reads the instance for the name
 * DBUtil.getDataSourceName returns at call time. Loading reads the XML file built from
 * contextPath, configFilePath, fileName, the data source name and extension, so the setters for
 * those parts must run before the first access. The instance also attaches a rotating FileHandler
 * to the oracle.spatial.wcs logger. The static file methods read, validate and save the current
 * data source's file, or replace it from the shared ".bk" backup.
 */
package oracle.spatial.wcs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200;
import oracle.spatial.wcs.process.getCoverage.GDALDriver;
import oracle.spatial.wcs.util.DBUtil;
import oracle.spatial.wcs.util.Util;
import oracle.spatial.ws.common.EncryptPasswords;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Class for loading configuration parameters from the per data source
 * configuration file in {@code <contextPath>/WEB-INF/conf/}<br>
 * It also takes care of setting up logger with FileHandler. <br> */

public class Config {

  private static final Logger logger = Logger.getLogger(Config.class.getName());

  private static final String CONNECTION_STRING_ATTRIBUTE = "connectionString";
  private static final String PASSWORD_ATTRIBUTE = "password";
  private static final String USER_ATTRIBUTE = "user";
  private static final String TEMP_DIRECTORY_ATTRIBUTE = "temporaryDirectory";
  /**
   * Keyed by data source name. The shown code never removes entries; reloadServiceConfiguration
   * reloads the existing instance in place.
   */
  private static final ConcurrentMap<String, WCSInstance> wcsInstanceMap = 
    new ConcurrentHashMap<String, WCSInstance>();
  private static String contextPath;
  /**
   * Path parts are joined as-is. With the defaults and data source DS1, the file is contextPath +
   * "/WEB-INF/conf/WCSConfigDS1.xml" and the backup is "/WEB-INF/conf/WCSConfig.xml.bk".
   */
  private static String configFilePath = "/WEB-INF/conf/";
  private static String fileName = "WCSConfig";
  private static String extension = ".xml";
  private static String logDirectory = "/WEB-INF/log/";

  /** static method for setting working directory
   * @param contextPath - Represent working directory path */
  public static void setWorkingDirectory(String contextPath) {
    Config.contextPath = contextPath;
  }

  public static void setFileName(String name) {
    // Splits at the first dot: "WCSConfig.xml" gives "WCSConfig" and ".xml", but "a.b.xml" gives
    // "a" and ".b.xml". A name without a dot keeps the previous extension.
    int extIndex = name.indexOf('.');
    if (extIndex != -1) {
      fileName = name.substring(0, extIndex);
      extension = name.substring(extIndex);
    } else {
      fileName = name;
    }
  }

  public static void setFilePath(String filePath) {
    configFilePath = filePath;
  }

  public static void setLogDirectory(String logDirectory) {
    Config.logDirectory = logDirectory;
  }

  /** static method for resetting the oracle.spatial.wcs logger: enables all
   * levels, disables parent handlers and closes and removes existing handlers */
  public static void loadConfiguration() {
    Logger l = Logger.getLogger("oracle.spatial.wcs");

    // The logger passes every level, so filtering is left to each data source handler's own level
    // and filter.
    l.setLevel(Level.ALL);
    l.setUseParentHandlers(false);
    // remove all the handlers
    for (Handler h : l.getHandlers()) {
      h.close();
      l.removeHandler(h);
    }
  }

  public static void reloadServiceConfiguration() {
    // If the current data source has no instance yet, getDataSourceInstance loads it and this call
    // loads it a second time.
    getDataSourceInstance().loadConfiguration();
  }

  /**
   * Holds one data source's parsed settings. Fields are filled by loadConfiguration and read by
   * the static getters of Config.
   */
  private static class WCSInstance {

    private String dataSource;
    private GetCapabilitiesResponseV200.ServiceProvider serviceProvider;
    private GetCapabilitiesResponseV200.ServiceIdentification serviceIdentification;
    private String gdalUser;
    private String gdalPassword;
    private String gdalConnectionString;
    private String gdalTempDirectory;
    private String protocol;
    private String host;
    private String port;
    private String contextRoot;
    private String serviceName;
    private String[] logPath;
    /**
     * Kept so that a reload can close and detach the previous handler before it creates a new one.
     */
    private FileHandler fh;
    
    public WCSInstance(String db) {
      if(db == null) {
        throw new IllegalArgumentException();
      }
      dataSource = db;
    }

    public void loadConfiguration() {

      String file =
        contextPath + configFilePath + fileName + this.dataSource + extension;

      // If the restore fails, parsing still goes on. The missing file then makes FileInputStream
      // throw, and the outer catch logs it.
      if (!new File(file).exists()) {//creates from backup
        try {
          restoreBackup();
        } catch (IOException e) {
          logger.log(Level.SEVERE, "could not create configuration file", e);
        }
      }

      try {
        // This runs before parsing, so any change it writes back to the file is what gets read
        // below.
        EncryptPasswords.encryptPasswordsFromFile(file);
      } catch (IOException e) {
        logger.log(Level.SEVERE, "EncrptPassword error", e);
      }

      InputStream inStream = null;
      try {

        DocumentBuilderFactory dbFactory = null;
        DocumentBuilder dBuilder = null;
        Document doc = null;

        try {
          inStream = new FileInputStream(file);
          dbFactory = DocumentBuilderFactory.newInstance();
          dbFactory.setNamespaceAware(true);
          // A document with a DOCTYPE declaration makes parse throw. The outer catch then logs it
          // and skips all the remaining sections, so the fields keep their earlier values.
          dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          dBuilder = dbFactory.newDocumentBuilder();
          doc = dBuilder.parse(inStream);
        } finally {
          Util.close(inStream);
        }

        //XPath for parsing config file
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Only the ows prefix is bound. The other paths use unprefixed steps, which match elements
        // in no namespace.
        xpath.setNamespaceContext(new NamespaceContext() {
          
          public Iterator<String> getPrefixes(String namespaceURI) {
            return null;
          }

          public String getPrefix(String namespaceURI) {
            return null;
          }

          
          public String getNamespaceURI(String prefix) {
            if (prefix.equals("ows"))
              return "http://www.opengis.net/ows/2.0";
            else
              return "";
          }
          
        });

        Node serviceProviderNode = null;
        try {
          //if file is valid, than node must not be null
          serviceProviderNode =
            (Node) xpath.compile("/WCSConfig/ows:ServiceProvider")
            .evaluate(doc, XPathConstants.NODE);
          // Without the element, serviceProvider keeps its previous value, which is null on first
          // load. Errors here are logged and loading continues with the next section.
          if (serviceProviderNode != null) {
            JAXBContext jaxbContext =
              JAXBContext.newInstance(GetCapabilitiesResponseV200.ServiceProvider.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            serviceProvider =
                (GetCapabilitiesResponseV200.ServiceProvider) jaxbUnmarshaller.unmarshal(new DOMSource(serviceProviderNode));
          }
        } catch (Exception e) {
          // invalid config file
          logger.log(Level.SEVERE, "Config file error", e);
        }

        //get GDAL parameters - map value of attribute to corresponding field
        try {

          Node gdalParamNode =
            (Node) xpath.compile("/WCSConfig/gdalParameters").evaluate(doc,
                                                                       XPathConstants.NODE);

          if (gdalParamNode != null) {
            // Each missing attribute becomes null on its own, independently of the others.
            NamedNodeMap attr = gdalParamNode.getAttributes();

            Node node = attr.getNamedItem(USER_ATTRIBUTE);
            gdalUser = node != null ? node.getNodeValue() : null;

            node = attr.getNamedItem(PASSWORD_ATTRIBUTE);
            gdalPassword = node != null ? node.getNodeValue() : null;

            node = attr.getNamedItem(CONNECTION_STRING_ATTRIBUTE);
            gdalConnectionString = node != null ? node.getNodeValue() : null;

            node = attr.getNamedItem(TEMP_DIRECTORY_ATTRIBUTE);
            gdalTempDirectory = node != null ? node.getNodeValue() : null;

            try {
              // The directory is kept only if it exists and is writable. Otherwise it is null,
              // which makes isGDALConfigured return false.
              if (gdalTempDirectory != null) {
                File tmp = new File(gdalTempDirectory);
                if (!tmp.exists() || !tmp.canWrite()) {
                  logger.log(Level.WARNING, "GDAL Temporary directory does not exist or can be written");
                  gdalTempDirectory = null;
                }
              }
            } catch (Exception e) {
              gdalTempDirectory = null;
            }
            // A missing driver only logs a warning; the GDAL fields read above are still kept.
            if (!oracle.spatial.wcs.process.getCoverage.GDALDriver.driverFound()) {
              logger.log(Level.WARNING, "GDAL driver was not found");
            }
          } else {
            //set all to null
            gdalUser = null;
            gdalPassword = null;
            gdalConnectionString = null;
            gdalTempDirectory = null;
          }
        } catch (Exception e) {
          logger.log(Level.SEVERE, "error reading gdal parameters", e);
        }

        // This section must stay after the GDAL one, because isGDALConfigured reads the gdal
        // fields just set. For example, a file profile list of two entries becomes those two
        // followed by every GDAL encode-format profile.
        try {
          Node serviceIdentificationNode =
            (Node) xpath.compile("/WCSConfig/ows:ServiceIdentification")
            .evaluate(doc, XPathConstants.NODE);

          if (serviceIdentificationNode != null) {
            JAXBContext jaxbContext =
              JAXBContext.newInstance(GetCapabilitiesResponseV200.ServiceIdentification.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            serviceIdentification =
                (GetCapabilitiesResponseV200.ServiceIdentification) jaxbUnmarshaller.unmarshal(new DOMSource(serviceIdentificationNode));

            // Reads gdal fields of this same instance via the map (it is put there before loading).
            if (isGDALConfigured()) {
              List<String> existingProfiles = 
                new ArrayList<String>(Arrays.asList(serviceIdentification.getProfile()));
              existingProfiles.addAll(GDALDriver.getEncodeFormatProfiles());
              serviceIdentification.setProfile(
                existingProfiles.toArray(new String[existingProfiles.size()]));
            }
          }

        } catch (Exception e) {
          logger.log(Level.SEVERE, "Config file error", e);
        }

        // a configFile hands logging to LogManager: no handler is made here, the proxy is still read
        logging: {
          //parse logging informations and configure logger

          final int defaultSize = 10 * 1024 * 1024, defaultCount = 10;
          int size = defaultSize, count = defaultCount;
          Level defaultLevel = Level.INFO, lvl = defaultLevel;

          Node logNode =
            (Node) xpath.compile("/WCSConfig/logging").evaluate(doc,
                                                                XPathConstants.NODE);

          if (logNode != null) {//parameters found
            Node child = logNode.getFirstChild();
            while (child != null) {

              // Whitespace between elements arrives as text nodes. Other unknown elements fall
              // through every branch and are ignored.
              if (child.getNodeType() == Node.TEXT_NODE) {//next objects are between tags
                child = child.getNextSibling();
                continue;
              }

              final String value = child.getNodeName();
              if ("level".equals(value)) {
                // Level.parse accepts level names or integers. A bad value throws, and the outer
                // catch then skips the handler and proxy setup.
                lvl = Level.parse(child.getFirstChild().getNodeValue());
              } else if ("size_limit".equals(value)) {
                // The value is in megabytes: 5 gives 5 * 1048576 = 5242880 bytes. Values of 2048
                // or more overflow int to a negative limit, which FileHandler rejects.
                size =
                    1024 * 1024 * Integer.parseInt(child.getFirstChild().getNodeValue());
              } else if ("file_count".equals(value)) {
                count =
                    Integer.parseInt(child.getFirstChild().getNodeValue());
              } else if ("configFile".equals(value)) {
                //read configuration file and leave the logging part
                InputStream in = null;
                try {
                  in =
                      new FileInputStream(child.getFirstChild().getNodeValue());
                  LogManager mgr = LogManager.getLogManager();
                  // This replaces the global LogManager configuration with the properties read
                  // from the named file.
                  mgr.readConfiguration(in);
                } finally {
                  Util.close(in);
                }
                // Leaving the block here keeps fh and logPath as they were before this load.
                break logging;
              }
              child = child.getNextSibling();
            }
          }
          //end logger configuration part

          //logger configuration
          Logger l = Logger.getLogger("oracle.spatial.wcs");

          // On reload, this stops the old handler from writing alongside the new one.
          if (fh != null) {
            fh.close();
            l.removeHandler(fh);
          }
          // set appending log file
          fh =
              new FileHandler(contextPath + logDirectory + "wcs_" + dataSource + "_%g.log",
                              size, count, true);
          //set log format
          fh.setFormatter(new SimpleFormatter());
          // add handler
          l.addHandler(fh);
          // set filter to process only records logged for this data source
          fh.setFilter(new Filter(){
          
            public boolean isLoggable(LogRecord record) {
              if (dataSource.equals(DBUtil.getDataSourceName()))
                return true;
              else
                return false;
            }
          });
          // The handler level does the level filtering, since the logger itself passes ALL.
          fh.setLevel(lvl);

          // FileHandler does not expose the file names it opened, so its private files field is
          // read by reflection. The previous accessibility flag is restored afterwards.
          Field f = FileHandler.class.getDeclaredField("files");
          boolean accessible = f.isAccessible();
          f.setAccessible(true);
          File files[] = (File[])f.get(fh);
          f.setAccessible(accessible);
          // There is one entry per generation: count 10 gives ten absolute paths.
          logPath = new String[files.length];

          for (int i = 0; i < files.length; i++) {
            logPath[i] = files[i].getAbsolutePath();
          }
        }

        Node proxyNode = (Node) xpath.compile("/WCSConfig/proxy").evaluate(doc,
                                                                           XPathConstants.NODE);
        // Proxy elements that are absent keep their previous values. Unknown element names hit no
        // case and are ignored.
        if (proxyNode != null) {

          NodeList proxyList = proxyNode.getChildNodes();
          String val;
          for (int i = 0; i < proxyList.getLength(); i++) {

            Node n = proxyList.item(i);
            if (n.getNodeType() == Node.TEXT_NODE) {//next objects are between tags
              continue;
            }
            val = n.getNodeName();
            // An empty element has no first child and yields null. Otherwise the trimmed text is
            // used, so <port> 8080 </port> gives "8080".
            final Node firstChild = n.getFirstChild();
            final String text = n.getTextContent().trim();

            switch (val) {
              case "protocol":
                    protocol = firstChild == null ? null : text; break;
              case "host":
                    host = firstChild == null ? null : text; break;
              case "port":
                    port = firstChild == null ? null : text; break;
              case "contextRoot":
                    contextRoot = firstChild == null ? null : text; break;
              case "serviceName":
                    serviceName = firstChild == null ? null : text; break;
            }
          }
        }
      } catch (Exception e) {
        // Any failure above ends loading at that point; fields already set in this pass keep their
        // new values.
        logger.log(Level.SEVERE, "Config file error", e);

      }
    }
      
  }
  
  /** returns file content
   * @return content of file
   */
  public static CharSequence getFileContent() {
    // Uses the current data source's file and restores it from backup first if it is missing.
    File f =
      new File(contextPath + configFilePath + fileName + DBUtil.getDataSourceName() +
               extension);
    if (!f.exists()) {// creates file if does not exist
      try {
        restoreBackup();
      } catch (IOException e) {
        logger.log(Level.SEVERE, "could not create default config file", e);
      }
    }
    return getFileContent(f.getAbsolutePath());
  }
  
  private static WCSInstance getDataSourceInstance() {
    String db = DBUtil.getDataSourceName();
    // The instance is stored before it loads, so that calls made during loading, such as
    // isGDALConfigured, find this instance instead of creating another.
    WCSInstance inst = wcsInstanceMap.get(db);
    
    if(inst == null) {
      inst = new WCSInstance(db);
      wcsInstanceMap.put(db, inst);
      inst.loadConfiguration();
    }
    
    return inst;
  }
  
  private static CharSequence getFileContent(String file) {
    File f = new File(file);
    if (f.exists() && f.isFile() && f.canRead()) {
      // The capacity comes from the byte length, which fits single-byte content. FileReader
      // decodes with the platform default charset.
      StringBuilder res = new StringBuilder((int)f.length());
      char cbuf[] = new char[2048];
      BufferedReader fr = null;
      try {
        fr = new BufferedReader(new FileReader(f));
        int readChars = 0;
        do {
          // On the first pass readChars is 0, so nothing is appended until the first read. A read
          // error is logged and the text read so far is returned.
          res.append(cbuf, 0, readChars);
        } while ((readChars = fr.read(cbuf)) != -1);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Error reading file", e);
      } finally {
        Util.close(fr);
      }
      return res;
    } else
      throw new IllegalStateException("file not found" + f.getAbsolutePath());
  }

  /**saves content of configuration file According to
   * xml schema wcsconfig.xsd;<br> if config file does not exist, file will be
   * created
   * @param newFileContent
   * @throws IOException
   * @throws SAXException - exception is thrown if content is not valid comparing to xsd */
  public static void saveConfigurationFile(CharSequence newFileContent) throws IOException,
                                                                              SAXException {

    // Validation runs before the writer opens, so invalid content throws SAXException and leaves
    // the file untouched. Saving does not reload the in-memory settings;
    // reloadServiceConfiguration does that.
    oracle.spatial.ws.common.Util.validateXML(contextPath + configFilePath + "wcsconfig.xsd",
                                            newFileContent.toString());
    FileWriter fr = null;
    try {
      fr =
          new FileWriter(contextPath + configFilePath + fileName + DBUtil.getDataSourceName() +
                         extension);
      fr.write(newFileContent.toString());
    } finally {
      Util.close(fr);
    }
  }

  /** Revert config file to its original state
   * @return content of new config faile
   * @throws IOException */
  public static CharSequence restoreBackup() throws IOException {
    String path = contextPath + configFilePath;
    // One backup serves all data sources, because its name has no data source part.
    File backupFile = new File(path + fileName + extension + ".bk");    
    if (!backupFile.exists()) {
      throw new IllegalStateException("WCSConfig.xml backup file not found");
    }
    File destinationFile = new File(path + fileName + DBUtil.getDataSourceName() + extension);        
    if (destinationFile.exists()) {
      int i = 0;
      // Tries old0, old1 and so on up to old100, which is 101 attempts, and stops at the first
      // rename that succeeds. If every attempt fails, the destination still exists and Files.copy
      // throws FileAlreadyExistsException.
      while (!destinationFile.renameTo(new File(path + "old" + (i++))) && i <= 100)
        ;
    }
    Files.copy(backupFile.toPath(), destinationFile.toPath());
    return getFileContent(destinationFile.getAbsolutePath());
  }

  //Getters

  public static String getGdalTempDirectory() {
    // Returns null when the attribute is absent or the directory was missing or not writable.
    return getDataSourceInstance().gdalTempDirectory;
  }

  public static GetCapabilitiesResponseV200.ServiceProvider getServiceProvider() {
    return getDataSourceInstance().serviceProvider;
  }

  public static GetCapabilitiesResponseV200.ServiceIdentification getServiceIdentification() {
    return getDataSourceInstance().serviceIdentification;
  }

  public static String getGdalUser() {
    return getDataSourceInstance().gdalUser;
  }

  public static String getGdalPassword() {
    return getDataSourceInstance().gdalPassword;
  }

  public static String getGdalConnectionString() {
    return getDataSourceInstance().gdalConnectionString;
  }

  public static String setGdalConnectionString(String connectionString) {
    // The change lives only in memory and is overwritten by the next load of the file.
    return  getDataSourceInstance().gdalConnectionString = connectionString;
  }

  public static String getProtocol() {
    return getDataSourceInstance().protocol;
  }

  public static String getHost() {
    return getDataSourceInstance().host;
  }

  public static String getPort() {
    return getDataSourceInstance().port;
  }

  public static String getContextRoot() {
    return getDataSourceInstance().contextRoot;
  }

  public static String getServiceName() {
    return getDataSourceInstance().serviceName;
  }

  public static String[] getLogPath() {
    // Stays null when no handler was created, for example when logging is delegated through
    // configFile.
    return getDataSourceInstance().logPath;
  }

  /** Returns true if "user", "password", "connectionString" and
   * "temporaryDirectory" GDAL attributes are set
   * @return whether GDAL is configured */
  public static boolean isGDALConfigured() {
    WCSInstance wcsInstance = getDataSourceInstance();
    // temporaryDirectory counts as unset when loading cleared it because the directory was not
    // writable.
    if (wcsInstance.gdalUser == null || wcsInstance.gdalPassword == null ||
        wcsInstance.gdalConnectionString == null ||
        wcsInstance.gdalTempDirectory == null) {
      //return false if at least one of attributes is not set
      return false;
    }
    return true;
  }
}
