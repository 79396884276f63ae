/*
 * Reads the address parser's settings from an XML configuration node: the parser profile directory
 * from the root's profile_path attribute, and debug level and seed test flag from an optional
 * parameters child. The profile path is a static field, so each constructed instance overwrites
 * the value that getProfilePath and isPureIntegerateParserConfig see for all instances. getConnStr
 * builds a JDBC URL from a connection mode, host, port and SID.
 */
package oracle.spatial.geocoder.parser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 *
 * This class stores the AddressParser configuration parameters
 * retrieved from the server side geocoder XML configuration file .
 *
 */

public class AddressParserConfig implements Serializable {

    /**
     * Stays 0 unless debug_level parses as an integer; a value that fails to parse is ignored.
     */
    int debug = 0;
    boolean seedTest = true;
    /**
     * Defaults to the parser_profiles folder under WEB-INF of GeocoderConfigList.rootPath; a
     * non-empty profile_path attribute replaces it.
     */
    public static String profilePath = GeocoderConfigList.rootPath
            + "WEB-INF" + File.separator + "parser_profiles";
    String dbConnString = null;
    String dbUser = null;
    String dbPassword = null;
    boolean cacheAdmin = false;
    int fuzzyStrDist = 100;
    int fuzzyLeadingCharMatch = 3;
    XMLNode configXML = null;

    public AddressParserConfig(XMLNode config, String jndiPath) throws GeocoderException, 
            XSLException, IOException 
    {
        configXML=config;
        if (config != null)
            config.print(System.out);

        XMLElement root = (XMLElement)config;
        if (root == null) {
            GeocoderException gex = new GeocoderException();
            gex.subComponent = "AddressParser Configuration XML";
            gex.severityLevel = 50;
            gex.description =
                "null element, skip this AddressParser";
            throw gex;
        }
        
        String pathStr = root.getAttribute("profile_path");
        // An empty or missing attribute keeps the previous static value, which may have been set
        // by an earlier instance.
        if (pathStr != null && pathStr.length() > 0)
            profilePath = pathStr;

        XMLElement parameters =
            (XMLElement)config.selectSingleNode("parameters");
        if(parameters != null) {
            String tempStr=null;
            tempStr = parameters.getAttribute("debug_level");
            if (tempStr != null)
                try {
                    debug = Integer.parseInt(tempStr);
                } catch (Exception ex) {}

            tempStr = parameters.getAttribute("seed_test");
            if (tempStr != null)
                try {
                    // Only "false", in any case, turns the seed test off; every other value, such
                    // as "no", leaves it on.
                    if(tempStr.toLowerCase().equals("false"))
                        seedTest = false;
                    else
                        seedTest = true;
                } catch (Exception ex) {}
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

    /**
     * A trailing separator is added when missing, so callers can append a file name directly; for
     * example "/x/profiles" becomes "/x/profiles/" on a system whose separator is "/".
     */
    public static String getProfilePath()
    {
        if(profilePath != null)
        {
            if(profilePath.endsWith(File.separator))
                return profilePath;    
            else return profilePath + File.separator;    
        }
        else
            return null;
    }    

    /**
     * Returns true when the profile path is null or only whitespace.
     */
    public boolean isPureIntegerateParserConfig()
    {
        if(profilePath == null || profilePath.trim().length() == 0)
            return true;
        else
            return false;
    }

    protected static String getConnStr(String mode, String host, String port, String sid)
    {
        if (mode == null || mode.equals("default"))
            return "jdbc:oracle:oci8:@";
        if (mode.equals("thin"))
            return "jdbc:oracle:thin:@"+host + ":"+port + ":"+sid;
        if (mode.equals("oci8") || mode.equals("oci"))
            return "jdbc:oracle:oci8:@" + 
                "(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = " + 
                  host + ")" + 
                "(PORT = " + port + ")))" + 
                "(CONNECT_DATA = (SID = " + sid + ")))";
        if (mode.equals("kprb"))
            return null;
        return null;
    }
}
