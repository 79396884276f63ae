/*
 * Holds one country's geocoder mapping settings: its codes and language codes, the table suffix
 * and schema prefix, the admin hierarchy levels with their optional and required flags, database
 * connection details, and the admin-area and postal-code caches. The setters take raw strings
 * (mostly "T"/"F" flags) or names checked by Util.checkSQLName, and a name that check rejects is
 * stored as "". The getters turn these values into table and index names, a partition column name,
 * and answers on whether each hierarchy level is allowed, required or cached. setTableSuffix and
 * setUseSoundex read the shared GeocoderConfig, and the cache checks depend on loadAdminArea2Cache
 * having run.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;

import oracle.spatial.util.Util;

/**
 *  A CountryProfile stores all parameters of the geocoder mapping
 *  related to a specific country.
 */


public class CountryProfile 
{
    private String name = null;            // readable name of the country
    private String code2 = null;           // 2-character ISO 3166-1 code
    private String code3 = null;           // 3-character ISO 3166-1 code
    private String languageCode1 = null;   // language-code-list used to classify addresses in this country
    private String languageCode2 = null;
    private String languageCode3 = null;
    private String languageCode4 = null;
    private String tableSuffix = null;     // only used for multi-country mappings  
    private String indexSuffix = null;     // only used for multi-country mappings
    /**
     * Kept as a string; getSridInt parses it on demand.
     */
    private String srid = null;  // The srid value in the metadata.

    // The following parameters are used to configure the address hierarchy. 
    private int numberOfAdminLevels;
    /**
     * Levels stay -1 until setAdminLevel runs. A level of 0 makes the matching *IsCached method
     * return false, and the *IsAllowed methods need municipality and settlement above 1 but region
     * only above 0.
     */
    private int municipalityLevel = -1;
    private int settlementLevel = -1;
    private int regionLevel = -1;
    private boolean settlementAsCity = false;
    private boolean postalCodeInSettlement = false; // whether the loader used postal code data to fill the settlement table
    /**
     * These optional flags start true, and setOptionalAdminLevel can only clear them, never set
     * them back.
     */
    private boolean settlementIsOptional = true;
    private boolean municipalityIsOptional = true;
    private boolean regionIsOptional = true;

    // The following parameters provide the connection information used later for caching.
    private String dbHost = null;
    private String dbSid = null;
    private String dbPort = null;
    private String dbMode = null;
    private String dbUser = null;
    private String dbPassword = null;

    // The following attributes note which parts of the address hierarchy are cached
    private int cachedAdminAreaLevel = -1;
    /**
     * Null until loadAdminArea2Cache runs; the *IsCached checks need it non-null and valid.
     */
    private AdminAreaCache adminAreaTable = null;
    /**
     * Null until loadPostalCode2Cache runs; postalCodeIsCached only tests for non-null.
     */
    private PostalCodeCache postalCodeCache = null;

    // Determines if prefix, suffix and streetType fields are used on a KEYWORD basis or as
    // SEPARATE fields.
    private boolean seperatePrefix = false;
    private boolean seperateSuffix = false;
    private boolean seperateStreetType = false;
    
    /**
     * Dereferenced without a null check in setTableSuffix and setUseSoundex.
     */
    private GeocoderConfig config = null;

    /**
     * Prepended to every name returned by the get*TableName methods, e.g. "GEO." gives
     * "GEO.GC_ROAD".
     */
    private String gcUsername = ""; // schema prefix (with trailing dot) for the table names, or ""

    private boolean hasTimeZoneTable = false;
    private boolean hasTableExtentGeometry = false;
    /**
     * "0.1" selects the "dca" partition column; any other value selects "partition_id".
     */
    private String version = "0.1";
    private boolean useSoundex = false;
    private boolean useContextCity = false;
    private boolean useContextRoad = false;
    
    /**
     * Constructor
     * @param name The readable name of the country
     * @param countryCode2
     * @param countryCode3
     */
    public CountryProfile(String name, String countryCode2, String countryCode3, GeocoderConfig config)
    {
        this.name = name;
        try {
          // If Util.checkSQLName throws, the code is stored as "" rather than left null.
          this.code2 = Util.checkSQLName(countryCode2, 2);
        } catch (Exception e) {
           this.code2 = "";
        }
        try {
          this.code3 = Util.checkSQLName(countryCode3, 3);
        } catch (Exception e) {
           this.code3 = "";
        }

        this.config = config;
    }

    // ----------------------------------------------------------------------
    // ---------- methods for loading and translating geocoder mapping info
    // ----------------------------------------------------------------------

    /**
     * A "language code" can be any string that is used to attribute/classify to 
     * an address. Typically, this is a language code.
     * @param code1 The primary language-code used to classify addresses from this country.
     * @param code2 
     * @param code3
     * @param code4
     */
    public void setLanguageCode(String code1, String code2, String code3, String code4)
    {
      // Each code is checked on its own, so one rejected code becomes "" without affecting the
      // other three.
      try {
        this.languageCode1 = Util.checkSQLName(code1, 5);
      } catch (Exception e) {
        this.languageCode1 = "";
      }
      try {
        this.languageCode2 = Util.checkSQLName(code2, 5);
      } catch (Exception e) {
        this.languageCode2 = "";
      }
      try {
        this.languageCode3 = Util.checkSQLName(code3, 5);
      } catch (Exception e) {
        this.languageCode3 = "";
      }
      try {
        this.languageCode4 = Util.checkSQLName(code4, 5);
      } catch (Exception e) {
        this.languageCode4 = "";
      }
    }

    /**
     * Sets the number of allowed admin levels and records which 
     * level is used to store the municipality, settlement, region.
     * @param numberOfAdminLevels
     * @param settlementLevel
     * @param municipalityLevel
     * @param regionLevel
     */
    public void setAdminLevel(int numberOfAdminLevels, int settlementLevel, int municipalityLevel, int regionLevel )
    {
          // Values are stored as given, with no range or consistency checks between the levels.
          this.numberOfAdminLevels = numberOfAdminLevels;
          this.settlementLevel = settlementLevel;
          this.municipalityLevel = municipalityLevel;
          this.regionLevel = regionLevel;  
    }
    
    
    /**
     * Only "T" turns this on, case-insensitive and after trimming, so " t " gives true; null or
     * anything else gives false.
     */
    public void setSettlementAsCity(String value){
      if (value == null)
        this.settlementAsCity = false;
      else if (value.trim().equalsIgnoreCase("T")) 
        this.settlementAsCity = true;
      else this.settlementAsCity = false;
    }

    /**
     * Same rule as setSettlementAsCity: a trimmed, case-insensitive "T" means true, and everything
     * else including null means false.
     */
    public void setPostalCodeInSettlement(String value){
      if (value == null) 
        this.postalCodeInSettlement = false;
      else if (value.trim().equalsIgnoreCase("T")) 
        this.postalCodeInSettlement = true;
      else this.postalCodeInSettlement = false;
    }
    
    /**
     * Stored as given; only getDBUser changes the value on the way out, by upper-casing it.
     */
    public void setDBConnectionInfo(String host, String sid, String port,  
                                     String mode, String user, String pass)
    {
        this.dbHost = host;
        this.dbSid = sid;
        this.dbPort = port;
        this.dbMode = mode;
        this.dbUser = user;
        this.dbPassword = pass;
    }
    
    public void setTableSuffix(String suffix)
    {
      try {
        this.tableSuffix = Util.checkSQLName(suffix, 30);
      } catch (Exception e) {
        this.tableSuffix = "";
      }
      // The index suffix starts as a copy of the table suffix, but in eLocation mode it is forced
      // to "NVT", so getIndexSuffix then returns "_NVT" whatever the table suffix is.
      this.indexSuffix = this.tableSuffix;
      if (this.config.iseLocation())
      this.indexSuffix = "NVT";
    }    
    
    /**
     * Declare some admin areas of a country as not being optional.
     * @param settlement
     * @param municipality
     * @param region
     */
    public void setOptionalAdminLevel(String settlement, String municipality, String region){
        // Only an exact uppercase "F" clears a flag; null, "f" or "T" leave the current value
        // unchanged.
        if(settlement!=null && settlement.equals("F")){
            this.settlementIsOptional=false;
        }
        if(municipality!=null && municipality.equals("F")){
            this.municipalityIsOptional=false;
        }
        if(region!=null && region.equals("F")){
            this.regionIsOptional=false;
        }
    }

    /*
     * Loads whether prefix, suffix and streetType are used on SEPARATE or KEYWORD fields.
     */ 
    public void setSeperateFields(String prefix, String suffix, String streetType)
    {
        // Unlike setSettlementAsCity, this comparison is exact and untrimmed: "t" or " T" gives
        // false, and null gives false.
        if ( ("T").equals(prefix) ) 
           seperatePrefix = true; 
        else
           seperatePrefix = false;

        if ( ("T").equals(suffix) ) 
           seperateSuffix = true; 
        else
           seperateSuffix = false;

        if ( ("T").equals(streetType) ) 
           seperateStreetType = true; 
        else
           seperateStreetType = false;
    }
    
    // ----------------------------------------------------------------------
    // ---------- methods for accessing geocoder mapping info 
    // ----------------------------------------------------------------------

    public int getMunicipalParentLevel()
    { return municipalityLevel; }

    public int getSettlementParentLevel()
    {  return settlementLevel; }

    public String getCountryCode2() 
    { return this.code2; }

    public String getDBHost() 
    { return dbHost; }

    public String getDBSid()
    { return dbSid; }
    
    public String getDBPort()
    { return dbPort; }
    
    public String getDBMode()
    { return dbMode; }
    
    /**
     * Upper-cased on every call, e.g. "geo_user" becomes "GEO_USER"; a null user stays null.
     */
    public String getDBUser() 
    { if (dbUser != null)
         return dbUser.toUpperCase();
       else return null;
    }

    public String getDBPassword() 
    { return dbPassword; }

    public int getCachedAdminAreaLevel() 
    { return cachedAdminAreaLevel; }
    
    /**
     * startLevel is recorded here, and the *IsCached methods compare each level against it. For
     * example, startLevel 2 with regionLevel 1 and settlementLevel 3 makes only the region count
     * as cached, and only if the new cache reports itself valid.
     */
    public void loadAdminArea2Cache(Connection conn, int startLevel)
    {  
      cachedAdminAreaLevel = startLevel;
      adminAreaTable = new AdminAreaCache(conn, this);
      
    }
    
    public void loadPostalCode2Cache(Connection conn)
    {
      postalCodeCache = new PostalCodeCache(conn, this);
    }
    
    public AdminAreaCache getAdminAreaCache()
    {  return adminAreaTable; }

    /**
     * A null suffix gives ""; otherwise an underscore is prepended, e.g. "DE" becomes "_DE".
     */
    public String getTableSuffix()
    {
        // returns "" rather than null when no suffix is set
        if (tableSuffix == null) return "";
        else return "_" + tableSuffix;
    }

    /**
     * indexSuffix is only null when setTableSuffix was never called, and then this falls back to
     * the table suffix rule.
     */
    public String getIndexSuffix()
    {
         if (indexSuffix == null)
            return this.getTableSuffix ();
         else
            return "_" + indexSuffix;
    }

     /**
      * Each table-name getter has the form prefix + base name + optional "_" + suffix, e.g. prefix
      * "GEO." with suffix "DE" gives "GEO.GC_AREA_DE".
      */
     public String getAreaTableName()
     { 
        if (tableSuffix == null) 
           return gcUsername + "GC_AREA" ; 
        else 
           return gcUsername + "GC_AREA_"+tableSuffix; 
     }

     public String getRoadSegmentTableName()
     { 
        if (tableSuffix == null) 
           return gcUsername + "GC_ROAD_SEGMENT" ; 
        else 
           return gcUsername + "GC_ROAD_SEGMENT_"+tableSuffix; 
     }

     public String getRoadTableName()
     { 
        if (tableSuffix == null) 
           return gcUsername + "GC_ROAD" ; 
        else 
           return gcUsername + "GC_ROAD_"+tableSuffix; 
     }

     public String getPostalCodeTableName()
     {  
        if (tableSuffix == null) 
           return gcUsername + "GC_POSTAL_CODE" ; 
        else 
           return gcUsername + "GC_POSTAL_CODE_"+tableSuffix ; 
     }
     
     public String getPOITableName()
     { 
        if (tableSuffix == null) 
           return gcUsername + "GC_POI" ; 
        else 
           return gcUsername + "GC_POI_"+tableSuffix ; 
     }

     public String getIntersectionTableName()
     { 
        if (tableSuffix == null) 
           return gcUsername + "GC_INTERSECTION" ; 
        else 
           return gcUsername + "GC_INTERSECTION_"+tableSuffix ; 
     }

     public String getAddressPointTableName()
     {  
        if (tableSuffix == null) 
           return gcUsername + "GC_ADDRESS_POINT" ;
        else 
           return gcUsername + "GC_ADDRESS_POINT_"+tableSuffix;
     }

     public GeocoderConfig getConfig(){ 
        return config; 
     }          

     /**
      * A level is cached only when it is non-zero, at or below cachedAdminAreaLevel, and the cache
      * exists and is valid; because cachedAdminAreaLevel starts at -1, no level counts as cached
      * before loadAdminArea2Cache.
      */
     public boolean regionIsCached()
     {
         if (regionLevel == 0) return false;
         else if ((regionLevel <= cachedAdminAreaLevel) && 
                  (adminAreaTable != null) && (adminAreaTable.isValid())) {
           return true;
         } else {
           return false;
         }
     }

     /**
      * Same rule as regionIsCached, applied to the municipality level.
      */
     public boolean municipalityIsCached()
     { 
         if (municipalityLevel == 0) return false;
         else if ((municipalityLevel <= cachedAdminAreaLevel) && 
                  (adminAreaTable != null) && (adminAreaTable.isValid())) {
           return true;
         } else {
           return false;
         }
     }

     /**
      * Same rule as regionIsCached, applied to the settlement level.
      */
     public boolean settlementIsCached()
     {
         if (settlementLevel == 0) return false;
         else if ((settlementLevel <= cachedAdminAreaLevel) && 
                  (adminAreaTable != null) && (adminAreaTable.isValid())){
           return true;
         } else {
           return false;
         }
     }
     
     
     public boolean treatSettlementAsCity() 
     { return settlementAsCity; }

     public int getRegionLevel()
     { return regionLevel; }
     
     public int getMunicipalityLevel() 
     { return municipalityLevel; }
     
     public int getSettlementLevel()
     { return settlementLevel; }     

     public String getPrimaryLangCode()
     {  return languageCode1; } 

     public String getLangCode2()
     { return  languageCode2; }
    
     public String getLangCode3()
     { return  languageCode3; }

     public String getLangCode4()
     { return  languageCode4; }

     public boolean postalCodeIsCached()
     { return (postalCodeCache != null); }

     public PostalCodeCache getPostalCodeCache()
     {  return postalCodeCache; }

     public boolean settlementIsOptional()
     { return this.settlementIsOptional; }

     public boolean municipalityIsOptional()
     { return this.municipalityIsOptional; }

     public boolean regionIsOptional()
     { return this.regionIsOptional; }
          
     /**
      * With the default level of -1, each of the three *IsAllowed checks returns false.
      */
     public boolean settlementIsAllowed()
     {  return this.settlementLevel > 1; }

     public boolean municipalityIsAllowed()
     { return this.municipalityLevel > 1; }

     public boolean regionIsAllowed()
     { return this.regionLevel > 0; }

     /**
      * Required means the level is allowed and setOptionalAdminLevel has cleared its optional
      * flag.
      */
     public boolean settlementIsRequired()
     {  return (this.settlementLevel > 1) && (this.settlementIsOptional == false); }

     public boolean municipalityIsRequired()
     {  
        return (this.municipalityLevel > 1) && (this.municipalityIsOptional == false); 
     }

     public boolean regionIsRequired()
     {  return (this.regionLevel > 0) && (this.regionIsOptional == false); }

     public boolean seperatePrefix()
     {  return seperatePrefix; } 

     public boolean seperateSuffix()
     {  return seperateSuffix; } 

     public boolean seperateStreetType()
     { return seperateStreetType; }
     
     /**
      * A null or blank name gives no prefix. Otherwise the checked name gets a trailing "." so
      * that table names read schema.table, and a name the check rejects also gives "".
      */
     public void setGCUsername (String name){
      if (name != null && name.trim().length() != 0)  {
        try {
          this.gcUsername = Util.checkSQLName(name, 32) + ".";
        } catch (Exception e) {
          this.gcUsername = "";
        }
      }
      else this.gcUsername = "";
     } 

     public String getGCUsername ()
     {
        return gcUsername;
     }

     /**
      * A value Util.checkSQLName rejects is stored as "".
      */
     public void setSrid (String srid){
        try {
          this.srid = Util.checkSQLName(srid, 32);
        } catch (Exception e) {
          this.srid = "";
        }
     } 

     public String getSrid ()
     {
        return srid;
     }

     /**
      * "8307" gives 8307. A null, empty or non-numeric srid makes parseInt throw, and that case
      * returns 0.
      */
     public int getSridInt ()
     {
        int sridInt = 0;
        try {
          sridInt = Integer.parseInt (this.srid);
        } catch (Exception e) {
          sridInt = 0;
        }
        return sridInt;
     }

    
     /**
      * This is a one-way flag; nothing in the class clears it again.
      */
     public void setTimeZoneAllowed()
     {
       this.hasTimeZoneTable = true;
      }
     public boolean timeZoneAllowed()
     { return this.hasTimeZoneTable; }

     public void setHasTableExtentGeometry()
     { this.hasTableExtentGeometry = true; }

     public boolean hasTableExtentGeometry()
     { return this.hasTableExtentGeometry; }
 
     
     public String getVersion(){
         return version;
     }
     
     /**
      * A null version is ignored and the previous value is kept.
      */
     public void setVersion(String version){
         if(version!=null){
             this.version=version;
         }
     }
     
     /**
      * "0.1" gives "dca"; any other value, e.g. "1.0", gives "partition_id".
      */
     public String getPartitionKeyColumnName(){
         return version.equals("0.1") ? "dca" : "partition_id";
     }
     
     public boolean useSoundex(){
         return useSoundex;
     }
     
     /**
      * In eLocation mode soundex is forced on whatever flag is passed.
      */
     public void setUseSoundex(boolean flag){
         this.useSoundex=flag;
         if (this.config.iseLocation())
         this.useSoundex = true;
     }
     
     public boolean useContextCity(){
         return useContextCity;
     }
     
     public void setUseContextCity(boolean flag){
         this.useContextCity = flag;
     }
     
    public boolean useContextRoad(){
        return useContextRoad;
    }

    public void setUseContextRoad(boolean flag){
         this.useContextRoad = flag;
     }
}
