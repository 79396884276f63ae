/*
 * Finds where two parsed streets cross. It queries the country's intersection table for either
 * order of their base names and keeps only rows whose settlement or municipality falls in one of
 * the candidate cities. Each kept row becomes a new Intersection carrying the street names, ids,
 * point, segment and a match code. toAddress later turns one into a GeocoderAddress: it starts
 * from the matched city and adds the point through POI.place.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

/**
 * The crossing of two streets within the given cities, from the intersection table (BASE_NAME_1,
 * BASE_NAME_2, NAME_1, NAME_2, SETTLEMENT_ID, MUNICIPALITY_ID, POSTAL_CODE, LANG_CODE, LOC_LONG,
 * LOC_LAT, ROAD_SEGMENT_ID, COUNTRY_CODE_2).
 */
public class Intersection
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.Intersection");

  /**
   * Set by the constructor; each row object copies its parent's profile and both input streets.
   */
  CountryProfile countryProfile;
  GeocoderAddress street1, street2;
  String name1, name2, postalCode;
  double longitude, latitude;
  long segmentId, settlementId, municipalityId;
  AdminArea area;
  int matchCode;

  public Intersection(CountryProfile cp, GeocoderAddress street1, GeocoderAddress street2)
  {
    this.countryProfile = cp;
    this.street1 = street1;
    this.street2 = street2;
  }

  /** The crossings of the two base names, in either order, in the cities; at most n (all when n <= 0). */
  public ArrayList resolve(GeocoderConfig cfg, ArrayList cities, MatchMode mode, int n)
  {
    ArrayList result = new ArrayList();
    // Without both base names or a city list there is nothing to query, so an empty list comes
    // back rather than an exception.
    if (street1.baseName == null || street2.baseName == null || cities == null) return result;
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      conn = cfg.getConnection();
      pstmt = conn.prepareStatement("select NAME_1, NAME_2, SETTLEMENT_ID, MUNICIPALITY_ID, POSTAL_CODE, LOC_LONG, "
        + "LOC_LAT, ROAD_SEGMENT_ID from " + Util.checkSQLName(countryProfile.getIntersectionTableName().toUpperCase(), 32)
        + " where country_code_2=:1 and ((base_name_1=:2 and base_name_2=:3) or (base_name_1=:4 and base_name_2=:5))");
      // The base names are bound twice, swapped in the second pair, so a row stored as (B, A)
      // matches the input (A, B).
      pstmt.setString(1, countryProfile.getCountryCode2());
      pstmt.setString(2, street1.baseName);
      pstmt.setString(3, street2.baseName);
      pstmt.setString(4, street2.baseName);
      pstmt.setString(5, street1.baseName);
      rs = pstmt.executeQuery();
      // The limit is checked after the cursor advances, and rows skipped for their city do not
      // count, so n caps the kept crossings, not the rows read.
      while (rs.next() && (n <= 0 || result.size() < n)) {
        AdminArea city = POI.findCity(cities, rs.getLong(3), rs.getLong(4));
        if (city == null) continue;
        Intersection i = new Intersection(countryProfile, street1, street2);
        i.name1 = rs.getString(1);
        i.name2 = rs.getString(2);
        i.settlementId = rs.getLong(3);
        i.municipalityId = rs.getLong(4);
        i.postalCode = rs.getString(5);
        i.longitude = rs.getDouble(6);
        i.latitude = rs.getDouble(7);
        i.segmentId = rs.getLong(8);
        i.area = city;
        // The vector always marks the name as full; only the postal code test against the first
        // street's address can change it.
        i.matchCode = Road.getMatchCode(POI.vector(true, i.postalCode, street1));
        result.add(i);
      }
    }
    catch (Exception e) {
      // Any failure is logged and the crossings gathered so far are returned.
      log.error(e);
    }
    finally {
      try { if (rs != null) rs.close(); if (pstmt != null) pstmt.close(); } catch (Exception e) { log.error(e); }
      // The connection is handed back only for J2EE configs; otherwise it stays with the config.
      if (conn != null && cfg.connIsJ2EE) cfg.release(conn);
    }
    return result;
  }

  public GeocoderAddress toAddress(CountryProfile cp, GeocoderAddress in)
  {
    GeocoderAddress out = area.toAddress(cp, in);
    // The street reads as both names joined by " & ", e.g. "MAIN ST & ELM AVE".
    out.street = name1 + " & " + name2;
    return POI.place(out, longitude, latitude, segmentId, postalCode, POI.vector(true, postalCode, in));
  }
}
