/*
 * Loads into memory the administrative areas of one country up to the profile's cached admin
 * level, and answers lookups by id and by name. The constructor counts the matching rows, then
 * loadAdminArea sizes an array by that count and fills it from a query sorted by area name.
 * loadAdminArea also indexes each area in a hash keyed by dca, area id and language, which
 * getAreaById and getParentArea use. getAreaByName binary-searches the sorted array. When the
 * count is zero or loading fails, lookups return null.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

public class AdminAreaCache 
{
	private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.AdminAreaCache");

	/**
	 * Row count from the count query; loadAdminArea resets it to 0 on a SQL error, which makes
	 * getAreaByName return null.
	 */
	int areaNumber = 0;
	boolean isValid = true;
	
	/**
	 * Kept in the query's area_name order, which the binary search in getAreaByName relies on.
	 */
	AdminArea[] areaArray = null;
	Hashtable areaIdHash = null;
	
	CountryProfile countryProfile = null;
	
	public AdminAreaCache( Connection conn, CountryProfile cp )
	{
		PreparedStatement pst = null;
		ResultSet rst = null;
		countryProfile = cp;

		String sql;
		String areaTable = null;
		
		try {
			areaTable = Util.checkSQLName(cp.getAreaTableName().toUpperCase(), 32);
		}catch(Exception e){log.error(e);}
		// Uses the same filter as the load query, so the array sized from this count matches the
		// rows loaded.
		sql = "select count(1) from "+areaTable+" WHERE country_code_2= :1 AND admin_level<= :2";
		
		try {
			pst = conn.prepareStatement( sql);
			pst.setString( 1, cp.getCountryCode2());
			pst.setInt( 2, cp.getCachedAdminAreaLevel() );

			rst = pst.executeQuery( );
			if( rst.next() )
			{
				areaNumber = rst.getInt( 1);
			}
		}catch(SQLException e) {
			log.error(e);
			log.error(sql);
		}finally {
			if( rst != null) 
			{
				try 
				{ 
					rst.close(); 
					rst = null; 
				} catch (Exception ex) { log.error(ex); }
			}
			if( pst != null) 
			{
				try 
				{ 
					pst.close(); 
					pst = null; 
				} catch (Exception ex) { log.error(ex); }

			}
		}
		
		loadAdminArea( conn );
	}
	
	void loadAdminArea( Connection conn )
	{
		if( areaNumber <= 0)
			return;
		
		areaArray = new AdminArea[areaNumber];
		areaIdHash = new Hashtable( areaNumber );
		
		PreparedStatement pst = null;
		ResultSet rst = null;

		String sql;
		String areaTable = null;
		String areaNameField2 = null;
		try {
			areaNameField2 = Util.checkSQLName(countryProfile.getPartitionKeyColumnName().toUpperCase(), 32);
			areaTable = Util.checkSQLName(countryProfile.getAreaTableName().toUpperCase(), 32);
		}catch(Exception e){
			log.error(e);
			areaNameField2 = null;
			areaTable = null;
		}
		// Column 17 is the profile's partition key column and is read as the dca; column 18 is
		// REAL_NAME.
		sql = "select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID," +
			"LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID," +
			"POSTAL_CODE,COUNTRY_CODE_2,"+areaNameField2+",REAL_NAME FROM "+areaTable+
			" WHERE country_code_2= :1 AND admin_level<= :2 ORDER BY area_name";
		try {
			pst = conn.prepareStatement( sql);
			pst.setString( 1, countryProfile.getCountryCode2());
			pst.setInt( 2, countryProfile.getCachedAdminAreaLevel() );
			
			rst = pst.executeQuery( );
			int count = 0;
			while(  rst.next() )
			{
				AdminArea aa = new AdminArea( rst.getLong( 1), rst.getString( 2), rst.getString( 18), rst.getString(3), rst.getInt( 4),
					rst.getLong(14), rst.getString(15), rst.getString(16), rst.getInt(17) );
				aa.setCenter( rst.getDouble( 12), rst.getDouble( 13) );
				aa.setParentAreaIds( rst.getLong(5), rst.getLong(6), rst.getLong(7), rst.getLong(8), 
						rst.getLong(9), rst.getLong(10), rst.getLong(11)  );
				areaArray[count] = aa;
				// Example key: dca 3, area id 1001, language ENG gives "3:1001:ENG"; getAreaById
				// rebuilds the same string to find it.
				areaIdHash.put( aa.getDca() + ":"+aa.getAreaId()+":"+ aa.getLangCode(), aa ); 
				count++;
			}
		
		}catch(SQLException e) {
			log.error(e);
			log.error(sql);
			areaNumber = 0;		// cannot find the data 
		}finally {
			if( rst != null) 
			{
				try 
				{ 
					rst.close(); 
					rst = null; 
				} catch (Exception ex) { log.error(ex); }
			}
			if( pst != null) 
			{
				try 
				{ 
					pst.close(); 
					pst = null; 
				} catch (Exception ex) { log.error(ex); }

			}
		}
	}

	public AdminArea getAreaById( int dca, long areaId, String lang)
	{
		if( areaIdHash != null)
			return (AdminArea) areaIdHash.get( dca + ":" + areaId + ":" + lang );
		else
			return null;
	}
	
	/**
	 * Looks up the ancestor at level in the same dca and language. If it is absent and the area's
	 * language is not the country's primary one, the lookup is retried with the primary language.
	 */
	public AdminArea getParentArea( AdminArea aa, int level)
	{
		long areaId = aa.getParentAreaId(level);
		AdminArea subAA = getAreaById( aa.getDca(), areaId, aa.getLangCode());
		if( subAA == null && !aa.getLangCode().equals(countryProfile.getPrimaryLangCode( ) ) )
		{
			// try geocoding using primary lang as well
			subAA = getAreaById( aa.getDca(), areaId, countryProfile.getPrimaryLangCode() );
		}
		return subAA;
	}
	
	public AdminArea[] getAreaByName( String areaName )
	{
		return getAreaByName( areaName, -1 );
	}
	
	public AdminArea[] getAreaByName( String areaName, int adminLevel )
	{
		if( areaNumber <= 0 || areaName == null || areaArray == null)
			return null;
		
		int low = 0, high = areaNumber-1, mid = (low+high)/2;
		boolean found = false;
		
		// Checking both ends first lets a name outside the array's range exit early. The loop
		// below can then assume the first name sorts below areaName and the last above it.
		if( areaArray[low].getName().compareTo( areaName ) > 0 ) // not there at all
			return null;
		else if( areaArray[low].getName().compareTo( areaName ) == 0 ) 
		{
			found = true;
			mid = low;
		}
		
		if( areaArray[high].getName().compareTo( areaName ) < 0 ) // not there at all
			return null;
		else if( areaArray[high].getName().compareTo( areaName ) == 0 ) 
		{
			found = true;
			mid = high;
		}
		
		// binary search on the name-sorted array
		while( !found && (low < high - 1) )
		{
			// Stops once low and high are adjacent; with both ends excluded, no match lies between
			// them then.
			mid = (low+high)/2;
			int comp = areaArray[mid].getName().compareTo( areaName );
			
			if( comp == 0 )
			{
				found = true;
				break;
			}
			else
			{
				if( comp > 0 )
					high = mid;
				else
					low = mid;
			}
		}
		if( !found )
			return null;
		
		// Counts entries in the run of equal names that pass the level filter; adminLevel 0 or
		// below accepts every level.
		int realCount;
		if( adminLevel <= 0)
			realCount = 1;
		else
			realCount = (areaArray[mid].getAdminLevel() == adminLevel ) ? 1 : 0 ;
		
		int low2, high2;
		// Scans left, then right, from mid. low2 ends at the run's first index and high2 one past
		// its last.
		for( low2 = mid - 1; low2 >= 0; low2-- )
		{
			if( areaArray[low2].getName().equals(areaName) )
			{
				if( adminLevel <= 0)
					realCount++;
				else if( areaArray[low2].getAdminLevel() == adminLevel )
					realCount++;
			}
			else
			{
				low2++;
				break;
			}
		}
		for( high2 = mid +1; high2 < areaNumber; high2++ )
		{
			if( areaArray[high2].getName().equals(areaName) )
			{
				if( adminLevel <= 0)
					realCount++;
				else if( areaArray[high2].getAdminLevel() == adminLevel )
					realCount++;
			}
			else
			{
				break;
			}
		}
		// If the run reaches index 0, the left loop ends at -1, so it is clamped back.
		if( low2 < 0)
			low2 = 0;
		// Example: names [A, B, B, B, C], searching B with no level: mid 2, low2 1, high2 4, so
		// three areas return. If no entry has the requested level, the result is an empty array,
		// not null.
		AdminArea[] resultArray = new AdminArea[realCount];
		
		if( adminLevel <= 0)
		{
			for( int i = 0; i < high2-low2; i++ )
				resultArray[i] = areaArray[low2+i];
		}
		else
		{
			int rc = 0;
			for( int i = 0; i < high2-low2; i++ )
			{
				if( areaArray[low2+i].getAdminLevel() == adminLevel )
				{	
					resultArray[rc] = areaArray[low2+i];
					rc++;
				}
			}
		}
		return resultArray;
	}

	/**
	 * Nothing in this class sets the flag to false.
	 */
	public boolean isValid( )
	{
		return isValid;
	}
	
}
