/*
 * Represents one postal code as an administrative area and looks up its rows. A query object is
 * built from a profile and a code, with an optional settlement name. It is resolved either from
 * the profile's postal code cache or from the postal code table, and each table row becomes a full
 * PostalCode that gets the query's profile and add-on code. toArea then turns a row into a
 * Settlement or Municipality carrying the code's center, segment and parent area ids, and
 * toAddress hands that area to its own address building.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

/**
 * A row of the postal code table: a code with the settlement, municipality and region it lies in.
 */
public class PostalCode extends AdminArea
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.PostalCode");

  /**
   * Names and ids of the areas holding the code; an id of -1 means the row constructor has not set
   * it.
   */
  String postalAddonCode, settlementName, municipalityName, regionName;
  long settlementId = -1, municipalityId = -1, regionId = -1;
  /**
   * Null for objects made by the row constructor until resolve sets it; resolve and toArea read it
   * without a check.
   */
  CountryProfile countryProfile = null;
  /**
   * When true, toArea leaves the resulting area unmarked as a postal code area.
   */
  boolean doNotSetIsPostalCodeArea = false;

  public PostalCode(CountryProfile cp, String pc, String addon, String lang)
  {
    this(cp, pc, addon, lang, null);
  }

  public PostalCode(CountryProfile cp, String pc, String addon, String lang, String settlement)
  {
    this.countryProfile = cp;
    this.postalCode = pc;
    this.postalAddonCode = addon;
    this.languageCode = lang;
    this.settlementName = settlement;
  }

  public PostalCode(String pc, String addon, String settlementName, String municipalityName, String regionName,
                    String lang, long settlementId, long municipalityId, long regionId, double centerLong,
                    double centerLat, long roadSegmentId, String countryCode2, int dca)
  {
    this.postalCode = pc;
    this.postalAddonCode = addon;
    this.settlementName = settlementName;
    this.municipalityName = municipalityName;
    this.regionName = regionName;
    this.languageCode = lang;
    this.settlementId = settlementId;
    this.municipalityId = municipalityId;
    this.regionId = regionId;
    // A positive settlement id wins; otherwise the code is placed on its municipality. For
    // example, settlement 0 and municipality 42 give area id 42 and the municipality's name.
    this.areaId = settlementId > 0 ? settlementId : municipalityId;
    this.areaName = this.realName = settlementId > 0 ? settlementName : municipalityName;
    setCenter(centerLong, centerLat);
    this.roadSegmentId = roadSegmentId;
    this.countryCode2 = countryCode2;
    this.dca = dca;
  }

  /** The rows of this code (and settlement, when given), one per area and language. */
  public ArrayList resolve(AddressFormat addrFmt)
  {
    CountryProfile cp = countryProfile;
    // The cache is used only when the profile both enables it and holds one; its answer is
    // returned as is, without the database or the settlement filter.
    if (cp.postalCodeIsCached() && cp.getPostalCodeCache() != null)
      return cp.getPostalCodeCache().getPostalCode(postalCode, postalAddonCode, languageCode);

    ArrayList result = new ArrayList();
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      // The partition key column is selected last and read as the dca value. The settlement
      // condition and its third bind exist only when a settlement name was given.
      String sql = "select POSTAL_CODE,SETTLEMENT_NAME,MUNICIPALITY_NAME,REGION_NAME,LANG_CODE,"
        + "SETTLEMENT_ID,MUNICIPALITY_ID,REGION_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,COUNTRY_CODE_2,"
        + Util.checkSQLName(cp.getPartitionKeyColumnName().toUpperCase(), 32) + " from "
        + Util.checkSQLName(cp.getPostalCodeTableName().toUpperCase(), 32)
        + " WHERE postal_code=:1 AND country_code_2=:2" + (settlementName != null ? " AND settlement_name=:3" : "");
      conn = cp.getConfig().getConnection();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, postalCode);
      pstmt.setString(2, cp.getCountryCode2());
      if (settlementName != null) pstmt.setString(3, settlementName);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        // The query selects no add-on code, so each row keeps the one of the query object.
        PostalCode pc = new PostalCode(rs.getString(1), postalAddonCode, rs.getString(2), rs.getString(3),
          rs.getString(4), rs.getString(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getDouble(9),
          rs.getDouble(10), rs.getLong(11), rs.getString(12), rs.getInt(13));
        pc.countryProfile = cp;
        PostalCodeCache.addToResult(result, pc);
      }
    }
    catch (Exception e) {
      // A failed query is logged and whatever rows were collected are returned.
      log.error(e);
    }
    finally {
      try { if (rs != null) rs.close(); if (pstmt != null) pstmt.close(); } catch (Exception e) { log.error(e); }
      if (conn != null && cp.getConfig().connIsJ2EE) cp.getConfig().release(conn);
    }
    return result;
  }

  /** The settlement, else the municipality, of this code as an area carrying its center and code. */
  public AdminArea toArea(boolean cityNameIsGiven)
  {
    CountryProfile cp = countryProfile;
    boolean isSettlement = settlementId > 0;
    AdminArea base = new AdminArea(getAreaId(), isSettlement ? settlementName : municipalityName,
      isSettlement ? settlementName : municipalityName, languageCode,
      isSettlement ? cp.getSettlementLevel() : cp.getMunicipalityLevel(), roadSegmentId, postalCode, countryCode2, dca);
    // Slot i holds the parent id at level i; levels outside 1 to 7 are skipped and slot 0 is never
    // passed on. With region level 1, municipality level 3 and settlement level 4, the call gets
    // region, 0, municipality, settlement, 0, 0, 0.
    long[] ids = new long[8];
    if (cp.getRegionLevel() > 0 && cp.getRegionLevel() < 8) ids[cp.getRegionLevel()] = regionId;
    if (cp.getMunicipalityLevel() > 0 && cp.getMunicipalityLevel() < 8) ids[cp.getMunicipalityLevel()] = municipalityId;
    // The settlement id is filled in only when the code sits on a settlement, so a municipality
    // area gets no settlement parent.
    if (isSettlement && cp.getSettlementLevel() > 0 && cp.getSettlementLevel() < 8) ids[cp.getSettlementLevel()] = settlementId;
    base.setParentAreaIds(ids[1], ids[2], ids[3], ids[4], ids[5], ids[6], ids[7]);
    base.setCenter(centerLongitude, centerLatitude);
    AdminArea area = isSettlement ? new Settlement(cp, base, municipalityName, regionName)
                                  : new Municipality(cp, base, regionName);
    area.isPostalCodeArea = !doNotSetIsPostalCodeArea;
    return area;
  }

  public GeocoderAddress toAddress(CountryProfile cp, GeocoderAddress in) { return toArea(false).toAddress(cp, in); }

  public long getAreaId() { return settlementId > 0 ? settlementId : municipalityId; }

  /** The codes in the language, else all of them. */
  public static ArrayList getPostalCodesByLanguage(ArrayList codes, String lang)
  {
    ArrayList result = new ArrayList();
    for (Object o : codes)
      if (((PostalCode) o).languageCode != null && ((PostalCode) o).languageCode.equalsIgnoreCase(lang)) result.add(o);
    // Language codes compare case-insensitively and null ones never match. When nothing matches,
    // the same input list object is returned, not a copy.
    return result.isEmpty() ? codes : result;
  }
}
