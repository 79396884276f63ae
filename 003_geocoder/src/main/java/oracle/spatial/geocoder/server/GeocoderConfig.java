/*
 * Holds the settings for one geocoder instance and hands out its database connection. The settings
 * come either from the constructors that take fuzzy-match values and a ready Connection, or from a
 * geocoder XML element whose type attribute, database child and parameters child are read in that
 * order. The database child picks one of four connection routes: a container data source name, a
 * JDBC connect string, a connect string built from mode, host, port and sid, or the driver's
 * default connection when none of these gives a string. getConnection follows the same priority
 * order. After a data source or connect-string connection, it reads the real URL back from the
 * driver metadata to fill dbHost, dbPort, dbSid and dbServiceName. The synchronized connection
 * methods all share the one ConnectionManager.
 */
package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.naming.NamingException;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 *  This class specifies the configuration parameters of a geocoder instance
 */

public class GeocoderConfig implements Serializable
{
  private static Logger log = Logger.getLogger
    ("oracle.spatial.geocoder.server.GeocoderConfig");
  /**
   * type holds one of these two values; from XML, only a type attribute equal to THIN_CLIENT,
   * ignoring case, selects THIN_CLIENT.
   */
  public static final int THICK_CLIENT = 0;
  public static final int THIN_CLIENT  = 1;

  public int     debug = 0;
  public boolean seedTest = true;
  public String  country = null;
  public int     type = THICK_CLIENT;

  public String  jdbcConnString = null;
  public String  containerDs = null;
  public String  dbConnString = null;
  public String  dbHost = null;
  public String  dbSid = null;
  public String  dbServiceName = null;
  public String  dbMode = null;
  public String  dbPort = null;
  public String  dbUser = null;
  public String  dbPassword = null;
  public String  dbSchema = null;
  public String  dataSource = null;
  public boolean cacheAdmin = true;
  public boolean cachePostalCode = false;
  /**
   * Clamped to 30..100 when read from XML, while the int constructors store whatever they are
   * given.
   */
  public int     fuzzyStrDist = 75;
  /**
   * Held to a minimum of 1 when read from XML.
   */
  public int     fuzzyLeadingCharMatch = 3;
/*
 * enable loading db parser profiles
 */  
  public boolean loadDBParserProfiles = false;
  
  /**
   * Every constructor creates it, getConnection and the release methods go through it, and
   * getConnection may replace it on the default-connection route.
   */
  public ConnectionManager connManager = null;
  /**
   * getConnection sets this on the data source, connect string and built-string routes and leaves
   * it unchanged on the default route.
   */
  public boolean connIsJ2EE = false;

//eLocation property
  public boolean eLocation =false;

public XMLNode configXML = null;

  // request MUST instantiate the geocoder configuration with a 
  // database connection
  public GeocoderConfig(int fuzzyStrDist, 
			int fuzzyLeadingCharMatch, 
			Connection connection)
  {
    // Delegates with a null schema, so dbSchema stays null.
    this(fuzzyStrDist, fuzzyLeadingCharMatch, connection, null);
  }
  public GeocoderConfig(int fuzzyStrDist, 
			int fuzzyLeadingCharMatch, 
			Connection connection,
			String dbSchema)
  {
    this.fuzzyStrDist = fuzzyStrDist;
    this.fuzzyLeadingCharMatch = fuzzyLeadingCharMatch;
    connManager = new ConnectionManager(connection);
    // The schema name is stored upper-cased, so "geo" becomes "GEO".
    if(dbSchema != null)
    {
      this.dbSchema = dbSchema.toUpperCase();
    }
  }

  public GeocoderConfig(XMLNode configXML) 
    throws GeocoderException, XSLException, IOException, SQLException
  { 
    this.configXML = configXML;

    String  tempStr = null;
    XMLElement geocoderElem = (XMLElement)configXML;

    // The list constructors let this exception propagate, so a missing element aborts building the
    // whole list.
    if(geocoderElem == null)
    {
      GeocoderException exception = new GeocoderException();
      exception.subComponent = "Geocoder Configuration XML";
      exception.severityLevel = 50;
      exception.description = "null element, skip this geocoder";

      throw exception;
    }

    tempStr = geocoderElem.getAttribute("type");
    if (tempStr != null)
    {
      if (tempStr.equalsIgnoreCase("THIN_CLIENT"))
	type = THIN_CLIENT;
    }

    XMLElement dbElem;

    // Without a database child no connection route can be chosen, so construction fails here.
    dbElem = (XMLElement)configXML.selectSingleNode("database");
    if(dbElem == null)
    {
      GeocoderException exception = new GeocoderException();
      exception.subComponent = "Geocoder Configuration XML";
      exception.severityLevel = 50;
      exception.description = "null JDBC Connection, skip this geocoder";

      throw exception;
    }

    // This flag can be enabled here or on the parameters element; either one set to true turns it
    // on, and neither can turn it off again.
    tempStr = dbElem.getAttribute("load_db_parser_profiles");
    if(tempStr != null)
    {
      if(tempStr.equalsIgnoreCase("true"))
      {
	loadDBParserProfiles = true;
      }
    }

    // Blank or whitespace-only values become null, so later route checks only need a null test;
    // user and password are read only for this route or the built-string route.
    jdbcConnString = dbElem.getAttribute("jdbc_connect_string");
    if(jdbcConnString == null || jdbcConnString.trim().length() == 0)
    {
      jdbcConnString = null;
      log.finest("JDBC Connection String = NULL");
    }
    else
    {
      dbUser = dbElem.getAttribute("user");
      dbPassword = dbElem.getAttribute("password");

      log.finest("JDBC Connection String = " + jdbcConnString);
    }

    containerDs = dbElem.getAttribute("container_ds");
    if(containerDs == null || containerDs.trim().length() == 0)
    {
      containerDs = null;
      log.finest("Container DS = NULL");
    }
    else
    {
      log.finest("Container DS = " + containerDs);
    }

    // The discrete host, port and sid attributes are used only when neither a data source nor a
    // connect string is given. dbConnString can still end up null for mode kprb or an unknown
    // mode.
    if (containerDs == null  && jdbcConnString == null)
    {
      dbServiceName = null;
      dbMode = dbElem.getAttribute("mode");
      dbPort = dbElem.getAttribute("port");
      dbHost = dbElem.getAttribute("host");
      dbSid = dbElem.getAttribute("sid");
      dbConnString = getConnStr(dbElem.getAttribute("mode"),
				dbElem.getAttribute("host"),
				dbElem.getAttribute("port"),
				dbElem.getAttribute("sid"));
      
      dbUser = dbElem.getAttribute("user");
      dbPassword = dbElem.getAttribute("password");
    }
    
    // When no route yields a string, the driver's default connection is opened at once; otherwise
    // the manager starts empty and connecting waits for getConnection.
    if (containerDs == null && dbConnString == null && 
	jdbcConnString == null)
    {
      connManager = new ConnectionManager(new OracleDriver().defaultConnection());
    }
    else 
    {
      connManager = new ConnectionManager();
    }
    
    XMLElement paramElem;

    paramElem = (XMLElement)configXML.selectSingleNode("parameters");
    if(paramElem != null)
    {
      tempStr = null;

      // cache_admin defaults to true, and any present value other than "true" (ignoring case)
      // turns it off; cache_postcode works the other way round.
      tempStr = paramElem.getAttribute("cache_admin");
      if(tempStr != null)
      {
	if(!tempStr.equalsIgnoreCase("true"))
	{
	  cacheAdmin = false;
	}
      }

      tempStr = paramElem.getAttribute("cache_postcode");
      if(tempStr != null)
      {
	if(tempStr.equalsIgnoreCase("true"))
	{
	  cachePostalCode = true;
	}
      }

      // Parsed values are clamped, so 150 becomes 100 and 10 becomes 30; a non-numeric value is
      // swallowed and the previous value, 75 by default, stays.
      tempStr = paramElem.getAttribute("fuzzy_string_distance");
      if(tempStr != null)
      {
	try
	{
	  fuzzyStrDist = Integer.parseInt(tempStr);
	  if(fuzzyStrDist > 100)
	  {
	    fuzzyStrDist = 100;
	  }
	  if(fuzzyStrDist < 30)
	  {
	    fuzzyStrDist = 30;
	  }
	}
	catch(Exception e) {}
      }

      tempStr = paramElem.getAttribute("fuzzy_leading_char_match");
      if(tempStr != null)
      {
	try
	{
	  // A value of 0 or less becomes 1; an unparseable value keeps the previous setting.
	  fuzzyLeadingCharMatch = Integer.parseInt(tempStr);
	  if(fuzzyLeadingCharMatch < 1)
	  {
	    fuzzyLeadingCharMatch = 1;
	  }
	}
	catch(Exception e) {}
      }

      tempStr = paramElem.getAttribute("debug_level");
      if(tempStr != null)
      {
	try
	{
	  debug = Integer.parseInt(tempStr);
	}
	catch(Exception e) {}
      }

      tempStr = paramElem.getAttribute("seed_test");
      if(tempStr != null)
      {
	try
	{
	  // Only "false", in any case, disables the seed test; any other present value sets it to
	  // true.
	  if(tempStr.toLowerCase().equals("false"))
	  {
	    seedTest = false;
	  }
	  else
	  {
	    seedTest = true;
	  }
	}
	catch(Exception e) {}
      }

    
      tempStr = paramElem.getAttribute("load_db_parser_profiles");
      if(tempStr != null)
      {
	if(tempStr.equalsIgnoreCase("true"))
	{
	  loadDBParserProfiles = true;
	}
      }

      tempStr = paramElem.getAttribute("elocation");
      if(tempStr != null)
      {
	if(tempStr.equalsIgnoreCase("true"))
	{
	  eLocation = true;
	}
      }

    }
  }


 public boolean isThinClient()
  {
    return (type == THIN_CLIENT);
  }

  

  protected static String getConnStr(String dbMode, String dbHost,
				     String dbPort, String dbSid)
  {
    String connStr = null;

    if (dbMode == null || dbMode.equals("default"))
    {
      connStr = "jdbc:oracle:oci8:@";
    }
    else if (dbMode.equals("thin"))
    {
      connStr = "jdbc:oracle:thin:@" + dbHost + ":" +
	dbPort + ":" + dbSid;
    }
    else if (dbMode.equals("oci8") || dbMode.equals("oci"))
    {
      connStr = "jdbc:oracle:oci8:@" + "(DESCRIPTION = " + 
	"(ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)" +
	"(HOST = " + dbHost + ")(PORT = " + dbPort + ")))" +
	"(CONNECT_DATA = (SID = " + dbSid + ")))";
    }
    else if (dbMode.equals("kprb"))
    {
      // no conn str is required for kprb
    }
    else
    {
      // mode unknown
      connStr = null;
    }

    return connStr;
  }

  /**
   * Finds param anywhere in connStr, ignoring case, and returns the trimmed text between the next
   * '=' and the next ')'. It returns null if param is absent or no '=' comes before a ')'. For
   * example, HOST in "(HOST = db1)(PORT = 1521)" yields "db1".
   */
  private static String getConnParam(String param, String connStr)
  {
    int p_idx = -1;
    String ret = null;
    int c_idx = -1;
    String newStr = null;
    String paramStr = null;
    int e_idx = -1;
    
    p_idx = connStr.toUpperCase().indexOf(param.toUpperCase());
    if (p_idx != -1)
    {
      newStr = connStr.substring(p_idx+param.length(), connStr.length());
      c_idx = newStr.indexOf("=");
      e_idx = newStr.indexOf(")");
      if (c_idx != -1 && e_idx > c_idx)
      {
        paramStr = newStr.substring(c_idx+1, e_idx).trim();
        ret = paramStr;
      }
    }
    
    return ret;
  }

  private static String getDSURLString(String string)
  {
    String retString = null;
    int i = -1;
    String str = null;
    
    i = string.indexOf(":@");
    
    if (i != -1)
    {
      retString = string.substring(i+2, string.length());
    }
    else
    {
      str = "jdbc:oracle:thin:";
      i = string.indexOf(str);
      if (i != -1)
        retString = string.substring(i + 17, string.length());
      else
        retString = string;
    } 

    return retString;
  }

  // sets the dbHost, dbPort, dbSid and dbService Name parameters from the information present in the URL string
  
  private void setDSParams(String urlString) 
  {
    // Classifies the stripped URL by its separators. Two or more colons mean host:port:sid. One
    // colon with a later slash means host:port/service, optionally led by / or //. A leading
    // parenthesis means a descriptor read by keyword. So db1:1521:orcl sets sid orcl, and
    // //db1:1521/svc sets host db1, port 1521 and service svc.
    int firstColon = 0, lastColon = 0, lastSlash = 0;
    boolean omciType = false, thinType = false, otherType = false;

    // These are cleared first so that a value from an earlier URL does not survive when the new
    // form lacks it.
    dbSid = null;
    dbServiceName = null;

    firstColon = urlString.indexOf(":");
    lastColon = urlString.lastIndexOf(":");
    lastSlash = urlString.lastIndexOf("/");

    if (firstColon < lastColon)
    {
      thinType = true;
    }
    else if ((firstColon > -1) && (lastSlash > firstColon))
    {
      omciType = true;
    }
    else if (urlString.startsWith("("))
    {
      otherType = true;
    }

    if (thinType)
    {
      dbHost = urlString.substring(0,firstColon); 
      dbPort = urlString.substring(firstColon+1,lastColon); 
      dbSid = urlString.substring(lastColon+1,urlString.length()); 
    }
    else if (omciType)
    {      
      if (urlString.startsWith("//"))
        dbHost = urlString.substring(2,firstColon); 
      else
      {
        if (urlString.startsWith("/"))
          dbHost = urlString.substring(1,firstColon); 
        else 
          dbHost = urlString.substring(0,firstColon); 
      }

      dbPort = urlString.substring(firstColon+1,lastSlash); 
      dbServiceName = urlString.substring(lastSlash+1,urlString.length()); 
    }
    else if (otherType)
    {      
      dbHost = getConnParam("HOST", urlString);
      dbPort = getConnParam("PORT", urlString);
      dbServiceName = getConnParam("SERVICE_NAME", urlString);
      // INSTANCE_NAME is preferred, and SID is the fallback.
      dbSid = getConnParam("INSTANCE_NAME", urlString);
      if ( dbSid == null )
	dbSid = getConnParam("SID", urlString);

    }
    else
    {
      // For an unrecognised URL, host and port keep their previous values and sid and service stay
      // null.
      log.finest("containerDS: unknown connection URL");
    }
    
  }

  public boolean iseLocation()
  {
    return eLocation;
  }
  
  /**
   * The first two routes store the connection in the manager and overwrite dbUser with the
   * metadata user name. The built-string route returns what the manager hands back without
   * assigning connManager.conn in this method. The method is synchronized because all routes share
   * connManager.
   */
  public synchronized Connection getConnection()
    throws SQLException, NamingException
  {
    if (containerDs != null)
    {
      connIsJ2EE = true;
      connManager.conn = connManager.getConnection(containerDs);
      DatabaseMetaData dbmData = connManager.conn.getMetaData();
      setDSParams(getDSURLString(dbmData.getURL()));

      // Service-name URLs carry no SID, so the service name fills dbSid.
      if (dbSid == null)
	dbSid = dbServiceName;

      dbUser = dbmData.getUserName();

      return connManager.conn;
    }  
    else if (jdbcConnString != null)
    {
      connIsJ2EE = true;
      dbServiceName = null;
      dbSid = null;

      connManager.conn = connManager.getConnection(jdbcConnString,
						   dbUser,
						   dbPassword);

      DatabaseMetaData dbmData = connManager.conn.getMetaData();
      setDSParams(getDSURLString(dbmData.getURL()));

      if (dbSid == null)
        dbSid = dbServiceName;

      dbUser = dbmData.getUserName();

      return connManager.conn;
    }  
    else if (dbConnString != null)
    {
      connIsJ2EE = true;
      return connManager.getConnection(dbHost, dbPort, dbSid, dbUser, 
				       dbPassword, dbMode);
    }
    else 
    {
      // The default connection is reopened only when the manager holds none, so repeated calls
      // reuse it.
      if(connManager.conn == null)
      {
        connManager = new ConnectionManager(new OracleDriver().defaultConnection());
      }
      return connManager.conn;
    }
  }

  public synchronized Connection unWrapIt(Connection conn) 
    throws SQLException, NamingException
   {
     return connManager.unWrapIt(conn);
   }

  public synchronized void release(Connection conn)
  {
      connManager.release(conn);
  }

  /**
   * Releases whatever connection the manager currently holds in conn.
   */
  public synchronized void release()
  {
      connManager.release(connManager.conn);
  }
}
