/*
 * Holds one country's postal-code rows in memory and answers lookups on them. The constructor
 * counts the country's non-null postal codes, then loadPostalCode reads the same rows into an
 * array of that size, sorted by postal code and then language code. getPostalCode depends on that
 * order: it binary-searches for one matching entry, widens to the neighbouring entries that also
 * match, then narrows the result by the plus-4 suffix and by language, with addToResult dropping
 * duplicates. If the count is zero or loading fails, cacheSize is 0 and every lookup returns null.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

public class PostalCodeCache 
{
  private static Logger log = 
    Logger.getLogger("oracle.spatial.geocoder.server.PostalCodeCache");

  /**
   * Row count from the count query. It sizes the array and bounds every search, and it is reset to
   * 0 when loading fails so that lookups return null.
   */
  int cacheSize = 0;
  boolean isValid = true;
  /**
   * Sorted by postal code, then language code. It stays null when cacheSize is 0.
   */
  PostalCode[] postalCodeArray = null;
  CountryProfile countryProfile = null;

  public PostalCodeCache(Connection con, CountryProfile countryProfile) 
  {
    PreparedStatement pstmt  = null;
    ResultSet rs = null;
    this.countryProfile = countryProfile;

    String tableName = null;

    try
    {
      tableName = Util.checkSQLName(
        countryProfile.getPostalCodeTableName().toUpperCase(), 32);
    }
    catch(Exception e) 
    {
      log.error(e);
    }

    // This count must use the same WHERE clause as the load query, because it fixes the array
    // length that loadPostalCode fills row by row.
    String sql = "select count(1) from " +
      tableName + 
      " WHERE postal_code is not null and COUNTRY_CODE_2 = :1";


    try
    {
      pstmt = con.prepareStatement(sql);
      pstmt.setString(1, countryProfile.getCountryCode2());    
      rs = pstmt.executeQuery();
      if (rs.next())
      {
        cacheSize = rs.getInt(1);
      }
    }
    catch(SQLException e)
    {
      log.error(e);
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
          rs = null;
        }
        catch(Exception e)
        {
          log.error(e);
        }        
      }
      if (pstmt != null)
      {
        try
        {
          pstmt.close();
          pstmt = null;
        }
        catch(Exception e)
        {
          log.error(e);
        }
      }
    }
    // Must run after the count query, since loading needs cacheSize to size the array.
    loadPostalCode(con);
  }

  // load data from database into memory
  // since the postal code table is sorted with postal code and language code,
  // memory data is ready for quick index searching
  void loadPostalCode(Connection con)
  {
    // There is nothing to load, so postalCodeArray stays null and getPostalCode returns null at
    // its first check.
    if (cacheSize <= 0)
    {
      return;
    }

    postalCodeArray = new PostalCode[cacheSize];

    PreparedStatement pstmt  = null;
    ResultSet rs = null;
    
    String partitionKeyName = null;
    String tableName = null;

    try
    {
      partitionKeyName = Util.checkSQLName(
        countryProfile.getPartitionKeyColumnName().toUpperCase(), 32);
      tableName = Util.checkSQLName(
        countryProfile.getPostalCodeTableName().toUpperCase(), 32);
    }
    catch(Exception e) 
    {
      log.error(e);
    }

    // The partition key column is read last, as an int. The order by clause produces the sort
    // order that the binary search in getPostalCode relies on.
    String sql = "select " +
 "POSTAL_CODE,SETTLEMENT_NAME,MUNICIPALITY_NAME,REGION_NAME,LANG_CODE,"+
 "SETTLEMENT_ID,MUNICIPALITY_ID,REGION_ID,CENTER_LONG,CENTER_LAT,"+
 "ROAD_SEGMENT_ID,COUNTRY_CODE_2,"+partitionKeyName +
      " from " +
      tableName + 
      " WHERE postal_code is not null and COUNTRY_CODE_2 = :1 order by postal_code, lang_code";

    try
    {
      pstmt = con.prepareStatement(sql);
      pstmt.setString(1, countryProfile.getCountryCode2());
      rs = pstmt.executeQuery();
      int count = 0;
      while(rs.next())
      {
        PostalCode postalCode = new PostalCode(
          rs.getString(1),
          null,
          rs.getString(2),
          rs.getString(3),
          rs.getString(4),
          rs.getString(5),
          rs.getLong(6),
          rs.getLong(7),
          rs.getLong(8),
          rs.getDouble(9),
          rs.getDouble(10),
          rs.getLong(11),
          rs.getString(12),
          rs.getInt(13));
        // Each entry keeps a reference to the profile it was loaded for.
        postalCode.countryProfile = countryProfile;
        postalCodeArray[count] = postalCode;
        count++;
      }
    }
    catch(SQLException e)
    {
      log.error(e);
      // Rows copied before the failure stay in the array, but with cacheSize at 0 no lookup reads
      // them.
      cacheSize = 0;
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
          rs = null;
        }
        catch(Exception e)
        {
          log.error(e);
        }
      }      
      if (pstmt != null)
      {
        try
        {
          pstmt.close();
          pstmt = null;
        }
        catch(Exception e)
        {
          log.error(e);
        }
      }
    }
  }
 
  public ArrayList getPostalCode(String postalCode, String postalCodePlus4,
    String languageCode)
  {
    // An empty cache or a null key gives null rather than an empty list.
    if (cacheSize <= 0 || postalCode == null)
    {
      return null;
    }
    int beginIndex = 0;
    int endIndex = cacheSize -1;
    int offset = (beginIndex+endIndex)/2;
    boolean findIt = false;
    int index = 0;
    ArrayList list = new ArrayList(10);//postal code array

    // test the first one
    int comparison = 
      postalCodeArray[beginIndex].postalCode.compareTo(postalCode);
    // If the first entry sorts above the key, no exact match exists. With a plus-4 part, though,
    // stored codes may be longer and only start with the key, for example key "12345" against
    // stored "123456789", so a prefix match still counts.
    if (comparison > 0)
    {
      if (postalCodePlus4 != null && postalCodePlus4.trim().length() > 0 &&
         postalCodeArray[beginIndex].postalCode.startsWith(postalCode))
      {
        offset = beginIndex;
        findIt = true;
      }
      else
      {
        return null; // no table row
      }
    }
    else if (comparison == 0)
    {
      offset = beginIndex;
      findIt = true;
    }
    
    // test the last one
    comparison =  postalCodeArray[endIndex].postalCode.compareTo(postalCode);
    // If the last entry sorts below the key, the key lies past every entry.
    if (comparison < 0)
    {
      return null; // no table row
    }
    else if (comparison == 0)
    {
      offset = endIndex;
      findIt = true;
    } 

    // binary search over the sorted postal codes
    while(!findIt && beginIndex < endIndex-1)
    {
      // Both ends were tested above, so the loop probes only while an index lies between them. For
      // example, with 5 entries it probes 2, then 3 if entry 2 is below the key, and it stops once
      // endIndex - beginIndex is 1. In the plus-4 case, a prefix match also ends the search.
      offset = (beginIndex+endIndex)/2;
      comparison = postalCodeArray[offset].postalCode.compareTo(postalCode);
      if (comparison == 0)
      {
        findIt = true;
        break;
      }
      else if (comparison < 0)
      {
        beginIndex = offset;
      }
      else
      {
        if (postalCodePlus4 != null && postalCodePlus4.trim().length() > 0 &&
            postalCodeArray[offset].postalCode.startsWith(postalCode))
        {
          findIt = true;
          break;
        }
        else
        {
          endIndex = offset;
        }
      }
    }

    if (!findIt)
    {
      return null;
    }
    
    // The entry found may sit anywhere in a run of equal or prefixed codes, such as one per
    // language or area. The code walks back to the start of the run here, then forward from
    // offset+1 below, so each entry is visited once.
    for (int i = offset ; i >= 0; i--)
    {
      if (postalCodeArray[i].postalCode.equals(postalCode))
      {
        addToResult(list, postalCodeArray[i]);
      }
      else if (postalCodePlus4 != null && postalCodePlus4.trim().length() > 0 &&
               postalCodeArray[i].postalCode.startsWith(postalCode))
      {
        addToResult(list, postalCodeArray[i]);
      }
      else
      {
        index = i+1;
        break;
      }
    }

    for (int i=offset+1; i<cacheSize; i++)
    {
      if (postalCodeArray[i].postalCode.equals(postalCode))
      {
        addToResult(list, postalCodeArray[i]);
      }
      else if (postalCodePlus4 != null && postalCodePlus4.trim().length() > 0 &&
               postalCodeArray[i].postalCode.startsWith(postalCode))
      {
        addToResult(list, postalCodeArray[i]);
      }
      else
      {
        break;
      }
    }

    // filter the postal code array with last four digits of zip+4
    ArrayList list2 = new ArrayList(1);
    // Keeps only the codes that end in the plus-4 digits. If none do, the unfiltered list is used
    // below.
    if (postalCodePlus4 != null && postalCodePlus4.trim().length() > 0)
    {
      for (int i =0; i<list.size(); i++)
      {
        PostalCode code = (PostalCode)list.get(i);
        if (code.postalCode.endsWith(postalCodePlus4)) 
        {
          addToResult(list2, code);
        }
      }
    }
    if (list2.size()>0) 
    {
      list = list2;
      list2 = new ArrayList(1);      
    }
    for (int i =0; i<list.size(); i++)
    {
      PostalCode code = (PostalCode)list.get(i);
      // A null languageCode accepts every entry.
      if (code.languageCode.equals(languageCode) || languageCode == null)
      {
        addToResult(list2, code);
      }
    }
    // if there is no language code matched, just return all records
    if ( list2.size() == 0)
    {
      for (int i =0; i<list.size(); i++)
      {
        addToResult(list2, (PostalCode)list.get(i));
      }
    }
    return list2;
  }

  public boolean isValid()
  {
    return isValid;
  }

  /**
   * Adds pc unless the list already holds an entry with the same municipality, settlement and
   * region ids, dca and language code. The first such entry wins, and insertion order is kept.
   */
  public static void addToResult(ArrayList list, PostalCode pc)
  {
    for (int i= 0; i< list.size(); i++)
    {
      PostalCode tPC = (PostalCode)list.get(i);
      if (tPC.municipalityId == pc.municipalityId && 
          tPC.settlementId == pc.settlementId  &&
          tPC.regionId == pc.regionId  &&
          tPC.dca == pc.dca && 
          tPC.languageCode.equals(pc.languageCode))
      {
        return;
      }
    }
    list.add(pc);
  }
}
