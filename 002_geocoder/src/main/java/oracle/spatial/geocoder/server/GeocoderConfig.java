/*
 * Holds a geocoder's database connection settings and tuning parameters read from an XML
 * configuration node, or supplied directly with a ready connection. The constructor records up to
 * three connection sources from the database element: a container data source name, a JDBC connect
 * string, or mode, host, port and SID attributes turned into a URL. When none of these is set, it
 * falls back to the driver's default connection. getConnection tries the sources in that order,
 * stores the connection on the shared ConnectionManager, and for the first two sources derives
 * host, port, SID or service name and user from the live connection's metadata URL. The connection
 * methods are synchronized on the instance, so they do not interleave on the shared manager.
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
 *
 * This class stores the geocoder configuration parameters
 * retrieved from the server side geocoder XML configuration file .
 *
 */

public class GeocoderConfig implements Serializable {
    private static Logger log = 
        Logger.getLogger("oracle.spatial.geocoder.server.GeocoderConfig");

    public static final int THICK_CLIENT = 0, THIN_CLIENT = 1;

    // Configuration Parameters
    public int debug = 0;
    public boolean       seedTest        = true;
    public String        country         = null;
    /**
     * Becomes THIN_CLIENT only when the root's type attribute equals "THIN_CLIENT" ignoring case.
     */
    public int           type            = THICK_CLIENT;
    public String        jdbcConnString  = null;
    public String        containerDs     = null;
    public String        dbConnString    = null;
    public String        dbHost          = null;
    public String        dbSid           = null;
    public String        dbServiceName   = null;
    public String        dbMode          = null;
    public String        dbPort          = null;
    public String        dbUser          = null;
    public String        dbPassword      = null;
    public String        dbSchema        = null;
    public String        dataSource      = null;

    // Optional parameters
    public boolean       cacheAdmin         = true;
    public boolean       cachePostalCode    = false;
    /**
     * Values read from XML are clamped to 30..100; the programmatic constructors store whatever
     * they are given.
     */
    public int           fuzzyStrDist       = 75;
    /**
     * Values read from XML are raised to at least 1.
     */
    public int           fuzzyLeadingCharMatch  = 3;
    public boolean       loadDBParserProfiles  = false;

    // Internal stuff
    public ConnectionManager connManager = null;
    /**
     * Set to true whenever getConnection uses any configured source.
     */
    public boolean connIsJ2EE = false;
    public boolean eLocation = false;
    // DOM XML Object (as received)
    public XMLNode configXML = null;    

   /**
    * Delegates with no schema, leaving dbSchema null.
    */
   public GeocoderConfig(int fuzzyStrDist, 
                          int fuzzyLeadingCharMatch,
                          Connection conn) {
        this(fuzzyStrDist, fuzzyLeadingCharMatch, conn, null);
   }

   public GeocoderConfig(int fuzzyStrDist, 
                          int fuzzyLeadingCharMatch,
                          Connection conn,
                          String jdbcSchema) {
        this.fuzzyStrDist = fuzzyStrDist;
        this.fuzzyLeadingCharMatch = fuzzyLeadingCharMatch;
        connManager = new ConnectionManager(conn);
        // The schema name is upper-cased; a null schema leaves dbSchema null.
        if(jdbcSchema != null) dbSchema = jdbcSchema.toUpperCase();

   }


    /**
     * Requires a non-null root and a database child element; each missing one raises a
     * GeocoderException with severity 50.
     */
    public GeocoderConfig(XMLNode config) throws GeocoderException, 
            XSLException, IOException, SQLException {

        configXML=config;

        XMLElement root = (XMLElement)config;
        if (root == null) {
            GeocoderException gex = new GeocoderException();
            gex.subComponent = "Geocoder Configuration XML";
            gex.severityLevel = 50;
            gex.description =
                "null element, skip this geocoder";
            throw gex;
        }
        
        String tmpAttr = root.getAttribute("type");
        if (tmpAttr != null && tmpAttr.equalsIgnoreCase("THIN_CLIENT")) {    
            type = THIN_CLIENT;
        }

        XMLElement database = (XMLElement) config.selectSingleNode("database");
        if (database == null) {
            GeocoderException gex = new GeocoderException();
            gex.subComponent = "Geocoder Configuration XML";
            gex.severityLevel = 50;
            gex.description =
                "null JDBC Connection, skip this geocoder";
            throw gex;
        }

        // This flag can be enabled here or in the parameters element; a "true" in either place
        // turns it on.
        tmpAttr = database.getAttribute("load_db_parser_profiles");
        if (tmpAttr != null && tmpAttr.equalsIgnoreCase("true")) {
            loadDBParserProfiles = true;
        }
        jdbcConnString = database.getAttribute("jdbc_connect_string");
        // A blank connect string counts as absent; user and password are read in this branch only
        // when a connect string is present.
        if((jdbcConnString == null) || (jdbcConnString.trim().length() == 0)) 
        {
            jdbcConnString = null;
            log.finest("JDBC Connection String = " + "NULL");
        }
        else
        {
            dbUser = database.getAttribute("user");
            dbPassword = database.getAttribute("password");
            log.finest("JDBC Connection String = " + jdbcConnString);
        }

        containerDs = database.getAttribute("container_ds");
        if((containerDs == null) || (containerDs.trim().length() == 0)) 
        {
            containerDs = null;
            log.finest("Container DS = " + "NULL");
        }
        else
        {
            log.finest("Container DS = " + containerDs);
        }
        
        // Host, port, SID and mode are read only when neither a data source nor a connect string
        // is configured. Because getConnStr returns null for "kprb" or an unknown mode,
        // dbConnString can still be null here.
        if (containerDs == null && jdbcConnString == null) 
        {
            dbServiceName = null;   // No service name support
            dbMode = database.getAttribute("mode");
            dbPort = database.getAttribute("port");
            dbHost = database.getAttribute("host");
            dbSid = database.getAttribute("sid");
            dbConnString = getConnStr(database.getAttribute("mode"),
                                      database.getAttribute("host"),
                                      database.getAttribute("port"),
                                      database.getAttribute("sid"));
            dbUser = database.getAttribute("user");
            dbPassword = database.getAttribute("password");
        }

        // A non-null dbConnString also counts as a source, so with mode "kprb" the default
        // connection is used instead.
        if(containerDs != null || dbConnString != null || jdbcConnString != null)
            connManager = new ConnectionManager();
        else
            connManager = new ConnectionManager((new OracleDriver()).defaultConnection());
            
        XMLElement parameters = 
            (XMLElement) config.selectSingleNode("parameters");
        if (parameters != null) {
            String tempStr = null;
            tempStr = parameters.getAttribute("cache_admin");
            // cache_admin defaults to true; any present value other than "true", ignoring case,
            // turns it off.
            if (tempStr != null && !tempStr.equalsIgnoreCase("true"))
                cacheAdmin = false;
            tempStr = parameters.getAttribute("cache_postcode");
            if (tempStr != null && tempStr.equalsIgnoreCase("true"))
                cachePostalCode = true;
            tempStr = parameters.getAttribute("fuzzy_string_distance");
            if (tempStr != null)
                try {
                    fuzzyStrDist = Integer.parseInt(tempStr);
                    // For example, "120" becomes 100 and "10" becomes 30; "abc" throws
                    // NumberFormatException, which is swallowed, so the value stays 75.
                    if (fuzzyStrDist > 100)
                        fuzzyStrDist = 100;
                    if (fuzzyStrDist < 30)
                        fuzzyStrDist = 30;
                } catch (Exception ex) {}
            tempStr = parameters.getAttribute("fuzzy_leading_char_match");
            if (tempStr != null)
                try {
                    fuzzyLeadingCharMatch = Integer.parseInt(tempStr);
                    if (fuzzyLeadingCharMatch < 1)
                        fuzzyLeadingCharMatch = 1;
                } catch (Exception ex) {}
            tempStr = parameters.getAttribute("debug_level");
            if (tempStr != null)
                try {
                    debug = Integer.parseInt(tempStr);
                } catch (Exception ex) {}
            tempStr = parameters.getAttribute("seed_test");
            if (tempStr != null)
                try {
                    // Only "false", in any case, disables the seed test; any other present value
                    // enables it.
                    if(tempStr.toLowerCase().equals("false"))
                        seedTest = false;
                    else
                        seedTest = true;
                } catch (Exception ex) {}
            tempStr = parameters.getAttribute("load_db_parser_profiles");
            if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
                loadDBParserProfiles = true;
            }           
           tempStr = parameters.getAttribute("elocation");
           if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
               eLocation = true;
            }           
        }
    }
    
    public boolean isThinClient()
    {
        return type == THIN_CLIENT;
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
    
    
    /**
     * Finds the parameter name case-insensitively, then returns the trimmed text between the first
     * "=" after it and the first ")" after it. For example, "HOST" in "(HOST = h)(PORT = 1521)"
     * gives "h"; a name that does not appear gives null.
     */
    private static String getConnParam(String param, String url) {
        int i = url.toUpperCase().indexOf(param.toUpperCase());
        if (i == -1) return null;
        String t = url.substring(i+param.length(), url.length());
        return t.substring(t.indexOf("=")+1, t.indexOf(")")).trim();
        
    }
    
    private static String getDSURLString(String s) {
        int i = s.indexOf(":@");                
        if (i != -1)
            return s.substring(i+2, s.length());
        
        i = s.indexOf("jdbc:oracle:thin:");
        if (i != -1)
            return s.substring(i+17, s.length());
        return s;
    }
    
    /**
     * Classifies the URL body by its separators. Two different colons mean host:port:sid, a single
     * colon followed later by "/" means host:port/service, and a leading "(" means a descriptor
     * parsed by keyword. For example, "h:1521:orcl" gives host h, port 1521, SID orcl, and
     * "//h:1521/svc" gives host h, port 1521, service svc.
     */
    private void setDSParams(String s) {
        boolean bTTC = false;
        boolean bTNS = false;
        boolean bLegacy = false;
        
        // Both are cleared first so a value from an earlier connection cannot survive a URL that
        // lacks it.
        dbSid = null;
        dbServiceName = null;
        
        int i = s.indexOf(":");
        int j = s.lastIndexOf(":");
        int k = s.lastIndexOf("/");
        if (i < j)
            bTTC = true;
        else if (i > -1 && k > i)
            bTNS = true;
        else if (s.startsWith("("))
            bLegacy = true;
        
        if (bTTC) {
            dbHost = s.substring(0, i);
            dbPort = s.substring(i+1, j);
            dbSid = s.substring(j+1, s.length());
        }
        else if (bTNS) {
            // Leading "//" or "/" before the host is skipped.
            if (s.startsWith("//"))
                dbHost = s.substring(2, i);
            else if (s.startsWith("/"))
                dbHost = s.substring(1, i);
            else 
                dbHost = s.substring(0, i);
            dbPort = s.substring(i+1, k);
            dbServiceName = s.substring(k+1, s.length());
        }
        else if (bLegacy) {
            dbHost = getConnParam("HOST",s);
            dbPort = getConnParam("PORT",s);
            dbServiceName = getConnParam("SERVICE_NAME",s);
            // INSTANCE_NAME takes precedence; SID is looked up only when INSTANCE_NAME is absent.
            dbSid = getConnParam("INSTANCE_NAME",s);
            // Host and port stay unchanged in the unknown-format case; only SID and service name
            // were reset.
            if (dbSid == null) dbSid = getConnParam("SID",s);
        }
        else
            log.finest("containerDS: unknown connection URL");
    }
    
    public boolean iseLocation() {
        return eLocation;
    }
    
    /**
     * Tries the container data source, then the JDBC connect string, then the host/port/SID
     * settings. When none is set, it returns the stored connection, creating a default-driver
     * connection if none is stored.
     */
    public synchronized Connection getConnection() 
    throws SQLException, NamingException {
        if (containerDs != null) 
        {
            connIsJ2EE = true;
            connManager.conn = connManager.getConnection(containerDs);
            DatabaseMetaData dmd = connManager.conn.getMetaData();
            String s = dmd.getURL();
            s = getDSURLString(s);
            setDSParams(s);
            
            // A URL with only a service name leaves dbSid null, so the service name is copied into
            // it.
            if (dbSid == null)
                dbSid = dbServiceName;
                
            // The user comes from the live connection's metadata rather than the configuration.
            dbUser = dmd.getUserName();
            return connManager.conn;
        }
        else if(jdbcConnString != null)
        {
            connIsJ2EE = true;
            dbServiceName = null;   // No service name support
            dbSid = null;
            connManager.conn = connManager.getConnection(jdbcConnString, dbUser, dbPassword);
            DatabaseMetaData dmd = connManager.conn.getMetaData();
            String s = dmd.getURL();
            s = getDSURLString(s);
            setDSParams(s);
            if (dbSid == null) 
                dbSid = dbServiceName;  //OraServiceName, use it as SID also

            dbUser = dmd.getUserName();
            return connManager.conn;
        }        
        else if (dbConnString != null) {
            connIsJ2EE = true;
            // The connection from this branch is returned without being stored in
            // connManager.conn, so the no-argument release does not receive it.
            return connManager.getConnection(dbHost, dbPort, dbSid,
                                   dbUser,  dbPassword , dbMode);
        }
        // Reached only when no source is configured; a stored connection is reused rather than
        // replaced.
        if(connManager.conn == null)
            connManager = new ConnectionManager((new OracleDriver()).defaultConnection());

        return connManager.conn;
    }

    /**
     * Delegates to the connection manager while holding this instance's lock.
     */
    public synchronized Connection unWrapIt(Connection conn) throws SQLException, NamingException 
    {
        return connManager.unWrapIt(conn);
    }

    /**
     * Delegates to the connection manager while holding this instance's lock.
     */
    public synchronized void release(Connection conn) {
        connManager.release(conn);
    }

    /**
     * Releases the connection last stored on the manager by getConnection or at construction.
     */
    public synchronized void release() {
        connManager.release(connManager.conn);
    }
}
