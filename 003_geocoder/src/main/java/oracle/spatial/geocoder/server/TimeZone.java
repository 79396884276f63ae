/*
 * Finds the time zone that contains an address's point by running a spatial query against
 * gc_timezone, then stores the zone name and offset on the address. The default SRID comes from
 * the country profile at construction time.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

public class TimeZone {

  private static Logger log =
    Logger.getLogger("oracle.lbs.geocoder.server.TimeZone");

  CountryProfile countryProfile = null;
          
  /**
   * SRID used for the query point unless the address gives its own. It is replaced by the
   * profile's value in the constructor.
   */
  String srid = "0";

  public TimeZone(CountryProfile countryProfile){
    this.countryProfile = countryProfile;
    srid = countryProfile.getSrid();
  }

  public void setTimeZone(GeocoderAddress ga) throws GeocoderException 
  {
    Connection conn2 = null;
    // A third coordinate is taken as the point's srid for this call only.
    String pointSrid = srid;
    if (ga.coordinates.length == 3) {
      // A fractional third coordinate is cut to an int.
      pointSrid = Integer.toString((int) ga.coordinates[2]);
    }
    // The point is built in the database from the bound SRID and x/y, and only zones that contain
    // or cover it match.
    String sql = 
      "select tz, offset from gc_timezone a "+
      "where sdo_relate(a.geom, "+
      "MDSYS.SDO_GEOMETRY(2001,?,MDSYS.SDO_POINT_TYPE(?,?, NULL),NULL,NULL)"+
      ", 'mask=CONTAINS+COVERS')='TRUE'";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    GeocoderException ge = null;
    String tz = "";
    String offset = "";
    try {
      conn2 = countryProfile.getConfig().getConnection();
      pstmt = conn2.prepareStatement(sql);
      pstmt.setInt(1, Integer.parseInt(pointSrid));
      pstmt.setDouble(2, ga.coordinates[0]);
      pstmt.setDouble(3, ga.coordinates[1]);
      rs = pstmt.executeQuery();
      // Only the first matching zone is used. With no match, tz and offset stay empty strings and
      // are still stored on ga.
      if (rs.next()){
        tz = rs.getString(1);
        offset = rs.getString(2);
      }
    } catch (Exception e){
      // The failure is kept and thrown only after cleanup, so the connection is released first. A
      // non-numeric SRID also ends up here through parseInt.
      ge = new GeocoderException();
      ge.subComponent = "TimeZone.getTimeZone";
      ge.severityLevel = 60;
      ge.description = e.getMessage();
    } finally {
      if (rs != null){
        try { rs.close(); rs = null; } catch (Exception e2) { log.error(e2); }
      }
      if (pstmt != null){
        try { pstmt.close(); pstmt = null; } catch (Exception e2){ log.error(e2); }
      }
      if (conn2 != null){
        if (countryProfile.getConfig().connIsJ2EE){
          try {
            countryProfile.getConfig().release(conn2);
            conn2 = null;
          } catch (Exception e3){
            log.error(e3);
          }
        }
      }
    }
    if (ge != null){
      throw ge;
    }
    
    ga.setTimeZone(tz, offset);
  }

}
