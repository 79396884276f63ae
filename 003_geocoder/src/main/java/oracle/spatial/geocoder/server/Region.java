/*
 * Represents an administrative area at a country's region level and turns a region name or id into
 * matching AdminArea objects. resolve picks a source: the profile's AdminAreaCache when regions
 * are cached, otherwise one of two database queries, one by area id and one by country, region
 * level and exact name. It then drops entries that repeat the same area id, dca and language.
 * toAddress converts a resolved region into a GeocoderAddress placed at the region's center.
 * Database paths borrow a connection from the profile's config and hand it back only when
 * connIsJ2EE is set.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

public class Region extends AdminArea
{

  private static Logger log =
    Logger.getLogger("oracle.lbs.geocoder.server.Region");
  
  CountryProfile countryProfile = null;

  /**
   * Region known only by name, resolved by name lookup.
   */
  public Region(CountryProfile countryProfile, String regionName)
  {
    this.countryProfile = countryProfile;
    this.areaName = regionName;
  }

  /**
   * Wraps an area found by lookup so it carries this country's profile.
   */
  public Region(CountryProfile countryProfile, AdminArea area)
  {
    copyFromArea(area);
    this.countryProfile = countryProfile;
  }

  /**
   * Region known by id, resolved through the by-id paths.
   */
  public Region(CountryProfile countryProfile, long regionId, int dca, 
                String languageCode)
  {
    this.countryProfile = countryProfile;
    this.areaId = regionId;
    this.dca = dca;
    this.languageCode = languageCode;
  }

  /**
   * Builds a new address rather than changing ga. Only the id, match mode and input vector come
   * from ga. The point is the region center, and the SRID is the profile's.
   */
  public GeocoderAddress toAddress(CountryProfile cp, GeocoderAddress ga)
  {
    GeocoderAddress njGA = new GeocoderAddress(); 
    njGA.id = ga.id;
    njGA.coordinates = new double[2];
    njGA.coordinates[0] = centerLongitude;
    njGA.coordinates[1] = centerLatitude;
    njGA.edgeId  = roadSegmentId;
    njGA.country = countryCode2;
    njGA.dca     = dca;
    njGA.side        = 'L';
    njGA.order1        = realName;
    // matchCode is derived from this fixed message by Road.getMatchCode, so the two must be set in
    // this order.
    njGA.errorMessage = new StringBuffer("???????????281C??");
    njGA.matchCode    = Road.getMatchCode(njGA.errorMessage);
    njGA.matchMode    = ga.matchMode;
    njGA.setInputVector(ga.getInputVector());

    njGA.srid = cp.getSridInt();
    return njGA;
  }

  public boolean isRegion()
  {
    return true;
  }

  public ArrayList resolve()
  {
    ArrayList regionList = null;

    // With no name and a negative id there is nothing to look up.
    if (areaName == null && areaId < 0)
    {
      regionList = null;
    }
    else if (!countryProfile.regionIsAllowed())
    {
      regionList = null;
    }
    else if (countryProfile.regionIsCached())
    {
      regionList = resolveInMemory();
    }
    else
    {
      regionList = resolveInDB();
    }

    if (regionList == null)
      return regionList;
    // remove duplicate regions (same area id, dca and language code)
    for (int i=0; i< regionList.size(); i++)
    {
      for (int j=i+1; j< regionList.size(); j++)
      {
        if( ((AdminArea)regionList.get(i)).areaId == ((AdminArea)regionList.get(j)).areaId &&
            ((AdminArea)regionList.get(i)).dca == ((AdminArea)regionList.get(j)).dca &&
            ((AdminArea)regionList.get(i)).languageCode.equalsIgnoreCase(((AdminArea)regionList.get(j)).languageCode))
        {
          regionList.remove(j);
          j--;
        }
      }
    }

    return regionList;
  }

  public long getRegionId()
  {
    return areaId;
  }

  private ArrayList resolveInMemory()
  {
    AdminAreaCache aac = countryProfile.getAdminAreaCache();
    AdminArea area = null;
    ArrayList areaList = null;

    // A positive id takes priority over the name.
    if (areaId > 0)
    {
      area = aac.getAreaById(dca, areaId, languageCode);

      areaList = new ArrayList(1);
      areaList.add(area);
    }
    else
    {
      // Name lookups are limited to the profile's region level, and each hit becomes a Region.
      AdminArea[] ra = aac.getAreaByName(areaName, 
                                         countryProfile.getRegionLevel());
      if ( ra == null || ra.length == 0)
      {
        return null;
      }
      areaList = new ArrayList(ra.length);
      for (int i=0; i<ra.length; i++)
      {
        areaList.add(new Region(countryProfile, ra[i]));
      }
    }
  
    return areaList;
  }

  private ArrayList resolveByIdInDB()
  { 
    Connection con = null;
    PreparedStatement pstmt  = null;
    ResultSet rs = null;

    String regionSql = null;
    String partitionKeyName = null;
    String regionTableName  = null;

    ArrayList areaList = new ArrayList(1);
    AdminArea area = null;

    try {
      partitionKeyName = Util.checkSQLName(
        countryProfile.getPartitionKeyColumnName().toUpperCase(), 32);
      regionTableName  = Util.checkSQLName(
        countryProfile.getAreaTableName().toUpperCase(), 32);
    } catch(Exception e){
      log.error(e);
    } finally {
      // Nothing has been taken from the pool yet at this point, so con is still null here.
      if (con != null){
        if (countryProfile.getConfig().connIsJ2EE){
          try {
            countryProfile.getConfig().release(con);
            con = null;
          } catch (Exception e){ 
            log.error(e);
          }
        }
      }
    }

    if (regionTableName == null || partitionKeyName == null) {
      return null;
    } else {
      // When dca is non-negative, it is added as a literal partition filter. A negative dca
      // searches all partitions.
      regionSql = "select " +
      "AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"+
      "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,"+
      "LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,"+
      "CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"+
      partitionKeyName+",REAL_NAME"+
      " FROM " + regionTableName + " WHERE area_id= :1" +
      (dca>=0?" AND "+partitionKeyName+"="+dca:"");
    }

    try {
      con =  countryProfile.getConfig().getConnection();
      pstmt = con.prepareStatement(regionSql);  
      pstmt.setLong(1, areaId);
      rs = pstmt.executeQuery();
      while(rs.next()) {
          //-----------------------------------------------------------
          // Define AdminArea area 
          //-----------------------------------------------------------
        area = new AdminArea(
            rs.getLong(1),  // areaId
            rs.getString(2), // areaName
            rs.getString(18), //realName
            rs.getString(3), // languageCode
            rs.getInt(4), // adminLevel
            rs.getLong(14), // roadSegmentId
            rs.getString(15), //postalCode
            rs.getString(16), //countryCode2
            rs.getInt(17));  //dca
        area.setCenter(
            rs.getDouble(12), //centerLongitude
            rs.getDouble(13)); //centerLatitude
        area.setParentAreaIds(
            rs.getLong(5), //level1AreaId
            rs.getLong(6), //level2AreaId
            rs.getLong(7), //level3AreaId
            rs.getLong(8), //level4AreaId
            rs.getLong(9), //level5AreaId
            rs.getLong(10), //level6AreaId
            rs.getLong(11)); //level7AreaId

        // Several rows may share the id, one per language. The loop stops at the row in the
        // requested language. If none matches, area ends as the last row read, so a language miss
        // still returns a region.
        if(area.getLangCode().equals(languageCode)) {
          break;
        }
      }
    } catch (Exception e) {
      log.error(e);
    } finally {
      if (rs != null){
           try { rs.close(); rs = null; } catch (Exception e){ 
           log.error(e); 
        }
      }
      if (pstmt != null){
        try { pstmt.close(); pstmt = null; } catch (Exception e){ 
          log.error(e); 
        }
      }
      // The connection is handed back only in J2EE mode. Otherwise the config keeps ownership of
      // it.
      if (con != null){
        if (countryProfile.getConfig().connIsJ2EE){
          try {
            countryProfile.getConfig().release(con);
            con = null;
          } catch (Exception e){ 
            log.error(e);
          }
        }
      }
    }
      
    // Null means no row, a query error, or a name check failure above.
    if (area == null)
      return null;
    areaList.add(new Region(countryProfile, area));

    return areaList;
} 

  private ArrayList resolveInDB()
  {
    // A positive id uses the id query, which returns at most one region.
    if (areaId > 0)
    {
      return resolveByIdInDB();
    }

    Connection con = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    String regionSql = null;
    String partitionKeyName = null;
    String adminAreaTableName = null;

    try {
      partitionKeyName = Util.checkSQLName(
        countryProfile.getPartitionKeyColumnName().toUpperCase(), 32);
      adminAreaTableName = Util.checkSQLName(
        countryProfile.getAreaTableName().toUpperCase(), 32);
    } catch(Exception e){
      log.error(e);
    } finally {
      if (con != null){
        if (countryProfile.getConfig().connIsJ2EE){
          try {
            countryProfile.getConfig().release(con);
            con = null;
          } catch (Exception e){ 
            log.error(e);
          }
        }
      }
    }

    if (adminAreaTableName == null || partitionKeyName == null) {
      return null;
    } else {
      regionSql = "select "+
        "AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL," +
        "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID," +
        "LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,"+
        "CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,"+
        "COUNTRY_CODE_2,"+partitionKeyName+",REAL_NAME"+
        " FROM " + 
        adminAreaTableName + " WHERE country_code_2= :1 AND admin_level= :2" + 
        " AND area_name= :3";
    }
    AdminArea area = null;
    ArrayList areaList = new ArrayList();

    try {
      con =  countryProfile.getConfig().getConnection();
      pstmt = con.prepareStatement(regionSql);
      pstmt.setString(1, countryProfile.getCountryCode2());
      // The name is matched exactly at the profile's region level within this country.
      pstmt.setInt(2, countryProfile.getRegionLevel());
      pstmt.setString(3, areaName);
      rs = pstmt.executeQuery();

      while(rs.next()){
        
        //-----------------------------------------------------------
        // Get attributes to define region area object
        //-----------------------------------------------------------
        area = new AdminArea(
          rs.getLong(1),    //areaId
          rs.getString(2),  //areaName
          rs.getString(18), //realName
          rs.getString(3),  //languageCode
          rs.getInt(4),     //adminLevel
          rs.getLong(14),   //roadSegmentId
          rs.getString(15), //postalCode
          rs.getString(16), //countryCode2
          rs.getInt(17));   //dca
        area.setCenter(
          rs.getDouble(12), //centerLongitude
          rs.getDouble(13)); //centerLatitude
        area.setParentAreaIds(
          rs.getLong(5), //level1AreaId
          rs.getLong(6), //level2AreaId
          rs.getLong(7), //level3AreaId
          rs.getLong(8), //level4AreaId
          rs.getLong(9), //level5AreaId
          rs.getLong(10), //level6AreaId
          rs.getLong(11)); //level7AreaId
      
        // Every matching row is kept, for example one per language. Duplicates are removed later
        // in resolve.
        areaList.add(new Region(countryProfile, area));
      }
    } catch (Exception e) {
      log.error(e);
    } finally {
      if (rs != null) {
        try { rs.close(); rs = null; } catch (Exception e){ log.error(e); }
      }
      if (pstmt != null) {
        try { pstmt.close(); pstmt = null; } catch (Exception e){
          log.error(e); 
        }
      }
      if (con != null){
        if (countryProfile.getConfig().connIsJ2EE){
          try {
            countryProfile.getConfig().release(con);
            con = null;
          } catch (Exception e){ 
            log.error(e);
          }
        }
      }
    }
      
    // An empty result becomes null, matching the other resolve paths.
    if (areaList.size() > 0)
    {
      return areaList;
    }
    else 
    {
      return null;
    }
  }
}
