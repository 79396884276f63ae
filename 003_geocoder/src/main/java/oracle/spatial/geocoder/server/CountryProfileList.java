package oracle.spatial.geocoder.server;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

/**
 * A hash table of country profiles, with country name/code as key.
 */
public class CountryProfileList {
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.CountryProfileList");
  private Hashtable countryProfileHash = null;
  private ArrayList countryList = null;
  private String countryCode = null;
  private String dbConnStr = null;
  private static String geomTable = "GC_ROAD_SEGMENT";
  
  private static Hashtable allCountryProfileHash = new Hashtable(30); // store all the CountryProfiles for all databases
  private static Hashtable tabExtHash = new Hashtable(5);
  private static Hashtable tabMBRHash = new Hashtable(5);
  private static int tabMBRcount = 1;
  protected static Hashtable addressTableHash = new Hashtable(5);
  protected static Hashtable roadSegmentTableHash = new Hashtable(5);
  
    
  /**
   * Create a hash table of country profiles, for all countries, by loading
   * information from the GC_COUNTRY_PROFILE table.
   * @param config GeoCoder config object, which has the database connection.
   */
  public CountryProfileList(GeocoderConfig config) {
	countryProfileHash = new Hashtable(30);
	countryList       = new ArrayList();
    loadCountryProfiles(config);
	dbConnStr = "";
  }
   
  /**
   * Create a hash table of country profiles, for all countries, by loading
   * information from the GC_COUNTRY_PROFILE table after the database schema is
   * set.
   * @param config GeoCoder config object, which has the database connection.
   * @param clientDBSchema the name of the schema to be set
   */
  public CountryProfileList(GeocoderConfig config,String clientDBSchema) {
	countryProfileHash = new Hashtable(30);
	countryList       = new ArrayList();
    loadCountryProfiles(config,clientDBSchema);
	dbConnStr = "";
  }
  
  /**
   * Create a hash table of country profiles, for all countries, by loading
   * information from the GC_COUNTRY_PROFILE table after the database schema is
   * set.
   * @param config GeoCoder config object, which has the database connection.
   * @param clientDBSchema the name of the schema to be set
   * @param countryName the name of the country
   */
  public CountryProfileList(GeocoderConfig config,String clientDBSchema, String countryName) {
	countryProfileHash = new Hashtable(30);
	countryList       = new ArrayList();
    loadCountryProfiles(config,clientDBSchema, countryName);
	dbConnStr = "";
  }
   
  
  /**
   * Add country profiles for all countries to the hash table, 
   * by loading information from the GC_COUNTRY_PROFILE table.
   * @param config GeoCoder config object, which has the database connection.
   */
  public void loadCountryProfiles(GeocoderConfig config) {
	loadCountryProfiles(config, null);
  }
  
  
  /**
   * Add country profiles for all countries to the hash table, 
   * by loading information from the GC_COUNTRY_PROFILE table.
   * @param config GeoCoder config object, which has the database connection.
   * @param clientDBSchema the name of the schema to be set
   */
  public void loadCountryProfiles(GeocoderConfig config,String clientDBSchema) {
	loadCountryProfiles(config, clientDBSchema, null);
  }
  /**
   * Add country profile for the specified country to the hash table, 
   * by loading information from the GC_COUNTRY_PROFILE table.
   * @param config GeoCoder config object, which has the database connection.
   * @param clientDBSchema the name of the schema to be set
   * @param countryName  the name of the country
   */
  public void loadCountryProfiles(GeocoderConfig config,String clientDBSchema,String countryName){
    PreparedStatement pstmt = null;
	ResultSet rset = null;
	Connection conn = null;
	String tmpStr = "";
	int cacheAdminMaxLevel = 0;
	String tmpSchema = "";
	String u = "";
	String dbhost = "";
	String dbsid = "";
	
	if (clientDBSchema != null && clientDBSchema.trim().length()!=0)
		u = clientDBSchema.toUpperCase();
	else if(config.dbUser != null)
	  	u = config.dbUser.toUpperCase();
	int hasVersionCol = 0;

	String sqlStmt = 
		"select COUNTRY_NAME, COUNTRY_CODE_2, COUNTRY_CODE_3, LANG_CODE_1, LANG_CODE_2, LANG_CODE_3, LANG_CODE_4, " +
		"NUMBER_ADMIN_LEVELS, SETTLEMENT_LEVEL, MUNICIPALITY_LEVEL, REGION_LEVEL, POSTCODE_IN_SETTLEMENT, " +
		"SETTLEMENT_AS_CITY, CACHED_ADMIN_AREA_LEVEL, GC_TABLE_SUFFIX, " +
		"SETTLEMENT_IS_OPTIONAL, MUNICIPALITY_IS_OPTIONAL, REGION_IS_OPTIONAL, " +
		"SEPARATE_PREFIX, SEPARATE_SUFFIX, SEPARATE_STYPE ";
	
	String where = ""; 
	
	if (countryName != null)
	{
		countryName = CountryNameTable.getCountryCode2(countryName);
		where = " WHERE COUNTRY_CODE_2 = ?";
	}

	try {
	  conn = config.getConnection();	  
	  // Check if the database has time zone table
	    pstmt = null;
	    rset = null;
	    pstmt = conn.prepareStatement("SELECT COUNT(1) FROM all_objects WHERE object_name=? AND owner=? AND object_type IN ('TABLE','SYNONYM','VIEW')");
        pstmt.setString(1,"GC_TIMEZONE");
        pstmt.setString(2, u);
        rset = pstmt.executeQuery();
        rset.next();
        boolean hasTimeZone = false;
        if (rset.getInt(1)>0)
            hasTimeZone = true;

		int majorVer = -1;
		rset.close();
		pstmt.close();
		pstmt = null;
		rset = null;
		pstmt = conn.prepareStatement("SELECT sdo_version FROM DUAL");
		rset = pstmt.executeQuery();
		rset.next();
		// Only the first two characters of sdo_version are parsed, so the value must start with a
		// two-digit major number; anything else throws and is caught by the outer handler, which
		// stops loading every profile.
		majorVer = Integer.parseInt(((String)(rset.getString(1))).substring(0,2));
		rset.close();
		pstmt.close();
		pstmt = null;
		rset = null;

		// The schema name is enquoted for SQL before it is spliced into the statement text; the
		// country code is still bound as a parameter.
		String prefix = Util.enquoteNameSQLName(conn, clientDBSchema);
  		// The first attempt selects the extra VERSION column; if that statement fails, the same
  		// query is rerun without it and hasVersionCol stays 0, so column 22 is never read.
  		try{
			pstmt = conn.prepareStatement(sqlStmt + ", version FROM " +
					(((clientDBSchema != null && clientDBSchema.trim().length()!=0)) ? prefix + ".":"") + 
					"gc_country_profile" + where);
			if (countryName != null)
				pstmt.setString(1,countryName);
			rset = pstmt.executeQuery();
			hasVersionCol = 1;
		} catch (SQLException e) { // schemas without a version column
            pstmt = conn.prepareStatement(sqlStmt + "FROM " +
					(((clientDBSchema != null && clientDBSchema.trim().length()!=0)) ? prefix + "." : "") + 
					"gc_country_profile" + where);
			if (countryName != null)
				pstmt.setString(1,countryName);
		  rset = pstmt.executeQuery();
		}

	  while (rset.next()) {		  
		CountryProfile aCountryProfile = 
		  new CountryProfile(rset.getString(1),rset.getString(2),rset.getString(3), config);
		  aCountryProfile.setLanguageCode(
			rset.getString(4),rset.getString(5),rset.getString(6),rset.getString(7));
		  aCountryProfile.setAdminLevel(
			rset.getInt(8),rset.getInt(9),rset.getInt(10),rset.getInt(11));
		  aCountryProfile.setOptionalAdminLevel(rset.getString(16),rset.getString(17),
			rset.getString(18));
		  aCountryProfile.setPostalCodeInSettlement(rset.getString(12));
		  aCountryProfile.setSettlementAsCity(rset.getString(13));
		  aCountryProfile.setTableSuffix(rset.getString(15));
		  aCountryProfile.setSeperateFields(rset.getString(19),rset.getString(20),rset.getString(21));
  		  aCountryProfile.setDBConnectionInfo(config.dbHost, config.dbSid, config.dbPort, config.dbMode,
				config.dbUser, config.dbPassword);
		  aCountryProfile.setGCUsername(clientDBSchema);
          setUseSoundex(aCountryProfile, conn);
		  setTableExtent(aCountryProfile,conn);
		  if (hasVersionCol == 1)
		  	aCountryProfile.setVersion(rset.getString(22));
		  if (hasTimeZone)
			aCountryProfile.setTimeZoneAllowed();
		cacheAdminMaxLevel = rset.getInt(14);
	    if (config.cacheAdmin && cacheAdminMaxLevel > 0) {
		  aCountryProfile.loadAdminArea2Cache(conn, cacheAdminMaxLevel);
		}

		  if (config.cachePostalCode)
		    aCountryProfile.loadPostalCode2Cache(conn);

		  // A later row with the same two-letter code replaces the earlier profile in both hash
		  // tables, but countryList keeps both entries.
		  countryProfileHash.put(aCountryProfile.getCountryCode2(), aCountryProfile);
		  countryList.add(aCountryProfile.getCountryCode2());
		  // allCountryProfileHash is static and shared by every instance, so profiles loaded from
		  // other databases remain searchable by the reverse geocoding methods.
		  allCountryProfileHash.put(aCountryProfile.getCountryCode2(),aCountryProfile);
		  dbhost = config.dbHost !=null?config.dbHost:"";
		  dbsid  = config.dbSid!=null?config.dbSid:"";
		  tmpSchema = aCountryProfile.getTableSuffix().toUpperCase();
		  // checkedDBString remembers only the previous host:sid:user:suffix key, so geometry
		  // tables and the MBR are registered only when the key changes from the last country
		  // loaded, not once per distinct key.
		  if (!checkedDBString(dbhost,dbsid,u,tmpSchema)){  // is the database is different
			insertGeomTables(conn,dbhost,dbsid,u,tmpSchema);
		    // The MBR is only computed when host and sid are known, the server reports a major
		    // version above 10, and the country has no row in gc_table_extent; countries with a
		    // table extent are matched by getCountryProfile through a spatial query instead.
		    if (dbhost.trim().length()!=0 && dbsid.trim().length()!=0 && 
		         majorVer > 10 && !aCountryProfile.hasTableExtentGeometry()){
		      insertMBR(conn,dbhost,dbsid,u,tmpSchema,geomTable);
		    }
		  }
			
		  // geomTable is static and insertGeomTables may have reset it, so the srid is read from
		  // whichever geometry table was found last, falling back to the road segment table.
		  setSrid(aCountryProfile, geomTable, conn);
	  } // end while
	    
	  if (rset != null) {
		try {
		  rset.close();
		  rset = null;
		}
		catch (Exception ex) {
		  log.error(ex);
		}
	  }
	
	  if (pstmt != null) {
		try {
		  pstmt.close();
		  pstmt = null;
		}
		catch (Exception ex) {
		  log.error(ex);
		}
	  }

	}  
	catch (SQLException ex) {
	  log.error(ex);
	}
	catch (Exception ex) {
	  log.error(ex);
	}
	finally {
	  
	  try {
		if(rset != null)
		  rset.close();
	  }
	  catch(Exception ex) {
		log.error(ex);
	  }
	
	  try {
		if(pstmt != null)
		  pstmt.close();
	  }
	  catch(Exception ex) {
		log.error(ex);
	  }

	  try {
		// Connections are returned only in J2EE mode; otherwise the connection stays owned by the
		// config.
		if(conn != null && config.connIsJ2EE)
		  config.release(conn);
	  }
	  catch(Exception ex) {
		log.error(ex);
	  }

	}
  }
   
  /**
   * create mbr based on table extent for all the available tables.
   *
   * @param conn the Connection object
   * @param host the host name of the database
   * @param sid the sid name of the database
   * @param user the user of the database - not the client db schema
   * @param tab the suffix of the table
   * @param geomTable the name of different geometry table - "ROAD_SEGEMNT"
   */  
  private void insertMBR(Connection conn,String host, String sid, String user, String tab, String geomTable)
  {		
	  PreparedStatement pstmt = null;
	  ResultSet rset = null;
	  String userId = user;
	  boolean dup = false;
	  // The key has the form HOST:SID:USER:SUFFIX in upper case, the same form that findProfile
	  // splits on colons.
	  String key = ("" + host.trim()+":"+sid.trim()+":"+userId.trim()+":"+tab.trim()).trim().toUpperCase();

	  int i = 1;
	  // tabExtHash and tabMBRHash are indexed from 1 to tabMBRcount-1; a linear scan of these
	  // indexes prevents the same table from being measured twice.
	  for (;i<tabMBRcount;i++){
		if (tabExtHash.get(new Integer(i))!= null &&
			  ((String)tabExtHash.get(new Integer(i))).equals(key)){
			dup=true;
			break;
		}
	  }

	  if (!dup){
		// The key is stored before the extent query runs, so if the query fails the key has no MBR
		// and tabMBRcount is not advanced; the next new key then overwrites this slot.
		tabExtHash.put(new Integer(tabMBRcount),key);
		try{
		  // These whole-world bounds with srid 0 are stored when the extent query returns no row.
		  double minx = -180.0;
		  double miny = -90.0;
		  double maxx = 180.0;
		  double maxy = 90.0;
		  int srid = 0;
		  StringBuffer mbr = new StringBuffer("");
		  pstmt = null;
		  rset = null;
		  
		  pstmt = conn.prepareStatement("SELECT SDO_GEOM.SDO_MIN_MBR_ORDINATE(geom, 1) xmin, SDO_GEOM.SDO_MIN_MBR_ORDINATE(geom, 2) ymin, SDO_GEOM.SDO_MAX_MBR_ORDINATE(geom, 1) xmax, SDO_GEOM.SDO_MAX_MBR_ORDINATE(geom, 2) ymax, s.geom.sdo_srid srid FROM (SELECT SDO_TUNE.EXTENT_OF(?, 'GEOMETRY','TRUE') geom FROM DUAL) s");
		  pstmt.setString(1, geomTable+tab);
		  rset = pstmt.executeQuery();
		  if(rset.next()){
			minx = rset.getDouble("xmin");
			miny = rset.getDouble("ymin");
			maxx = rset.getDouble("xmax");
			maxy = rset.getDouble("ymax");
			srid = rset.getInt("srid");
		  }
		  // Stored as "minx miny maxx maxy srid", for example "-10.5 35.0 5.0 44.0 8307";
		  // getMBRProfile parses exactly five space-separated tokens.
		  mbr.append(minx).append(" ").append(miny).append(" ").append(maxx).append(" ").append(maxy).append(" ").append(srid);
		  tabMBRHash.put(new Integer(tabMBRcount),mbr.toString());
		  tabMBRcount++;
		  rset.close();
		  pstmt.close();
		}catch(SQLException e){
		  log.error(e);
		}
		catch (Exception ex) {
		  log.error(ex);
		}
		finally {		  
		  try {
			if(rset != null)
			  rset.close();
		  }
		  catch(Exception ex) {
			log.error(ex);
		  }
		  
		  try {
			if(pstmt != null)
			  pstmt.close();
		  }
		  catch(Exception ex) {
			log.error(ex);
		  }
		}
	  }
  }

  /**
   * create hash table for address table and roadsegment table for the soundex set
   *
   * @param conn the Connection object
   * @param host the host name of the database
   * @param sid the sid name of the database
   * @param user the user of the database - not the client db schema
   * @param tab the suffix of the table
   */  
  private void insertGeomTables(Connection conn,String host, String sid, String user, String tab)
  {
    PreparedStatement pstmt = null;
	ResultSet rset = null;
	String userId = user ;
	StringBuffer strBuff = new StringBuffer();
	strBuff.append(host.trim());
	strBuff.append(":");
	strBuff.append(sid.trim());
	strBuff.append(":");
	strBuff.append(userId.trim());
	strBuff.append(":");
	strBuff.append(tab.trim());
	String key = strBuff.toString().trim().toUpperCase();
	
	try{
		// check address table
		String tableName = "GC_ADDRESS_POINT" + tab.trim();
		
		pstmt = conn.prepareStatement("SELECT COUNT(1) FROM all_objects WHERE object_name=? AND owner=? AND object_type IN ('TABLE','SYNONYM','VIEW')");
        pstmt.setString(1,tableName);
        pstmt.setString(2, userId);
        rset = pstmt.executeQuery();
        rset.next();
        if (rset.getInt(1)>0){
            //table already exists
			addressTableHash.put(key, tableName);
			// Assigning the static geomTable here changes the table used for all later MBR and
			// srid lookups in this class; if the road segment table also exists, it wins because
			// it is checked second.
			geomTable = "GC_ADDRESS_POINT";
        }
		
		rset = null;
		pstmt = null;
		
		tableName = "GC_ROAD_SEGMENT" + tab.trim();
		
		pstmt = conn.prepareStatement("SELECT COUNT(1) FROM all_objects WHERE object_name=? AND owner=? AND object_type IN ('TABLE','SYNONYM','VIEW')");
        pstmt.setString(1,tableName);
        pstmt.setString(2, userId);
        rset = pstmt.executeQuery();
        rset.next();
        if (rset.getInt(1)>0){
            //table already exists
			roadSegmentTableHash.put(key, tableName);
			geomTable = "GC_ROAD_SEGMENT";
        }
		rset.close();
		pstmt.close();
	}catch(SQLException e){
		log.error(e);
	}
	catch (Exception ex) {
		log.error(ex);
	}
	finally {		  
		try {
			if(rset != null)
			rset.close();
		} catch(Exception ex) {
			log.error(ex);
		}
		
		try {
			if(pstmt != null)
			pstmt.close();
		} catch(Exception ex) {
			log.error(ex);
		}
	}
  }
  
  /**
   * check if the combined string is the same for the current
   * parameters and the last pass of parameters.
   * 
   * @param st1  host of database
   * @param st2  sid of database
   * @param st3  user of the database - not the client schema
   * @param st4  the suffix of the table
   *
   * @return true if it is dup, false otherwise
   */   
  private boolean checkedDBString(String st1,String st2,String st3,String st4){
	// Returns true only when the key matches the one from the previous call; otherwise the key is
	// remembered for the next comparison.
	String dup = ("" + st1.trim() + ":" + st2.trim() + ":" + st3.trim() + ":" + st4.trim()).trim().toUpperCase();
		
	if (dup.equals(dbConnStr))
		return true;
	else
        dbConnStr = dup;

  	return false;
  }
  /**
   * Get the CountryProfile for the specified country.
   * @param countryName country name
   * @return The CountryProfile object for the specified country.
   */
  public CountryProfile getCountryProfile(String countryName) {
    String countryCode2 = CountryNameTable.getCountryCode2(countryName);

    if (countryCode2 == null)
      return null;
    else
      return ((CountryProfile)countryProfileHash.get(countryCode2));
  }

/**
  * Get the CountryProfile by query reverse geocode point data from gc_table_extent in the database
  * @param x double value
  * @param y double value
  * @return The CountryProfile object for the specified country and reverse geocode point data.
  */  
  public CountryProfile[] getCountryProfile(double x,double y){
	return getCountryProfile(x,y,0);
  }

/**
  * Get the CountryProfile by query reverse geocode point data from gc_table_extent in the database
  * @param x double value
  * @param y double value
  * @param srid int value
  * @return The CountryProfile object for the specified country and reverse geocode point data.
  */  
  public CountryProfile[] getCountryProfile(double x,double y, int srid){	
	// Slot 0 holds the profile whose extent contains the point; slot 1 is filled only by the MBR
	// fallback.
	CountryProfile[] cpro = new CountryProfile[2];
	cpro[0] = null;
	cpro[1] = null;
	String key;
	CountryProfile cp;
	GeocoderConfig config;
	ResultSet rset = null;
	PreparedStatement pstmt = null;
	Connection conn = null;
	String type = "";
	Hashtable dupInfoHash = new Hashtable(1);
	Hashtable newHash = new Hashtable(allCountryProfileHash.size());

	for (Enumeration e = allCountryProfileHash.keys(); e.hasMoreElements() ;){
		key = (String)e.nextElement();
		cp = (CountryProfile)allCountryProfileHash.get(key);
		if (!cp.hasTableExtentGeometry()){
			newHash.put(key,cp);
			continue;
		}
		// A srid of 0 means the point is taken to be in the profile's own srid.
		int currentSrid = srid;
		if (srid == 0){
			currentSrid = cp.getSridInt();
		}
		config = cp.getConfig();
		type   = cp.getTableSuffix();
		// Profiles that share host, sid, user and suffix share one gc_table_extent, so each such
		// group is queried only once.
		String tmpKey = config.dbHost+ ":" + config.dbSid + ":" + config.dbUser + ":" + type;
		if (dupInfoHash.get(tmpKey) != null) // if the database has entry matched before, go for next
			continue;
		else
			dupInfoHash.put(tmpKey,key);
		
		// The first character of the table suffix is dropped before it is compared with
		// gc_table_suffix, as in setTableExtent; for example "_US" becomes "US".
		if (type != null && type.length()>0)
			type = type.substring(1,type.length());
		try{
		  conn = config.getConnection();
		  // getGCUsername is expected to be empty or to end with a dot, since it is used directly
		  // as a name prefix.
		  pstmt = conn.prepareStatement("SELECT COUNT(1) FROM " + cp.getGCUsername() 
			  + "gc_table_extent p WHERE p.gc_table_suffix=:1 AND SDO_ANYINTERACT (p.geometry,MDSYS.SDO_GEOMETRY(2001,:2,MDSYS.SDO_POINT_TYPE(:3,:4,NULL), NULL, NULL))='TRUE'");
		  pstmt.setString(1, type); 
		  pstmt.setInt(2, currentSrid);
		  pstmt.setDouble(3, x);
		  pstmt.setDouble(4, y);
		  rset = pstmt.executeQuery();
		  if (rset.next()){		  
              int counter = rset.getInt(1);
			  if (counter > 0){
				cpro[0] = cp;
				// The first profile whose extent contains the point is returned at once; the
				// enumeration order of the Hashtable decides which profile wins when extents
				// overlap.
				return cpro;
			  }				
		  }
		}catch(SQLException e1){
			throw new RuntimeException(e1);
		}
		catch (NamingException e1) {
			throw new RuntimeException(e1);
		}
		finally {
			try {
				if(rset != null)
					rset.close();
				rset = null;
			} catch(Exception ex) {
				log.error(ex);
			}
		
			try {
				if(pstmt != null)
					pstmt.close();
				pstmt = null;
			} catch(Exception ex) {
				log.error(ex);
			}

			try {
				if(conn != null && config.connIsJ2EE)
				config.release(conn);
				conn = null;
			} catch(Exception ex) {
				log.error(ex);
			}
		}
	}

	// Only profiles without a table extent geometry were collected in newHash, so the MBR search
	// covers only those profiles.
	cpro = getMBRProfile(x,y,srid,newHash);	
	
	return cpro;
  }

/**
  * Get the CountryProfile by compairing with mbr if the point is within the mbr or distance between
  * point and mbr if the point is not in any mbr.
  * @param x double value
  * @param y double value
  * @param currentSrid srid of the given point
  * @param newHash the country profiles to search in
  * @return cpro[0] the profile of the smallest mbr containing the point, cpro[1] the profile of
  * another mbr containing the point or, if there is none, of the nearest mbr.
  */  
  private CountryProfile[] getMBRProfile(double x,double y,int currentSrid,Hashtable newHash){
	CountryProfile[] cpro = new CountryProfile[2];
	cpro[1] = null;
	cpro[0] = null;

	StringTokenizer st;
	int level1,level2;
	level1 = level2 = -1;
	int nearestLevel = -1;
	double minx, miny, maxx, maxy;
	minx = miny = maxx = maxy = 0.0;
	int quard = 0;
	double minDist = 0.0;
	int objLevel = 0;
	double area = 0.0;
	
	double origX = x, origY = y;
	// Indexes run from 1 to size, so this relies on tabMBRHash having no gaps.
	for (int count = 1; count<tabMBRHash.size()+1; count++){
		x = origX;
		y = origY;
		minx = -180.0;
		miny = -90.0;
		maxx = 180.0;
		maxy = 90.0;
		int objSrid = 0; // default value is 0

		String str = (String)tabMBRHash.get(new Integer(count));
		st = new StringTokenizer(str," \n\r\t");
		minx = Double.parseDouble(st.nextToken());
		miny = Double.parseDouble(st.nextToken());
		maxx = Double.parseDouble(st.nextToken());
		maxy = Double.parseDouble(st.nextToken());
		objSrid = Integer.parseInt(st.nextToken());

		// No transformation is done when either srid is unknown (0 or below) or when the two srids
		// match.
		if (currentSrid <= 0 || objSrid <=0 || currentSrid == objSrid){
			;
		}else{
			Connection conn = null;
			double[] points = null;		  
			Object[] cp = newHash.keySet().toArray();
			// An arbitrary profile is used only to obtain a connection; newHash must not be empty
			// here or the array access throws.
			CountryProfile aCountryProfile = (CountryProfile)newHash.get((String)cp[0]);
			// Get the CountryProfile to get Connection object.
			try{
				conn = (aCountryProfile.getConfig()).getConnection();
				points = ReverseGeocoder.transformPt(objSrid,x,y,currentSrid,conn);
				if (points !=null && points.length == 2){
					// The transformed x and y replace the inputs for this MBR only; the next
					// iteration starts again from the caller's point.
					x = points[0];
					y = points[1];
					if (conn != null && (aCountryProfile.getConfig()).connIsJ2EE)
						(aCountryProfile.getConfig()).release(conn);
					conn = null;
				}
			} catch(SQLException e1){
				throw new RuntimeException(e1);
			}
			catch (NamingException e2) {
			   throw new RuntimeException(e2);
			}
			finally {
				try {
					if(conn != null && (aCountryProfile.getConfig()).connIsJ2EE)
						 (aCountryProfile.getConfig()).release(conn);
					conn = null;
				} catch(Exception ex) {
					log.error(ex);
				}
			}
		}
		if (!insideMBR(x,y,minx,miny,maxx,maxy)){
			// not inside MBR
			quard++;
			objLevel = count;			
			// check distance between MB edges and given point			
			double dist1 = ptDistanceToSegment(minx,miny,maxx,miny,x,y);
			double dist2 = ptDistanceToSegment(maxx,miny,maxx,maxy,x,y);
			double dist3 = ptDistanceToSegment(maxx,maxy,minx,maxy,x,y);
			double dist4 = ptDistanceToSegment(minx,maxy,minx,miny,x,y);
			
			// gets minDist
			if ((minDist == 0.0 && quard == 1) || dist1 < minDist){
				minDist = dist1;
				nearestLevel = objLevel;
			}
			if (dist2 < minDist){
				minDist = dist2;
				nearestLevel = objLevel;
			}
			if (dist3 < minDist){
				minDist = dist3;
				nearestLevel = objLevel;
			}
			if (dist4 < minDist){
				minDist = dist4;
				nearestLevel = objLevel;
			}	
		}else{
			// inside MBR: keep the smallest one in level1, another one in level2
			objLevel = count;
			// The smallest containing MBR goes into level1 and the one it displaces moves to
			// level2; a larger containing MBR found later only overwrites level2.
			if (area == 0.0 || (maxx-minx)*(maxy-miny) < area){
				if (level1 > 0){
					level2 = level1;
				}
				level1 = objLevel;
				area = (maxx-minx)*(maxy-miny);
			}else{
				level2 = objLevel;
			}
		}
	}
	// A second containing MBR overrides the nearest outside MBR for slot 1.
	if (level2 > 0) {
		// a second containing mbr is preferred to the nearest one
		nearestLevel = level2;		
	}
	if (level1 > 0){
		// inside mbr
		cpro[0] = findProfile(level1,newHash);
	}
	if (nearestLevel > 0){
		cpro[1] = findProfile(nearestLevel,newHash);
	}	

	return cpro;
  }

  private boolean insideMBR(double x,double y,double minx,double miny,double maxx,double maxy){
	if ((x >= minx && x <= maxx )
			&& (y >= miny && y <= maxy))
		return true;
	else
		return false;
  }

/**
 * Finds the profile whose host, sid, schema and suffix match the key stored under this MBR index,
 * compared case-insensitively; returns null if none matches.
 */
private CountryProfile findProfile(int level,Hashtable hash){
	String key;
	CountryProfile cp;
	String host, sid, type, currentSchema, user;
	host = sid = user = type = currentSchema = "";
	StringTokenizer st;

	String str = (String)tabExtHash.get(new Integer(level));
	st = new StringTokenizer(str,":");
	host = st.nextToken();
	sid = st.nextToken();
	user = st.nextToken();
	type = st.nextToken();

	for (Enumeration e= hash.keys(); e.hasMoreElements();){
		key = (String)e.nextElement();
		cp = (CountryProfile)hash.get(key);
		if(cp.getGCUsername() != null && cp.getGCUsername().trim().length()!=0){
			currentSchema = (cp.getGCUsername());
			// getGCUsername is expected to end with a dot; the part before the last dot is the
			// schema.
			currentSchema = currentSchema.substring(0,currentSchema.lastIndexOf("."));
		}else if (cp.getDBUser() != null)
			currentSchema = (cp.getDBUser()).trim();

		if (cp.getDBHost().trim().equalsIgnoreCase(host) &&
			cp.getDBSid().trim().equalsIgnoreCase(sid) &&
			currentSchema.trim().equalsIgnoreCase(user) &&
			cp.getTableSuffix().trim().equalsIgnoreCase(type)){
			return cp;
		}
	}
		
	return null;
}

  /**
   * Returns the Euclidean distance from (xx,yy) to the segment; r below 0 or above 1 clamps to the
   * nearer end point.
   */
  private static double ptDistanceToSegment(double x1, double y1, double x2, double y2, double xx, double yy) {
        Point2D p1 = new Point2D.Double(x1,y1);
        Point2D p2 = new Point2D.Double(x2,y2);
        Point2D p = new Point2D.Double(xx,yy);

      double x_temp, y_temp;
      // position of the projection of p on the segment, 0 at p1 and 1 at p2
      double r = ((p.getX()-p1.getX())*(p2.getX()-p1.getX())+(p.getY()-p1.getY())*(p2.getY()-p1.getY()))/((p2.getX()-p1.getX())*(p2.getX()-p1.getX())+(p2.getY()-p1.getY())*(p2.getY()-p1.getY()));

      if (r<0)
              return p.distance(p1);
      else if (r>1)
              return p.distance(p2);
      else {
              x_temp = p1.getX()+(p2.getX()-p1.getX())*r;
              y_temp = p1.getY()+(p2.getY()-p1.getY())*r;
              return (p.distance(new Point2D.Double(x_temp, y_temp)));
      }
   }

  


  /**
   * Get the list of countryCodes stored in the Hash table.
   */ 
  public ArrayList getCountryList()
  {
    return countryList;
  }



 /**
   * Check whether the soundex and text indexes exist for a country and set
   * the use_soundex, use_context_city and use_context_road flags.
   * @param cp The CountryProfile object for the specified country.
   * @param conn the Connection object
   */ 
  private void setUseSoundex(CountryProfile cp, Connection conn)
  {
    PreparedStatement pstmt = null;
	ResultSet rset = null;
    String stmtStr_ROAD_SETBNSD = null;
    String stmtStr_AREA_NAME = null;
    String stmtStr_BASE_NAME = null;
    String schema = null;

	// A GC username such as "SCOTT." gives the owner SCOTT; an empty one falls back to the
	// database user, and a null user means the user_indexes views are queried instead.
	if (cp.getGCUsername().length()==0)
		schema = cp.getDBUser();
	else{
		schema = (cp.getGCUsername()).toUpperCase();
		if (schema.endsWith(".")){
			schema = schema.substring(0,schema.length()-1);
		} 
	}
			
    int numIdx = 0;

	  if (schema != null)
        stmtStr_ROAD_SETBNSD = "select count(1) from all_indexes where owner= ? and index_name in ('IDX"+(cp.getIndexSuffix()).toUpperCase() + "_ROAD_SETBNSD" + "'," + "'IDX" + (cp.getIndexSuffix()).toUpperCase() + "_ROAD_MUNBNSD" + "'," + "'IDX" + (cp.getIndexSuffix()).toUpperCase() + "_ROAD_PARBNSD" + "')";
      else
        stmtStr_ROAD_SETBNSD = "select count(1) from user_indexes where index_name in ('IDX"+(cp.getIndexSuffix()).toUpperCase() + "_ROAD_SETBNSD" + "'," + "'IDX" + (cp.getIndexSuffix()).toUpperCase() + "_ROAD_MUNBNSD" + "'," + "'IDX" + (cp.getIndexSuffix()).toUpperCase() + "_ROAD_PARBNSD" + "')";

	  if (schema != null)
        stmtStr_AREA_NAME = "select count(1) from all_indexes where owner= ? and index_name='CTXIDX"+ (cp.getIndexSuffix()).toUpperCase() + "_AREA_NAME" + "' ";
      else
        stmtStr_AREA_NAME = "select count(1) from user_indexes where index_name='CTXIDX"+ (cp.getIndexSuffix()).toUpperCase() + "_AREA_NAME" + "' ";

	  if (schema != null)
          stmtStr_BASE_NAME = "select count(1) from all_indexes where owner= ? and index_name='CTXIDX"+ (cp.getIndexSuffix()).toUpperCase() + "_BASE_NAME" + "' ";
      else
          stmtStr_BASE_NAME = "select count(1) from user_indexes where index_name='CTXIDX"+ (cp.getIndexSuffix()).toUpperCase() + "_BASE_NAME" + "' ";

	try {
      pstmt = conn.prepareStatement(stmtStr_ROAD_SETBNSD);
	  if (schema != null)
		  pstmt.setString(1,schema.toUpperCase());
      rset = pstmt.executeQuery();

      while(rset.next()) {
        numIdx = rset.getInt(1);
		// Soundex is enabled only when all three road name indexes exist, that is, when the count
		// is exactly 3.
		cp.setUseSoundex(numIdx==3?true:false);
      }

	  
	  rset.close();
	  pstmt.close();
	  rset = null;
	  pstmt = null;

      pstmt = conn.prepareStatement(stmtStr_AREA_NAME);
	  if (schema != null)
		  pstmt.setString(1,schema.toUpperCase());
      rset = pstmt.executeQuery();

      while(rset.next()) {
			numIdx = rset.getInt(1);
			cp.setUseContextCity(numIdx==1?true:false);
      }

	  rset.close();
	  pstmt.close();
	  rset = null;
	  pstmt = null;

      pstmt = conn.prepareStatement(stmtStr_BASE_NAME);
	  if (schema != null)
		  pstmt.setString(1,schema.toUpperCase());
      rset = pstmt.executeQuery();

      while(rset.next()) {
			   numIdx = rset.getInt(1);
			   cp.setUseContextRoad(numIdx==1?true:false);
      }

      //----------------------------------------------------------------------------------------------
      // Check if the object is a synonym. If it is, acquire the table owner to parse for the 
	  // index information again.
	  //----------------------------------------------------------------------------------------------		  
	  if (schema != null && !cp.useSoundex()){
           rset.close();
		   pstmt.close();
           rset = null;
		   pstmt = null;
		   String stmtStr_SYNONYM = "SELECT DISTINCT(table_owner) FROM all_synonyms WHERE table_name=? AND synonym_name=? ";
		   String tmpTabName = cp.getRoadTableName().toUpperCase();
		   // The table name is stripped of any schema prefix before it is matched against the
		   // synonym name.
		   if (tmpTabName.indexOf(".") > -1)
			 tmpTabName = tmpTabName.substring(tmpTabName.indexOf(".")+1,tmpTabName.length());

		   pstmt = conn.prepareStatement(stmtStr_SYNONYM);
		   pstmt.setString(1,tmpTabName);
		   pstmt.setString(2,tmpTabName);
		   rset = pstmt.executeQuery();
		   if (rset.next()){

			   String tabOwner = rset.getString(1).toUpperCase();
			   if (tabOwner != null && tabOwner.length()>0){
					rset.close();
					pstmt.close();
					rset = null;
					pstmt = null;

					stmtStr_ROAD_SETBNSD = "select count(1) from all_indexes where owner= ? and index_name in ('IDX"+(cp.getIndexSuffix()).toUpperCase() + "_ROAD_SETBNSD" + "'," + "'IDX" + (cp.getIndexSuffix()).toUpperCase() + "_ROAD_MUNBNSD" + "'," + "'IDX" + (cp.getIndexSuffix()).toUpperCase() + "_ROAD_PARBNSD" + "')";
					pstmt = conn.prepareStatement(stmtStr_ROAD_SETBNSD);
	  				pstmt.setString(1,tabOwner);
      				rset = pstmt.executeQuery();
					if (rset.next())
						cp.setUseSoundex((rset.getInt(1)==3));
			   }
		   }
	  }

      if (schema != null && !cp.useContextCity()){
           rset.close();
		   pstmt.close();
           rset = null;
		   pstmt = null;
		   String stmtStr_SYNONYM = "SELECT DISTINCT(table_owner) FROM all_synonyms WHERE table_name=? AND synonym_name=? ";
		   String tmpTabName = cp.getAreaTableName().toUpperCase();
		   if (tmpTabName.indexOf(".") > -1)
			 tmpTabName = tmpTabName.substring(tmpTabName.indexOf(".")+1,tmpTabName.length());  
 		 
		   pstmt = conn.prepareStatement(stmtStr_SYNONYM);
		   pstmt.setString(1,tmpTabName);
		   pstmt.setString(2,tmpTabName);
		   rset = pstmt.executeQuery();
		   String tabOwner = null;
		   if (rset.next()){
			   tabOwner = rset.getString(1).toUpperCase();
			   if (tabOwner != null && tabOwner.length()>0){
					
					rset.close();
					pstmt.close();
					pstmt = conn.prepareStatement(stmtStr_AREA_NAME);
					pstmt.setString(1,tabOwner);
					rset = pstmt.executeQuery();
					if (rset.next())
						cp.setUseContextCity((rset.getInt(1)==1));
			   }
		   }
	  }

      if (schema != null && !cp.useContextRoad()){
           rset.close();
		   pstmt.close();
           rset = null;
		   pstmt = null;
		   String stmtStr_SYNONYM = "SELECT DISTINCT(table_owner) FROM all_synonyms WHERE table_name=? AND synonym_name=? ";
		   
		   String tmpTabName = cp.getRoadTableName().toUpperCase();

		   if (tmpTabName.indexOf(".") > -1)
			 tmpTabName = tmpTabName.substring(tmpTabName.indexOf(".")+1,tmpTabName.length());
		 		 
		   pstmt = conn.prepareStatement(stmtStr_SYNONYM);
		   pstmt.setString(1,tmpTabName);
		   pstmt.setString(2,tmpTabName);
		   rset = pstmt.executeQuery();
		   String tabOwner = null;
		   if (rset.next()){
			   tabOwner = rset.getString(1).toUpperCase();
			   if (tabOwner != null && tabOwner.length()>0){
					
					rset.close();
					pstmt.close();
  	      			pstmt = conn.prepareStatement(stmtStr_BASE_NAME);
					pstmt.setString(1,tabOwner);
					rset = pstmt.executeQuery();
					if (rset.next()){
			   			cp.setUseContextRoad((rset.getInt(1)==1));
					}
			   }
		   } 
	  }
    }
    catch (Exception e) {
      log.error(e);
    }
	finally {
	  try {
        if(rset != null)
          rset.close();
	  }
	  catch(Exception ex) {
        log.error(ex);
	  }

	  try {
        if(pstmt != null)
          pstmt.close();
	  }
	  catch(Exception ex) {
        log.error(ex);
	  }
	}
  }

  /**
   * Check if a country has table extent geometry.
   * @param cp The CountryProfile object for the specified country.
   * @param conn the Connection object
   */ 
  private void setTableExtent(CountryProfile cp, Connection conn)
  {
    PreparedStatement pstmt = null;
	ResultSet rset = null;

	// getTableSuffix must not be null here, because it is upper-cased before the null check.
	String tableSuffix = (cp.getTableSuffix()).toUpperCase();
  	if (tableSuffix != null && tableSuffix.length()>0)
		tableSuffix = tableSuffix.substring(1,tableSuffix.length());

	try {
	  pstmt = conn.prepareStatement("SELECT COUNT(geometry) FROM " 
		    + cp.getGCUsername() + "gc_table_extent WHERE gc_table_suffix=:1");
	  pstmt.setString(1, tableSuffix); 
      rset = pstmt.executeQuery();
      rset.next();
	  int count = rset.getInt(1);
	  if (count > 0)
		cp.setHasTableExtentGeometry();
	  pstmt.close();
	  pstmt = null;
	  rset.close();
	  rset = null;
    }
	catch(SQLException e){
		// A failed query, for example when gc_table_extent is missing, simply leaves the profile
		// without table extent geometry.
		return;
	}finally {
	  try {
        if(pstmt != null)
          pstmt.close();
		pstmt = null;
	  }
	  catch(Exception ex) {
        log.error(ex);
	  }
	  try {
        if(rset != null)
		  rset.close();
	    rset = null;
	  }
	  catch(Exception ex) {
        log.error(ex);
	  }
	}
  }


/**
   * Set the srid of the country's geometry table from the spatial metadata.
   * @param dummy The CountryProfile object for the specified country.
   * @param mode the name of the geometry table without suffix
   * @param conn the Connection object
   */ 
  private void setSrid(CountryProfile dummy, String mode, Connection conn)
  {
	PreparedStatement st = null;
	ResultSet rset = null;
    String sqlStmt = null;
    String schema = null;
	// The owner is resolved the same way as in setUseSoundex; a null schema means the
	// user_sdo_geom_metadata view is read instead.
	if (dummy.getGCUsername().length()==0)
		schema = dummy.getDBUser();
	else{
		schema = (dummy.getGCUsername()).toUpperCase();
		if (schema.endsWith(".")){
			schema = schema.substring(0,schema.length()-1);
		} 

	}
	

	try {
		String tableName = mode.toUpperCase()+dummy.getTableSuffix().toUpperCase();
		if (schema != null)
			sqlStmt = "select srid from all_sdo_geom_metadata where owner=? and table_name=?";
		else
			sqlStmt = "select srid from user_sdo_geom_metadata where table_name=?";
	 		

		st = conn.prepareStatement(sqlStmt);
		if (schema != null) {
			st.setString(1, schema);
			st.setString(2, tableName);
		} else
			st.setString(1, tableName);
		rset = st.executeQuery();
		
		// If the metadata has no row for the table, the profile's srid is left unchanged.
		if (rset.next()) {
			dummy.setSrid(rset.getString(1));

		}

	}catch(Exception e){
		log.error(e);
	}finally {
	  try {
        if(rset != null)
          rset.close();
	  }
	  catch(Exception ex) {
        log.error(ex);
	  }

	  try {
        if(st != null)
          st.close();
	  }
	  catch(Exception ex) {
        log.error(ex);
	  }
	}
  }



} // end of CountryProfileList class
