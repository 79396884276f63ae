package oracle.spatial.geocoder.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingException;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * Reverse geocoding engine.
 * <p>
 * This class finds the road nearest to the given coordinates and returns it as a GeocoderAddress object, which
 * contains address elements such as street, house number and area.
 * The returned address is localized based on the requested address language where such names exist.
 */
public class ReverseGeocoder
{
  private static Logger   log               = Logger.getLogger("oracle.spatial.geocoder.server.ReverseGeocoder" );
  
  // Instance of a class GeocoderConfig, is used in this reverseGeocoder. Set by constructor.
  GeocoderConfig   cfg;
  
  // Parser pool, managed by this reverseGeocoder. Maybe shared across different instances.
  AddressParserPool  parserPool = null;
  
  // List of country profiles by country code
  private CountryProfileList countryProfiles = null;
  
  private static Hashtable  reverseGeocoderList = null; // reverseGeocoder List, organized by country code
  
  /**
   * Create a new ReverseGeocoder object with reverseGeocoderList specified.
   * @param reverseGeocoderList Hashtable with reverseGeocoder list, organized by country code.
   * @throws GeocoderException
   */
  public ReverseGeocoder( Hashtable reverseGeocoderList) throws GeocoderException
  {
    // The registry is static, so this constructor replaces it for every instance.
    ReverseGeocoder.reverseGeocoderList = reverseGeocoderList;
    // Get the first country from the list
    String primaryCountry = (String)reverseGeocoderList.keySet().iterator().next();
    // And obtain the configuration to be set for this class too,
    // also a list of all countryProfiles
     ReverseGeocoder tempReverseGeocoder = (ReverseGeocoder)reverseGeocoderList.get( primaryCountry );
    
    // Config and profiles come from the first key the Hashtable yields, which has no defined
    // order; an empty table throws.
    cfg = tempReverseGeocoder.cfg;
    
    countryProfiles = tempReverseGeocoder.countryProfiles;
  }
 
  /**
   * Create a new ReverseGeocoder object with configuration specified.
   * @param cfg GeocoderConfig object.
   * @throws GeocoderException
   */
  public ReverseGeocoder( GeocoderConfig cfg) throws GeocoderException
  {
    this.cfg = cfg;
    this.countryProfiles = new CountryProfileList(this.cfg);
    
  }
  
  /**
   * Create a new ReverseGeocoder object with configuration specified.
   * @param cfg GeocoderConfig object.
   * @param parserPool a given parser pool
   * @throws GeocoderException
   */
  public ReverseGeocoder( GeocoderConfig cfg,  AddressParserPool parserPool) throws GeocoderException
  {
    this.parserPool = parserPool;
    this.cfg = cfg;
    this.countryProfiles = new CountryProfileList(this.cfg);
  }
  
  /**
   * Create a new ReverseGeocoder object with configuration specified.
   * @param cfg GeocoderConfig object.
   * @param countryProfiles list of country profiles
   * @throws GeocoderException
   */
  public ReverseGeocoder( GeocoderConfig cfg, CountryProfileList countryProfiles) throws GeocoderException
  {
    this( cfg, countryProfiles, null);
  }
  
  /**
   * Create a new ReverseGeocoder object with configuration specified.
   * @param cfg GeocoderConfig object.
   * @param countryProfiles list of country profiles
   * @param parserPool a given parser pool
   * @throws GeocoderException
   */
  public ReverseGeocoder( GeocoderConfig cfg, CountryProfileList countryProfiles, AddressParserPool parserPool) throws GeocoderException
  {
    this.parserPool = parserPool;
    this.cfg = cfg;
    this.countryProfiles = countryProfiles;
  }

  /**
   * Return country profile specified by country code
   */
  public CountryProfile getCountryProfile(String country)
  {
    return countryProfiles.getCountryProfile(country); // Can be null
  }

  public ArrayList getCountryList()
  {
    return null;
  }
  
  public ArrayList batchReverseGeocode(ArrayList inAddresses)
  throws LBSException
  {
    return null;
  }

  /**
   * Return the country code of the road segment nearest to the given point.<br>
   * @param  longitude 
   * @param  latitude
   * @param  SRID of the point; if 0 then the SRID of the country profile is used
   * @param  countryProfile whose configuration is used for the lookup
   * @return the 2-char country code, or null if eLocation data is not available or nothing was found
   */
  public  String getCountryCode(double longitude, double latitude, int SRID, CountryProfile countryProfile)
  {
    PreparedStatement pstmt       = null;
    ResultSet         rset        = null;
    Connection        conn        = null;
    int               sridInt     = 0;    // SRID in number form
    String            countryCode = null; 

    //check the country's dataset is having the elocation data
    GeocoderConfig geocoderConfig = countryProfile.getConfig();
    if(geocoderConfig != null){
      boolean isELocationEnabled = geocoderConfig.iseLocation();
      if (isELocationEnabled)
      {
        // Initialize the constant parameters
        sridInt = (SRID == 0) ? countryProfile.getSridInt() : SRID;
        
        String suffix     = countryProfile.getTableSuffix();
        String lruKey = geocoderConfig.dbHost + ":" + geocoderConfig.dbSid + ":" + geocoderConfig.dbUser +":"+suffix;
        
        if (suffix != null && suffix.length() > 0) {
          // The substring result is discarded, so suffix is not changed.
          suffix.substring(1, suffix.length());
        }
        
        try {
          conn = geocoderConfig.getConnection();
          pstmt = conn.prepareStatement("SELECT COUNTRY_CODE_2 " +
            "FROM " + countryProfile.getGCUsername() + "gc_road_segment_nvt p WHERE " + 
            " SDO_NN (p.geometry, " +
            "MDSYS.SDO_GEOMETRY(2001,:1,MDSYS.SDO_POINT_TYPE(:2,:3,NULL), " +
            "NULL, NULL), 'sdo_num_res=1 DISTANCE=100 UNIT=MILE')='TRUE'");
          pstmt.setInt(1,   sridInt);
          pstmt.setDouble(2, longitude);
          pstmt.setDouble(3, latitude);
          rset = pstmt.executeQuery();
          // sdo_num_res=1 within 100 miles gives at most one row; with none the country code stays
          // null.
          if (rset.next()) 
          {
            countryCode = rset.getString(1);
          }
          
          //Close ResultSet and Statement objects
          if (pstmt != null)
          {
            try {
              pstmt.close();
              pstmt = null;
            }
            catch (Exception exp) 
            {
              log.error(exp);
            }
          }			
          
          if ( rset != null)
          {
            try 
            {
              rset.close();
              rset = null;
            } 
            catch (Exception exp)  
            {
              log.error(exp);
            }
          }
          
          // Connections are only handed back when they come from a J2EE pool; the finally block
          // repeats the release for error paths, and nulling each handle prevents a double close.
          if (conn != null && geocoderConfig.connIsJ2EE)
          {
            try 
            {
              // Return connection to connection pool
              geocoderConfig.release(conn);
              conn = null;              
            }
            catch (Exception exp) 
            {
              log.error(exp);
            }
          }
        }
        catch (SQLException exp) 
        {
          throw new RuntimeException(exp);
        }
        catch (NamingException exp) 
        {
          throw new RuntimeException(exp);
        }
        finally  {
          //Close ResultSet and Statement objects
          try {
            if (rset != null) {
              rset.close();
              rset = null;
            }
          }
          catch (Exception exp) 
          {
            log.error(exp);
          }
          
          try {
            if (pstmt != null) {
              pstmt.close();
              pstmt = null;
            }
          }
          catch (Exception exp) 
          {
            log.error(exp);
          }
          try {
            if (conn != null && geocoderConfig.connIsJ2EE) {
              // Return connection to pool
              geocoderConfig.release(conn);
              conn = null;
            }
            
          }
          catch (Exception exp) 
          {
            log.error(exp);
          }
          
        }
      }    
    }  
    return countryCode;
  }

    /**
   * Reverse geocodes the coordinates of the given address and returns the resulting address. <br>
   * The coordinates must contain the longitude, the latitude and optionally the SRID of the coordinates,
   * in that order. If the SRID is not set then the default SRID of the country is used.
   * If the country is not set, it is determined from the coordinates.
   * If the language is not set, the primary language of the country is used.
   * @param ctx address holding the coordinates, and optionally country and language
   * @return resulting address; null if no coordinates were given, an empty address if reverse geocoding failed
   * @throws LBSException
   */
  public GeocoderAddress reverseGeocode(GeocoderAddress ctx)
  throws LBSException
  {	
    if(ctx.coordinates == null ){
      return null;
    }
    // ctryKnown records a caller-given country; otherwise the country of the found road decides
    // the profile used for the result.
    boolean ctryKnown = false;
    CountryProfile[] profileArray = new CountryProfile[2];
    profileArray[0] = null; profileArray[1] = null; 
    CountryProfile tmpCtryProfile  = null;
   
    boolean isELocationEnabled = false; 

    String tmpCountryCode = null;
    // The "US" profile's configuration decides whether eLocation data is used; without a "US"
    // profile eLocation stays off.
    tmpCtryProfile  =  countryProfiles.getCountryProfile("US");         
    GeocoderConfig geocoderConfig = tmpCtryProfile == null ? null : tmpCtryProfile.getConfig();
    if(geocoderConfig != null){
      isELocationEnabled = geocoderConfig.iseLocation();
    }

    // Whether the road search is restricted to the given country
    boolean useCountry = true;
    // Set when the roads had to be searched again without the country restriction
    boolean needAdjust = false; 
      
    if (ctx.country == null || ctx.country.trim().length() == 0)
    {
      //country is null then geocode it..
      useCountry = false;
      if (isELocationEnabled) 
      { 
        // The point is assumed in SRID 8307 when the country is looked up.
        tmpCountryCode = this.getCountryCode(ctx.coordinates[0],ctx.coordinates[1], 8307, countryProfiles.getCountryProfile("US"));    
        
        //set the  country code
        ctx.country = tmpCountryCode;
      }
    }

    // Take the parser pool of the reverseGeocoder for this country
    if (this.parserPool == null && ctx.country != null)
    {
      ReverseGeocoder masterReverseGeocoder = (ReverseGeocoder)reverseGeocoderList.get(ctx.country);
      if (masterReverseGeocoder != null)
        parserPool = masterReverseGeocoder.parserPool;
    }

    if (ctx.country == null || ctx.country.trim().length() == 0)
    {
      // find the country profiles from the coordinates
      if (ctx.coordinates.length == 3)
      {
        // The profile lookup returns a primary and a possible secondary profile; the secondary is
        // tried if the primary finds no road.
        profileArray = countryProfiles.getCountryProfile(ctx.coordinates[0], ctx.coordinates[1], (int)ctx.coordinates[2]);

      }else
      {
        profileArray = countryProfiles.getCountryProfile(ctx.coordinates[0], ctx.coordinates[1]);
      }
      // Get configuration for the profile to be used below
      tmpCtryProfile  = profileArray[0];
      if (tmpCtryProfile == null)
      {
        log.error(" Country profile not found in dataset");
        return new GeocoderAddress();
      }
      // cfg is replaced so later parser lookups use this country's database user or schema.
      cfg = tmpCtryProfile.getConfig();
    }
    else
    {
      ctryKnown = true; 
      tmpCtryProfile  = countryProfiles.getCountryProfile(ctx.country); 
      if (tmpCtryProfile == null)
      {
        log.error(" Country profile not found in dataset");
        return new GeocoderAddress();
      }
    }

    Road resultRoad = null;
    try
    {
      // Now finding a list of closest roads
      Road[]  roadList = findRoadList(tmpCtryProfile, ctx,  useCountry);
      
      if (roadList == null)
      {
        // Retrying without the country restriction covers a wrongly given country; needAdjust then
        // makes the road's own country decide the profile.
        if (isELocationEnabled && useCountry)
        { 
          // the given country may be wrong, so search once more without the country restriction
          roadList = findRoadList(tmpCtryProfile, ctx, false);
          // the country is then taken from the found road
          needAdjust = true; 
        }
        else if (profileArray[1] != null)
        {
          // assign new profile to tmpCtryProfile and cfg
          tmpCtryProfile = profileArray[1];
          // try one more time, with secondary country
          cfg = tmpCtryProfile.getConfig();
          roadList = findRoadList(tmpCtryProfile, ctx, useCountry);
        }
        
        if (roadList == null)
        {
          return new GeocoderAddress();
        }
      }

      if (!ctryKnown || needAdjust)
      {
        // use the country of the found road and the reverseGeocoder for that country
        Road tmpRoad = roadList[0];
        // reverseGeocoderList must have been set by the Hashtable constructor; it is static and
        // shared by all instances.
        ReverseGeocoder masterReverseGeocoder = (ReverseGeocoder)reverseGeocoderList.get(tmpRoad.countryCode);
        // if no reverseGeocoder exists for this country, no address can be returned
        if (masterReverseGeocoder == null) return new GeocoderAddress();

        CountryProfile tempCtryProfile = masterReverseGeocoder.countryProfiles.getCountryProfile(tmpRoad.countryCode);
        // The pool switches to that country's pool before the profile check, so it stays switched
        // even if the profile is missing.
        this.parserPool = masterReverseGeocoder.parserPool;
        if ( tempCtryProfile == null)
        {
          log.error(" Country profile not found in dataset");
          return new GeocoderAddress();
        }
        tmpCtryProfile = tempCtryProfile;
      }


      // make sure that the language code is set for ctx.
      String pCode = tmpCtryProfile.getPrimaryLangCode().toUpperCase();
      String lCode = null;
      if (ctx.language == null)
        lCode = pCode;
      else
        lCode = ctx.language;

      //Based on the language passed in get the appropriate road
      resultRoad = findRoad(roadList, lCode);
      //1. If found road is not of this passed in langauge, look for another language.
      boolean areaMatch = true;
    
      // A road in another language, or an area without a name in the requested language, sends the
      // search through the other languages of the segment.
      if(!resultRoad.languageCode.equals(lCode)){ //the lang does not match. 
        areaMatch = false; 
      }else{
        //2. Else the area name has to exist in this language as well
         setAreaName(tmpCtryProfile, resultRoad, lCode, true);
         if (resultRoad.stringsAreEqual(resultRoad.area.areaName, null) ||
            !resultRoad.area.languageCode.equalsIgnoreCase(lCode))
            areaMatch = false;
      }

      if (areaMatch)
      {
        return setRegionAbbr(resultRoad.toAddress(tmpCtryProfile, ctx));
      }
      else
      // pick the road of the same segment in the best available language
       return setRegionAbbr(roadLangSort(tmpCtryProfile, resultRoad, roadList, resultRoad.segmentId, lCode).toAddress(tmpCtryProfile, ctx));

    }
    catch (Exception exp) 
    {
      // Any failure yields an empty address rather than an exception.
      log.error(exp);
      return new GeocoderAddress();
    }
  }

  private GeocoderAddress setRegionAbbr(GeocoderAddress ctx)
  {
    // Abbreviation needs a parser pool and a country; otherwise the address is returned unchanged.
    if (ctx == null || parserPool == null || ctx.country == null)
      return ctx;

    // Need to set the region's abbreviation if applicable
    try
    {
      AddressParser parser = null;
      AddressFormat  addressFormat = null;
      // The parser is chosen by database user first, then schema, then country alone.
      if (cfg.dbUser  != null)
        parser = parserPool.getParser(ctx.country, cfg.dbUser);
      else
      if (cfg.dbSchema != null)
        parser = parserPool.getParser(ctx.country, cfg.dbSchema);
      else
        parser = parserPool.getParser(ctx.country);
      
      if (parser == null)
        return ctx;
      
      if (parser instanceof GenericAddressParser)
      {
        GenericAddressParser   gc = (GenericAddressParser)parser;
        addressFormat = gc.getAddressFormat(); 
      }
      String region = ctx.getRegion();
      if (region == null || addressFormat == null)
        return ctx;
      
      String rgAbr = addressFormat.getRegionAbbr(region);
      if (rgAbr != null)
        ctx.setRegion(rgAbr);
        
      return ctx;
    }
    catch (Exception exp)
    {
      // Errors here keep the unabbreviated region.
      return ctx;
    }
    
  }
  
  private void setAreaName(CountryProfile countryProfile, Road resultRoad, String lCode, boolean checkAlias)
  {
    PreparedStatement pstmt       = null;
    ResultSet         rset        = null;
    Connection        conn        = null;
    String        areaSQL         = null; //SQL used to return areaName
    // Null means no language constraint; otherwise an "=" or " IN (...)" tail appended after a
    // lang_code column.
    String regLangconstraint      = getLangConstraint(countryProfile, lCode);
    
    //save the area ids to restore them for the retry without alias check
    long settlementId  = resultRoad.settlementId;
    // The original ids are saved because the alias lookup below may overwrite them and the retry
    // without alias check needs them back.
    long municipalityId = resultRoad.municipalityId;

    // Checking and re-constructing the dynamic SQL depending on municipality level
    if (resultRoad.settlementId > 0)
    {
      areaSQL = "select DISTINCT a.real_name, a.lang_code, a.transliteration_type " +
                (countryProfile.municipalityIsAllowed() ? ", b.real_name, b.lang_code, b.transliteration_type ":" ")+
                (countryProfile.regionIsAllowed() ? ", c.real_name, c.lang_code, c.transliteration_type ":" ")+
                "from "+countryProfile.getAreaTableName()+" a " +
                (countryProfile.municipalityIsAllowed() ? ", "+countryProfile.getAreaTableName()+ " b ":" ") +
                (countryProfile.regionIsAllowed() ? ", "+countryProfile.getAreaTableName()+ " c ":" ") +
                "where a.area_id=:1 "+(checkAlias?"AND a.is_alias='F' ":" ")+
                (regLangconstraint == null ? " ":" AND a.lang_code"+regLangconstraint) +
                (countryProfile.municipalityIsAllowed() ? " and b.area_id=:2 "+
                 (regLangconstraint == null ? " ":" AND b.lang_code"+regLangconstraint): " ") +
                (countryProfile.regionIsAllowed() ? (countryProfile.municipalityIsAllowed() ? 
                 " and b.level"+countryProfile.getRegionLevel()+"_area_id=c.area_id ":
                 " and a.level"+countryProfile.getRegionLevel()+"_area_id=c.area_id ")+
                 (regLangconstraint == null ? " ":" AND c.lang_code"+regLangconstraint): " ");
    }
    else if (resultRoad.municipalityId > 0)
    {
      areaSQL = "select DISTINCT b.real_name, b.lang_code, b.transliteration_type " +
                (countryProfile.regionIsAllowed() ? ", c.real_name, c.lang_code, c.transliteration_type ":" ")+
                "from "+countryProfile.getAreaTableName()+" b " +
                (countryProfile.regionIsAllowed() ? ", "+countryProfile.getAreaTableName()+ " c ":" ") +
                "where b.area_id=:1 "+(checkAlias?"AND b.is_alias='F' ":" ")+
                (regLangconstraint == null ? " ":" AND b.lang_code"+regLangconstraint) + 
                (countryProfile.regionIsAllowed() ? 
                  " and b.level"+countryProfile.getRegionLevel()+"_area_id=c.area_id "+
                  (regLangconstraint == null ? " ":" AND c.lang_code"+regLangconstraint): " ");
    }
    else if (resultRoad.regionId > 0)
    {
      areaSQL="select DISTINCT c.real_name, c.lang_code, c.transliteration_type from "+
              countryProfile.getAreaTableName()+" c where c.area_id=:1"+
              (regLangconstraint == null?" ":" AND c.lang_code"+regLangconstraint);
    }
    else
      return;
    
    // Save the area attributes:: real name, langCode, translitType
    String settlement = null;
    String municipality = null;
    String region = null;
    String sLang = null;
    String mLang = null;
    String rLang = null;
    String sTType = null;
    String mTType = null;
    String rTType = null;
    
    try  {
      conn = countryProfile.getConfig().getConnection();      
      pstmt = conn.prepareStatement(areaSQL);

      // replace alias area ids by the official ones
      if (checkAlias)
      {
        // Alias ids are replaced by the official area id at the same level; a result of -1 or
        // below keeps the original.
        long tempId = getOfficialAreaId(countryProfile, resultRoad.settlementId, countryProfile.getSettlementLevel(), resultRoad.languageCode, resultRoad.countryCode, true);
        if (tempId > 0)
          resultRoad.settlementId = tempId;
        
        if (countryProfile.municipalityIsAllowed() && resultRoad.municipalityId > 0)
        {
          tempId = getOfficialAreaId(countryProfile, resultRoad.municipalityId, countryProfile.getMunicipalityLevel(), resultRoad.languageCode, resultRoad.countryCode, true);
          if (tempId > 0)
            resultRoad.municipalityId = tempId;
        }
      }

      if (resultRoad.settlementId > 0) {
           pstmt.setLong(1, resultRoad.settlementId);
           if (countryProfile.municipalityIsAllowed()) 
           pstmt.setLong(2, resultRoad.municipalityId);
        } else if (resultRoad.municipalityId > 0) {
           pstmt.setLong(1, resultRoad.municipalityId);
        } else if (resultRoad.regionId  > 0) {
            pstmt.setLong(1, resultRoad.regionId);
        }

        rset  = pstmt.executeQuery();
        
        //for each area fetch the corresponding area name at its level, preferring the requested language
        //without transliteration
        while(rset.next())
        { 
           String tempLangCode = null;
           String tempType = null; 
           
           if (resultRoad.settlementId > 0)
           {
             tempLangCode = rset.getString(2);
             tempType = rset.getString(3);
      
             // A name replaces the current one when none is set yet, when the current one is not
             // in the requested language and this one is, untransliterated, or when this one is an
             // untransliterated name in the requested language replacing a transliterated one.
             if (settlement == null  || sLang.equalsIgnoreCase(lCode) == false && tempLangCode.equalsIgnoreCase(lCode) && tempType == null ||  
                 tempLangCode.equalsIgnoreCase(lCode) && tempType == null && sTType != null)
             {
               settlement = rset.getString(1);
               sLang = tempLangCode;
               sTType = tempType;
             }
             
             if (countryProfile.municipalityIsAllowed())
             {
               // With a municipality joined its columns are 4 to 6 and the region's 7 to 9;
               // without it the region's are 4 to 6.
               tempLangCode = rset.getString(5);
               tempType = rset.getString(6);
               if (municipality  == null || mLang.equalsIgnoreCase(lCode) == false && tempLangCode.equalsIgnoreCase(lCode) && tempType == null || 
                 tempLangCode.equalsIgnoreCase(lCode) && tempType == null && mTType != null)
               {
                 municipality = rset.getString(4);
                 mLang = tempLangCode;
                 mTType = tempType;
               }
             
               if (countryProfile.regionIsAllowed())
               {
                 tempLangCode = rset.getString(8);
                 tempType = rset.getString(9);
                 if (region  == null || rLang.equalsIgnoreCase(lCode) == false && tempLangCode.equalsIgnoreCase(lCode) && tempType == null || 
                   tempLangCode.equalsIgnoreCase(lCode) && tempType == null && rTType != null)
                 {
                   region = rset.getString(7);
                   rLang = tempLangCode;
                   rTType = tempType;
                 }
               }
             }
             else if (countryProfile.regionIsAllowed())
             {
               tempLangCode = rset.getString(5);
               tempType = rset.getString(6);
               if (region  == null || rLang.equalsIgnoreCase(lCode) == false && tempLangCode.equalsIgnoreCase(lCode) && tempType == null || 
                 tempLangCode.equalsIgnoreCase(lCode) && tempType == null && rTType != null)
               {
                 region = rset.getString(4);
                 rLang = tempLangCode;
                 rTType = tempType;
               }
             }
           }
           else if (resultRoad.municipalityId > 0)
           {
             tempLangCode = rset.getString(2);
             tempType = rset.getString(3);
             if (municipality  == null || mLang.equalsIgnoreCase(lCode) == false && tempLangCode.equalsIgnoreCase(lCode) && tempType == null || 
                 tempLangCode.equalsIgnoreCase(lCode) && tempType == null && mTType != null)
             {
               municipality = rset.getString(1);
               mLang = tempLangCode;
               mTType = tempType;
             }

             if (countryProfile.regionIsAllowed())
             {
               tempLangCode = rset.getString(5);
               tempType = rset.getString(6);
               if (region  == null || rLang.equalsIgnoreCase(lCode) == false && tempLangCode.equalsIgnoreCase(lCode) && tempType == null || 
                 tempLangCode.equalsIgnoreCase(lCode) && tempType == null && rTType != null)
               {
                 region = rset.getString(4);
                 rLang = tempLangCode;
                 rTType = tempType;
               }
             } 
           }
           else
           {
             tempLangCode = rset.getString(2);
             tempType = rset.getString(3);
             if (region  == null || rLang.equalsIgnoreCase(lCode) == false && tempLangCode.equalsIgnoreCase(lCode) && tempType == null || 
                 tempLangCode.equalsIgnoreCase(lCode) && tempType == null && rTType != null)
             {
               region = rset.getString(1);
               rLang = tempLangCode;
               rTType = tempType;
             }
             resultRoad.area = new Region( countryProfile, region);
             resultRoad.area.realName = region;
           }
        }
           
        //Set the  actual  area info 
        if (resultRoad.settlementId > 0) {
            resultRoad.area = new Settlement( countryProfile, settlement, municipality, region);
           resultRoad.area.realName = settlement;
           resultRoad.area.languageCode = sLang;
      } else if (resultRoad.municipalityId > 0) {
          resultRoad.area = new Municipality( countryProfile, municipality,  region);
           resultRoad.area.realName = municipality;
           resultRoad.area.languageCode = mLang;
      } else {
          resultRoad.area = new Region( countryProfile, region);
           resultRoad.area.realName = region;
           resultRoad.area.languageCode = rLang;
        }    
      
        // If no name was found with the alias filter, the query is repeated without it on the
        // original ids.
        if (Road.stringsAreEqual(resultRoad.area.realName, null) && checkAlias) 
      {
        resultRoad.settlementId = settlementId;
        resultRoad.municipalityId = municipalityId;
        setAreaName(countryProfile, resultRoad, lCode, false);
      }
        
    }
    catch (SQLException exp) 
    {
       // Oracle error 904 is an invalid identifier, so the query is repeated without the is_alias
       // column.
       if (exp.getErrorCode()==904 && checkAlias)
       {
        // can happen if is_alias column does not exist in area table
        setAreaName(countryProfile, resultRoad, lCode, false);
       }
      else
        log.error(exp);
    }
    catch (Exception exp) 
    {
      log.error(exp);
    }
    finally  {
      //Close ResultSet and Statement objects
      try 
      {
        if (rset != null)
        {
          rset.close();
          rset = null;
        }
      }
      catch (Exception exp) 
      {
        log.error(exp);
      }
      
      try 
      {
        if (pstmt != null) 
        {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (Exception exp) 
      {
        log.error(exp);
      }

      try 
      {
         // otherwise connection pool will be empty soon.
         if (conn != null && countryProfile.getConfig().connIsJ2EE) 
         {
           countryProfile.getConfig().release(conn);
           conn = null;
         }
       } 
       catch (Exception exp) 
       {
         log.error(exp);  
       }
     }
  }
  
  private String getLangConstraint(CountryProfile countryProfile, String ctxLang)
  {
    String regLangconstraint      = null;

    // build an lang contraint coming in the context
    if (ctxLang ==null || ctxLang.trim().length() == 0)
    {
      // Quotes in the requested language are doubled because the code is placed inside SQL
      // literals.
      ctxLang = "";
    }
    else
      ctxLang = ctxLang.trim().toUpperCase().replace("'", "''");
    
    // build an lang contraint coming from dataset (mandatory)
    String profLang = countryProfile.getPrimaryLangCode(); 
    
    if (profLang ==null || profLang.trim().length() == 0)
    {
      profLang = ctxLang;
    }
    else
      profLang = profLang.trim().toUpperCase();

    // Result examples: profile "EN" and request "EN" give "='EN' "; profile "EN", request "FR" and
    // language 2 "DE" give " IN ('EN', 'FR', 'DE') ".
    if (ctxLang.equals(profLang) && !profLang.equals("") )
    {
      profLang = "'"+profLang+"'";
      ctxLang = "";
    }
    else if (!ctxLang.equals("") && !profLang.equals(""))
    {
      profLang = "'"+profLang+"'";
      ctxLang = ", '"+ctxLang+"'";
    }
    
    String lang2 = countryProfile.getLangCode2(); 
    
    if (lang2 ==null || lang2.trim().length() == 0)
       lang2 = "";
    else
       lang2 = ", '"+lang2.trim().toUpperCase()+"'";

    String lang3 = countryProfile.getLangCode3(); 
    
    if (lang3 ==null || lang3.trim().length() == 0)
       lang3 = "";
    else
       lang3 = ", '"+lang3.trim().toUpperCase()+"'";
    
    String lang4 = countryProfile.getLangCode4(); 
    
    if (lang4 ==null || lang4.trim().length() == 0)
       lang4 = "";
    else
       lang4 = ", '"+lang4.trim().toUpperCase()+"'";
    
    // drop the context language if the dataset languages already contain it
    if (ctxLang.equals(lang2) || ctxLang.equals(lang3)|| ctxLang.equals(lang4))
      ctxLang = "";
    
    // no language known at all: no constraint
    if (profLang.equals(""))
    {
      return null;
    }
    else if (ctxLang.length() == 0 && lang2.length() == 0 &&
       lang3.length() == 0 && lang4.length() == 0 )
    {
      regLangconstraint = "="+profLang+" ";
    }
    else
      regLangconstraint = " IN ("+profLang+ctxLang+lang2+lang3+lang4+") ";
    
    return regLangconstraint;
  }
  
  /**
   * Finds the official (non-alias) area id at the given admin level for the given area. 
   * If nothing is found with the alias check, the lookup is repeated without it.
   * @param countryProfile loaded
   * @param areaID of the area to look up
   * @param level admin level of the area
   * @param langCode language in which to perform this task.
   * @param country 2-char country code
   * @param aliasOnly whether only non-alias records are considered.
   * @return the official area id, the given id if none was found, or -1 for an invalid id
   */
  private long getOfficialAreaId(CountryProfile countryProfile, long areaID, int level, String langCode, String country, boolean aliasOnly) 
  {
    // Non-positive ids mean no area at that level and return -1.
    if (areaID <= 0)
      return -1;

    PreparedStatement pstmt       = null;
    ResultSet         rset        = null;
    Connection        conn        = null;
    // rownum<2 takes only the first matching official id.
    String areaSQL="SELECT a.level"+level+"_area_id FROM "+countryProfile.getAreaTableName()+
     " a WHERE a.area_id=:1 AND a.lang_code=:2 AND a.country_code_2=:3 AND "+
     (aliasOnly?"a.is_alias='F' AND ":" ")+
     "a.level"+level+"_area_id IN (SELECT b.area_id FROM "+
     countryProfile.getAreaTableName()+
     " b WHERE b.lang_code=:4 AND b.country_code_2=:5 AND b.admin_level="+level+") AND rownum<2 ";
    try  {
      conn = countryProfile.getConfig().getConnection();      
      pstmt = conn.prepareStatement(areaSQL);

        pstmt.setLong(1, areaID);
        pstmt.setString(2, langCode);
        pstmt.setString(3, country);
        pstmt.setString(4, langCode);
        pstmt.setString(5, country);

        rset  = pstmt.executeQuery();
        
        if(rset.next())
           return rset.getLong(1);
      else if (aliasOnly)
      return getOfficialAreaId(countryProfile, areaID, level, langCode, country, false);
    }
    catch (SQLException exp) 
    {
       if (exp.getErrorCode()==904 && aliasOnly)
       {
        // can happen if is_alias column does not exist in area table
        getOfficialAreaId(countryProfile, areaID, level, langCode, country, false);
       }
      else
      log.error(exp);
    }
    catch (Exception exp) 
    {
      log.error(exp);
    }
    finally  {
      //Close ResultSet and Statement objects
      try 
      {
        if (rset != null) 
        {
          rset.close();
          rset = null;
        }
      }
      catch (Exception exp) 
      {
        log.error(exp);
      }
      
      try 
      {
        if (pstmt != null) 
        {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (Exception exp) 
      {
        log.error(exp);
      }

      try 
      {
         // otherwise connection pool will be empty soon.
         if (conn != null && countryProfile.getConfig().connIsJ2EE) 
         {
           countryProfile.getConfig().release(conn);
           conn = null;
         }
       } 
       catch (Exception exp) 
       {
         log.error(exp);  
       }
     }
    // Reached when nothing was found or an error was logged: the given id is kept.
    return areaID;
  }
  
  /**
   * Picks the road of the given segment in the first of the country's languages for which an area name exists
   * @param countryProfile
   * @param road default road
   * @param roadList
   * @param segment_Id for which the list of roads is to be sorted.
   * @param language passed in by user.
   * @return the road chosen
   * @throws LBSException
   */
  private Road roadLangSort( CountryProfile countryProfile, Road road, Road[] roadList, long segment_Id,  String language)
  throws LBSException
  {
    
    // Collect one road per language code for this segment id, then try the
    // languages of the country profile in order.
    Hashtable lookup = new Hashtable(4);
    lookup.put(language, segment_Id);
       Hashtable roads = new Hashtable(4);
        for (int i = 0; i < roadList.length; i++)
         {
           Road tmp = roadList[i];
         
         // The list is padded with nulls after the last road.
         if (tmp == null)  break;
       
         String tmpLang = tmp.languageCode.toUpperCase();
           
           // Only the first road per language for this segment is kept, which is the best one
           // given the query ordering.
           if (tmp.segmentId == segment_Id && roads.get(tmpLang) == null)
             roads.put(tmpLang, tmp);
        }
        
        // The profile's up to four languages are tried in order; the first empty one ends the
        // search.
        for (int  i =1; i<5; i++)
        {
          // iterate in order of the profile languages
          String iterCode = null;
          
          if (i==1)
            iterCode = countryProfile.getPrimaryLangCode();
          else if (i==2)
            iterCode = countryProfile.getLangCode2();
          else if (i==3)
            iterCode = countryProfile.getLangCode3();
          else if (i==4)
            iterCode = countryProfile.getLangCode4();
          
         if (iterCode == null || iterCode.equals(""))
         {
           // nothing possible, return back road itself
           // make sure the area is set
           if (road.area == null)
             setAreaName(countryProfile, road, language, true);
           return road;
         }
         
         // lookup marks languages already tried, starting with the requested one, which was
         // checked by the caller.
         if (lookup.get(iterCode) == null)
         {
           if ((Road)roads.get(iterCode) == null)
             lookup.put(iterCode, segment_Id);
           else
           {
             // a road exists in this language; return it if its area name exists in this language too
            Road tmpRoad = findRoad(roadList, iterCode);
             setAreaName(countryProfile, tmpRoad, iterCode, true);
          // A road in this language is used only if its area name also exists in this language.
          if (!Road.stringsAreEqual(tmpRoad.area.areaName, null) && 
                tmpRoad.area.languageCode.equalsIgnoreCase(iterCode))
            return tmpRoad;
          else
            lookup.put(iterCode, segment_Id);
           }
         }
        } // for all possible i
      // all languages tried without success, return the road with its area set
      if (road.area == null)
             setAreaName(countryProfile, road, language, true);
      return road;
  }
  
  /////////////////////////////////////////////////////////////////////
  //
  // Other functions
  //
  /////////////////////////////////////////////////////////////////////
  
  /**
   * Obtain Road[] for street segments close to the coordinates of the address.
   *
   * @param tmpCtryProfile
   * @param ctx address with the coordinates
   * @param usedCountry whether to restrict the search to the profile's country
   * @return Road array, or null if no road was found
   * @throws LBSException
   */
  private Road[] findRoadList( CountryProfile tmpCtryProfile, GeocoderAddress ctx, boolean usedCountry) 
  throws LBSException 
  {
    // Variable declaration
    PreparedStatement pstmt       = null;
    ResultSet         rset        = null;
    Connection        conn        = null;
    String             sqlCmd      = "";   // Base SQL statement
    String lowerTbl       = " ";  // Country restriction
    String lowerTblIdx    = "";   // Geometry index hint
    String distMileage  = "";
    int    sridInt   = 0;
    
    // Statement-related variables
    Road[] roadList   = new Road[10];
    double[]  distance  = new double[10];

    // Need to check some condition before proceeding
    boolean roadSegmentTable = new Road(tmpCtryProfile, ctx.addressFormat, true).roadSegmentTable; 
    String lowerTblA2 = " ";
         
    // With a country restriction the search radius is 4 miles; without it 25 miles, since the
    // point may lie outside any known country.
    if (usedCountry)
    {
       lowerTbl = " and  c.country_code_2 = :4 ";
       distMileage = " DISTANCE=4 ";
    }
    else
       distMileage = " DISTANCE=25";
    
    
    //Construct the selected columns of the geometry table
    String  lowerAC1 = "";

    if (roadSegmentTable){
      lowerAC1 = "a.road_segment_id, a.geometry.sdo_ordinates, a.geometry.sdo_point.x, a.geometry.sdo_point.y, a.L_ADDR_FORMAT, a.R_ADDR_FORMAT, " +
                 "a.L_ADDR_SCHEME, a.R_ADDR_SCHEME, a.L_START_HN, a.L_END_HN, a.R_START_HN, a.R_END_HN, " +
                 "a.L_START_HN2, a.L_END_HN2, a.R_START_HN2, a.R_END_HN2 ";
      lowerTblA2 = tmpCtryProfile.getRoadSegmentTableName();
      lowerTblIdx = "(a IDX"+tmpCtryProfile.getIndexSuffix()+"_ROAD_GEOM) ";
    }
    else{
      lowerAC1 = "a.address_point_id, a.geometry.sdo_ordinates, a.geometry.sdo_point.x, a.geometry.sdo_point.y, a.side, a.percent, a.house_number ";
      lowerTblA2 = tmpCtryProfile.getAddressPointTableName();
      lowerTblIdx = "(a IDX"+tmpCtryProfile.getIndexSuffix()+"_ADDRPT_GEOM) ";
    }
    
    // A third coordinate is the point's SRID; otherwise the profile's SRID is assumed.
    sridInt = (ctx.coordinates.length == 3) ? (int)ctx.coordinates[2]: tmpCtryProfile.getSridInt();
    
    
    
         // At most 10 rows are read, matching the 10-slot roadList; the inner nearest-neighbour
         // query stops at 99 candidates.
         sqlCmd = "select /*+ INDEX" + lowerTblIdx + "INDEX(b IDX"+tmpCtryProfile.getIndexSuffix()+"_ROAD_ID) " + "USE_NL(a b) "+
     "*/ b.road_id, b." + tmpCtryProfile.getPartitionKeyColumnName() + ", " +
     "b.name, b.SETTLEMENT_ID, b.MUNICIPALITY_ID, b.country_code_2, a.dist, " +
     "b.postal_code, b.lang_code, b.transliteration_type,b.BASE_NAME,b.PREFIX,b.SUFFIX,b.STYPE_BEFORE,b.STYPE_AFTER,b.STYPE_ATTACHED, " +
     lowerAC1 +
     "from " + tmpCtryProfile.getRoadTableName() + " b, " + 
     "( select /*+ NO_MERGE */ c.*,  mdsys.SDO_NN_DISTANCE(1) dist from  " + lowerTblA2 + 
     " c where SDO_NN(c.geometry, "+
     "mdsys.sdo_geometry(2001, :1, mdsys.sdo_point_type(:2,:3,null), null, null), " +
       "'SDO_BATCH_SIZE=25 " + distMileage + " UNIT=MILE', 1)='TRUE' " + lowerTbl + " and rownum<100) a, " + tmpCtryProfile.getAreaTableName() + " d " +
       " where a.road_id=b.road_id and (b.settlement_id = d.area_id OR b.municipality_id = d.area_id) " +
       "  and a.country_code_2 = b.country_code_2 " ;

    // This ordering dictates how the records are to be retrieved
    sqlCmd += " ORDER BY -admin_level, dist, is_alias";

    boolean found = false;
    try  {
      //Create statement, bind variables and execute
      conn = tmpCtryProfile.getConfig().getConnection();      
      pstmt = conn.prepareStatement(sqlCmd);
      pstmt.setMaxRows(roadList.length);
      pstmt.setInt(1,   sridInt);
      pstmt.setDouble(2, ctx.coordinates[0]);
      pstmt.setDouble(3, ctx.coordinates[1]);
         // Bind 4 exists only when the country clause was added above.
         if (usedCountry)
            pstmt.setString(4, tmpCtryProfile.getCountryCode2());
      rset  = pstmt.executeQuery();

      // Loop through resultset and assemble corresponding road segments
      for (int i = 0; i < roadList.length && rset.next(); i++)
      {
        found = true;
        Road obj = new Road(tmpCtryProfile, ctx.addressFormat);
        // Columns 17 to 20 are the first four of the geometry-table columns appended after the 16
        // road columns, so they must stay in that order.
        obj.segmentId = rset.getLong( 17 );
        obj.roadId = rset.getLong(1); 
        obj.dca    = rset.getInt(2);

           BigDecimal[] tmpOrdinates = null;
           // Lines carry their vertices in sdo_ordinates; a point geometry has none and falls back
           // to sdo_point x and y.
           java.sql.Array sqlArray = rset.getArray(18);
           if ( sqlArray != null)
           tmpOrdinates = (BigDecimal[]) sqlArray.getArray();
           if (tmpOrdinates != null)
           {
          obj.ordinates = new double[tmpOrdinates.length];
             for (int j =0; j< tmpOrdinates.length; j++)
            obj.ordinates[j] = tmpOrdinates[j].doubleValue();
           }else
           {
          obj.ordinates = new double[2];
             obj.ordinates[0] = rset.getDouble(19);
             obj.ordinates[1] = rset.getDouble(20);
           }
        obj.streetName = rset.getString( 3 );
        obj.settlementId = rset.getLong( 4 );
        obj.municipalityId = rset.getLong( 5 );
        obj.countryCode = rset.getString( 6 );          
        obj.matchCode    = 1; // full match
        obj.matchVector  = ""; //all match

        // Table-specific columns start at 21, right after the four common geometry columns.
        int indx = 21;
        if (roadSegmentTable){
          //roadlist element prop
          obj.leftAddressFormat = rset.getString( indx++ );
          obj.rightAddressFormat = rset.getString( indx++ );
          obj.leftAddressScheme = rset.getString( indx++ );
          obj.rightAddressScheme = rset.getString( indx++ );        
          obj.leftStartHouseNumber = rset.getInt( indx++ );
          obj.leftEndHouseNumber   = rset.getInt( indx++ );
          obj.rightStartHouseNumber = rset.getInt( indx++ );
          obj.rightEndHouseNumber = rset.getInt( indx++ );          
      // Profiles of version "0.1" do not read the second house number columns, so indx stops
      // before them.
      if (!tmpCtryProfile.getVersion().equals("0.1"))
      {
            obj.leftStartHouseNumber2 = rset.getString( indx++ );
            obj.leftEndHouseNumber2   = rset.getString( indx++ );
            obj.rightStartHouseNumber2 = rset.getString( indx++ );
            obj.rightEndHouseNumber2 = rset.getString( indx++ );          
      }                                         
          
          // If the caller's SRID differs from the profile's, the point is transformed into the
          // road's SRID first so that distances are in the same space as the ordinates.
          if (ctx.coordinates.length == 3 && tmpCtryProfile.getSridInt() != (int)ctx.coordinates[2]){
        double[] newDd = transformPt(tmpCtryProfile.getSridInt(), ctx.coordinates[0], ctx.coordinates[1], (int)ctx.coordinates[2], conn);
              setHouseNumber(obj, newDd[0], newDd[1]);
            } else {
             setHouseNumber(obj, ctx.coordinates[0], ctx.coordinates[1]);
            }
          
        }else{
          // Address point: location, side, percent and house number come from the table
          obj.locLongitude = obj.ordinates[0]; 
          obj.locLatitude = obj.ordinates[1];
          // Side is the first character of the column; a null or empty value throws and ends the
          // read.
          obj.side = rset.getString(indx++).charAt(0);
          obj.percent = rset.getDouble(indx++);
          
          String houseNumber = null;
          houseNumber = rset.getString(indx++);
          if (houseNumber != null && houseNumber.trim().length() > 0)
          {
        // A house number such as "12A" fails to parse; the text after the numeric part goes to
        // houseNumber2 and the leading part is parsed again.
        try {
              obj.houseNumber = Integer.parseInt(houseNumber);
            }catch (java.lang.NumberFormatException nef)
            {
              // split into numeric part and second part
              obj.houseNumber2 = obj.getHouseNumberPart2(houseNumber); 
              if (houseNumber.length() > obj.houseNumber2.length())
                {
                  try{
                    obj.houseNumber = Integer.parseInt(houseNumber.substring(0, houseNumber.indexOf(obj.houseNumber2)));
                }catch (Exception exp)
                {
                    // house number stays unset
                }
                }
            }
          }
          
        }

        // Set the object in list
        roadList[i] = obj;  
        distance[i] = rset.getDouble(7);
        obj.postalCode       = rset.getString(8);
        obj.languageCode     = rset.getString(9);
        obj.transliterationType  = rset.getString(10);
        obj.baseName   = rset.getString(11);
        obj.streetPrefix   = rset.getString(12);
        obj.streetSuffix   = rset.getString(13);
        obj.streetTypeBefore   = rset.getString(14);
        obj.streetTypeAfter   = rset.getString(15);
        obj.streetTypeAttached   = rset.getString(16);
        
      }
      
      // Null instead of an empty array tells the caller to retry with other options; a non-null
      // array always has a road at index 0.
      if (found == false) return null;
      // No zero length road list will ever be returned
      return roadList;
    }
    catch (SQLException exp) 
    {
      // SQL errors yield null like "nothing found", so the caller's retries run instead of
      // failing.
      log.error("SQLException in ReverseGeocoder.findRoadList()"); 
      return null;
    }
    catch (Exception exp) 
    {
      LBSException ctxExp  = new LBSException("Error in ReverseGeocoder", exp);
      log.error(exp);
    }
    finally  {
      //Close ResultSet and Statement objects
      try 
      {
        if (rset != null)
        {
          rset.close();
          rset = null;
        }
      }
      catch (Exception exp)  {
        log.error(exp); 
      }
      try 
      {
        if (pstmt != null) 
        {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (Exception exp)  {
        log.error(exp); 
      }
      try 
      {
        if (conn != null && tmpCtryProfile.getConfig().connIsJ2EE) 
        {
           tmpCtryProfile.getConfig().release(conn);
           conn = null;
        }
      }
      catch (Exception exp)  {
        log.error(exp); 
      }
    }
    // return the roads read before the error, if any
    if (found == false) return null;
    return roadList;
  }

  /**
   * Find the road of the first segment in the given language, preferring one with a house number.
   *
   * @param roadArr list of roads
   * @param langCode language code
   * @return the road found, or the first road of the list
   * @throws LBSException
   */
  private Road findRoad(Road[] roadArr, String langCode) 
  throws LBSException
  {

    if (roadArr == null) return null;

    // Run loop to pick the first road with houseNumber specified
    long curSegmentId = -1; 
    if (roadArr[0] != null)
      curSegmentId = roadArr[0].segmentId;
    Road roadResult = roadArr[0];
    for (int i = 0; i < roadArr.length; i++)
    {
      // roadList is filled from the front; the first null marks its end.
      if (roadArr[i] == null) break;
      
      // Only roads of the first segment, in the requested language and not transliterated, are
      // eligible; a road with a house number wins at once.
      if (curSegmentId == roadArr[i].segmentId && roadArr[i].languageCode.equalsIgnoreCase(langCode) &&
                roadArr[i].transliterationType == null) // take only one in list
       {
         if (roadArr[i].houseNumber > 0)
         {
           // pick the road whenever a houseNumber is set
           return roadArr[i];
         }
         else
         {  
           roadResult = roadArr[i];
         }
       }
    }
    // the last matching road, or the first road if none matched
    return roadResult;
  }
  
  /**
   * Check if the coordinate is at the left of the line segment specified
   *
   * @return boolean
   */
  private boolean isOnLeftSide(double dStartX, double dStartY, double dEndX, double dEndY,
                               double dQueryX, double dQueryY)
  {
    // Check 
    boolean result  = true;
    
    // Case 1: along Y axis
    if (dStartX == dEndX)
    {
      // Vertical segment: a point with larger x is on the right when going up, and the flip
      // handles the segment going down.
      if (dQueryX > dStartX) result = false;
      if (dStartY > dEndY) result = !result;
    }
    // Case 2: along X axis
    else if (dStartY == dEndY)
    {
      // Horizontal segment: a point below is on the right when going left to right.
      if (dQueryY < dStartY) result = false;
      if (dStartX > dEndX) result = !result;
    }
    // Case 3: general
    else  {
      // General case compares the point with the line through both ends, y = k*x + d; the result
      // is flipped for a segment running right to left so that "left" is always relative to the
      // direction of travel.
      double k = (dStartY-dEndY)/(dStartX-dEndX);
      double d = (dEndX*dStartY - dStartX*dEndY)/(dEndX-dStartX);
      if (k * dQueryX + d > dQueryY) result = false;
      if (dStartX > dEndX) result = !result;
    }
    return result;
  }
  
  /**
   * Sets the location, percent, side and house number of the road for the provided coordinate
   *
   * @param roadArr road, dPtX, dPtY coordinate
   */
  private void setHouseNumber(Road roadArr, double dPtX, double dPtY)  
  {
    //define local vars
    double dStartX = 0;
    double dStartY = 0;
    double dEndX  = 0;
    double dEndY = 0;
    double dEndPtX = 0;
    double dEndPtY = 0;
    double dStartPtX = 0;
    double dStartPtY = 0;
    double dDist =1;  
    double dTotalDist = 0;
    double dPctDist  = 0;
    double dTempLength  = 0;


    //Initialize local variables
    dStartX       = roadArr.ordinates[0]; 
    dStartY       = roadArr.ordinates[1];
    dEndX         = dStartX;
    dEndY         = dStartY;
    // dDist starts as the distance to the first vertex, so any later piece must come strictly
    // closer to replace it; a point exactly on the first vertex skips the loop and keeps percent
    // 0.
    dDist         = Math.sqrt((dStartX-dPtX)*(dStartX-dPtX) + (dStartY-dPtY)*(dStartY-dPtY));
    dEndPtX       = dStartX;
    dEndPtY       = dStartY;
    //Loop through the array of coordinates sequentially
    boolean bExitFlag = false;  
    
    // The initial side is taken from the first piece; ordinates must hold at least two points
    // (four values) or this index fails.
    boolean side  = isOnLeftSide(dStartX,dStartY,roadArr.ordinates[2],roadArr.ordinates[3],dPtX,dPtY);
    // process the whole array list
        
    if (dDist > 0) 
    {
      // Ordinates are x,y pairs; an odd length would make the i+1 read go out of bounds.
      for (int i = 2; i < roadArr.ordinates.length ; i+=2)
    {
      dStartPtX = dEndPtX;
      dStartPtY = dEndPtY;
      dEndPtX = roadArr.ordinates[i];
      dEndPtY = roadArr.ordinates[i+1];

      // Total length so far includes the current piece, so a projection's distance along the line
      // is this total minus the remaining part of the piece up to its end.
      dTotalDist += Math.sqrt((dEndPtX-dStartPtX)*(dEndPtX-dStartPtX) + (dEndPtY-dStartPtY)*(dEndPtY-dStartPtY)); 
            
      if (dDist == 0) bExitFlag = true;
        
      //skip zero length pieces
      if (!bExitFlag && (dEndPtX != dStartPtX || dEndPtY != dStartPtY))
      {
        // get the distance of the point to the current piece
        if (dEndPtX == dStartPtX)
        {                   
          if (  (dEndPtY <= dPtY && dStartPtY >= dPtY) ||
            (dEndPtY >= dPtY && dStartPtY <= dPtY)) 
          {
            dTempLength =  Math.abs(dPtX - dEndPtX);
            if (dTempLength < dDist)
            {
              dDist = dTempLength;
              // Projection falls inside a vertical piece: the snapped point has the piece's x and
              // the query's y.
              dPctDist = dTotalDist - Math.abs(dEndPtY-dPtY);
              dEndX = dEndPtX;
              dEndY = dPtY;
              side = isOnLeftSide(dStartPtX,dStartPtY,dEndPtX,dEndPtY,dPtX, dPtY);
            }
          } 
          else 
          {
            // Projection falls outside the piece, so the nearest candidate is the piece's end
            // vertex.
            dTempLength = Math.sqrt((dEndPtX-dPtX)*(dEndPtX-dPtX) + (dEndPtY-dPtY)*(dEndPtY-dPtY));
            if (dTempLength < dDist)
            {
              dDist   = dTempLength;
              dPctDist  = dTotalDist;
              dEndX = dEndPtX;
              dEndY = dEndPtY;
              side = isOnLeftSide(dStartPtX,dStartPtY,dEndPtX,dEndPtY,dPtX, dPtY);
            }
          }
        } 
        else if (dEndPtY == dStartPtY)
        {
          if (  (dEndPtX <= dPtX && dStartPtX >= dPtX) ||
          (dEndPtX >= dPtX && dStartPtX <= dPtX)) 
          {
            dTempLength =  Math.abs(dPtY - dEndPtY);
            if (dTempLength < dDist)
            {
              dDist = dTempLength;
              // Projection falls inside a horizontal piece: the snapped point has the query's x
              // and the piece's y.
              dPctDist = dTotalDist - Math.abs(dEndPtX-dPtX);
              dEndY = dEndPtY;
              dEndX = dPtX;
              side = isOnLeftSide(dStartPtX,dStartPtY,dEndPtX,dEndPtY,dPtX, dPtY);
            }
          } 
          else 
          {
            dTempLength  = Math.sqrt((dEndPtX-dPtX)*(dEndPtX-dPtX) + (dEndPtY-dPtY)*(dEndPtY-dPtY));
            if (dTempLength < dDist)
            {
              dDist    = dTempLength;
              dPctDist   = dTotalDist;
              dEndX  = dEndPtX;
              dEndY  = dEndPtY;
              side = isOnLeftSide(dStartPtX,dStartPtY,dEndPtX,dEndPtY,dPtX, dPtY);
            }
            }
        }
        else
          {
          // General case: intersect the line y = kp*x + bp with the perpendicular
          // through the point, y = -jp*x + ip.
          double kp = (dEndPtY-dStartPtY)/(dEndPtX-dStartPtX);
          double bp = (dEndPtX*dStartPtY - dStartPtX*dEndPtY)/(dEndPtX-dStartPtX);
          double jp = ((dEndPtX-dStartPtX)/(dEndPtY-dStartPtY));
          double ip = dPtY + jp * dPtX;
          // dp equals kp plus the inverse slope jp, the difference of slopes of the two lines, so
          // xLocal = (ip - bp)/dp is their intersection.
          double dp = kp  - ((dStartPtX - dEndPtX) /(dEndPtY - dStartPtY)) ;
          double mp = bp; 
          double xLocal = (ip - mp)/dp;
          double yLocal = kp * xLocal+ bp;
          // The projection is used only if it lies between the piece's ends in x; otherwise the
          // end vertex is tried.
          if ( ( xLocal <= dStartPtX && xLocal >= dEndPtX) ||
          ( xLocal >= dStartPtX && xLocal <= dEndPtX)) 
          {
            dTempLength = Math.sqrt((xLocal-dPtX)*(xLocal-dPtX) + (yLocal-dPtY)*(yLocal-dPtY));
            if ((dTempLength < dDist)) 
            {
              dDist = dTempLength;
              // Distance along the line = length so far minus the part of this piece beyond the
              // projection.
              dPctDist = dTotalDist - Math.sqrt((dEndPtX-xLocal)*(dEndPtX-xLocal) + (dEndPtY-yLocal)*(dEndPtY-yLocal));
              dEndX = xLocal;
              dEndY = yLocal;
              side = isOnLeftSide(dStartPtX,dStartPtY,dEndPtX,dEndPtY,dPtX, dPtY);
            }
          } 
          else 
          {
            dTempLength = Math.sqrt((dEndPtX-dPtX)*(dEndPtX-dPtX) +  (dEndPtY-dPtY)*(dEndPtY-dPtY));
            if (dTempLength < dDist) 
            {
              dDist = dTempLength;
              dPctDist = dTotalDist;
              dEndX = dEndPtX;
              dEndY = dEndPtY;
              side = isOnLeftSide(dStartPtX,dStartPtY,dEndPtX,dEndPtY,dPtX, dPtY);
            }
          }
          }
         }
         // end if of not flag
       } //end of for loop
     } //end of if zero distance
    
    // When the snapped point never moves past the first vertex the percent stays 0, which also
    // avoids dividing by a zero total length for a degenerate line.
    if (dPctDist == 0)
      roadArr.percent = 0;
    else
        roadArr.percent = dPctDist/dTotalDist;
      
    //Assign remaining properties
    roadArr.side = (side) ? 'L' : 'R';
    roadArr.locLongitude   = dEndX;
    roadArr.locLatitude = dEndY;

    // Set housenumber calc. based on previous data. 
    setHN(roadArr, dDist);
    return;
  }

  /**
   * Transforms a point from lSrid to hSrid on the given connection, which is left open; on error
   * the input coordinates are returned unchanged.
   */
  protected static double[] transformPt(int hSrid,  double x,  double y, 
    int lSrid, Connection conn)
  {
    PreparedStatement pstmt       = null;
    ResultSet         rset        = null;
    
    String        coordTransformSQL = null; //SQL used to transform point
    double[] transfCrds = new double[2];
    
    coordTransformSQL = "SELECT a.geom.sdo_point.x, a.geom.sdo_point.y FROM " +
    "((SELECT SDO_CS.TRANSFORM(SDO_GEOMETRY(2001,?,SDO_POINT_TYPE (?,?,NULL),NULL,NULL),?) geom " +
    "FROM DUAL) a)"; 

    try  {
      // transform the point from lSrid to hSrid
      pstmt = conn.prepareStatement(coordTransformSQL);

      pstmt.setInt(1, lSrid);
      pstmt.setDouble(2, x);
      pstmt.setDouble(3, y);
      pstmt.setInt(4, hSrid);
      rset  = pstmt.executeQuery();

      // Get the result set and populate array
      while(rset.next()) 
      {
        transfCrds[0]= rset.getDouble(1);
        transfCrds[1] = rset.getDouble(2);
      }
    }
    catch (SQLException exp)  {
      LBSException ctxExp  = new LBSException("Error in transformation", exp);
      log.error(exp);
      transfCrds[0]= x;
      transfCrds[1] = y;
    }
    catch (Exception exp)  {
      LBSException ctxExp  = new LBSException("Error in transformation", exp);
      log.error(exp);
      transfCrds[0]= x;
      transfCrds[1] = y;
    }
    finally  {
      //Close ResultSet and Statement objects
      try 
      {
        if (rset != null)
        {
          rset.close();
          rset = null;
        }
      }
      catch (Exception exp)  
      {
        log.error(exp); 
      }      
      try 
      {
        if (pstmt != null) 
        {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (Exception exp)  
      {
        log.error(exp); 
      }      
    }

    return transfCrds;
  }


  /**
   * Calculate the house number given the distance of the point from the road
   *
   * @param roadArr road, dDist distance of the point from the road
   */
  private void setHN(Road roadArr, double dDist) 
  {
    //define local vars
    String chOcc = null;
    int iStartHN  = 0;
    int iEndHN   = 0;  
    String chOccLHN = null;
    String chOccRHN = null;
    
    // Calculates the housenumer based upon the length along the edge and 
    // adjusts it to the odd/even scheme of the side

    if (dDist <= 1e-11){
      if (roadArr.leftAddressScheme != null)
        roadArr.side = 'L';
      else if (roadArr.rightAddressScheme != null)
        roadArr.side = 'R';
      else return;
    }
      if (roadArr.side == 'L'){
        iStartHN  = roadArr.leftStartHouseNumber;
        iEndHN   = roadArr.leftEndHouseNumber;  
        chOcc = roadArr.leftAddressScheme;
        chOccLHN = roadArr.leftAddressFormat;
      } else {
        iStartHN  = roadArr.rightStartHouseNumber;
        iEndHN   = roadArr.rightEndHouseNumber;  
        chOcc = roadArr.rightAddressScheme;
        chOccRHN = roadArr.rightAddressFormat;        
      }

      // A side without an address scheme has no numbering, so the house number is left unchanged.
      if (chOcc == null) return;

      // Linear interpolation along the side's range, truncated toward zero: start 100, end 200,
      // percent 0.37 gives 137.
      int iHouseNumber = (int)(iStartHN + (iEndHN-iStartHN) * roadArr.percent); 
      // Odd-only side: an even result is bumped to the next odd number and stepped back by two if
      // that passes both ends of the range, e.g. start 101, end 199, raw 199.x truncated to 199
      // stays, raw 198 becomes 199.
      if (chOcc.equals("O")) {
         if (iHouseNumber%2 == 0)
         {
          iHouseNumber++;
          
           if (iHouseNumber > iStartHN && iHouseNumber > iEndHN)
          iHouseNumber -= 2;
         }
      } else if (chOcc.equals("E")) {
        // Even-only side: an odd result is bumped to the next even number, then stepped back by
        // two when it exceeds the start and 2, e.g. start 100, end 200, raw 137 becomes 138 and
        // then 136.
        if (iHouseNumber%2 != 0)
        {
          iHouseNumber ++;
          
          if (iHouseNumber > iStartHN && iHouseNumber > 2)
          iHouseNumber -= 2;
        }
      }
          roadArr.houseNumber = iHouseNumber;
    }
}
