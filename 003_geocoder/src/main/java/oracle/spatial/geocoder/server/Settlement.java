/*
 * Resolves a place name or area id to admin areas at the country profile's settlement level,
 * optionally narrowed by a municipality name and a region name, and turns a resolved area into a
 * GeocoderAddress. resolve() is the entry point: it uses resolveInMemory() when the profile caches
 * settlements and resolveInDB() otherwise, and the database path sends id lookups to
 * resolveByIdInDB(). Both name paths can mix Municipality objects into the result, so callers
 * receive a list of AdminArea subclasses. The profile, the names and the inherited areaId, dca and
 * languageCode set by a constructor drive every query, and foundSettlementArea() has meaning only
 * after resolve() has run.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

public class Settlement extends AdminArea
{
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.Settlement");

  /**
   * Supplies the levels, cache flags, table and column names and the connection config; every
   * resolve path and toAddress dereference it, so each constructor must set it.
   */
  CountryProfile countryProfile = null;
  /**
   * Optional municipality context; the resolve paths and toAddress branch on whether this is null.
   */
  String municipalityName = null;
  String regionName = null;
  long regionId = -1;
  /**
   * Starts true and is set false only by resolve() when the database search found nothing and the
   * Municipality fallback was used; nothing in this class sets it back to true.
   */
  private boolean foundSettlement = true;

  /**
   * Name search with both municipality and region context.
   */
  public Settlement(CountryProfile cp, String settlementName, String municipalityName, String regionName)
  {
    this.countryProfile = cp;
    this.areaName = settlementName;

    // Whatever Road.stringsAreEqual treats as equal to null is stored as null, so later null tests
    // see it as absent.
    if(Road.stringsAreEqual(municipalityName, null))
      this.municipalityName = null;
    else
      this.municipalityName = municipalityName;

    if(Road.stringsAreEqual(regionName, null))
      this.regionName = null;
    else
      this.regionName = regionName;
  }

  /**
   * Name search with municipality context only; regionName keeps its null default.
   */
  public Settlement(CountryProfile cp, String settlementName, String municipalityName)
  {
    this.countryProfile = cp;
    this.areaName = settlementName;
    this.municipalityName = municipalityName;

    if(Road.stringsAreEqual(municipalityName, null))
      this.municipalityName = null;
    else
      this.municipalityName = municipalityName;
  }

  /**
   * Name-only search; resolve() runs the lookup without region or municipality context.
   */
  public Settlement(CountryProfile cp, String settlementName)
  {
    this.countryProfile = cp;
    this.areaName = settlementName;
  }

  /**
   * Wraps an already loaded area and looks up its region name: when the profile has a region level
   * above zero, the area's parent id at that level is resolved as a Region and the first match's
   * real name is kept. The dca and languageCode passed to Region are the values copyFromArea left
   * on this object.
   */
  public Settlement(CountryProfile cp, AdminArea area)
  {
    copyFromArea(area);
    if(cp.getRegionLevel() > 0)
    {
      long regionId = area.getParentAreaId(cp.getRegionLevel());

      ArrayList localRegions = (new Region(cp, regionId, this.dca, this.languageCode)).resolve();

      if(localRegions != null && localRegions.size() > 0)
        this.regionName = ((Region)localRegions.get(0)).getRealName();
      else
        this.regionName = null;
    }

    this.countryProfile = cp;
  }

  /**
   * Wraps a loaded area with explicit context. A supplied region name is used as is; when none is
   * given and the profile has a region level, the name is looked up from this area's own parent id
   * at that level. If that lookup returns nothing, regionName keeps its default.
   */
  public Settlement(CountryProfile cp, AdminArea area, String municipalityName, String regionName)
  {
    copyFromArea(area);

    if(Road.stringsAreEqual(municipalityName, null))
      this.municipalityName = null;
    else
      this.municipalityName = municipalityName;

    if(Road.stringsAreEqual(regionName, null))
    {
      if(cp.getRegionLevel() > 0)
      {
        long regionId = getParentAreaId(cp.getRegionLevel());

        ArrayList localRegions = (new Region(cp, regionId, this.dca, this.languageCode)).resolve();

        if(localRegions != null && localRegions.size() > 0)
          this.regionName = ((Region)localRegions.get(0)).getRealName();
      }
      else
        this.regionName = null;
    }
    else
      this.regionName = regionName;

    this.countryProfile = cp;
  }

  /**
   * Id form: with a positive areaId and no name, resolve() takes the id branch of the cache or
   * database path.
   */
  public Settlement(CountryProfile cp, long areaId, int dca, String languageCode)
  {
    this.countryProfile = cp;
    this.areaId = areaId;
    this.dca = dca;
    this.languageCode = languageCode;
  }

  public boolean isSettlement()
  {
    return true;
  }

  /**
   * Builds a new address from this resolved area; only the id, match mode and input vector come
   * from input. The match code is computed by Road.getMatchCode from a character buffer whose
   * positions 10 and 15 are overwritten below depending on how the settlement name and postal code
   * agree with the input.
   */
  public GeocoderAddress toAddress(CountryProfile cp, GeocoderAddress input)
  {
    GeocoderAddress address = new GeocoderAddress();

    address.id = input.id;
    address.postalCode = this.postalCode;
    // Longitude first, then latitude.
    address.coordinates = new double[2];
    address.coordinates[0] = this.centerLongitude;
    address.coordinates[1] = this.centerLatitude;
    address.edgeId = this.roadSegmentId;
    address.country = this.countryCode2;
    address.dca = dca;

    address.side = 'L';
    address.settlement = this.realName;
    // the municipality is only output where settlements are treated as cities
    if (countryProfile.municipalityIsAllowed() && countryProfile.treatSettlementAsCity())
      address.municipality = municipalityName;

    // When a municipality is known and allowed and the input carried a sub-area, the municipality
    // becomes the built-up area and this settlement the sub-area; otherwise the settlement itself
    // is reported as the built-up area.
    if (municipalityName != null && countryProfile.municipalityIsAllowed()
	&& (!Road.stringsAreEqual(input.subArea, null)))
    {
      address.builtUpArea = municipalityName;
      address.subArea     = realName;
    }
    else
      address.builtUpArea = realName;

    address.order1 = this.regionName;

    // A new buffer per call, so the character edits below apply only to this address.
    address.errorMessage = new StringBuffer("???????????281C??");

    // Position 10 becomes 'B' when the input had no settlement, when the stored area name equals
    // it ignoring case, or when a text query scored the name at exactly 100; a fuzzy hit scoring
    // 85 with a differing name leaves the position as it was.
    if(Road.stringsAreEqual(null, input.getSettlement()) ||
       this.areaName.equalsIgnoreCase(input.getSettlement()) ||
       this.areaNameTextScore == 100)
    {
      address.errorMessage.setCharAt(10, 'B');
    }

    // Position 15 becomes 'P' when the input postal code is empty or missing, equals this area's
    // postal code, or when this area's postal code equals the input's full postal code.
    if(Road.stringsAreEqual(input.postalCode, "") ||
       Road.stringsAreEqual(this.postalCode, input.postalCode) ||
       Road.stringsAreEqual(input.postalCode, null) ||
       Road.stringsAreEqual(this.postalCode, input.fullPostalCode))
    {
      address.errorMessage.setCharAt(15, 'P');
    }

    // Must follow both setCharAt calls, since the code is derived from the final buffer contents.
    address.matchCode = Road.getMatchCode(address.errorMessage);
    address.matchMode = input.matchMode;
    address.setInputVector(input.getInputVector());

    // The SRID comes from the cp argument, while the municipality checks above use the stored
    // countryProfile.
    address.srid = cp.getSridInt();

    return address;
  }


  /**
   * Exact-name lookup without text-index scoring, in which municipalities sharing a settlement's
   * name replace it.
   */
  public ArrayList resolve()
  {
    return resolve(false, false);
  }

  /**
   * Returns null when there is neither a name nor an area id. withContext asks for the scored
   * text-index queries where the profile enables them, and getAllSettlements keeps settlements
   * that share their own municipality's name; both flags affect only the database path.
   */
  public ArrayList resolve(boolean withContext, boolean getAllSettlements)
  {
    ArrayList out;

    if(areaName == null && areaId < 0)
      return null;

    out = null;

    if(countryProfile.settlementIsCached())
      out = resolveInMemory();
    else
	{
	  out = resolveInDB(withContext, getAllSettlements);
	  // An empty database result with both a settlement name and a municipality name is retried as
	  // a municipality search, so the caller may receive Municipality objects; foundSettlement
	  // records this. That result bypasses the duplicate pass below.
	  if((out == null || out.size() == 0) && areaName != null && municipalityName != null)
	  {
	    foundSettlement = false; 

        // we return Municipality objects here
	    return (new Municipality(countryProfile, municipalityName, regionName)).resolve();
	  }
	}

    if(out == null)
      return null;

    //remove duplicate areas

    for(int i = 0; i < out.size(); i++)
    {

      for(int j = i + 1; j < out.size(); j ++)
      {
        // Duplicates share areaId, dca and language code ignoring case; the first of each set is
        // kept.
        if( ((AdminArea)(out.get(i))).areaId == ((AdminArea)(out.get(j))).areaId &&
            ((AdminArea)(out.get(i))).dca == ((AdminArea)(out.get(j))).dca &&
            ((AdminArea)(out.get(i))).languageCode.equalsIgnoreCase(((AdminArea)(out.get(j))).languageCode))
        {
          out.remove(j);
          // out.remove(j) shifts the next element into slot j, so stepping back makes the loop
          // test that slot; three entries with id 7 and equal dca and language leave one, because
          // i=0 removes index 1 twice.
          j--;
        }
      }
    }
    return out;

  }

  /**
   * Answers from the profile's AdminAreaCache without SQL. An id lookup returns the cached area as
   * is. A name lookup requires each given region and municipality name to exist in the cache,
   * returning null otherwise, and keeps only settlements whose stored ancestor id at the
   * municipality or region level matches one of those areas. When no settlement has the name but
   * municipalities were found, Municipality objects are returned instead.
   */
  private ArrayList resolveInMemory()
  {
    ArrayList out = new ArrayList(2);

    AdminArea munis[] = null;
    AdminArea regions[] = null;
    boolean addMunicipality = false;

    //get the area cache
    AdminAreaCache areaCache = countryProfile.getAdminAreaCache();

    // Area ID Search
    if (areaId > 0)
    {
		// The list holds the cached AdminArea itself, not a Settlement built from it.
		out.add(areaCache.getAreaById(dca, areaId, languageCode));
		return out;
	}

    // Text Search
    int regionLevel = countryProfile.getRegionLevel();
    int muniLevel = countryProfile.getMunicipalityLevel();
    int stlLevel = countryProfile.getSettlementLevel();


    //first retrieve the region by name
    if(regionName != null && countryProfile.regionIsAllowed())
    {
      // A named region missing from the cache ends the search with null instead of being ignored.
      regions = areaCache.getAreaByName(regionName, countryProfile.getRegionLevel() );
      if(regions == null || regions.length == 0)
        return null;
    }

    //if municipality is defined, get the local areas from municipality name
    if(municipalityName != null)
    {
      // A named municipality must likewise exist at the municipality level.
      munis = areaCache.getAreaByName(municipalityName, countryProfile.getMunicipalityLevel() );
      if(munis == null || munis.length == 0)
        return null;
    }
    // With no municipality given and settlements treated as cities, a municipality carrying the
    // settlement's name is also sought; an empty array becomes null so later null tests mean none
    // found, and a hit turns on the merge at the end.
    if (municipalityName == null && countryProfile.treatSettlementAsCity())
    {
      munis = areaCache.getAreaByName(this.areaName, countryProfile.getMunicipalityLevel() );
      if(munis != null && munis.length == 0)
        munis = null;
      if (munis != null)
        addMunicipality = true;
    }

    //now depending on the retrieved lsit of regions and areas, return settlements
    //get the area_id
    AdminArea settlementAreas[] = null;

    // Settlement-level candidates by name; everything below filters these or replaces them.
    settlementAreas = areaCache.getAreaByName(this.areaName, countryProfile.getSettlementLevel() );

    // Nothing at either level: the name is unknown to the cache.
    if(
       munis == null && (settlementAreas == null || settlementAreas.length == 0) )//municipality don't exist in cache
    {
      return null;
    }

    // Reached only with municipalities found, so those are returned as Municipality objects
    // carrying the requested region name.
    if(settlementAreas == null || settlementAreas.length == 0)
    {
      //create municipality
      for(int i = 0; i < munis.length; i++)
      {
        out.add(new Municipality(countryProfile, munis[i], regionName));
      }
      return out;
    }

    for(int i = 0; i < settlementAreas.length; i++)
    {
      // Without region or municipality context every name match is accepted, and the two-argument
      // constructor looks up its region name.
      if(munis == null && regions == null)
      {
        //nothing to validate against, take the settlement as is
        out.add(new Settlement(countryProfile, settlementAreas[i]));
      }
      else if(munis != null)
      {
        //if top level region is defined, check to see if there is a match
        for(int j = 0; j < munis.length; j++)
        {
          // A settlement matches when its ancestor id at the municipality level equals a found
          // municipality's area id; with municipality level 2, a settlement whose level-2 parent
          // is 501 matches only the municipality with area id 501. A given region must match the
          // same way at the region level.
          if(munis[j].getAreaId() == settlementAreas[i].getParentAreaId(muniLevel))
          {
            if(regions != null)
            {
              for(int k= 0; k < regions.length; k++)
              {
                if(regions[k].getAreaId() == settlementAreas[i].getParentAreaId(regionLevel))
                  out.add(new Settlement(countryProfile, settlementAreas[i], munis[j].getRealName(), regionName));
                }
              }
            else
              out.add(new Settlement(countryProfile, settlementAreas[i], munis[j].getRealName(), null));
            }
          }
        }
        else//only validate the region
        {
          // Region-only context: the settlement's ancestor at the region level must be one of the
          // found regions.
          for(int j = 0; j < regions.length; j++)
          {
            if(regions[j].getAreaId() == settlementAreas[i].getParentAreaId(regionLevel))
              out.add(new Settlement(countryProfile, settlementAreas[i], null, regionName));
          }
        }
      }


      // Merges the same-named municipality into the result: each settlement under it with the same
      // real name and language is removed, and the municipality is queued once per areaId and dca
      // key in townsHT, so two such settlements under municipality 501 with dca 3 yield one
      // Municipality. Queued items are appended after the scan so the indexed walk over out never
      // sees them.
      if (addMunicipality)
      {
        ArrayList munsToAdd = new ArrayList();
		Hashtable townsHT = new Hashtable();
		boolean noSettlementArea = false;
		for(int j = 0; j < munis.length; j++)
		{
		  for(int k= 0; k < out.size(); k++)
		  {
		    Settlement aSettlement = (Settlement)out.get(k);
		    if(aSettlement.getParentAreaId(muniLevel) == munis[j].getAreaId())
		    {
		      noSettlementArea = false;
		      if(aSettlement.getRealName().equals(munis[j].getRealName()) &&
   		   		 aSettlement.languageCode.equalsIgnoreCase(munis[j].getLangCode()))
	    	  {
		        out.remove(k);
		        // Step back because the removal shifted the next element into slot k.
		        k--;

				if (townsHT.get(munis[j].getAreaId()+":"+munis[j].getDca()) == null)
				{
				  munsToAdd.add(new Municipality(countryProfile, munis[j], regionName));
				  townsHT.put(munis[j].getAreaId()+":"+munis[j].getDca(), "");
				}
			  }
		    }
		  }

		  if (noSettlementArea)
		    out.add(new Municipality(countryProfile, munis[j], regionName));

		}
		out.addAll(munsToAdd);
      }

    return out;
  }

  /**
   * Loads one area row by id and wraps it in a Settlement, filling in municipality and region
   * names from the profile's hierarchy. Returns null when the table or column name fails
   * validation or no row is read.
   */
  private ArrayList resolveByIdInDB()
  {
    String sqlStmt;

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String partitionKeyColumnName = null;
    String areaTableName = null;

    int regionLevel = countryProfile.getRegionLevel();
    int muniLevel = countryProfile.getMunicipalityLevel();

    ArrayList out = new ArrayList(1);

    AdminArea area = null;

    try
    {
      // Identifiers are upper-cased and passed through Util.checkSQLName with a length of 32
      // because they are concatenated into the SQL text rather than bound; any exception nulls
      // both names, which makes the method return null.
      partitionKeyColumnName = countryProfile.getPartitionKeyColumnName().toUpperCase();
      partitionKeyColumnName = Util.checkSQLName(partitionKeyColumnName, 32);

      areaTableName = countryProfile.getAreaTableName().toUpperCase();
      areaTableName = Util.checkSQLName(areaTableName, 32);

    }
    catch ( Exception e)
    {
      log.error(e);
      partitionKeyColumnName = null;
      areaTableName = null;
    }
    finally
    {
      if (conn != null && countryProfile.getConfig().connIsJ2EE )
        try { countryProfile.getConfig().release(conn); conn = null; }
      catch (Exception ce){ log.error(ce); }
    }

    // Column order fixes every index read below: 1 is the area id, 5 to 11 the level-1 to level-7
    // parents, 12 and 13 the center, 14 the road segment, 15 the postal code, 16 the country, 17
    // the partition key column read as dca, 18 the real name.
    String cols = "AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,";
    cols += (partitionKeyColumnName + ",REAL_NAME");

    // Built even when a name is null, but executed only when both names are valid.
    sqlStmt = "select /*1*/ " + cols + " from " + areaTableName
      + " WHERE area_id= ?";

    if ((areaTableName != null) &&  (partitionKeyColumnName != null))
    {
      try
      {
        conn = countryProfile.getConfig().getConnection();

        stmt = conn.prepareStatement (sqlStmt);

        stmt.setLong(1, areaId);
        rs = stmt.executeQuery();
        while (rs.next())
        {
          AdminArea candidate = new AdminArea(
            rs.getLong(1),//areaId
            rs.getString(2),//areaName
            rs.getString(18),//realName
            rs.getString(3),//language code
            rs.getInt(4),//adminLevel
            rs.getLong(14),//roadSegmentId
            rs.getString(15),//postalcode
            rs.getString(16),//country code2
            rs.getInt(17));//dca

          candidate.setCenter(rs.getDouble(12),
            rs.getDouble(13));

          candidate.setParentAreaIds(rs.getLong(5),//level1
            rs.getLong(6),//level2
            rs.getLong(7),//level3
            rs.getLong(8),//level4
            rs.getLong(9),//level5
            rs.getLong(10),//level6
            rs.getLong(11));//level7

            // Each row overwrites area, so without a language match the last row is kept; a row
            // whose language code equals this object's languageCode ends the loop and is the one
            // kept.
            area = candidate;

            if(candidate.getLangCode().equals(languageCode))
              break;
        }

        // Closed here and again in finally; setting the fields to null makes the second close do
        // nothing.
        try { if (rs != null) { rs.close (); rs = null; } }
        catch ( Exception e ) { log.error(e); }

        try { if (stmt != null) { stmt.close (); stmt = null; } }
        catch ( Exception e ) { log.error(e); }

      }
      catch (Exception e )
      {
        // Errors are only logged, leaving area as the last row read before the failure, if any.
        log.error(e);
      }
      finally
      {
        try { if (rs != null) { rs.close (); rs = null; } }
        catch ( Exception e ) { log.error(e); }

        try { if (stmt != null) { stmt.close (); stmt = null; } }
        catch ( Exception e ) { log.error(e); }

        // The connection is released here only when the config marks it as connIsJ2EE.
        if (conn != null && countryProfile.getConfig().connIsJ2EE )
          try { countryProfile.getConfig().release(conn); conn = null; }
        catch (Exception ce){ log.error(ce); }
      }

      if(area == null)
        return null;

      // The municipality is built from the row's parent id at the municipality level and resolved,
      // and its areaName and regionName then become the settlement's context names.
      if(countryProfile.municipalityIsAllowed())
      {
        // The municipality and region ids are taken from the loaded row's parent ids.
        Municipality muni = new Municipality(countryProfile, area.getParentAreaId(muniLevel),
          this.dca, this.languageCode);
        muni.resolve();

        //create the settlement
        Settlement set = new Settlement(countryProfile, area, muni.areaName, muni.regionName);

        out.add(set);
        return out;
      }
      else if(countryProfile.regionIsAllowed())
      {
        //the associated region
        Region reg = new Region(countryProfile, area.getParentAreaId(regionLevel),
          this.dca, this.languageCode);

        Settlement set = new Settlement(countryProfile, area, null, reg.areaName);
        out.add(set);
        return out;
      }

      // No context level allowed; the four-argument constructor still looks up the region name
      // itself when the profile has a region level.
      Settlement set = new Settlement(countryProfile, area, null, null);
      out.add(set);

      return out;
    }

    return null;
  }

  /**
   * Builds and runs one SQL search for the settlement name, shaped by which context is present and
   * which levels are cached, then merges same-named municipalities. stmt_type records the shape
   * for the bind switch: 2 no context, 3 and 4 municipality plus region, 5 and 6 region only, 7
   * and 8 municipality only; 3, 5 and 7 filter by an IN list of cached ids, 4, 6 and 8 join the
   * area table to itself by name. Returns null on invalid identifiers or failed cache lookups.
   */
  private ArrayList resolveInDB(boolean withContext, boolean getAllSettlements)
  {
    // Id searches skip all name handling.
    if(areaId > 0)
      return resolveByIdInDB();

    String sqlStmt;

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String partitionKeyColumnName = null;
    String areaTableName = null;
    int regionLevel = countryProfile.getRegionLevel();
    int muniLevel = countryProfile.getMunicipalityLevel();
    int stlLevel = countryProfile.getSettlementLevel();
    String countryCode2 = countryProfile.getCountryCode2();

    try
    {
      partitionKeyColumnName = countryProfile.getPartitionKeyColumnName().toUpperCase();
        partitionKeyColumnName = Util.checkSQLName(partitionKeyColumnName, 32);

      areaTableName = countryProfile.getAreaTableName().toUpperCase();
        areaTableName = Util.checkSQLName(areaTableName, 32);
    }
    catch ( Exception e)
    {
      log.error(e);
      partitionKeyColumnName = null;
      areaTableName = null;
    }
    finally
    {
      if (conn != null && countryProfile.getConfig().connIsJ2EE )
        try { countryProfile.getConfig().release(conn); conn = null; }
      catch (Exception ce){ log.error(ce); }
    }

    // Table and partition column names are concatenated into the SQL, so the method stops when
    // validation failed.
    if ((areaTableName == null) || (partitionKeyColumnName == null))
      return null;

    String selectPart1 = "AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,";
    selectPart1 += (partitionKeyColumnName + ",REAL_NAME");

    selectPart1 += ( " FROM " + areaTableName);

    // Hints naming the profile's area-name text index, one for the bare table name and one for the
    // alias a used in the join forms.
    String textIndexHint = " /*+ domain_index_filter("+areaTableName+" CTXIDX"+countryProfile.getIndexSuffix()+"_AREA_NAME) */ ";
    String textIndexHintWithAlios = " /*+ domain_index_filter(a CTXIDX"+countryProfile.getIndexSuffix()+"_AREA_NAME) */ ";

    ArrayList settlements = new ArrayList();
    ArrayList munis = new ArrayList();

    // admin_level filter list: with settlement level 3 it is (3), and when no municipality was
    // given and settlements count as cities it widens to (2,3) for municipality level 2, so
    // municipality rows with the searched name come back too.
    String settlementScope = "(" + stlLevel + ")";

    if (this.municipalityName == null && countryProfile.treatSettlementAsCity())
      settlementScope = "(" + muniLevel + "," + stlLevel + ")";


    // region: null / has aValue, muni: null / null has aValue

    int stmt_type = 0;

    // Context branches; without a usable region name or a municipality name the absolute lookup in
    // the else part runs.
    if(
        (regionName != null && countryProfile.regionIsAllowed()) || municipalityName != null
      )
    {
      //if a sub-area is defined
      //get the associated mununicipality and test if the sub_area is associated with any of the municipalities

      if(regionName != null && countryProfile.regionIsAllowed()  && municipalityName != null)
       {
        //make sure the municipality exists
        if(countryProfile.municipalityIsCached())
        {

          // The municipality is resolved first under the region; no match means no settlement can
          // qualify, so null is returned.
          Municipality regionToResolve = new Municipality(countryProfile, municipalityName, regionName);

          ArrayList muniAr = regionToResolve.resolve();//get the cached object

          if(muniAr == null || muniAr.size() == 0)
            return null;

          // IN list of resolved ids; ids 11 and 12 give (11,12).
          String muniIdStr = "(";

          if(muniAr == null || muniAr.size() == 0)
            return null;

          for(int i = 0; i < muniAr.size(); i++)
          {
            if (i == 0)
              muniIdStr += ((Municipality)(muniAr.get(i))).getMunicipalityId();
            else
              muniIdStr += ("," + ((Municipality)(muniAr.get(i))).getMunicipalityId());
          }

          muniIdStr = muniIdStr+")";

          stmt_type = 3;
          // Scored form: CONTAINS with NDATA on the bound name, rows ordered by score(1) and kept
          // only above the config's fuzzyStrDist; the score is column 19, later read as
          // areaNameTextScore.
          if (countryProfile.useContextCity() && withContext)
            sqlStmt = "SELECT * FROM (SELECT "+textIndexHint+selectPart1.replace("REAL_NAME FROM", "REAL_NAME, score(1) FROM") + " WHERE country_code_2= :1"
                      +" AND admin_level= :2 AND CONTAINS(area_name, 'NDATA(area_name, '||:3||') ',1)>0 AND level"+muniLevel+"_area_id IN "+muniIdStr+" ORDER BY score(1) DESC) WHERE score(1) > "+countryProfile.getConfig().fuzzyStrDist;
          else
          sqlStmt = "SELECT "+selectPart1+" WHERE country_code_2= :1 AND admin_level= :2 AND area_name= :3"
                    +" AND level"+muniLevel+"_area_id IN "+muniIdStr;
          // Nulled so the merge at the end is skipped; this query only returns settlement-level
          // rows.
          munis = null;
        }
        else
        {
          //for no cache..just search the municipality name
          stmt_type = 4;
          // Alias a is the settlement, b its municipality matched by name and level, c the region
          // reached through b's region-level parent; placeholders :1 to :9 follow that order.
          String selectPart2 = "a.AREA_ID,a.AREA_NAME,a.LANG_CODE,a.ADMIN_LEVEL,a.LEVEL1_AREA_ID,a.LEVEL2_AREA_ID,a.LEVEL3_AREA_ID,a.LEVEL4_AREA_ID,a.LEVEL5_AREA_ID,a.LEVEL6_AREA_ID,a.LEVEL7_AREA_ID,a.CENTER_LONG,a.CENTER_LAT,a.ROAD_SEGMENT_ID,a.POSTAL_CODE,a.COUNTRY_CODE_2,a."
                    + partitionKeyColumnName
                    + ",a.REAL_NAME FROM " + areaTableName + " a, " + areaTableName + " b, " + areaTableName + " c ";

          if (countryProfile.useContextCity() && withContext)
            sqlStmt = "SELECT * FROM (SELECT "+textIndexHintWithAlios+selectPart2.replace("a.REAL_NAME FROM", "a.REAL_NAME, score(1) FROM")
                      + " WHERE a.country_code_2= :1 AND a.admin_level= :2 AND CONTAINS(a.area_name, 'NDATA(area_name, '||:3||') ',1)>0 "
                      + "AND a.level" + muniLevel + "_area_id=b.area_id AND b.country_code_2= :4 AND b.admin_level= :5 AND b.area_name= :6 "
                      + "AND b.level" + regionLevel + "_area_id=c.area_id AND c.country_code_2= :7 AND c.admin_level= :8 AND c.area_name= :9"
                      + " ORDER BY score(1) DESC) WHERE score(1) > "+countryProfile.getConfig().fuzzyStrDist;
          else
            sqlStmt = "SELECT " + selectPart2
                    + " WHERE a.country_code_2= :1 AND a.admin_level= :2 AND a.area_name= :3 "
                    + "AND a.level" + muniLevel + "_area_id=b.area_id AND b.country_code_2= :4 AND b.admin_level= :5 AND b.area_name= :6 "
                    + "AND b.level" + regionLevel + "_area_id=c.area_id AND c.country_code_2= :7 AND c.admin_level= :8 AND c.area_name= :9"
                    ;

        }
      }
      else if(regionName != null && countryProfile.regionIsAllowed())
      {

        if(countryProfile.regionIsCached())
        {
          //first resolve the region
          Region regionToResolve = new Region(countryProfile, regionName);

          ArrayList regnAr = regionToResolve.resolve();

          String regionIdStr = "(";

          if(regnAr == null || regnAr.size() == 0)
            return null;

          for(int i = 0; i < regnAr.size(); i++)
          {
            if (i == 0)
              regionIdStr += ((Region)(regnAr.get(i))).getRegionId();
            else
              regionIdStr += ("," + ((Region)(regnAr.get(i))).getRegionId());
          }
          regionIdStr = regionIdStr+")";

          // When settlements count as cities and the municipality cache holds a municipality with
          // the searched name, the scope is narrowed back to the settlement level and those
          // municipalities are kept in munis for the merge.
          if(countryProfile.treatSettlementAsCity() && countryProfile.municipalityIsCached())
          {
            munis = (new Municipality(countryProfile, this.areaName, regionName)).resolve();

            if(munis != null && munis.size() > 0)
            {
              settlementScope = "(" + stlLevel + ")";
            }
          }

          stmt_type = 5;
          if (countryProfile.useContextCity() && withContext)
            sqlStmt = "SELECT * FROM (SELECT "+textIndexHint+selectPart1.replace("REAL_NAME FROM", "REAL_NAME, score(1) FROM") + " WHERE country_code_2= :1"
                      +" AND admin_level IN "+settlementScope+" AND CONTAINS(area_name, 'NDATA(area_name, '||:2||') ',1)>0 AND level"+regionLevel+"_area_id IN "+regionIdStr
                      +" ORDER BY score(1) DESC) WHERE score(1) > "+countryProfile.getConfig().fuzzyStrDist;
          else
          sqlStmt = "SELECT "+selectPart1+" WHERE country_code_2= :1"
                    +" AND admin_level IN "+settlementScope+" AND area_name= :2 AND level"+regionLevel+"_area_id IN "+regionIdStr;
		}
        else
        {
          //for no cache..just search the region name
          stmt_type = 6;
          // Two-way join: a is the settlement, b the region it points to through its region-level
          // parent.
          String selectPart2 = "a.AREA_ID,a.AREA_NAME,a.LANG_CODE,a.ADMIN_LEVEL,a.LEVEL1_AREA_ID,a.LEVEL2_AREA_ID,a.LEVEL3_AREA_ID,a.LEVEL4_AREA_ID,a.LEVEL5_AREA_ID,a.LEVEL6_AREA_ID,a.LEVEL7_AREA_ID,a.CENTER_LONG,a.CENTER_LAT,a.ROAD_SEGMENT_ID,a.POSTAL_CODE,a.COUNTRY_CODE_2,a."
                    + partitionKeyColumnName
                    + ",a.REAL_NAME FROM " + areaTableName + " a, " + areaTableName + " b ";

          if (countryProfile.useContextCity() && withContext)
            sqlStmt = "SELECT * FROM (SELECT "+textIndexHintWithAlios+selectPart2.replace("a.REAL_NAME FROM", "a.REAL_NAME, score(1) FROM")
                      + " WHERE a.country_code_2= :1 AND a.admin_level IN "+ settlementScope + " AND CONTAINS(a.area_name, 'NDATA(area_name, '||:2||') ',1)>0 "
                      + "AND a.level" + regionLevel + "_area_id=b.area_id AND b.country_code_2= :3 AND b.admin_level= :4 AND b.area_name= :5"
                      + " ORDER BY score(1) DESC) WHERE score(1) > "+countryProfile.getConfig().fuzzyStrDist;
          else
            sqlStmt = "SELECT " + selectPart2
                    + " WHERE a.country_code_2= :1 AND a.admin_level IN "+ settlementScope + " AND a.area_name= :2 "
                    + "AND a.level" + regionLevel + "_area_id=b.area_id AND b.country_code_2= :3 AND b.admin_level= :4 AND b.area_name= :5"
                    ;

        }
      }
      else
      {
       // Municipality-only context with a cache: same as the combined cached case but without a
       // region.
       if(countryProfile.municipalityIsCached())
       {

         Municipality regionToResolve = new Municipality(countryProfile, municipalityName);
         ArrayList muniAr = regionToResolve.resolve();
         if(muniAr == null || muniAr.size() == 0)
           return null;
          String muniIdStr = "(";

          if(muniAr == null || muniAr.size() == 0)
            return null;

          for(int i = 0; i < muniAr.size(); i++)
          {
            if (i == 0)
              muniIdStr += ((Municipality)(muniAr.get(i))).getMunicipalityId();
            else
              muniIdStr += ("," + ((Municipality)(muniAr.get(i))).getMunicipalityId());
          }
          muniIdStr = muniIdStr+")";

          stmt_type = 7;
          if (countryProfile.useContextCity() && withContext)
            sqlStmt = "SELECT * FROM (SELECT "+textIndexHint+selectPart1.replace("REAL_NAME FROM", "REAL_NAME, score(1) FROM") + " WHERE country_code_2= :1"
                      +" AND admin_level= :2 AND CONTAINS(area_name, 'NDATA(area_name, '||:3||') ',1)>0 AND level"+muniLevel+"_area_id IN "+muniIdStr
                      +" ORDER BY score(1) DESC) WHERE score(1) > "+countryProfile.getConfig().fuzzyStrDist;
          else
          sqlStmt= "SELECT "+selectPart1+" WHERE country_code_2= :1 AND admin_level= :2 AND area_name= :3"
                   +" AND level"+muniLevel+"_area_id IN "+muniIdStr;
          munis = null;
        }
        else
        {
          stmt_type = 8;
          // Uncached municipality-only form: b is the municipality a points to through its
          // municipality-level parent.
          String selectPart2 = "a.AREA_ID,a.AREA_NAME,a.LANG_CODE,a.ADMIN_LEVEL,a.LEVEL1_AREA_ID,a.LEVEL2_AREA_ID,a.LEVEL3_AREA_ID,a.LEVEL4_AREA_ID,a.LEVEL5_AREA_ID,a.LEVEL6_AREA_ID,a.LEVEL7_AREA_ID,a.CENTER_LONG,a.CENTER_LAT,a.ROAD_SEGMENT_ID,a.POSTAL_CODE,a.COUNTRY_CODE_2,a."
                    + partitionKeyColumnName
                    + ",a.REAL_NAME FROM " + areaTableName + " a, " + areaTableName + " b ";

          if (countryProfile.useContextCity() && withContext)
            sqlStmt = "SELECT * FROM (SELECT "+textIndexHintWithAlios+selectPart2.replace("a.REAL_NAME FROM", "a.REAL_NAME, score(1) FROM")
                      + " WHERE a.country_code_2= :1 AND a.admin_level= :2 AND CONTAINS(a.area_name, 'NDATA(area_name, '||:3||') ',1)>0 "
                      + "AND a.level" + muniLevel + "_area_id=b.area_id AND b.country_code_2= :4 AND b.admin_level= :5 AND b.area_name= :6"
                      + " ORDER BY score(1) DESC) WHERE score(1) > "+countryProfile.getConfig().fuzzyStrDist;
          else
            sqlStmt = "SELECT " + selectPart2
                    + " WHERE a.country_code_2= :1 AND a.admin_level= :2 AND a.area_name= :3 "
                    + "AND a.level" + muniLevel + "_area_id=b.area_id AND b.country_code_2= :4 AND b.admin_level= :5 AND b.area_name= :6"
                    ;

        }
      }

    }
    else//absolute look up
    {
      // No context: when a cached municipality already carries the searched name, the query is
      // limited to settlement rows and the cached municipalities are used in the merge.
      if (this.municipalityName == null && countryProfile.treatSettlementAsCity() && countryProfile.municipalityIsCached())
      {

        munis = (new Municipality(countryProfile, this.areaName)).resolve();
        if (munis != null && munis.size() > 0)
          settlementScope = "(" + stlLevel + ")";
      }

      stmt_type = 2;
      if (countryProfile.useContextCity() && withContext)
        sqlStmt = "SELECT * FROM (SELECT "+textIndexHint+selectPart1.replace("REAL_NAME FROM", "REAL_NAME, score(1) FROM") + " WHERE country_code_2= :1"
                  +" AND admin_level IN "+settlementScope+" AND CONTAINS(area_name, 'NDATA(area_name, '||:2||') ',1)>0 ORDER BY score(1) DESC) WHERE score(1) > "+countryProfile.getConfig().fuzzyStrDist;
      else
        sqlStmt = "SELECT "+selectPart1+" WHERE country_code_2= :1"
                  +" AND admin_level IN "+settlementScope+" AND area_name= :2";

    }


    if ((areaTableName != null) &&  (partitionKeyColumnName != null))
    {
      try
      {
        String aName;
        // For scored queries each character outside letters, digits, '/', '|' and '^' becomes a
        // space before binding, so St. Ann becomes St  Ann.
        if (countryProfile.useContextCity() && withContext)
          aName = this.areaName.replaceAll("[^////|^\\p{IsAlphabetic}^\\p{IsDigit}]", " ");
        else
          aName = this.areaName;

        conn = countryProfile.getConfig().getConnection();
        stmt = conn.prepareStatement (sqlStmt);

        // Parameters are bound by position in placeholder order; types sharing a case share a
        // layout, and wherever a.admin_level is bound it gets the settlement level.
        switch(stmt_type)
        {
          case 5:
          case 2:

            stmt.setString(1, countryCode2);
            stmt.setString(2, aName);
            break;

          case 7:
          case 3:

            stmt.setString(1, countryCode2);
            stmt.setInt(2, stlLevel);
            stmt.setString(3, aName);
            break;

          case 6:
            stmt.setString(1, countryCode2);
            stmt.setString(2, aName);
            stmt.setString(3, countryCode2);
            stmt.setInt(4, regionLevel);
            stmt.setString(5, regionName);
            break;

          case 8:
            stmt.setString(1, countryCode2);
            stmt.setInt(2, stlLevel);
            stmt.setString(3, aName);
            stmt.setString(4, countryCode2);
            stmt.setInt(5, muniLevel);
            stmt.setString(6, municipalityName);
            break;

          case 4:
            stmt.setString(1, countryCode2);
            stmt.setInt(2, stlLevel);
            stmt.setString(3, aName);
            stmt.setString(4, countryCode2);
            stmt.setInt(5, muniLevel);
            stmt.setString(6, municipalityName);
            stmt.setString(7, countryCode2);
            stmt.setInt(8, regionLevel);
            stmt.setString(9, regionName);
            break;

          default:
            break;
        }

        rs = stmt.executeQuery();
        while (rs.next())
        {
          AdminArea candidate = new AdminArea(
            rs.getLong(1),//areaId
            rs.getString(2),//areaName
            rs.getString(18),//realName
            rs.getString(3),//language code
            rs.getInt(4),//adminLevel
            rs.getLong(14),//roadSegmentId
            rs.getString(15),//postalcode
            rs.getString(16),//country code2
            rs.getInt(17));//dca

          candidate.setCenter(rs.getDouble(12),
            rs.getDouble(13));

          candidate.setParentAreaIds(rs.getLong(5),//level1
            rs.getLong(6),//level2
            rs.getLong(7),//level3
            rs.getLong(8),//level4
            rs.getLong(9),//level5
            rs.getLong(10),//level6
            rs.getLong(11));//level7
          // Column 19 exists only in the scored forms, where score(1) follows the real name.
          if(countryProfile.useContextCity() && withContext)
            candidate.areaNameTextScore = rs.getInt(19);

          // Rows at the settlement level become Settlement objects with the requested context
          // names; any other level can only come from a widened scope and becomes a Municipality
          // in munis.
          if(candidate.getAdminLevel() == stlLevel)
            settlements.add(new Settlement(countryProfile, candidate, municipalityName, regionName));
          else
            munis.add(new Municipality(countryProfile, candidate, regionName));

        }

        try { if (rs != null) { rs.close (); rs = null; } }
        catch ( Exception e ) { log.error(e); }

        try { if (stmt != null) { stmt.close (); stmt = null; } }
        catch ( Exception e ) { log.error(e); }
      }
      catch (SQLException e ) //Oracle Text query error has errorCode 29902
      {
        // Error code 29902 is logged as a text-query error; either way the list keeps the rows
        // read before the failure.
        if (e.getErrorCode() == 29902 )
          log.error("Oracle Text error in resolving Settlement");
        else
          log.error("SQLException in resolving Settlement");
      }
      catch (Exception e )
      {
        log.error(e);
      }
      finally
      {
        try { if (rs != null) { rs.close (); rs = null; } }
        catch ( Exception e ) { log.error(e); }

        try { if (stmt != null) { stmt.close (); stmt = null; } }
        catch ( Exception e ) { log.error(e); }

        if (conn != null && countryProfile.getConfig().connIsJ2EE )
          try { countryProfile.getConfig().release(conn); conn = null; }
        catch (Exception ce){ log.error(ce); }
      }

    }

    // settlementsToRemove collects municipalities to append at the end, and townsHT keys
    // areaId:dca:language so each is appended once.
    ArrayList settlementsToRemove = new ArrayList();
    Hashtable townsHT = new Hashtable();

    if(settlements != null )
    {			 
	  if (munis != null && munis.size() > 0)
	  {
	    Municipality aMun;
		Settlement aSettlement;
		boolean noSettlementArea = false;
		for(int j = 0; j < munis.size(); j++)
		{
		  aMun = (Municipality)munis.get(j);
		  // Reset per municipality; it stays true only if no entry belongs to or equals this
		  // municipality, in which case the municipality itself is appended.
		  noSettlementArea = true;
		  for(int k= 0; k < settlements.size(); k++)
		  {
		    if(settlements.get(k) instanceof Settlement)
		    {
		      aSettlement = (Settlement)settlements.get(k);
		      // A settlement belongs to the municipality when its ancestor id at the municipality
		      // level equals the municipality's id.
		      if(aSettlement.getMunicipalityId() == aMun.getMunicipalityId())
		      {
		        noSettlementArea = false;
		        if(aSettlement.getRealName().equals(aMun.getRealName()) &&
   		   		   aSettlement.languageCode.equalsIgnoreCase(aMun.languageCode))
	    	    {
		          // A settlement with the same real name and language as its municipality is
		          // dropped unless getAllSettlements is set, and in both cases the municipality is
		          // queued; for a town stored at both levels a default search returns only the
		          // Municipality, while getAllSettlements returns both.
		          if (!getAllSettlements)
		          {
					settlements.remove(k);
		            k--;
				  }

				  if (townsHT.get(aMun.getAreaId()+":"+aMun.getDca()+":"+aMun.languageCode) == null)
				  {
				    settlementsToRemove.add(aMun);
					townsHT.put(aMun.getAreaId()+":"+aMun.getDca()+":"+aMun.languageCode, "");
				  }
				}
		      }
		    }
			else
			{
			  // Non-Settlement entries are municipalities already appended; an equal one by
			  // areaId, dca and language ends the scan so it is not added a second time.
			  Municipality found = (Municipality) settlements.get(k);
			  if (found.areaId == aMun.areaId &&
				  found.dca == aMun.dca &&
			      found.languageCode.equalsIgnoreCase(aMun.languageCode) )
			  {
			    noSettlementArea = false;
			    break;
			  }

			}
		  }

		  if (noSettlementArea)
		    settlements.add(aMun);

        }

		// Appended after the loop so the inner index walk never sees the queued municipalities.
		settlements.addAll(settlementsToRemove);
	 }
    }

    return settlements;
  }


  /**
   * Ancestor id at the profile's municipality level, compared against municipality ids during the
   * merge.
   */
  public long getMunicipalityId()
  {
    return getParentAreaId(countryProfile.getMunicipalityLevel());
  }

  public long getSettlementId()
  {
    return areaId;
  }

  /**
   * Doubles each single quote so the text can sit inside a quoted SQL literal: a'b'c becomes
   * a''b''c. Null input and input without quotes are returned as the same object.
   */
  public static String escapeSingleQuote(String inStr)
  {
    if (inStr == null)
      return inStr;

    int firstIndex = inStr.indexOf("'");
    if ( firstIndex < 0 )
      return(inStr);

    int startIndex = 0;

    StringBuffer escapedStr = new StringBuffer(inStr.length()+10);

    while ( firstIndex >= 0)
    {
      escapedStr.append(inStr.substring(startIndex, firstIndex)) ;
      escapedStr.append("''");
      // Resume just past the quote handled, so quotes are found left to right and none is doubled
      // twice.
      startIndex = firstIndex + 1;
      firstIndex = inStr.indexOf("'", startIndex);
    }
    escapedStr.append(inStr.substring(startIndex)) ;
    return(new String(escapedStr));
   }

  /**
   * False once a resolve() call has fallen back to a Municipality search.
   */
  public boolean foundSettlementArea()
  {
    return foundSettlement;
  }

}
