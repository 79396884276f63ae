/*
 * Reads geocoder version details from the database and keeps them in static fields that the static
 * getters return. The no-argument constructor queries sdo_version over the driver's default
 * connection and stores the result with a user prefix and a ":1" suffix. The constructor taking a
 * config list visits each configured connection in turn and stores its data version and its
 * country list, each as a String array keyed by "position:USER". Query errors are swallowed
 * throughout, so a failure shows up only as an unchanged string or a missing key.
 */
package oracle.spatial.geocoder.common;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderException;

/**
* Gets Geocoder version and data version.
*/

public class GeocoderVersion
{	
  /**
   * Config list from the most recent list constructor; each such construction replaces it.
   */
  private static GeocoderConfigList configs = null;
  private static Hashtable geocoderList = null;
  private static String geocoderVersion = "";
  /**
   * Suffix appended to every stored geocoder version string.
   */
  private static String jver = ":1";     
  /**
   * Both maps are replaced, not merged, by each list constructor, so only that call's results
   * remain; both stay null until a list constructor runs.
   */
  private static Hashtable dataVerHash = null;
  private static Hashtable dataCLHash = null;      
  /**
   * 1-based position of the config being processed, used in each hash key.
   */
  private static int connID = -1;
  private static String connStr = "";
  /**
   * Shared by all instances: obtained once by the no-argument constructor and reused after that.
   */
  static Connection conn = null;
  /**
   * Upper-cased dbUser of the config the list constructor processed last, or empty; it becomes the
   * prefix of geocoderVersion.
   */
  private static String user = "";


/**
* Constructor
*/   
	public GeocoderVersion() throws SQLException, GeocoderException, Exception
	{
            if (conn == null)
              conn = new OracleDriver().defaultConnection();
            setGeocoderVersion(conn);
	}
        
/**
* Constructor
*/    
	public GeocoderVersion(GeocoderConfigList cl) throws SQLException, GeocoderException, Exception
	{
            configs = cl;
            dataVerHash = new Hashtable();
            dataCLHash = new Hashtable();            
            geocoderList = new Hashtable(configs.geocoderConfigList.size());
            Connection tmpConn = null;
            // Keys number the configs from 1 in list order.
            connID = 1;
            GeocoderConfig cfg = null;
            try
            { 
              for (int i=0; i<configs.geocoderConfigList.size(); i++)
              {
                cfg = (GeocoderConfig)configs.geocoderConfigList.get(i);
                tmpConn = cfg.getConnection();
                user =cfg.dbUser.toUpperCase();
                // Key for this config's results, for example "2:GC" for the second config with
                // dbUser "gc".
                connStr = connID + ":" + user;
                // Each query has its own catch, so a failed data-version query still lets the
                // country list load and the loop continue.
                try
                {
                  setGeocoderDataVersion(tmpConn, connStr);
                }
                catch (Exception e)
                {
                } 
                try
                {
                  setGeocoderCountryList(tmpConn, connStr); 
                }
                catch (Exception e)
                {
                } 
                
                // Advances even when both queries failed, so each key keeps its config's position.
                connID ++;
              
                // Only J2EE connections are handed back here; nulling tmpConn stops the finally
                // block from releasing it a second time.
                if(tmpConn != null && cfg.connIsJ2EE)
                {
                  try
                  {
                      cfg.release(tmpConn);
                      tmpConn = null;
                  }
                  catch(Exception e)
                  {
                  }
                }
              }
            }
            catch (Exception e)
            {
            }
            finally
            {
              // Reached after the loop or after an exception, such as one from getConnection, that
              // also skips the remaining configs. It releases a J2EE connection still held, judged
              // by the last config fetched.
              if(tmpConn != null && cfg.connIsJ2EE)
              {
                try
                {
                    cfg.release(tmpConn);
                    tmpConn = null;
                }
                catch(Exception e)
                {
                }
              }
            } 
	}  

  
/**
* Sets Geocoder version.
*/  
  private void setGeocoderVersion(Connection conn)
    throws SQLException, GeocoderException, Exception
  {
        // Reads one row; if conn is null or no row comes back, geocoderVersion keeps its previous
        // value. Exceptions are caught below and not passed on.
        Statement stmt = null;
        ResultSet rs = null;

        String versionStmt = "SELECT sdo_version FROM dual";
        
        try
        {
            if (conn != null)
            {
              stmt = conn.createStatement();
              rs = stmt.executeQuery(versionStmt);
              if(rs.next())
              {
                  // Example: user "GC" and version R give "GCR:1"; if no list constructor has run,
                  // the result is just "R:1".
                  String version = user +  rs.getString(1) + jver;
                  geocoderVersion = version;
              }
            }

        }

        catch(Exception e)
        {
        }

        finally
        {
            // Result set is closed before its statement, and close failures are ignored.
            if(rs != null)
                try
                {
                    rs.close();
                    rs = null;
                }
                catch(Exception e)
                {
                }
            if(stmt != null)
                try
                {
                    stmt.close();
                    stmt = null;
                }
                catch(Exception e)
                {
                }
        }
 
  }


/**
* Sets Geocoder data version.
*/
  private void setGeocoderDataVersion(Connection conn, String connStr)
    throws SQLException, GeocoderException, Exception
  {
        // Stores the first row's SQL array, cast to String[], under connStr. Nothing is stored
        // when conn is null, when no row comes back or when any step throws, including a
        // ClassCastException if the array's elements are not Strings.
        Statement stmt = null;
        ResultSet rs = null;

        String versionStmt = "SELECT sdo_gcdr.data_version FROM dual";
        
        try
        {
            if (conn != null)
            {
              stmt = conn.createStatement();
              rs = stmt.executeQuery(versionStmt);
              if(rs.next())
              {
                  Array array = rs.getArray(1);
                  dataVerHash.put(connStr, (String[])array.getArray());
              }
            }
        }

        catch(Exception e)
        {
        }

        finally
        {
            if(rs != null)
                try
                {
                    rs.close();
                    rs = null;
                }
                catch(Exception e)
                {
                }
            if(stmt != null)
                try
                {
                    stmt.close();
                    stmt = null;
                }
                catch(Exception e)
                {
                }
        }
 
  }


/**
* Sets country list.
*/
  private void setGeocoderCountryList(Connection conn, String connStr)
    throws SQLException, GeocoderException, Exception
  {
        // Same pattern as setGeocoderDataVersion, but the country list goes into dataCLHash.
        Statement stmt = null;
        ResultSet rs = null;

        String versionStmt = "SELECT sdo_gcdr.list_countries FROM dual";
        
        try
        {
            if (conn != null)
            {
              stmt = conn.createStatement();
              rs = stmt.executeQuery(versionStmt);
              if(rs.next())
              {
                  Array array = rs.getArray(1);
                  dataCLHash.put(connStr, (String[])array.getArray());
              }
            }
        }

        catch(Exception e)
        {
        }

        finally
        {
            if(rs != null)
                try
                {
                    rs.close();
                    rs = null;
                }
                catch(Exception e)
                {
                }
            if(stmt != null)
                try
                {
                    stmt.close();
                    stmt = null;
                }
                catch(Exception e)
                {
                }
        }
 
  }


  /**
  * returns Geocoder version.
  */
  public static String getGeocoderVersion()
  {
    // Empty string until the no-argument constructor reads a row.
    return geocoderVersion;
  }


  /**
  * returns Geocoder data version.
  */
  public static Hashtable getGeocoderDataVersion()
  {
    // Returns the shared map itself, keyed "position:USER", or null before any list constructor
    // has run; a later list constructor swaps in a new map, which callers see only by calling
    // again.
    return dataVerHash;
  }


  /**
  * returns Geocoder country list.
  */
  public static Hashtable getGeocoderCountryList()
  {
    // Same as getGeocoderDataVersion, for the country lists.
    return dataCLHash;
  }

}
