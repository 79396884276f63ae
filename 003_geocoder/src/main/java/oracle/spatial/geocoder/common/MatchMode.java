/*
 * Turns a match-mode string into flags that say which address parts a geocode must match. All
 * match flags start true. The RELAX_ levels clear them in a fixed cumulative order, while
 * RELAX_MASK= clears only the parts it names. Comparison is case-sensitive, and null or unknown
 * strings get the RELAX_POSTAL_CODE settings.
 */
package oracle.spatial.geocoder.common;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
* Parses the matchMode parameter passed to one of the geocoding interface methods
* and sets all match-mode related boolean variables accordingly.
*/
public class MatchMode
{
	/**
	 * Defaults equal EXACT mode; the constructor only clears match flags or sets the fuzzy and
	 * parse-only ones.
	 */
	public boolean matchBaseName				= true;
	public boolean matchStreetType				= true;
	public boolean matchStreetSuffixPrefix		= true;
	public boolean matchPoiName					= true;
	public boolean matchHouseNumber				= true;
	public boolean matchPostalCode 				= true;
	public boolean matchBuiltupArea 			= true;
	/**
	 * Unlike the other flags, true loosens matching; it is set by RELAX_BUILTUP_AREA_FUZZY or by a
	 * mask naming it.
	 */
	public boolean matchBuiltupAreaFuzzy 		= false;
	public boolean parseOnly                    = false;

	/**
	 * The raw argument, null included.
	 */
	public String matchModeStr 					= null;
	
	public MatchMode (String matchMode)
	{
		matchModeStr = matchMode;
		
		// Null gets the same flags as RELAX_POSTAL_CODE and as any unrecognised string.
		if (matchMode == null)
		{
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
			matchHouseNumber			= false;
			matchBaseName				= false;
			matchPostalCode 			= false;
		}
		else if (matchMode.equals("EXACT"))
		{
			;
		}
		else if (matchMode.equals("RELAX_STREET_TYPE"))
		{
			// Each RELAX_ level clears what the previous level cleared plus one more part, in the
			// order: street type with prefix/suffix, POI name, house number, base name, postal
			// code, built-up area.
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
		}
		else if (matchMode.equals("RELAX_POI_NAME"))
		{
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
		}
		else if (matchMode.equals("RELAX_HOUSE_NUMBER"))
		{
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
			matchHouseNumber			= false;
		}
		else if (matchMode.equals("RELAX_BASE_NAME"))
		{
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
			matchHouseNumber			= false;
			matchBaseName				= false;			
		}
		else if (matchMode.equals("RELAX_POSTAL_CODE"))
		{
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
			matchHouseNumber			= false;
			matchBaseName				= false;
			matchPostalCode 			= false;			
		}
		else if (matchMode.equals("RELAX_BUILTUP_AREA_FUZZY"))
		{
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
			matchHouseNumber			= false;
			matchBaseName				= false;
			matchPostalCode 			= false;			
			// Keeps built-up area matching on but allows it to be fuzzy.
			matchBuiltupAreaFuzzy 		= true;			
		}
		else if (matchMode.equals("RELAX_BUILTUP_AREA"))
		{
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
			matchHouseNumber			= false;
			matchBaseName				= false;
			matchPostalCode 			= false;			
			matchBuiltupArea 			= false;			
		}
		else if (matchMode.equals("RELAX_ALL"))
		{
			// Sets the same flags as RELAX_BUILTUP_AREA; fuzzy stays false.
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
			matchHouseNumber			= false;
			matchBaseName				= false;
			matchPostalCode 			= false;			
			matchBuiltupArea 			= false;			
		}
		else if (matchMode.equals("PARSE_ONLY"))
		{
			// Leaves every match flag true.
			parseOnly					= true; 
		}
		else if (matchMode.startsWith("RELAX_MASK="))
		{
			StringTokenizer stk;
			// 11 is the length of "RELAX_MASK="; tokens split on commas and are trimmed but not
			// upper-cased, so "RELAX_MASK=POI_NAME, house_number" clears only matchPoiName.
			stk = new StringTokenizer(matchMode.substring(11, matchMode.length()), ",");
			// Exact key lookups keep each name independent, so BUILTUP_AREA and BUILTUP_AREA_FUZZY
			// don't trigger each other; unknown names are ignored, and an empty mask leaves the
			// EXACT settings.
			Hashtable h = new Hashtable(10);
			
			while (stk.hasMoreTokens())
				h.put(stk.nextToken().trim(), "exist");
			
			if (h.get("STREET_TYPE") != null)
				matchStreetType = false;
			
			if (h.get("STREET_PREFIX_SUFFIX") != null)
				matchStreetSuffixPrefix = false;			

			if (h.get("POI_NAME") != null)
				matchPoiName = false;			

			if (h.get("BASE_NAME") != null)
				matchBaseName = false;			

			if (h.get("HOUSE_NUMBER") != null)
				matchHouseNumber = false;			

			if (h.get("POSTAL_CODE") != null)
				matchPostalCode = false;			

			if (h.get("BUILTUP_AREA_FUZZY") != null)
				matchBuiltupAreaFuzzy = true;			

			if (h.get("BUILTUP_AREA") != null)
				matchBuiltupArea = false;			
		}
		else
		{
			matchStreetType				= false; 
			matchStreetSuffixPrefix 	= false;
			matchPoiName 				= false;
			matchHouseNumber			= false;
			matchBaseName				= false;
			matchPostalCode 			= false;			
		}
	}
	
}
