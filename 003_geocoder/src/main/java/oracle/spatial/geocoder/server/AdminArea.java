/*
 * Holds one administrative area: its id, names, language, admin level, ancestor area ids for
 * levels 1 to 7, a center point, a road segment, postal code, country and dca value. Callers fill
 * an instance with the long constructor, then setCenter and setParentAreaIds. toAddress turns the
 * area into a GeocoderAddress centered on it, and copyFromArea overwrites one instance with
 * another's values.
 */
package oracle.spatial.geocoder.server;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;

public class AdminArea 
{
	/**
	 * Stays -1 when the no-argument constructor is used and nothing is copied in.
	 */
	long areaId = -1;
	String areaName;
	String realName = null;
	String languageCode;
	String transliterationType = null;

	int adminLevel;
	
	/**
	 * Ancestor ids by level; zero until setParentAreaIds runs, read back through getParentAreaId.
	 */
	long level1AreaId, level2AreaId, level3AreaId, level4AreaId, level5AreaId, level6AreaId, level7AreaId;
	double centerLongitude, centerLatitude;
	long roadSegmentId;
	String postalCode;
	String countryCode2;
	int dca = -1;
	boolean isPostalCodeArea = false;
	
	int areaNameTextScore = 0;
	
	public AdminArea( )
	{
		super();
	}
	
	public AdminArea( long areaId, String areaName, String realName, String languageCode, int adminLevel, 
		long roadSegmentId, String postalCode, String countryCode2, int dca) 
	{
		// Delegates with a null transliteration type.
		this(areaId, areaName, realName, languageCode, null, adminLevel, roadSegmentId, postalCode, countryCode2, dca);
	}

	public AdminArea( long areaId, String areaName, String realName, String languageCode, String transType, int adminLevel, 
			long roadSegmentId, String postalCode, String countryCode2, int dca) 
	{
		super();
		this.areaId = areaId;
		this.areaName = areaName;
		this.realName = realName;
		this.languageCode = languageCode;
		this.transliterationType = transType;
		this.adminLevel = adminLevel;
		this.roadSegmentId = roadSegmentId;
		this.postalCode = postalCode;
		this.countryCode2 = countryCode2;
		this.dca = dca;
	}

	public void setParentAreaIds(long level1AreaId, long level2AreaId, long level3AreaId, long level4AreaId, 
			long level5AreaId, long level6AreaId, long level7AreaId ) 
	{
		this.level1AreaId = level1AreaId;
		this.level2AreaId = level2AreaId;
		this.level3AreaId = level3AreaId;
		this.level4AreaId = level4AreaId;
		this.level5AreaId = level5AreaId;
		this.level6AreaId = level6AreaId;
		this.level7AreaId = level7AreaId;
	}

	public void setCenter( double longitude, double latitude)
	{
		this.centerLongitude = longitude;
		this.centerLatitude = latitude;
	}

	public long getAreaId( ) { return areaId; }

	public int getDca( ) { return dca; }
	
	public String getCountryCode2( ) { return countryCode2; }
	public String getLangCode( ) { return languageCode; }

	public String getTranslitType( ) { return transliterationType; }

	
	public String getName( ) { return areaName; }

	/**
	 * Falls back to the area name when no real name was loaded.
	 */
	public String getRealName( ) { return (realName == null ? areaName : realName); }

	public int getAdminLevel( ) {return adminLevel;}
	
	/**
	 * Maps levels 1 to 7 onto the matching ancestor field; any other level, such as 0 or 8, yields
	 * 0 rather than throwing.
	 */
	public long getParentAreaId( int level )
	{
		switch( level )
		{
			case 1:
				return level1AreaId;
			case 2: 
				return level2AreaId;
			case 3: 
				return level3AreaId;
			case 4: 
				return level4AreaId;
			case 5: 
				return level5AreaId;
			case 6: 
				return level6AreaId;
			case 7:
				return level7AreaId;
			default:
				return 0;
		}
	}
	
	/**
	 * Copies field by field, so strings are shared with area, not duplicated; a null area throws
	 * NullPointerException.
	 */
	public void copyFromArea( AdminArea area ) 
	{
		this.areaId = area.areaId;
		this.areaName = area.areaName;
		this.realName = area.realName;
		this.languageCode = area.languageCode;
		this.transliterationType = area.transliterationType;
		this.adminLevel = area.adminLevel;
		this.level1AreaId = area.level1AreaId;
		this.level2AreaId = area.level2AreaId;
		this.level3AreaId = area.level3AreaId;
		this.level4AreaId = area.level4AreaId;
		this.level5AreaId = area.level5AreaId;
		this.level6AreaId = area.level6AreaId;
		this.level7AreaId = area.level7AreaId;
		this.centerLongitude = area.centerLongitude;
		this.centerLatitude = area.centerLatitude;
		this.roadSegmentId = area.roadSegmentId;
		this.postalCode = area.postalCode;
		this.countryCode2 = area.countryCode2;
		this.dca = area.dca;
		this.areaNameTextScore = area.areaNameTextScore;
	}
	
	public boolean isRegion() { return false;}

	public boolean isMunicipality( ) { return false; }

	public boolean isSettlement( ) { return false; }
	
	/**
	 * Only id and matchMode come from inGC; the rest comes from this area, with the center as
	 * coordinates [longitude, latitude] and side fixed at 'L'.
	 */
	public GeocoderAddress toAddress( CountryProfile cp, GeocoderAddress inGC )
	{
		GeocoderAddress outGC = new GeocoderAddress();

		outGC.id = inGC.id;
		outGC.order1 = getRealName();
		outGC.postalCode = this.postalCode;
		outGC.coordinates = new double[2]; 
		outGC.coordinates[0]=this.centerLongitude;
		outGC.coordinates[1]=this.centerLatitude;
		outGC.edgeId = this.roadSegmentId;
		outGC.country = this.countryCode2 ; 
		outGC.matchMode = inGC.matchMode;
		outGC.dca = this.dca;
		outGC.side = 'L';
		
		StringBuffer sb = new StringBuffer( "???????????281C??");			// initial error code
		sb.setCharAt( 10, 'B');							// Admin Level geocoding

		// Position 15 becomes 'P' when Road.stringsAreEqual reports the input postal code equal to
		// "" or null, or this area's code equal to the input's postal or full postal code.
		if( Road.stringsAreEqual(inGC.postalCode, "") || Road.stringsAreEqual(this.postalCode, inGC.postalCode ) ||
			Road.stringsAreEqual(inGC.postalCode, null ) ||
			Road.stringsAreEqual(this.postalCode, inGC.fullPostalCode))
			sb.setCharAt( 15, 'P');				// postal code matches
		
		outGC.errorMessage = sb;
		// Derived from the finished buffer, so it must follow the postal check above.
		outGC.matchCode = Road.getMatchCode( outGC.errorMessage);
		outGC.srid = cp.getSridInt();
		return outGC;
	}
	
	public ArrayList resolve( )
	{
		return null;
	}
	
}
