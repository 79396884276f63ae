package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

/**
 * A point of interest found by name within the given cities, from the POI table (POI_NAME,
 * SETTLEMENT_ID, MUNICIPALITY_ID, POSTAL_CODE, LANG_CODE, LOC_LONG, LOC_LAT, ROAD_SEGMENT_ID,
 * COUNTRY_CODE_2).
 */
public class POI
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.POI");

  CountryProfile countryProfile;
  GeocoderAddress address;
  AddressParser parser;
  String name, postalCode;
  double longitude, latitude;
  long segmentId;
  AdminArea area;
  int matchCode;

  public POI(CountryProfile cp, GeocoderAddress address, AddressParser parser)
  {
    this.countryProfile = cp;
    this.address = address;
    this.parser = parser;
  }

  /** The POIs named as the address (a prefix when the mode relaxes the name) in the cities, at most n (all when n <= 0). */
  public ArrayList resolve(GeocoderConfig cfg, ArrayList cities, MatchMode mode, int n)
  {
    ArrayList result = new ArrayList();
    // Without a name or a city list, no query is run.
    if (address.name == null || cities == null) return result;
    String name = address.name.toUpperCase();
    // A null mode means exact matching.
    boolean exact = mode == null || mode.matchPoiName;
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      conn = cfg.getConnection();
      pstmt = conn.prepareStatement("select POI_NAME, SETTLEMENT_ID, MUNICIPALITY_ID, POSTAL_CODE, LOC_LONG, LOC_LAT, "
        + "ROAD_SEGMENT_ID from " + Util.checkSQLName(countryProfile.getPOITableName().toUpperCase(), 32)
        + " where country_code_2=:1 and upper(poi_name) " + (exact ? "= :2" : "like :2"));
      pstmt.setString(1, countryProfile.getCountryCode2());
      // A prefix search turns "CITY HALL" into "CITY HALL%" under like.
      pstmt.setString(2, exact ? name : name + "%");
      rs = pstmt.executeQuery();
      // Only kept rows count toward n; rows outside the cities do not use up the limit.
      while (rs.next() && (n <= 0 || result.size() < n)) {
        AdminArea city = findCity(cities, rs.getLong(2), rs.getLong(3));
        if (city == null) continue;
        POI p = new POI(countryProfile, address, parser);
        p.name = rs.getString(1);
        p.postalCode = rs.getString(4);
        p.longitude = rs.getDouble(5);
        p.latitude = rs.getDouble(6);
        p.segmentId = rs.getLong(7);
        p.area = city;
        // Under a prefix search, only a name equal to the input apart from case counts as full.
        p.matchCode = Road.getMatchCode(vector(p.name.equalsIgnoreCase(name), p.postalCode, address));
        result.add(p);
      }
    }
    catch (Exception e) {
      log.error(e);
    }
    finally {
      try { if (rs != null) rs.close(); if (pstmt != null) pstmt.close(); } catch (Exception e) { log.error(e); }
      // The connection is handed back only when the container owns it.
      if (conn != null && cfg.connIsJ2EE) cfg.release(conn);
    }
    return result;
  }

  public GeocoderAddress toAddress(CountryProfile cp, GeocoderAddress in)
  {
    GeocoderAddress out = area.toAddress(cp, in);
    out.name = name;
    return place(out, longitude, latitude, segmentId, postalCode, vector(name.equalsIgnoreCase(in.name), postalCode, in));
  }

  /** The city of the list with the settlement or municipality id; any region of the list holds every id. */
  static AdminArea findCity(ArrayList cities, long settlementId, long municipalityId)
  {
    for (Object o : cities) {
      AdminArea a = (AdminArea) o;
      // Settlements match on the settlement id only; other non-region areas match on either id.
      if (a.isRegion() || (a.isSettlement() && a.getAreaId() == settlementId)
          || (!a.isSettlement() && (a.getAreaId() == municipalityId || a.getAreaId() == settlementId)))
        return a;
    }
    return null;
  }

  /** The match vector: city matched, the postal code as for areas, and the name when full. */
  static StringBuffer vector(boolean fullName, String postalCode, GeocoderAddress in)
  {
    // The template is copied afresh on each call, so callers may keep and change the result.
    StringBuffer sb = new StringBuffer("???????????281C??");
    sb.setCharAt(10, 'B');
    // The postal mark is set when the input has no postal code by Road.stringsAreEqual, or when
    // the found code equals its short or full form.
    if (Road.stringsAreEqual(in.postalCode, null) || Road.stringsAreEqual(postalCode, in.postalCode)
        || Road.stringsAreEqual(postalCode, in.fullPostalCode))
      sb.setCharAt(15, 'P');
    if (fullName) {
      sb.setCharAt(4, '#');
      sb.setCharAt(5, 'E');
      sb.setCharAt(6, 'N');
      sb.setCharAt(7, 'U');
      sb.setCharAt(8, 'T');
    }
    return sb;
  }

  /** Puts the found point, segment, postal code and vector on an address made from its city. */
  static GeocoderAddress place(GeocoderAddress out, double lon, double lat, long segmentId, String postalCode, StringBuffer vector)
  {
    // Coordinates are stored as longitude, then latitude.
    out.coordinates = new double[] {lon, lat};
    out.edgeId = segmentId;
    // A null found code keeps the one the city put on the address.
    if (postalCode != null) out.postalCode = postalCode;
    // The vector is stored alongside the match code derived from it, so the two agree.
    out.errorMessage = vector;
    out.matchCode = Road.getMatchCode(vector);
    return out;
  }
}
