/*
 * Builds the address parser's settings from an XML configuration element. The constructor reads an
 * optional profile_path attribute on the element, then debug_level and seed_test attributes on its
 * "parameters" child, keeping the field defaults when an attribute is absent. The profile path is
 * static, so a value set by one instance applies to every instance and to the static getter. The
 * database fields start as null, and a static helper maps a connection type to a JDBC URL.
 */
package oracle.spatial.geocoder.parser;

import java.io.File;

import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/** AddressParser Configuration class, read from the AddressParser configuration
 *	XML element.
 */
public class AddressParserConfig implements java.io.Serializable
{
  int debug = 0;
  boolean seedTest = true;
  /**
   * Default location of the parser profiles; the constructor replaces it whenever profile_path is
   * present and non-empty.
   */
  public static String profilePath = GeocoderConfigList.rootPath + "WEB-INF" + File.separator + "parser_profiles";
  String  dbConnString;
  String  dbUser;
  String  dbPassword;
  boolean cacheAdmin;
  int fuzzyStrDist = 100;
  int fuzzyLeadingCharMatch = 3;

  XMLNode configXML = null;

  public AddressParserConfig(XMLNode xmlConfig, String root_path) throws
    oracle.spatial.geocoder.server.GeocoderException,
    XSLException, java.io.IOException
  {
    String val;
    dbConnString = null;
    dbUser = null;
    dbPassword = null;
    cacheAdmin = false;
    this.configXML = xmlConfig;
    XMLElement ele;
    xmlConfig.print(System.out);
    ele = (XMLElement) xmlConfig;
    if( ele == null ) {
      GeocoderException e = new GeocoderException();
      e.subComponent = "AddressParser Configuration XML";
      e.severityLevel = 50;
      e.description = "null element, skip this AddressParser";
      throw e;
    }

    val = ((XMLElement)ele).getAttribute("profile_path");
    if( val!=null && val.length()>0 )
      this.profilePath = val;

    ele = (XMLElement)xmlConfig.selectSingleNode("parameters");
    if( ele != null ) {
      val = ele.getAttribute("debug_level");
      if( val != null)
        try {
          // A non-numeric debug_level is ignored, so debug keeps its previous value.
          this.debug = Integer.parseInt(val);
        } catch( Exception e ) {}

      val = ele.getAttribute("seed_test");
      if( val!=null )
	{
	  try {
	    // The match is case-insensitive, and any other value, such as "no", sets seedTest to true.
	    if( val.toLowerCase().equals("false") )
	      this.seedTest = false;
	    else
	      this.seedTest = true;
	  } catch( Exception e ) {
	  }
	}
    }
  }

  public String getDbConnString()
  {
    return dbConnString;
  }
  public String getUser()
  {
    return dbUser;
  }
  public String getPassword()
  {
    return dbPassword;
  }
  public static String getProfilePath()
  {
    if( profilePath != null ) {
      // A trailing separator is added when missing: with "/" as separator, "/x/profiles" becomes
      // "/x/profiles/".
      if(profilePath.endsWith(File.separator))
        return profilePath;
      else
        return profilePath + File.separator;
    } else
      return null;
  }
  public boolean isPureIntegerateParserConfig()
  {
    // True when no profile path is set or it holds only whitespace.
    return profilePath == null || profilePath.trim().length()==0;
  }


  /**
   * The method constructs the database connection string used by JDBC
   * driver to connect to a database.
   *
   * @param connType connection type
   * @param host database host name
   * @param port database port number
   * @param sid database sid
   * @return the full JDBC connection string
   */
  protected static String getConnStr(String connType, String host, String port, String sid)
  {
    // A null or "default" type gives a bare OCI URL that uses no host, port or sid.
    if(connType == null || connType.equals("default"))
      return "jdbc:oracle:oci8:@";

    if(connType.equals("thin"))
      return "jdbc:oracle:thin:@"+host+":"+port+":"+sid;

    // "oci8" and "oci" both build the same full connect descriptor from host, port and sid.
    if(connType.equals("oci8") || connType.equals("oci"))
      return "jdbc:oracle:oci8:@"+
        "(DESCRIPTION = " +
        "(ADDRESS_LIST = " +
        "(ADDRESS = (PROTOCOL = TCP)(HOST = " + host + ")(PORT = " + port + "))" +
        ")" +
        "(CONNECT_DATA = " +
        "(SID = " + sid + ")" +
        ")" +
        ")";

    // "kprb" and any unrecognized type both return null.
    if(connType.equals("kprb"))
      return null;

    return null;
  }

}
