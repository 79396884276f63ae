/*
 * Resolves a municipality, given by name (with an optional region name) or by area id, into
 * Municipality candidates, and turns one candidate into a GeocoderAddress. resolve() picks the
 * lookup path: resolveInMemory() reads the CountryProfile's AdminAreaCache when municipalities are
 * cached, and resolveInDB() otherwise queries the area table, delegating to resolveByIdInDB() when
 * an id is set. Each returned candidate is built through the AdminArea-copying constructors, which
 * also fill in the region name when none is given. resolve() then drops candidates that repeat the
 * same areaId and dca pair.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

/**
 * A municipality
 *
 */
public class Municipality extends AdminArea {
    /**
     * Shared by every instance; each database or validation failure in this class is logged here
     * rather than thrown.
     */
    private static Logger log=Logger.getLogger("oracle.lbs.geocoder.server.Municipality");
    /**
     * Supplies the region and municipality admin levels, the cache switches, the table and column
     * names and the connection source. resolve() dereferences it, so it must be non-null before
     * resolve() is called.
     */
    CountryProfile countryProfile=null;
    /**
     * Real name of the enclosing region; when non-null and regions are allowed, it narrows both
     * lookup paths to municipalities inside that region.
     */
    String regionName=null;
    long regionId=-1;   // not used
    /**
     * When non-null, toAddress() takes the point coordinates and the settlement name from this
     * settlement instead of from the municipality itself.
     */
    Settlement sameNameSettlement=null;

    /**
     * Constructor
     * @param countryProfile - country profile
     * @param areaName - area name
     * @param regionName - region name
     */
    public Municipality(CountryProfile countryProfile, String areaName, String regionName) {
        // Keeps regionName null whenever Road.stringsAreEqual reports the given name equal to
        // null, so later checks can test regionName against null alone.
        this.countryProfile=countryProfile;
        this.areaName=areaName;
        if (Road.stringsAreEqual(regionName, null))
            this.regionName = null;
        else
            this.regionName = regionName;
    }

    /**
     * Constructor
     * @param countryProfile - country profile
     * @param areaName - area name
     */
    public Municipality(CountryProfile countryProfile, String areaName) {
        // Leaves regionName null, so resolve() searches by municipality name only.
        this.countryProfile=countryProfile;
        this.areaName=areaName;
    }

    /**
     * Constructor: copy from AdminArea
     * @param countryProfile - country profile
     * @param ad - AdminArea
     */
    public Municipality(CountryProfile countryProfile, AdminArea ad) {
        // copyFromArea runs first because the region lookup below reads dca and languageCode from
        // the copied fields.
        copyFromArea(ad);
        if (countryProfile.getRegionLevel() > 0) {
            // Takes the id of the ancestor at the region level from the source area's parent ids;
            // only the first resolved region's real name is kept, and none is set when the lookup
            // returns null or an empty list.
            long regionAreaId = ad.getParentAreaId(countryProfile.getRegionLevel());
            Region region = new Region(countryProfile, regionAreaId, dca,
                languageCode);                
            ArrayList resultList = region.resolve();
            if ((resultList != null) && (resultList.size() > 0))
                regionName = ((AdminArea)resultList.get(0)).getRealName();          
        }
        // Set after the lookup; the lookup uses the constructor parameter directly, so it does not
        // depend on this field.
        this.countryProfile=countryProfile;
    }

    /**
     * Constructor: Copy from AdminArea
     * @param countryProfile - country profile
     * @param ad - AdminArea
     * @param regionName - region name
     */
    public Municipality(CountryProfile countryProfile, AdminArea ad, String regionName) {
        // Same copy as the previous constructor, but a caller-supplied region name is kept as
        // given and the region table is not consulted.
        copyFromArea(ad);
        this.regionName=regionName;
        this.countryProfile=countryProfile;
        // Only when the name compares equal to null is the region resolved from this area's own
        // parent id at the region level; with a region level of 0 or less the name stays null.
        if (Road.stringsAreEqual(regionName, null))
            if (countryProfile.getRegionLevel() > 0) {
                long regionAreaId = this.getParentAreaId(countryProfile.getRegionLevel());
                Region region = new Region(countryProfile, regionAreaId, dca,
                    languageCode);                
                ArrayList resultList = region.resolve();
                if ((resultList != null) && (resultList.size() > 0))
                    this.regionName = ((Region)resultList.get(0)).getRealName();          
            }
            else
                this.regionName = null;
        else
            this.regionName = regionName;
    }

    /**
     * Constructor
     * @param countryProfile - country profile
     * @param areaId - area identifier
     * @param dca - DCA
     * @param languageCode - language code
     */
    public Municipality(CountryProfile countryProfile, long areaId, int dca,
        String languageCode) {
        // Id-only form, as used for lookups by id: resolve() will take the by-id path because
        // areaId is set.
        this.countryProfile = countryProfile;
        this.areaId = areaId;
        this.dca = dca;
        this.languageCode = languageCode;
    }

    /**
     * Method getMunicipalityId
     *
     * @return    a long
     *
     */
    public long getMunicipalityId() {
        return areaId;
    }

    /**
     * Method isMunicipality
     *
     * @return    a boolean
     *
     */
    @Override
    public boolean isMunicipality() {
        return true;
    }

    /**
     * Method toAddress
     *
     * @param countryProfile
     * @param inputAddress
     *
     * @return    a GeocoderAddress
     *
     */
    @Override
    public GeocoderAddress toAddress(CountryProfile countryProfile, GeocoderAddress inputAddress) {
        // Builds the result address. Id, match mode and input vector come from the input address,
        // while names, postal code, coordinates, edge id, country and dca come from this
        // municipality.
        GeocoderAddress ga=new GeocoderAddress();

        ga.id=inputAddress.id;
        ga.municipality=realName;
        ga.postalCode=postalCode;

        // Index 0 holds the longitude and index 1 the latitude.
        ga.coordinates=new double[2];
        // use the center of the settlement with the same name if there is one,
        // otherwise use this area's center
        if (sameNameSettlement != null) {
            ga.coordinates[0]=sameNameSettlement.centerLongitude;
            ga.coordinates[1]=sameNameSettlement.centerLatitude;
            ga.settlement=realName;
        } else {
            ga.coordinates[0]=centerLongitude;
            ga.coordinates[1]=centerLatitude;
        }
        ga.edgeId=roadSegmentId;
        ga.country=countryCode2;
        ga.dca=dca;
        // No street is matched at this level, so the side is fixed to 'L'.
        ga.side='L';

        // The real name doubles as the built-up area, and the region name becomes the first-order
        // area.
        ga.builtUpArea=realName;
        ga.order1 = regionName;

        // The match string starts from a fixed template; position 10 is always set to 'B', and
        // Road.getMatchCode derives the numeric match code from the finished buffer.
        StringBuffer sb=new StringBuffer("???????????281C??");
        sb.setCharAt(10, 'B');
        // Position 15 becomes 'P' when the input has no postal code (empty or null), or when this
        // area's postal code equals either the input postal code or its full form. For example,
        // input "12345" against area "12345" gives 'P', and input "99999" leaves the template
        // character.
        if (  Road.stringsAreEqual(inputAddress.postalCode,"") || Road.stringsAreEqual(postalCode,inputAddress.postalCode) || Road.stringsAreEqual(inputAddress.postalCode,null) || Road.stringsAreEqual(postalCode,inputAddress.fullPostalCode) )
              sb.setCharAt(15,'P');
        ga.errorMessage=sb;
        ga.matchCode=Road.getMatchCode(ga.errorMessage);

        ga.matchMode=inputAddress.matchMode;
        ga.setInputVector(inputAddress.getInputVector());

        // The SRID comes from the profile argument, not the countryProfile field.
        ga.srid = countryProfile.getSridInt();
        return ga;
    }

    /**
     * Method resolve
     *
     * @return    an ArrayList
     *
     */
    @Override
    public ArrayList resolve() {

        ArrayList resultList=null;

        // Neither a name nor an id means nothing to search for. An areaId of 0 with a name set
        // passes this check and is later looked up by name, because both paths treat only ids
        // above 0 as ids.
        if ((areaName==null) && (areaId < 0))
            return null;

	// The cache switch in the profile decides the source; both paths return null for "not found"
	// as well as for setup failures.
	if (countryProfile.municipalityIsCached()) 
            resultList=resolveInMemory();
        else
            resultList=resolveInDB();

	if (resultList == null) 
            return null;

	//Remove duplicate elements from resultList
	for (int i = 0; i < resultList.size(); i++) {
	    // Pairwise scan that keeps the first candidate of each areaId and dca pair. For example,
	    // [(5,1),(7,1),(5,1)] becomes [(5,1),(7,1)] when i=0 reaches j=2.
	    for (int j = i+1; j < resultList.size(); j++) {
		if (((AdminArea)resultList.get(i)).areaId == ((AdminArea)resultList.get(j)).areaId &&
		    ((AdminArea)resultList.get(i)).dca == ((AdminArea)resultList.get(j)).dca) {
		    resultList.remove(j);
		    // Removal shifts the next element into slot j, so j steps back to examine it rather
		    // than skip it.
		    j--;
		}
	    }
	}

	return resultList;
     }


    /**
     * Method resolveInMemory
     *
     * @return    an ArrayList
     *
     */
    private ArrayList resolveInMemory () {
        ArrayList alist=null;
        AdminArea[] municipalityAreas = null;
        AdminArea[] regionAreas = null;

        // Every lookup here goes to the profile's shared admin area cache; no database connection
        // is opened.
        AdminAreaCache aac= countryProfile.getAdminAreaCache();
        // An id above 0 bypasses name matching and region filtering; the cache result is added as
        // is and returned without being wrapped in a Municipality.
        if (areaId > 0) {
            alist = new ArrayList(1);
            AdminArea area = aac.getAreaById( dca, areaId, languageCode);
            alist.add(area);
            return alist;
        }

        int regionLevel = countryProfile.getRegionLevel();

        // The region filter applies only when a region name was given and the profile allows
        // regions; otherwise the name alone decides.
        if ((regionName != null) && (countryProfile.regionIsAllowed())) {
            regionAreas = aac.getAreaByName(regionName,
                                            countryProfile.getRegionLevel());
            // An unknown region name means no municipality can match, so null is returned before
            // the municipality names are looked up.
            if ((regionAreas == null) || (regionAreas.length==0)) 
                return null;

            municipalityAreas = aac.getAreaByName(areaName,
                                                  countryProfile.getMunicipalityLevel());
            if ((municipalityAreas == null) || (municipalityAreas.length==0)) 
                return null;

            alist = new ArrayList(municipalityAreas.length);
            // Pairs every region candidate with every same-named municipality and keeps a pair
            // only when the municipality's ancestor at the region level is that region. For
            // example, regions {10, 20} and municipalities whose region ancestors are {20, 30}
            // give one result.
            for (int i = 0; i < regionAreas.length; i++) {
                for (int j = 0; j < municipalityAreas.length; j++) {
                    if ((regionAreas[i].getAreaId() ==
                         municipalityAreas[j].getParentAreaId(regionLevel))) {
                        // The matching region's real name is passed in, so the constructor does
                        // not look the region up again.
                        Municipality localMunicipality = new Municipality(countryProfile,municipalityAreas[j], regionAreas[i].getRealName() );
                        alist.add(localMunicipality);
                    }
                }
            }
        } else {
            //without region
            municipalityAreas = aac.getAreaByName(areaName,
                                                  countryProfile.getMunicipalityLevel());
            // An empty or null cache answer is reported as null, not as an empty list.
            if ((municipalityAreas == null) || (municipalityAreas.length==0)) 
                return null;

            // Without a region, each same-named area becomes a candidate; the two-argument
            // AdminArea constructor resolves the region name of each from its parent ids.
            alist = new ArrayList(municipalityAreas.length);
            for (int i = 0; i < municipalityAreas.length; i++) {
                alist.add(new Municipality(countryProfile,municipalityAreas[i]));
            }
        }


        return alist;
    }

    /**
     * Method resolveByIdInDB
     *
     * @return    an ArrayList
     *
     */
    private ArrayList resolveByIdInDB() {
        Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet rset = null;

        int regionLevel = countryProfile.getRegionLevel();
    	ArrayList regionCandidates = new ArrayList(1);
        AdminArea area = null;

        String partCol = null;
        String  sql = null;
	String tabName=null;

        try {
	    // The partition key column and table names are upper-cased and passed through
	    // Util.checkSQLName with 32 before they are joined into the SQL text. Any exception while
	    // obtaining or checking them is logged and yields null.
	    partCol=Util.checkSQLName(countryProfile.getPartitionKeyColumnName().toUpperCase(),
					 32);

	    tabName=Util.checkSQLName(countryProfile.getAreaTableName().toUpperCase(),
					 32);

        } catch (Exception e ) {
            log.error(e);
            return null;
        } finally {
            if (conn != null && countryProfile.getConfig().connIsJ2EE ) {
                try {                    
                    countryProfile.getConfig().release(conn);
                    conn = null;
                } catch ( Exception sqle ) {
                    log.error( sqle );
                }
            }
        }

        if ((tabName != null) && (partCol != null)) {
            // Column order is fixed: 1-4 id, name, language and level, 5-11 the seven level ids,
            // 12-13 centre longitude and latitude, 14-16 road segment, postal code and country, 17
            // the partition column (read as dca), 18 the real name. The reads below depend on
            // these positions.
            sql="select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"+
                "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,"+
                "LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,"+
                "CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,"+
                "POSTAL_CODE,COUNTRY_CODE_2,"+
                partCol+",REAL_NAME "+
                "FROM "+tabName+" WHERE area_id = :1";                

            try {
                conn=countryProfile.getConfig().getConnection();
                stmt = conn.prepareStatement(sql);
                // Only the area id is bound; several rows can share it, one per language.
                stmt.setLong(1,this.areaId);

                rset = stmt.executeQuery();

                // Each row overwrites area, so the loop ends holding the first row in languageCode
                // or, failing that, the last row read.
                while (rset.next()) {
                    AdminArea tmpareaCandidate = new AdminArea(
                        rset.getLong(1),  //areaId 
                        rset.getString(2),  //areaName,
                        rset.getString(18),//realName,
                        rset.getString(3) ,//languageCode
                        rset.getInt(4), //adminLevel
                        rset.getLong(14), //roadSegmentId,
                        rset.getString(15), //postalCode,
		        rset.getString(16), //countryCode2,
                        rset.getInt(17) //dca
                     );
                    // The centre is stored separately from the constructor fields as longitude,
                    // then latitude.
                    tmpareaCandidate.setCenter( rset.getDouble(12), //centerLongitude,
                          rset.getDouble(13)  //centerLatitude            
                         );

                    // LEVEL1_AREA_ID .. LEVEL7_AREA_ID
                    tmpareaCandidate.setParentAreaIds(
                        rset.getLong(5),
                        rset.getLong(6),
                        rset.getLong(7),
                        rset.getLong(8), 
                        rset.getLong(9),
                        rset.getLong(10),   
                        rset.getLong(11)
                    );    

                    // prefer the row in the requested language
                    area=tmpareaCandidate;
                    // languageCode is the argument to equals, so a null languageCode simply never
                    // matches; getLangCode() is dereferenced, though.
                    if (tmpareaCandidate.getLangCode().equals(languageCode)) {
                        break;
                    }
                }

            } catch (Exception e ) {
                log.error(e);
            } finally {
            if (rset != null) {
                try {
                    rset.close();
                    rset = null;
                } catch ( Exception sqle ) {
                    log.error( sqle );
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch ( Exception sqle ) {
                    log.error( sqle );
                }
            }
            // The connection is handed back to the configuration only when connIsJ2EE is set;
            // otherwise it is left open for the configuration to manage.
            if (conn != null && countryProfile.getConfig().connIsJ2EE ) {
                try {                    
                    countryProfile.getConfig().release(conn);
                    conn = null;
                } catch ( Exception sqle ) {
                    log.error( sqle );
                }
            }
            }
            stmt = null;
            rset = null;

            Municipality municipality=null;
            Region region = null;
            // The Region is built from the ancestor id at the region level and is not resolved
            // here. If its areaName is null, the Municipality constructor resolves the region name
            // from the found area's parent ids.
            if (countryProfile.regionIsAllowed()) {
                region = new Region(countryProfile, this.getParentAreaId(regionLevel),
                    this.dca, this.languageCode);
                // The result list always holds exactly one candidate on this path, built from the
                // area chosen by the loop above.
                municipality  = new Municipality(countryProfile, area, region.areaName);
            }else{
                municipality =new Municipality(countryProfile, area, null);                
            }
            regionCandidates.add(municipality);
            return regionCandidates;
        }
        return null;
    }

    /**
     * Method resolveInDB
     *
     * @return    an ArrayList
     *
     */
    private ArrayList resolveInDB() {
        // Any id above 0 takes the single-row by-id query, and the name and region are ignored.
        if (this.areaId > 0) return resolveByIdInDB();

        Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet rset = null;
    	int i = 0;

        int regionLevel = countryProfile.getRegionLevel();
        int municipalityLevel = countryProfile.getMunicipalityLevel();
        String countryCode2 = countryProfile.getCountryCode2();

        ArrayList regionCandidates = null;

        String partCol = null;
        String  sql = null;
	String tabName=null;

        try {
	    partCol=Util.checkSQLName(countryProfile.getPartitionKeyColumnName().toUpperCase(),
					 32);

	    tabName=Util.checkSQLName(countryProfile.getAreaTableName().toUpperCase(),
					 32);

        } catch (Exception e ) {
            log.error(e);
            return null;
        } finally {
            if (conn != null && countryProfile.getConfig().connIsJ2EE ) {
                try {
                    countryProfile.getConfig().release(conn);
                    conn = null;
                } catch ( Exception sqle ) {
                    log.error( sqle );
                }
            }
        }

        if ((tabName != null) && (partCol != null)) {
            // Query types: 1 filters by country, municipality level and name only; 2 adds an IN
            // filter on region ids resolved beforehand; 3 joins the area table to itself to match
            // the region by name.
            int queryType = 1;

            if ((regionName != null) && (countryProfile.regionIsAllowed())) {
                // Cached regions are first resolved in memory, so the SQL gets a literal id list
                // instead of a second copy of the table.
                if (countryProfile.regionIsCached()) {
                    queryType=2;      //geocoding by in-memory region candidates
                    //get region candidates
                    Region region = new Region(countryProfile,regionName);
                    ArrayList resultList = region.resolve();
                     if (resultList == null || resultList.size()==0)
                        return null;
                    // Builds a parenthesised, comma-separated list of region ids. For example, two
                    // regions with ids 11 and 42 give "(11,42)", which the query compares against
                    // the level column numbered by the region level.
                    String regionIds="(";
                    for (i = 0; i < resultList.size(); i++) {
                        if (i == 0)
                            regionIds += ((Region)resultList.get(i)).getRegionId();
                        else
                            regionIds += ","+((Region)resultList.get(i)).getRegionId();
                    }
                    regionIds +=")";
                     sql="select /*2*/ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"+
                     "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,"+
                     "LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,"+
                     "CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,"+
                     "POSTAL_CODE,COUNTRY_CODE_2,"+partCol+",REAL_NAME "+
                     "FROM "+tabName+" WHERE COUNTRY_CODE_2= :1 AND admin_level= :2 AND"+
                     " area_name= :3 AND level"+regionLevel+"_area_id "+
                     "IN "+regionIds;                         

                }else{
                    queryType=3;       //geocoding by join region table
                    // Alias a is the municipality row and b the region row. They are linked
                    // through a's level column at the region level, and b is restricted to the
                    // same country, the region level and the region name.
                    sql="select /*3*/ a.AREA_ID,a.AREA_NAME,a.LANG_CODE,a.ADMIN_LEVEL,"+
                        "a.LEVEL1_AREA_ID,a.LEVEL2_AREA_ID,a.LEVEL3_AREA_ID,a.LEVEL4_AREA_ID,"+
                        "a.LEVEL5_AREA_ID,a.LEVEL6_AREA_ID,a.LEVEL7_AREA_ID,"+
                        "a.CENTER_LONG,a.CENTER_LAT,a.ROAD_SEGMENT_ID,"+
                        "a.POSTAL_CODE,a.COUNTRY_CODE_2,a."+
                        partCol+",a.REAL_NAME "+
                        "FROM "+tabName+" a, "+tabName+" b "+
                        " WHERE a.COUNTRY_CODE_2= :1 AND a.admin_level= :2 AND a.area_name= :3 AND "+
                        "a.level"+regionLevel+"_area_id=b.area_id "+
                        "AND b.COUNTRY_CODE_2= :4 AND b.admin_level= :5 AND b.area_name= :6";               
                }
            } else {
                queryType=1;       //geocoding without region
                sql="select /*1*/ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"+
                    "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,"+
                    "LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,"+
                    "CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,"+
                    "POSTAL_CODE,COUNTRY_CODE_2,"+partCol+",REAL_NAME "+
                    "FROM "+tabName+" WHERE country_code_2= :1 AND admin_level= :2 AND area_name= :3";                
            }
            regionCandidates = new ArrayList();

            try {
                conn = countryProfile.getConfig().getConnection();
                stmt = conn.prepareStatement(sql);

                // Types 1 and 2 bind the same three values because type 2 embeds its region ids in
                // the SQL text; type 3 adds the country, region level and region name for the
                // joined row.
                switch (queryType) {
                    case 1:
                        stmt.setString(1,countryCode2);
                        stmt.setInt(2, municipalityLevel);
                        stmt.setString(3, areaName);
                        break;
                    case 2:
                        stmt.setString(1,countryCode2);
                        stmt.setInt(2, municipalityLevel);
                        stmt.setString(3, areaName);
                        break;
                    case 3:
                        stmt.setString(1,countryCode2);
                        stmt.setInt(2, municipalityLevel);
                        stmt.setString(3, areaName);
                        stmt.setString(4,countryCode2);
			stmt.setInt(5, regionLevel);
			stmt.setString(6, regionName);
                        break;
                }
                rset = stmt.executeQuery();

                // Each row becomes a candidate; there is no language preference on this path, so
                // every language variant returned is kept.
                while (rset.next()) {
                    AdminArea tmpareaCandidate = new AdminArea(
                        rset.getLong(1),  //areaId 
                        rset.getString(2),  //areaName,
                        rset.getString(18),//realName,
                        rset.getString(3) ,//languageCode
                        rset.getInt(4), //adminLevel
                        rset.getLong(14), //roadSegmentId,
                        rset.getString(15), //postalCode,
		        rset.getString(16), //countryCode2,
                        rset.getInt(17) //dca
                     );
                    tmpareaCandidate.setCenter( rset.getDouble(12), //centerLongitude,
                          rset.getDouble(13)  //centerLatitude            
                         );

                    // LEVEL1_AREA_ID .. LEVEL7_AREA_ID
                    tmpareaCandidate.setParentAreaIds(
                        rset.getLong(5),
                        rset.getLong(6),
                        rset.getLong(7),
                        rset.getLong(8), 
                        rset.getLong(9),
                        rset.getLong(10),   
                        rset.getLong(11)
                    );    

                    // On the region paths the known region name is passed through. Otherwise the
                    // two-argument constructor resolves it per candidate, which can run one region
                    // lookup per row.
                    Municipality municipality=null;
                    if ((regionName != null) && (countryProfile.regionIsAllowed())) {
                        municipality=new Municipality(countryProfile, tmpareaCandidate, regionName);
                    }else{
                        municipality=new Municipality(countryProfile, tmpareaCandidate);
                    }
                    regionCandidates.add(municipality);
                }
            } catch (Exception e ) {
                // A failure during the query is only logged, so the caller receives whatever
                // candidates were collected before it, possibly an empty list rather than null.
                log.error(e);
            } finally {
                if (rset != null) {
                    try {
                        rset.close();
                        rset = null;
                    } catch ( Exception sqle ) {
                        log.error( sqle );
                    }
                }

                if (stmt != null) {
                    try {
                        stmt.close();
                        stmt = null;
                    } catch ( Exception sqle ) {
                        log.error( sqle );
                    }
                }
                if (conn != null && countryProfile.getConfig().connIsJ2EE ) {
                    try {                       
                        countryProfile.getConfig().release(conn);
                        conn = null;
                    } catch ( Exception sqle ) {
                        log.error( sqle );
                    }
                }
            }
        } else regionCandidates =null;

        // Null when the table or column name was unavailable; otherwise a list, possibly empty,
        // that resolve() deduplicates.
        return regionCandidates;
    }
}
