/*
 * Builds the list of geocoder configurations and address parser configurations from a
 * GeocoderConfig XML document, which may be given as a parsed document, a string or a file. Each
 * XML constructor turns every /GeocoderConfig/geocoder element into a GeocoderConfig and every
 * /GeocoderConfig/addressparser element into an AddressParserConfig. It then reads the text of the
 * geocoderluceneavailability and geocoderlucenepath elements. The file constructor first stores
 * the static rootPath, which the parser configs and the default log file path use. It also sets up
 * global logging from the logging element before building the lists. Parsing turns off entity
 * reference expansion and limits expansion depth to 1.
 */
package oracle.spatial.geocoder.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.geocoder.parser.AddressParserConfig;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * This class represents a list of GeocoderConfig objects and a list of
 * AddressParserConfig objects.
 * This configuration is typically provided in an XML format.
 */

public class GeocoderConfigList implements Serializable
{
  private static Logger log = Logger.getLogger
    ("oracle.spatial.geocoder.server.GeocoderConfigList");

  /**
   * Both lists keep their entries in document order.
   */
  public ArrayList geocoderConfigList = null;
  public ArrayList addressParserConfigList = null;
  public XMLDocument configXML = null;
  public String configFile = null;
  public String geocoderLucenePath = null;
  public boolean isGeocoderLuceneAvailable = false;
  /**
   * Shared by every instance. It is set only by the file constructor and read by the other XML
   * constructors, so those use whatever root the last file load stored, or null if none.
   */
  public static String rootPath = null;

  /**
   * no-arg constructor
   * creates a new, empty ArrayList
   */
  public GeocoderConfigList()
  {
    // Both lists start empty, and no Lucene index is recorded.
    geocoderConfigList = new ArrayList();
    addressParserConfigList = new ArrayList();
  
    geocoderLucenePath = null;
    isGeocoderLuceneAvailable = false;
  }

  /**
   * Only the geocoder list is created, with the given initial capacity; addressParserConfigList
   * stays null.
   */
  public GeocoderConfigList(int size)
  {
    geocoderConfigList = new ArrayList(size);
  }

  /**
   * Any GeocoderConfig or AddressParserConfig constructor failure propagates, so one bad element
   * aborts the whole list.
   */
  public GeocoderConfigList(XMLDocument configXML)
    throws GeocoderException, XSLException, IOException, SQLException
  {
    this.configXML = configXML;

    // Retrieve all the GeocoderConfig's from the XML object
    NodeList tempNodeList = configXML.selectNodes("/GeocoderConfig/geocoder");
    XMLNode n = null;
    GeocoderConfig tempConfig;
    geocoderConfigList = new ArrayList(tempNodeList.getLength());

    for (int i = 0; i < tempNodeList.getLength(); i++)
    {
      n = (XMLNode) tempNodeList.item(i);
      tempConfig = new GeocoderConfig((XMLNode)tempNodeList.item(i));
      geocoderConfigList.add(tempConfig);
    } //for (int i = 0; i < tempNodeList.getLength(); i++)

    tempNodeList = configXML.selectNodes("/GeocoderConfig/addressparser");
    AddressParserConfig tempParserConfig = null;
    addressParserConfigList = new ArrayList(tempNodeList.getLength());

    for (int i = 0; i < tempNodeList.getLength(); i++)
    {
      tempParserConfig = new AddressParserConfig((XMLNode)tempNodeList.item(i), rootPath);
      addressParserConfigList.add(tempParserConfig);
    } //for (int i = 0; i < tempNodeList.getLength(); i++)

    // Boolean.parseBoolean gives false for null or any text other than "true" in some case, so a
    // missing element means Lucene is unavailable.
    isGeocoderLuceneAvailable = Boolean.parseBoolean(getValueByTagName(configXML, "geocoderluceneavailability"));
    geocoderLucenePath = getValueByTagName(configXML, "geocoderlucenepath");
  }

  /**
   * Follows the same steps as the document constructor after parsing the string; no logging setup
   * is done here.
   */
  public GeocoderConfigList(String configString)
    throws GeocoderException, XSLException, SAXException, IOException,
    SQLException
  {
    XMLDocument configXML = parseString(configString);
    this.configXML = configXML;

    // Retrieve all the GeocoderConfig's from the XML object
    NodeList tempNodeList = configXML.selectNodes("/GeocoderConfig/geocoder");
    GeocoderConfig tempConfig;
    geocoderConfigList = new ArrayList(tempNodeList.getLength());

    for (int i = 0; i < tempNodeList.getLength(); i++)
    {
      tempConfig = new GeocoderConfig((XMLNode)tempNodeList.item(i));
      geocoderConfigList.add(tempConfig);
    } //for (int i = 0; i < tempNodeList.getLength(); i++)

    tempNodeList = configXML.selectNodes("/GeocoderConfig/addressparser");
    AddressParserConfig tempParserConfig = null;
    addressParserConfigList = new ArrayList(tempNodeList.getLength());

    for (int i = 0; i < tempNodeList.getLength(); i++)
    {
      tempParserConfig = new AddressParserConfig((XMLNode)tempNodeList.item(i), rootPath);
      addressParserConfigList.add(tempParserConfig);
    } //for (int i = 0; i < tempNodeList.getLength(); i++)

    isGeocoderLuceneAvailable = 
      Boolean.parseBoolean(getValueByTagName(configXML, 
                                             "geocoderluceneavailability"));
      geocoderLucenePath = getValueByTagName(configXML, 
                                   "geocoderlucenepath");
    }

  public GeocoderConfigList(File configFile, String rootPath)
    throws GeocoderException, XSLException, SAXException, IOException,
    SQLException
  {
    // rootPath is stored before parsing so that both getLoggingInfo's default log path and the
    // AddressParserConfig instances see it.
    GeocoderConfigList.rootPath = rootPath;

    XMLDocument configXML;

    if (!configFile.exists())
    {
      // Only a description is set on this exception.
      GeocoderException geocodeException = new GeocoderException();
      geocodeException.description = "ConfigFile not found!";
      throw geocodeException;
    }

    configXML = parseFile(configFile);

    // Logging is configured before any GeocoderConfig is built, so their log calls go to the
    // configured outputs.
    getLoggingInfo(configXML);

    this.configXML = configXML;

    // Retrieve all the GeocoderConfig's from the XML object 
    NodeList tempNodeList = configXML.selectNodes("/GeocoderConfig/geocoder");
    GeocoderConfig tempConfig;
    geocoderConfigList = new ArrayList(tempNodeList.getLength());
    
    for(int i = 0; i < tempNodeList.getLength(); i++)
    {
      tempConfig = new GeocoderConfig((XMLNode)tempNodeList.item(i));
      geocoderConfigList.add(tempConfig);
    } //for(int i = 0; i < tempNodeList.getLength(); i++)

    tempNodeList = configXML.selectNodes("/GeocoderConfig/addressparser");
    AddressParserConfig tempParserConfig = null;
    addressParserConfigList = new ArrayList(tempNodeList.getLength());

    for (int i = 0; i < tempNodeList.getLength(); i++)
    {
      tempParserConfig = new 
        AddressParserConfig((XMLNode)tempNodeList.item(i), rootPath);
      addressParserConfigList.add(tempParserConfig);
    } //for (int i = 0; i < tempNodeList.getLength(); i++)
    isGeocoderLuceneAvailable = 
      Boolean.parseBoolean(getValueByTagName(configXML, 
                                             "geocoderluceneavailability"));
    geocoderLucenePath = getValueByTagName(configXML, 
                                           "geocoderlucenepath");
  }

  /**
   * Returns the value of the first child node of the first element whose local name equals name.
   * It returns null, logging an error, when the tag is absent, and null when that element has no
   * child. For example, <geocoderlucenepath>/data/idx</geocoderlucenepath> gives "/data/idx".
   */
  private  String getValueByTagName(XMLDocument doc, String name)
  {
    String result=null;
    NodeList nodes = doc.getElementsByTagName(name);
    if(nodes==null || nodes.getLength()<=0)
    {
      log.error(name+" is not defined");
      return result;
    }

    for(int i = 0; i< nodes.getLength(); i++)
    {
      Node node= nodes.item(i);
      if(name.equals(node.getLocalName()))
      {
        Node child = nodes.item(i).getFirstChild();
        result = (child == null) ? null : child.getNodeValue();
        break;
      }
    }

    return result;
  }

  /**
   * Parses with a non-validating DOM parser. The string is turned into bytes with the platform
   * default charset. On a parse error, the position and message are printed to standard output
   * before the exception is rethrown.
   */
  public static XMLDocument parseString(String xmlString)
    throws IOException, SAXException
  {
    DOMParser parser = null;
    InputStream in = null;
    XMLDocument xmlDoc = null;
    parser = new DOMParser();
    parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);

    // limit the entity expansion depth
    parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);

    in = new ByteArrayInputStream(xmlString.getBytes());

    // non-validating
    parser.setValidationMode(0);
    try
    {
      parser.parse(in);
      xmlDoc = parser.getDocument();
    }
    catch (SAXParseException se)
    {
      System.out.println(xmlError(se));
      throw se;
    }

    return xmlDoc;
  }

  /**
   * Uses the same parser settings as parseString, reading from the file. Parse errors propagate
   * without the printed location message.
   */
  public static XMLDocument parseFile(File souceFile)
    throws IOException, SAXException
  {
    DOMParser parser = null;
    InputStream in = null;
    XMLDocument xmlDoc = null;
    parser = new DOMParser();
    parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);

    // limit the entity expansion depth
    parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);

    in = new FileInputStream(souceFile); 
    if (in == null)
    {
      log.error(souceFile.getName() + " not found.");
      return null;
    }
    // non-validating
    parser.setValidationMode(0);
    parser.parse(in);
    xmlDoc = parser.getDocument();
      
    return xmlDoc;
  }

  /**
   * Formats the system id, line, column and message of a parse error into one multi-line text.
   */
  static private String xmlError(SAXParseException se)
  {
    int line = se.getLineNumber ();
    int column = se.getColumnNumber ();
    String uri = se.getSystemId ();
    String msg = se.getMessage ();

    return "XML parse error in file " + uri +
      "\nat line " + line + ", character " + column + "\n" + msg;
  }

  /**
   * Reads the first logging element into Properties holding log_level (taken from log_level, else
   * level), log_thread_name and log_time, and hands them to Logger.readGlobalConfig. Nothing is
   * configured when there is no logging element.
   */
  private static void getLoggingInfo(XMLDocument configXML)
  {
    PrintStream ps;
    String name;
    
    NodeList nl = configXML.getElementsByTagName("logging");
    if(nl != null && nl.getLength() > 0)
    {
      Properties props = new Properties();
      XMLElement elem = (XMLElement)nl.item(0);

      // are we doing any logging?
      if(elem.getAttribute("log_level") != null)
      {
	props.put("log_level", elem.getAttribute("log_level"));
	log.info("setting logging level to "+elem.getAttribute("log_level"));
      }
      else if(elem.getAttribute("level") != null)
      {
	props.put("log_level", elem.getAttribute("level"));
	log.info("setting logging level to "+elem.getAttribute("level"));
      }

      if (elem.getAttribute("log_thread_name") != null)
	props.put("log_thread_name", elem.getAttribute("log_thread_name"));

      if (elem.getAttribute("log_time") != null)
	props.put("log_time", elem.getAttribute("log_time"));

      // log_output elements are searched across the whole document. Each name is System.out or
      // System.err (in any case) or else a file path. The first output replaces the global stream
      // and later ones are added; if the first one fails to open, no stream replaces the global
      // one.
      nl = configXML.getElementsByTagName("log_output");
      if (nl != null && nl.getLength() > 0) 
      {
	// add the log output streams to the logger
        for(int i = 0; i < nl.getLength(); i++)
        {
          elem = (XMLElement)nl.item(i);
          name = elem.getAttribute("name");

	  ps = null;
          
          if(name.equalsIgnoreCase("System.out"))
          {
            ps = System.out;
          }
          else if(name.equalsIgnoreCase("System.err"))
          {
            ps = System.err;
          }
          else
	    {
              try
              {
                ps = new PrintStream(new FileOutputStream(name));
              }
              catch(Exception e)
              {
                ps = null;
                log.error("could not create log output stream for "+name);
              }
            }
	  
          if(ps != null)
	  {
            if(i == 0)
	      Logger.setGlobalOutputStream(ps);
            else
	      Logger.addGlobalOutputStream(ps);
	  }
	}
      }
      else {
	   ps =null;
           // rootPath is concatenated as it stands, so it needs a trailing separator; for example,
           // /app/ gives /app/WEB-INF/log/geocoder.log, which is added rather than set as the
           // global stream.
           name=rootPath+"WEB-INF"+File.separator+"log"+File.separator+"geocoder.log";
           try
              {
                ps = new PrintStream(new FileOutputStream(name));
              }
              catch(Exception e)
              {
                ps = null;
                log.error("could not create log output stream for "+name);
              }
	  if(ps != null)
	  {
           Logger.addGlobalOutputStream(ps);
	  }
	}

      // The properties are applied after the outputs are attached.
      Logger.readGlobalConfig(props);
    }
  }
}
