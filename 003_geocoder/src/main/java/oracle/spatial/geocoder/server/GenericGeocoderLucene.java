/*
 * Geocodes a single address and, when a Lucene index is present, uses it to retry weak matches.
 * geocode normalizes the country (defaulting to "US"), logs the parsed fields according to the
 * debug level, picks a parser and country profile, and calls geocodeLoc. If the best match code is
 * above 4, it takes the city and region from the first Lucene suggestion's search key, writes them
 * into the address and geocodes again. It then flags each result's region with '?' when the region
 * is unknown or does not match, and adds time zones. The Lucene index is held in a static field,
 * so every instance uses the one passed to the most recent constructor.
 */
package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.geocoder_lucene.core.GeocoderLucene;
import oracle.spatial.geocoder.geocoder_lucene.core.GeocoderLuceneEntry;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

import org.apache.lucene.search.Query;

/**
 *  The GenericGeocoderLucene class is an extension of the GenericGeocoder 
 *  class, which uses Lucene for location suggestions.
 *
 */

public class GenericGeocoderLucene extends GenericGeocoder {

    private static Logger log = Logger.getLogger(
                                 "oracle.spatial.geocoder.server.GenericGeocoderLucene");

    private CountryProfileList countryProfiles = null;
    private static GeocoderLucene geocoderLucene=null;
    

    public GenericGeocoderLucene(GeocoderConfig cfg, AddressParserPool aParserPool, 
                                 CountryProfileList profiles, String dbUser, 
                                 GeocoderLucene geocoderLucene)
        throws GeocoderException
    {
        super(cfg, aParserPool, profiles, dbUser);
        this.countryProfiles = profiles;
        // The static field is overwritten here, which replaces the index for all existing
        // instances as well.
        GenericGeocoderLucene.geocoderLucene=geocoderLucene;
    }

    /**
     * Tries to match the input address with information from the DB.
     * @param rawAddress
     * @return A list of complete matches.
     */
    @Override
    public ArrayList geocode(GeocoderAddress rawAddress)
        throws LBSException
    {
        GeocoderException gcE = null;
        AddressParser parser = null;
        CountryProfile profile = null;
        ArrayList results = null;
        // nMultiMatch only limits how many results get a time zone below; the result list itself
        // is not cut to this size.
        int maxNum=rawAddress.nMultiMatch;//maximum number of results we will return.

        // An empty address returns an empty list before any parsing or lookup.
        if(rawAddress.isEmpty() == true){ // the address is empty
            return new ArrayList(0);
        }

        // The country is converted to a 2-letter code, and a null or blank result becomes "US".
        rawAddress.country = CountryNameTable.getCountryCode2(rawAddress.country);
        if(isNull(rawAddress.country)) rawAddress.country = "US";
        // For "CO" addresses, '#' characters are removed from the base name before geocoding.
        if("CO".equalsIgnoreCase(rawAddress.country))
          rawAddress.baseName = rawAddress.baseName.replace("#","");
        if (cfg.debug == 1)   
           log.info("**" + rawAddress.name + " ; " + rawAddress.street + " (" + rawAddress.intersectStreet + ") " +  
           rawAddress.builtUpArea + " ; " + rawAddress.postalCode + " ;  " +  rawAddress.country + "**");
        else if (cfg.debug == 2)   
           log.info("** \n ** Parsed Address: \nPLACENAME: " + rawAddress.name + "\nfullHN: "+ rawAddress.fullHouseNumber + 
                    "\nStreetType: " +  rawAddress.streetType + "\nBASENAME: " +  rawAddress.baseName + "\nStreet: " + rawAddress.street +
                    "\nBuiltUpAREA: " + rawAddress.builtUpArea +
                    "\nPostalCode: " + rawAddress.postalCode +
                    "\nRegion: " + rawAddress.order1 + "\n ******");
        else if (cfg.debug >= 3)  
           log.info("** \n ** Parsed Address: \nPLACENAME: " + rawAddress.name + "\nfullHN: " + rawAddress.fullHouseNumber + 
                    "\nHN: " + rawAddress.houseNumber +
                    "\nStreetType: " +  rawAddress.streetType + "\nBASENAME: " +  rawAddress.baseName + "\nStreet: " + rawAddress.street + 
                    "\nIntersectStreet: " + rawAddress.intersectStreet + 
                    "\nSecUnit: "+ rawAddress.secUnit + "\nBuiltUpAREA: " + rawAddress.builtUpArea + 
                    "\nPostalCode: " + rawAddress.postalCode + "\nPostalAddonCode: " + rawAddress.postalAddonCode +
                    "\nfullPostalCode: "+ rawAddress.fullPostalCode +
                    "\nSettlement: " + rawAddress.settlement + "\nMunicipality: " + 
                     rawAddress.municipality +
                     "\nRegion: " + rawAddress.order1 + "\nCountry: " + rawAddress.country + "\n ******");

        // 1 - PARSE THE ADDRESS

        profile = null;
        AddressFormat addrFmt = null;

                // The parser comes from the pool by country and database user. The address format
                // is taken only from a GenericAddressParser; for other parser types addrFmt stays
                // null, and region abbreviation is skipped later.
                parser = parserPool.getParser(rawAddress.country,dbUser);
                if(parser instanceof GenericAddressParser){
                    addrFmt = ((GenericAddressParser)parser).getAddressFormat();
                }
                if(parser == null){
                    gcE = new GeocoderException();
                    gcE.description = "GenericGeocoder.geocode(): cannot find AddressParser for " + rawAddress.country;
                    throw gcE;
                }

        // 2 - RETRIEVE THE PROFILE

        profile = countryProfiles.getCountryProfile(rawAddress.country);
        if(profile == null)
        {
            // throw an exception
            gcE = new GeocoderException();
            gcE.description = "GenericGeocoder.geocode(): No country";
            throw gcE;
        }

        // 3 - GEOCODE THE ADDRESS

        results = geocodeLoc(rawAddress,profile,parser,addrFmt);

        if (geocoderLucene != null){
           // clz ends up as the smallest match code among the results. It stays -1 when there are
           // no results, so an empty list never triggers the Lucene retry; codes 10 and 3 give 3,
           // which also means no retry.
           int clz = -1;
           
           if(results != null && results.size() > 0 ) {
               for(int i=0; i< results.size(); i++) {
                 GeocoderAddress res = (GeocoderAddress)results.get(i);
                 if( clz== -1 || res.getMatchCode() < clz)
                   clz = res.getMatchCode();
               }
           }
           
           if(clz > 4) {
               // weak best match: retry with the city and region of the first Lucene suggestion
            GeocoderLuceneEntry[] entries = getLuceneSuggestions(rawAddress,profile);
            if(entries != null && entries.length > 0) {
              //Get the search key
              String key = entries[0].getSearchKey();
              // The key is scanned for city="..." and region="..."; 6 and 8 are the lengths of
              // those two markers, so the substring starts just after the opening quote and ends
              // at the next quote, e.g. city="Boston" gives Boston.
              int s = key.indexOf("city=\"");
              int r = key.indexOf("region=\"");
              
              if(s != -1) {
                s = s + 6;
                int e = key.indexOf("\"",s);
                rawAddress.setBuiltUpArea(key.substring(s,e));
              }
              
              if(r != -1) {
                r = r+8;
                int e = key.indexOf("\"",r);
                rawAddress.setOrder1(key.substring(r,e));
              }
              
              //Send it to geocodeLoc
               results = geocodeLoc(rawAddress,profile,parser,addrFmt);
           }
          
           }
               
          }
        
         if (results != null) {
            for (int i=0; i<results.size(); i++) {
                GeocoderAddress res = (GeocoderAddress)results.get(i);
                String region = res.getRegion();
                //loop through the results, get the region information, and compare it with the input address:
                if(isNull(region) || region.trim().length()<=0){
                    //no region information in the suggestion: mark region "?" when the input region is unknown or given
                    if(rawAddress.order1Unknown || (!isNull(rawAddress.order1) && rawAddress.order1.trim().length()>0)){
                        // errorMessage is copied into a new buffer, position 13 is set to '?', and
                        // the copy is assigned back to the result.
                        StringBuffer position_error_message = new StringBuffer(res.errorMessage);
                        position_error_message.setCharAt(13,'?');
                        res.errorMessage = new StringBuffer(position_error_message);
                    }
                }
                //suggestion has region info, then check if region info matches input
                else{
                    // The full region name is swapped for its abbreviation when the address format
                    // has one. The check below then accepts input that matches either form, e.g.
                    // input "CA" against "California" with abbreviation "CA" leaves the result
                    // unflagged.
                    String regionAbbr=(addrFmt==null)?null:addrFmt.getRegionAbbr(region);
                    //first change it to abbreviation
                    if(regionAbbr!=null)res.setRegion(regionAbbr);
                    //mark region "?" when the input region is unknown or differs from the suggestion value
                    if(rawAddress.order1Unknown || (!isNull(rawAddress.order1) && !rawAddress.order1.equals(region) && !rawAddress.order1.equals(regionAbbr))){
                        StringBuffer position_error_message = new StringBuffer(res.errorMessage);
                        position_error_message.setCharAt(13,'?');
                        res.errorMessage = new StringBuffer(position_error_message);
                    }
                }
            }
        }

         // 4. Add time zone information
        
        if (results != null && rawAddress.timeZoneIsRequired() && profile.timeZoneAllowed())
        {
             // Only the first maxNum results get a time zone, and only those that have
             // coordinates.
             TimeZone myTimeZone  = new TimeZone (profile);

             for (int resAddr=0; (resAddr < maxNum) && (resAddr < results.size()); resAddr++)
             {
                 GeocoderAddress loc = (GeocoderAddress)results.get (resAddr);
                 //only when the suggestion returns coordinate, will we try to set its time zone
                 if(loc.coordinates!=null)
                 myTimeZone.setTimeZone (loc); 
             }
         } // end if

      return results;
    }
    
    
    /**
     * The search key joins region, order2, order8, built-up area and sub-area in that order, each
     * followed by a space, and skips null parts; for example, region "CA" plus built-up area
     * "Sacramento" gives "CA Sacramento ".
     */
    private GeocoderLuceneEntry[] getLuceneSuggestions(GeocoderAddress rawAddress,CountryProfile profile) 
    {
      String searchKey = "";
      String countryCode = profile.getCountryCode2();
      String postalCode = rawAddress.getPostalCode();
      GeocoderLuceneEntry[] entries = null;
      
      
      if(geocoderLucene == null )
        return null;
      //build the search key
      String region = rawAddress.getOrder1() == null ? "" : rawAddress.getOrder1()+" " ;
      searchKey = searchKey + region;
      String city = rawAddress.getOrder2() == null ? "" : rawAddress.getOrder2() + " " ;
      searchKey = searchKey + city;
      String country = rawAddress.getOrder8() == null ? "" : rawAddress.getOrder8() + " " ;
      searchKey = searchKey + country;
      String settlement = rawAddress.getBuiltUpArea() == null ? "" : rawAddress.getBuiltUpArea() + " " ;
      searchKey = searchKey + settlement;
      String municipality = rawAddress.getSubArea() == null ? "" : rawAddress.getSubArea() + " " ;
      searchKey = searchKey + municipality;
      
    try {
        List<Pair<String,String>> properties = new ArrayList<>();
        
        // The country code and postal code become category filter properties; an empty profile
        // code is skipped.
        if(countryCode != null && countryCode.length() > 0)
          properties.add(new Pair<>("countryCode",countryCode));

        if(postalCode != null && postalCode.length() > 0)
          properties.add(new Pair<>("postalCode",postalCode));
        
        
        //if no country code and postal code, search based on searchKey
        if(properties.size() > 0) { 
             // With filters and an empty key, the search is category-only, limited to 5 entries.
             // With filters and a key, the key search is restricted by the filter, and with no
             // filters it is a plain key search.
             if(searchKey.length() == 0) { 
              entries = geocoderLucene.searchByCategory("default", 5, properties);                  
             } else {
              Query q = geocoderLucene.getCategoryFilter("default", properties);
              entries= geocoderLucene.searchQuery(searchKey, "default", "default",5,q);
             }
         } else 
             entries = geocoderLucene.searchQuery(searchKey);
             
      
          
    } catch (IOException e) {
      // An IOException is logged and null is returned, which the caller treats as no suggestions.
      log.error(e);
    }
      return entries;
    }
    
    
    /**
     * A string that is only whitespace counts as null here.
     */
    private boolean isNull(String str){
        if(str==null || str.trim().length()==0)return true;
        return false;
    }




} // end of class GenericGeocoderLucene
