/*
 * Turns a structured GeocoderAddress into a list of matched GeocoderAddress results for one
 * country. geocode normalizes the country code, takes a parser from the pool and a CountryProfile,
 * and hands off to geocodeLoc. geocodeLoc resolves the postal code, the region and the city names
 * into a list of candidate areas, then matches an intersection, a POI name or a street inside
 * those areas, falling back to city, region or postal-code addresses. Road areas are filled either
 * from the candidate lists or by querying the profile's area table over connections from the
 * shared GeocoderConfig. The input address is changed in place along the way, so later steps see
 * the values that earlier steps rewrote.
 */
package oracle.spatial.geocoder.server;

import static oracle.spatial.geocoder.server.Road.stringsAreEqual;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingException;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * Keeps only the references given to the constructor; everything about a single request lives in
 * the GeocoderAddress passed to geocode, and several steps write back into that object (country,
 * order1, street, baseName and flags such as order1Unknown and foundSubArea).
 */
public class GenericGeocoder implements Geocoder
{
    /** name of the class used to set the log level */
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GenericGeocoder");

    /**
     * Looked up by two-letter country code in geocode; if it holds no profile for the code,
     * geocode throws instead of matching.
     */
    private CountryProfileList countryProfiles = null;
    /**
     * Public and shared with the road, POI and intersection resolvers, which receive it in their
     * resolve calls; its debug level also picks how much of the parsed address geocode logs.
     */
    public GeocoderConfig cfg = null;
    /**
     * Supplies the AddressParser per country and dbUser; only a GenericAddressParser from it also
     * yields the AddressFormat used for region abbreviations.
     */
    AddressParserPool parserPool = null;
    /**
     * Used only as the second key for parserPool.getParser, so each database user can get its own
     * parser.
     */
    String dbUser = null;

    /**
     * Stores the three collaborators and the user name as given and checks none of them; a null
     * pool or profile list only shows up later, when geocode dereferences it.
     */
    public GenericGeocoder(GeocoderConfig config, AddressParserPool parserPool,
                CountryProfileList countryProfiles, String dbUser) throws GeocoderException
    {
        this.parserPool = parserPool;
        this.cfg             = config;
     	this.countryProfiles = countryProfiles;
                this.dbUser = dbUser;
    }

    public GeocoderConfig getConfig()
    {
        return cfg;
    }

    /**
     * Delegates to the config, so callers get a connection from the same source that setRoadArea
     * and getOfficialAreaId use.
     */
    public Connection getConnection() throws SQLException, NamingException
    {
        return cfg.getConnection();
    }

    /**
     * Calls closeAll on the config's connection manager, which is reached through the same
     * GeocoderConfig any other holder of that config uses.
     */
    public void closeConnection()
    {
        cfg.connManager.closeAll();
    }


    /**
     * Geocodes each address of the list.
     * @return ArrayList of ArrayList of GeocoderAdress objects
     */
    public ArrayList batchGeocode(ArrayList addrList) throws LBSException
    {
        // A null list yields an empty result instead of an exception, while a null element would
        // reach geocode and fail there.
        if (addrList == null)
            return new ArrayList();

        ArrayList result = null;
        // One entry is added per input address in input order, so result.get(i) always belongs to
        // addrList.get(i), even when nothing was found for it.
        ArrayList catchall = new ArrayList(addrList.size());
        ArrayList resultVector = null;

        for (int i=0; i < addrList.size(); i++)
        {
            // Each element must be a GeocoderAddress; any other type fails the cast with a
            // ClassCastException and aborts the whole batch.
            GeocoderAddress geoAddr = (GeocoderAddress)addrList.get(i);
            resultVector = geocode(geoAddr);
            // A null from geocode is turned into an empty list so the not-found placeholder below
            // can still be added.
            if (resultVector == null) resultVector = new ArrayList(1);

            if (resultVector.size() == 0)
            {
                // At least return 100 if an address cannot be found
                GeocoderAddress addr = new GeocoderAddress();
                // The placeholder carries only the caller's id and match code 100; every other
                // field keeps its default, which is how callers tell an unmatched address apart.
                addr.id = geoAddr.id;
                addr.matchCode = 100;
                resultVector.add(addr);
            }

            catchall.add(resultVector);
        }
        result = catchall;
        return result;
    }


    /**
     * @return ArrayList of GeocoderAddress objects
     */
    public ArrayList geocode(GeocoderAddress geoAddr) throws LBSException
    {
                // Number of results that get a time zone
                int multiMat = geoAddr.nMultiMatch;
                // Stays null until geocodeLoc returns; the region and time-zone passes below both
                // skip a null list.
                ArrayList matchedAddresses = null;
                // An address with no content returns an empty list before the country is touched,
                // so batchGeocode turns it into a match-code-100 placeholder.
                if (geoAddr.isEmpty())
                {
                    matchedAddresses = new ArrayList(0);
                    return matchedAddresses;
                }

                // Maps whatever country form the caller gave to the two-letter code that the
                // parser pool and the profile list are keyed by.
                geoAddr.country = CountryNameTable.getCountryCode2(geoAddr.country);

                // A blank country code falls back to US, so an address without a country is parsed
                // and matched as a US address.
                if(isNull(geoAddr.country))
         	{
                  geoAddr.country = "US";
         	}

		// Only the base name is cleaned; street and the other fields keep any '#' they contain.
		if ("CO".equalsIgnoreCase(geoAddr.country) && geoAddr.baseName != null)
		{
			// For "CO" every '#' is removed from the base name before parsing results are used.
			// A null baseName is left as it is.
			geoAddr.baseName = geoAddr.baseName.replace("#", "");
		}

                // Debug level 1 logs one summary line, 2 logs the main parsed fields, 3 or more
                // adds house number, secondary unit, postal add-on, settlement, municipality and
                // country; 0 or below logs nothing.
                if (cfg.debug == 1)
                    log.info("**"+geoAddr.name+" ; "+ geoAddr.street+" ("+geoAddr.intersectStreet+") "
                            + geoAddr.builtUpArea + " ; "
                            +geoAddr.postalCode + " ;  " + geoAddr.country+ "**");
                else if (cfg.debug == 2)
                {
                    log.info("** \n ** Parsed Address: \n"
                            +"PLACENAME: " +geoAddr.name +
                            "\nfullHN: "+geoAddr.fullHouseNumber +
                            "\nStreetType: "+geoAddr.streetType +
                            "\nBASENAME: "+geoAddr.baseName +
                            "\nStreet: "+geoAddr.street +
                            "\nBuiltUpAREA: "+ geoAddr.builtUpArea +
                            "\nPostalCode: "+geoAddr.postalCode+
                            "\nRegion: "+ geoAddr.order1 +
                            "\n ******");
                }
                else if (cfg.debug >= 3)
                {
                    log.info("** \n ** Parsed Address: \n"
                            +"PLACENAME: " +geoAddr.name +
                            "\nfullHN: "+geoAddr.fullHouseNumber +
                            "\nHN: "+geoAddr.houseNumber +
                            "\nStreetType: "+geoAddr.streetType +
                            "\nBASENAME: "+geoAddr.baseName +
                            "\nStreet: "+geoAddr.street +
                            "\nIntersectStreet: "+geoAddr.intersectStreet +
                            "\nSecUnit: "+geoAddr.secUnit +
                            "\nBuiltUpAREA: "+ geoAddr.builtUpArea +
                            "\nPostalCode: "+geoAddr.postalCode+
                            "\nPostalAddonCode: "+geoAddr.postalAddonCode+
                            "\nfullPostalCode: "+geoAddr.fullPostalCode+
                            "\nSettlement: "+geoAddr.settlement+
                            "\nMunicipality: "+ geoAddr.municipality+
                            "\nRegion: "+ geoAddr.order1 +
                            "\nCountry: "+geoAddr.country+
                            "\n ******");
                }

                AddressParser addrParser = null;
                AddressFormat addrFmt= null;

                // Fetched before the null check; instanceof is false for null, so addrFmt simply
                // stays null and the check below still throws for a missing parser.
                addrParser = parserPool.getParser(geoAddr.country, dbUser);
                // Only a GenericAddressParser exposes an AddressFormat; for any other parser
                // addrFmt remains null and is passed on to geocodeLoc as null.
                if (addrParser instanceof GenericAddressParser)
                {
                    addrFmt = ((GenericAddressParser)addrParser).getAddressFormat();
                }

                if (addrParser == null )
                {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "GenericGeocoder.geocode(): cannot find AddressParser for "+ geoAddr.country;
                    throw ge;
                }

                // The profile decides region and municipality rules, table names and the primary
                // language for the whole call, and is passed to every matching step.
                CountryProfile cp = this.countryProfiles.getCountryProfile(geoAddr.country);

                if (cp == null) {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "GenericGeocoder.geocode(): No country";
                    throw ge;
                }

                // All matching happens here; the rest of geocode only post-processes the returned
                // list.
                matchedAddresses = geocodeLoc(geoAddr, cp, addrParser, addrFmt);

                // Standardize the region and set the error bit if the region does not match.
                if (matchedAddresses != null)
                {
                     // Each result gets its region replaced by the format's abbreviation when one
                     // exists; the input order1 counts as matching if it equals either the
                     // returned name or that abbreviation, otherwise position 13 of the error
                     // message is marked.
                     for (int i = 0; i < matchedAddresses.size(); i++)
                     {
                         GeocoderAddress matchAddress = (GeocoderAddress) matchedAddresses.get(i);

                         // An empty or blank region on the result takes the else branch below,
                         // where any region given in the input is enough to mark the mismatch.
                         String ret = matchAddress.getRegion();
                         if (!isNull(ret) && ret.trim().length() >0)
                         {
                             String abbr = addrFmt.getRegionAbbr(ret);
                             if (abbr != null) matchAddress.setRegion(abbr);

                             // check the error vector
                             if (geoAddr.order1Unknown ||
                                    (!isNull(geoAddr.order1) &&
                                          !geoAddr.order1.equals(ret) &&
                                                !geoAddr.order1.equals(abbr) ) )
                             {
                                 // The error message is copied, position 13 is set to '?', and the
                                 // copy is assigned back; the buffer must hold at least 14
                                 // characters or setCharAt throws StringIndexOutOfBoundsException.
                                 StringBuffer resultError = new StringBuffer(matchAddress.errorMessage);
                                 resultError.setCharAt(13, '?');
                                 matchAddress.errorMessage = new StringBuffer(resultError);
                             }
                         }
                          // If a region is given in the input, like OREGON,
                          // but the result has no region.
                          // Set the error message
                         else if (geoAddr.order1Unknown || (!isNull(geoAddr.order1) && geoAddr.order1.trim().length() > 0))
                         {
                             StringBuffer resultError = new StringBuffer(matchAddress.errorMessage);
                             resultError.setCharAt(13, '?');
                             matchAddress.errorMessage = new StringBuffer(resultError);
                          }
                    }
                }

                // Time zones are added only when the request asks for them and the profile allows
                // it, and only to the first multiMat results; with multiMat 2 and five matches,
                // indexes 0 and 1 are checked and the rest are left without a time zone.
                if (matchedAddresses != null && geoAddr.timeZoneIsRequired() && cp.timeZoneAllowed())
                {
                    // One TimeZone built from the profile serves every result of this call.
                    TimeZone tz = new TimeZone(cp);
                    for (int i = 0; i < multiMat && i < matchedAddresses.size(); i++)
                    {
                        GeocoderAddress address = (GeocoderAddress) matchedAddresses.get(i);
                        // Results without coordinates are skipped, so they keep no time zone even
                        // within the first multiMat entries.
                        if (address.coordinates != null)
			    tz.setTimeZone(address);
                    }
                }

                return matchedAddresses;
    }

    /**
     * Order of work: postal code, unknown region, candidate cities from postal code and names,
     * then intersection, POI or street matching, and last a fallback to whole areas. It returns an
     * empty list when too little is known, and changes geoAddr while it runs.
     */
    public ArrayList geocodeLoc(GeocoderAddress geoAddr, CountryProfile cp, AddressParser addrParser, AddressFormat addrFmt)
                                            throws LBSException
    {

                // This must be initialized to null, since it is checked at the end.
                ArrayList matchedAddresses = null;
                // netVector holds resolved regions, postalCode holds PostalCode objects for the
                // input code, city is the one postal-code area matching the given city name, and
                // resolvedCities holds areas found by name.
                ArrayList netVector=null, postalCode = null;
                AdminArea city = null;
                ArrayList resolvedCities = null;
                // The format is stored on the address so later steps that only receive geoAddr can
                // reach it.
                geoAddr.addressFormat = addrFmt;

                // Do not process any address without any information.
                 if (isNull(geoAddr.builtUpArea) && isNull(geoAddr.order1)
                        && isNull(geoAddr.subArea)  && isNull(geoAddr.name)
                        && isNull(geoAddr.postalCode) )
                        return new ArrayList();

                boolean zipcodeFound=false;

                ArrayList clist = null;
                // The settlement is filled in before resolveZipcode runs, because resolveZipcode
                // narrows the postal-code lookup by it when it is not blank.
                if (!isNull(geoAddr.postalCode))
                {
                    // Fill in the settlement if it is not given
                    if (geoAddr.settlement ==  null)
                        geoAddr.settlement = geoAddr.getSettlement();
                    // do zipcode first
                    postalCode = resolveZipcode(geoAddr, cp, addrFmt);
                    zipcodeFound = true;
                }

                // A region flagged unknown is looked up; if it resolves, the flag is cleared,
                // which also keeps geocode from marking every result's region as a mismatch; if
                // not, order1 is erased so later steps ignore it.
                if (!isNull(geoAddr.order1) && geoAddr.order1Unknown)
                {
                    netVector = resolveRegion(cp, geoAddr);
                    if (netVector != null && netVector.size() > 0)
                    {
                        geoAddr.order1Unknown = false;
                    }else
                        geoAddr.order1 = null;
                }

                // Check the postal code first
                if (isNull(geoAddr.subArea) && isNull(geoAddr.builtUpArea)
                            && !isNull(geoAddr.postalCode))
                {
                   // With only a postal code to go on, a code that resolves to nothing and no name
                   // or region leaves nothing to match, so an empty list is returned.
                   if ((postalCode == null || postalCode.size() == 0)
                                     && (isNull(geoAddr.name))
                                     && (isNull(geoAddr.order1)) )
                        {
                            return new ArrayList();
                        }

                    // In this branch subArea and builtUpArea are both blank, so the flag is false
                    // and every code is turned into an area with toArea(false).
                    clist = postalCodes2Cities(postalCode, !isNull(geoAddr.subArea)
                            || !isNull(geoAddr.builtUpArea));
                }

                // Resolve the city or region if the postal code did not give the cities.
                if ((!isNull(geoAddr.order1) || !isNull(geoAddr.builtUpArea) || !isNull(geoAddr.subArea) )
                        && clist == null )
                {
                   // findPostalCodeByCity returns null when postalCode is null, so without a
                   // postal code only the name lookup in resolveCity supplies candidates.
                   city = findPostalCodeByCity(postalCode, geoAddr, cp);
                    // Cities without a center point are dropped here unless all of them lack one.
                    resolvedCities = removeInvalidCities(resolveCity(cp, geoAddr, addrFmt));

                    if (city != null)
                    {
                        // Without a street, the city of the postal code comes first,
                        // else merge the postal codes into the cities.
                        ArrayList cityList = new ArrayList(1);
                        // Wrapped in a one-element list so addCitiesIntoList can merge it ahead of
                        // the name-resolved cities.
                        cityList.add(city);

                        // With neither street nor base name, the postal code's own city goes first
                        // and resolved cities are added after it unless they have the same area id
                        // and dca; with a street, resolved cities keep their order and postal-code
                        // areas are merged in.
                        if (stringsAreEqual(geoAddr.street, null) &&
                            stringsAreEqual(geoAddr.baseName, null) )
                            clist = addCitiesIntoList(cityList, resolvedCities);
                        else
                            clist = addPostalCodesIntoList(resolvedCities, postalCode,
                                (!isNull(geoAddr.builtUpArea) || !isNull(geoAddr.subArea)));
                    }else //city==null
                    {
                        // True when either a city or a sub area was given; it is passed to
                        // addPostalCodesIntoList and from there to PostalCode.toArea.
                        boolean cityIsNotNull = false;
			if (!isNull(geoAddr.builtUpArea)) cityIsNotNull = true;
			else if (!isNull(geoAddr.subArea)) cityIsNotNull = true;
                        // Merge the cities and postal codes.
                        if (geoAddr.builtUpCopiedFromRegion && postalCode != null)
                          checkPostalCodesByRegion(postalCode, geoAddr.getRegion());

                        // addPostalCodesIntoList returns the postal-code areas alone when
                        // resolvedCities is null, and the cities alone when postalCode is null.
                        clist = addPostalCodesIntoList(resolvedCities, postalCode, cityIsNotNull);
                    }


                   // When neither the names nor the merge gave a candidate but the input has a
                   // postal code, the postal code's own areas become the candidates.
                   if ((clist == null || clist.size() == 0) && !isNull(geoAddr.postalCode))
                   {
                        if ((postalCode == null || postalCode.size() == 0)
                                     && (isNull(geoAddr.name))
                                     && (isNull(geoAddr.order1) ) )
                        {
                            return new ArrayList();
                        }
                        clist = postalCodes2Cities(postalCode, !isNull(geoAddr.builtUpArea)||!isNull(geoAddr.subArea));
                   }

                    // Applied again because the list may now include postal-code areas that lack a
                    // center point.
                    clist = removeInvalidCities(clist);

                    // Without candidates and without a POI name, the only answer left is the
                    // region itself; netVector is reused if the region was already resolved above.
                    if ((clist == null || clist.size() == 0) && isNull(geoAddr.name))
                    {
                        // just return regions
                        if (!isNull(geoAddr.order1))
                        {
                            if (netVector == null)
                                netVector = resolveRegion(cp, geoAddr);
                            matchedAddresses = cities2Addresses(netVector, geoAddr, cp);
                            return matchedAddresses;
                        }
                        else
                           return new ArrayList();
                    }

                   // An unformatted sub area that was not found is used as the street
                   if (geoAddr.isUnformatted() && !isNull(geoAddr.subArea)
                     && !geoAddr.foundSubArea && isNull(geoAddr.street) )
                   {
                        // subarea used as street only name
                        geoAddr.street = geoAddr.subArea;
                        // Street and base name are both set so that the street matcher later
                        // treats the unfound sub area as a street name with no type or prefix.
                        geoAddr.baseName = geoAddr.subArea;
                   }

                }


                // Duplicate codes (same dca, area id and language) are removed before street
                // matching; a null list stays null.
                postalCode = removeDuplicatePostaCodes(postalCode);

                // No name and no candidate area leaves nothing to search in, so an empty list is
                // returned.
                if (isNull(geoAddr.name) && (clist == null || clist.size() == 0))
                {
                    matchedAddresses = new ArrayList();
                    return matchedAddresses;
                }

                // An intersection street takes priority over both a POI name and a plain street
                // address.
                if ( geoAddr.intersectStreet != null && !geoAddr.intersectStreet.equals("") )
                {
                     // do the intersections
                    matchedAddresses = matchIntersection(cp, addrParser, clist, geoAddr);
                }
                else if (!isNull(geoAddr.name)) {
                    // A POI name is tried first; street matching only follows when the address
                    // also has a street and the POI results are weak, or when it is unformatted
                    // and the POI search found nothing.
                    matchedAddresses = matchPOI(cp, clist, geoAddr, addrParser);
                    // Without a street, an unformatted address whose POI search failed retries the
                    // name as a street base name inside the candidate cities.
                    if (isNull(geoAddr.street) && isNull(geoAddr.baseName))
                    {
                        // Unformatted type
                        if (matchedAddresses.size() == 0 &&
                            geoAddr.isUnformatted() &&
                            clist != null && clist.size() > 0)
                        {
                            // just copy name to base name
                            geoAddr.baseName= geoAddr.name;
                            matchedAddresses = matchStreetAddress(cp, clist, geoAddr, postalCode);
                        }
                    }
                    else if (!hasGoodPOIMatch(matchedAddresses) )
                         {
                            // Street results are appended after the POI results, skipping any
                            // whose edge id already occurs among the POI results.
                            matchedAddresses = addStreetResultToPOIResult(matchedAddresses,
                                    matchStreetAddress(cp, clist, geoAddr, postalCode));
                         }
                }
                else
                {
                     // In this branch name is blank, so any further POI attempt below finds
                     // nothing to search for and the unformatted sub-area retry or the area
                     // fallback decides the result.
                     if (!isNull(geoAddr.street) || !isNull(geoAddr.baseName))
                     {
                        matchedAddresses = matchStreetAddress(cp, clist, geoAddr, postalCode);

                        // An unformatted address whose sub area was not found as a place gets a
                        // second try with that sub area used as the street name.
                        if (matchedAddresses.size() == 0)
                        {
                            if ( geoAddr.isUnformatted() &&
                                 !isNull(geoAddr.subArea) && !geoAddr.foundSubArea)
                            {
                                // try the second time, but use subArea as the street only name
                                geoAddr.street = geoAddr.subArea;
                                geoAddr.baseName = geoAddr.subArea;
                                matchedAddresses = matchStreetAddress(cp, clist, geoAddr, postalCode);
                            }
                        }

                        if (matchedAddresses.size() == 0)
                        {
                            //Check to see if this is a POI name
                            if (!isNull(geoAddr.name))
                            {
                                matchedAddresses = matchPOI(cp, clist, geoAddr, addrParser);
                            }
                            else if ( geoAddr.isUnformatted() && !isNull(geoAddr.subArea)
                                                && !geoAddr.foundSubArea)
                            {
                                geoAddr.street = geoAddr.subArea;
                                geoAddr.baseName = geoAddr.subArea;
                                matchedAddresses = matchStreetAddress(cp, clist, geoAddr, postalCode);
                            }
                        }

                        // Still nothing: fall back to the postal code's city, then to the cities
                        // found by name, then to the postal-code areas, in that order.
                        if (matchedAddresses.size() == 0)
                        {
                            // Fall back to the city or the postal code.
                            if (city != null)
                            {
                                // A one-element list holding the city found by
                                // findPostalCodeByCity.
                                matchedAddresses = new ArrayList(1);
                                matchedAddresses.add(city.toAddress(cp, geoAddr));
                            }
                            else if (resolvedCities != null && resolvedCities.size() > 0)
                            {
                                matchedAddresses = cities2Addresses(resolvedCities, geoAddr, cp);
                            }
                            else
                                matchedAddresses = postalCodes2Addresses(postalCode, geoAddr, cp);
                        }
                        // Returns here, so the general fallback at the end of the method is not
                        // reached from the street branch.
                        return matchedAddresses;
                    }
                    else if( !isNull(geoAddr.builtUpArea) &&
                               (!cp.regionIsRequired() ||
                                    (cp.regionIsRequired() && !isNull(geoAddr.order1)))
                           )
                    {
                    // A found city has priority over the postal code.
                    if (clist != null && clist.size() > 0)
                                matchedAddresses = cities2Addresses(clist, geoAddr, cp);
                            else
                                matchedAddresses = postalCodes2Addresses(postalCode, geoAddr, cp);
                    }
                }

                // Final fallback for intersection, POI and city-only requests with no result:
                // candidate cities first, then name-resolved cities, then postal-code areas.
                if (matchedAddresses == null || matchedAddresses.size() == 0)
                {
                    if (clist != null && clist.size() > 0)
                        matchedAddresses = cities2Addresses(clist, geoAddr, cp);
                    else if (resolvedCities != null && resolvedCities.size() > 0)
                        matchedAddresses = cities2Addresses(resolvedCities, geoAddr, cp);
                    else
                        matchedAddresses = postalCodes2Addresses(postalCode, geoAddr, cp);
               }

                return matchedAddresses;
    }


    /* Merge the second list into the first one, skipping areas that are
     * already in it.
     */
   private ArrayList addCitiesIntoList(ArrayList cityList, ArrayList postalCodeList)
   {
        // A null first or second list returns the other list itself, not a copy.
        if (cityList == null) return postalCodeList;
        if (postalCodeList == null) return cityList;

        // Items of the second list are compared against the growing result, so duplicates within
        // the second list are also skipped, while duplicates inside the first list stay.
        ArrayList clist = new ArrayList(cityList.size() + postalCodeList.size());
        clist.addAll(cityList);

        //loop each area of the second list
        for (int j = 0; j < postalCodeList.size(); j ++)
        {
            int i;
            for (i = 0; i < clist.size(); i++)
            {
                // Two areas count as the same when both area id and dca agree; names and languages
                // are not compared, so the first-listed language version wins.
                if (((AdminArea)postalCodeList.get(j)).getAreaId()
                    == ((AdminArea)clist.get(i)).getAreaId()
                    && ((AdminArea)postalCodeList.get(j)).getDca()
                    == ((AdminArea)clist.get(i)).getDca() )
                    break;
            }

            // if not found, then add
            if (i >= clist.size())
                clist.add(postalCodeList.get(j));
        }

        // Example: cities [A(id 1, dca 2)] and second list [B(id 1, dca 2), C(id 3, dca 2)] give
        // [A, C].
        return clist;
    }

   /**
    * Called only when the city was copied from the region; codes whose region name equals the
    * region, ignoring case, get doNotSetIsPostalCodeArea set so that the later conversion to areas
    * can take it into account.
    */
   private void checkPostalCodesByRegion(ArrayList postalCodeList, String region)
   {
        for (int i = 0; i < postalCodeList.size(); i++)
        {
            PostalCode pcode = (PostalCode) postalCodeList.get(i);
            if (region.equalsIgnoreCase(pcode.regionName))
                pcode.doNotSetIsPostalCodeArea = true;
        }
    }

     /*
      * Merge the areas of the postal codes into the city list.
      * A postal code area that is already in the city list only updates
      * its postal code and center; a settlement whose municipality is in
      * the city list is not added.
    */
    private ArrayList addPostalCodesIntoList(ArrayList cityList,
                            ArrayList postalCodeList, boolean cityNameIsGiven)
    {
        ArrayList matchList = null; //ArrayList of AdminArea object
        // A null city list turns every postal code into an area; a null postal-code list returns
        // the city list itself unchanged.
        if (cityList == null)
        {
            return postalCodes2Cities(postalCodeList, cityNameIsGiven);
        }

        if (postalCodeList == null)
            return cityList;

        // Holds references to the same AdminArea objects as cityList, so the in-place updates
        // below are also seen through resolvedCities in geocodeLoc.
        matchList = new ArrayList(cityList.size() + postalCodeList.size());
        matchList.addAll(cityList);
        // only the cities of the city list are compared
        int size = matchList.size();
        //loop each postalcode
        for (int j = 0; j < postalCodeList.size(); j ++)
        {
            PostalCode pc = (PostalCode)postalCodeList.get(j);
            // cityNameIsGiven is passed to PostalCode.toArea, which decides which kind of area the
            // code becomes.
            AdminArea city = pc.toArea(cityNameIsGiven);

            //Check to see if the postal code area exists in the city list
            boolean addThisCity = true;
            // Only the original cities, up to the size taken before the loop, are compared; two
            // postal codes for the same area are therefore both added.
            for (int i = 0; i < size; i++)
            {
                AdminArea area = (AdminArea) matchList.get(i);
                // A postal code whose area is already a candidate does not add a second entry; it
                // copies its postal code, center and road segment into the existing city instead.
                if (city.getAreaId() == area.getAreaId()
                  && city.getDca() == area.getDca())
                {
                    // just replace its postalcode and center
                    area.postalCode = city.postalCode;
                    area.centerLatitude  = city.centerLatitude;
                    area.centerLongitude = city.centerLongitude;
                    area.roadSegmentId   = city.roadSegmentId;

                    addThisCity = false;
                    break;
                }
                else if (area.isMunicipality() && city.isSettlement()
                    && area.getAreaId() == pc.municipalityId
                    && area.getDca() == pc.dca)
                {
                    // If cityList contains a municipality, but the
                    // postalCodeList contains a Settlement whose
                    // municipality is the city, do not add this city.
                    addThisCity = false;
                    break;
                }
            }
            // Added only when the code's area is neither already present nor a settlement whose
            // municipality is a candidate.
            if (addThisCity)
                matchList.add(city);
        }

        return matchList;
    }

     /*
     * Find the postal code whose city (and region, if given) matches the
     * input address.
     */
    private AdminArea findPostalCodeByCity(ArrayList postalCodes,
        GeocoderAddress gAddr, CountryProfile cp)
    {
        // Without postal codes there is nothing to match, and the caller falls back to the
        // name-resolved cities.
        if (postalCodes == null) return null;


        // The first code in list order that passes wins, and the result is always its
        // toArea(false).
        for (int i = 0; i < postalCodes.size(); i++)
        {
            PostalCode pc = (PostalCode)postalCodes.get(i);

            //Region must be checked to avoid bogus input
            if (!stringsAreEqual(gAddr.order1, null) &&
                   !stringsAreEqual(pc.regionName , gAddr.order1) )
                   continue;

             //Step 1. Check settlement
            if (gAddr.subArea == null || gAddr.subArea.length() ==0)
            {
                  //Check built-up area
                  if (stringsAreEqual(pc.settlementName, gAddr.builtUpArea) ||
                                    (pc.settlementName == null && stringsAreEqual(pc.municipalityName, gAddr.builtUpArea)) )
                     return  pc.toArea(false) ;
             }
            else
             {
                 //Check to see if the municipality matches
                if (stringsAreEqual(pc.municipalityName, gAddr.builtUpArea)
                    && stringsAreEqual(pc.settlementName, gAddr.subArea)   )
                    return pc.toArea(false);

                //just check the settlement name
                if (stringsAreEqual(pc.settlementName, gAddr.subArea))
                   return pc.toArea(false);
            }

        }
       return null;
    }

    // 1. use zipcode to match
    // 2. use cities to match
    public ArrayList matchZipCode(CountryProfile cp, GeocoderAddress gAddr,
                           ArrayList nameVector, AddressFormat addrFmt) throws GeocoderException
    {
        // Built with the profile's primary language, unlike resolveZipcode, which passes no
        // language.
        ArrayList matchedAddresses = null;

        PostalCode pc = new PostalCode(cp, gAddr.postalCode, gAddr.postalAddonCode,
                                    cp.getPrimaryLangCode());

         // When the code resolves to at least one postal code those become the addresses;
         // otherwise the given name-resolved cities are converted instead.
         ArrayList postalcodeVector = pc.resolve(addrFmt);

         if (postalcodeVector != null && postalcodeVector.size() > 0)
                    matchedAddresses = postalCodes2Addresses(postalcodeVector, gAddr, cp);
         else
                    matchedAddresses = cities2Addresses(nameVector, gAddr, cp);

         return matchedAddresses;
    }

    /**
     * Moves, in place, each postal code whose municipality or settlement is one of the given areas
     * out of postalcodeVector into the returned list; null when either list is empty.
     */
    private ArrayList removeResolvedCity(ArrayList postalcodeVector, ArrayList cityVector)
    {
        if (postalcodeVector == null || postalcodeVector.size() == 0) return null;
        if (cityVector == null || cityVector.size() == 0) return null;

        ArrayList removedVector = new ArrayList(0);
        for (int i = 0; i < postalcodeVector.size(); i++)
        {
            boolean removeIt = false;
            PostalCode pc = (PostalCode) postalcodeVector.get(i);

            for (int k = 0; k < cityVector.size(); k++)
            {
                AdminArea area = (AdminArea) cityVector.get(k);
                if (area.isMunicipality() && area.areaId == pc.municipalityId)
                {
                    removeIt = true;
                    break;
                }
                if (area.isSettlement() && area.areaId == pc.settlementId)
                {
                    removeIt = true;
                    break;
                }
            }

            if (removeIt)
            {
                removedVector.add(postalcodeVector.remove(i));
                // Stepping back after remove keeps the next element, which shifted into position
                // i, from being skipped.
                i--;
            }
        }

        return removedVector;
    }

    /**
     * Turns postal codes into addresses: with a city name, the first code whose municipality or
     * settlement carries that name wins alone; otherwise every code in the primary language
     * becomes one address per area id.
     */
    private ArrayList postalCodes2Addresses(ArrayList pcList, GeocoderAddress gAddr, CountryProfile cp)
    {

        // Null gives a new empty list, but an empty list is returned as the same object.
        if (pcList == null) return new ArrayList(0);
        if (pcList.size() == 0) return pcList;

        ArrayList matchedAddresses = new ArrayList(pcList.size());
        ArrayList cityList = new ArrayList(pcList.size());
        Hashtable table = new Hashtable(pcList.size());

        // With a city name, a code only qualifies if its municipality or settlement has exactly
        // that name.
        if (!isNull(gAddr.builtUpArea))
        {
            for (int i = 0; i < pcList.size(); i++)
            {
                PostalCode pc = (PostalCode) pcList.get(i);
                //Check to see if the municipality matches
                if (!(stringsAreEqual(gAddr.builtUpArea, pc.municipalityName) ||
                    stringsAreEqual(gAddr.builtUpArea, pc.settlementName) ) ) continue;

                long areaId = pc.getAreaId();
                // The table is still empty when this is first reached, so the first qualifying
                // code always returns a one-element list built from its area, not from the address
                // marked with 'B'.
                if (table.get(areaId + "") == null)
                {
                     table.put(areaId + "", pc);
                     GeocoderAddress addr = pc.toAddress(cp, gAddr);
                     addr.errorMessage.setCharAt(10, 'B');
                     matchedAddresses.add(pc.toArea(true).toAddress(cp, gAddr));
                     return matchedAddresses;
                }
             }

             //output all municipalities
             ArrayList alist = PostalCode.getPostalCodesByLanguage(pcList, cp.getPrimaryLangCode());

             // Reached only when no code carried the city name; every primary-language code then
             // contributes one address per area id.
             for (int i = 0; i < alist.size(); i++)
             {
                    PostalCode pc = (PostalCode) alist.get(i);
                    long areaId = pc.getAreaId();
                    if (table.get(areaId+"") == null)
                    {
                         table.put(areaId + "", new Integer(1));
                         matchedAddresses.add(pc.toAddress(cp,gAddr));
                         cityList.add(pc.toArea(true)); //for filter
                    }
              }

         }
        else
        {
                // Without a city, each primary-language code gives one address per area id, with
                // position 10 of its error message set to 'B'.
                ArrayList alist = PostalCode.getPostalCodesByLanguage(pcList, cp.getPrimaryLangCode());

                for (int i = 0; i < alist.size(); i++)
                {
                    PostalCode pc = (PostalCode) alist.get(i);

                    long areaId = pc.getAreaId();

                    // Keys are the area id as a string, so a second code for the same area is
                    // skipped.
                    if (table.get(areaId+"") == null)
                    {
                        table.put(areaId + "", new Integer(1));
                        GeocoderAddress addr = pc.toAddress(cp, gAddr);
                        addr.errorMessage.setCharAt(10, 'B');
                        matchedAddresses.add(addr);
                        cityList.add(pc.toArea(true));
                     }
                 }
          }

         // some countries, such as the US, return both municipality and sub-areas
         // but one area should be used.
         if (cp.getCountryCode2().equalsIgnoreCase("US"))
         {
             // settlement should have a higher priority
             for (int i = 0; i < cityList.size(); i++)
             {
                 // cityList and matchedAddresses are filled together and stay index-aligned, so
                 // removing index j or i from both keeps each address paired with its area.
                 AdminArea city1 = (AdminArea) cityList.get(i);
                 for (int j = i+1; j < cityList.size(); j++)
                 {
                     AdminArea city2 = (AdminArea) cityList.get(j);
                     // Example: [Municipality id 7, Settlement with municipality 7]: at i=0, j=1
                     // the second branch removes index 0, i drops to -1, and the loop restarts at
                     // 0 with only the settlement left.
                     if (city1 instanceof Settlement &&
                       city2 instanceof Municipality )
                     {
                         if ( ((Settlement)city1).getMunicipalityId() == city2.getAreaId())
                         {
                             cityList.remove(j);
                             matchedAddresses.remove(j);
                             j--;
                         }
                     }else if (city2 instanceof Settlement &&
                      city1 instanceof Municipality )
                     {
                         if ( ((Settlement)city2).getMunicipalityId() == city1.getAreaId())
                         {
                             cityList.remove(i);
                             matchedAddresses.remove(i);
                             i--;
                             break;//city1 was removed, so break out of j loop.
                         }
                     }
                 }
             }
        }

       return matchedAddresses;
    }


    /**
     * Null or empty gives null; otherwise areas with both center coordinates at zero are removed,
     * unless that would remove every area, in which case the original list is returned unchanged.
     */
    private ArrayList removeInvalidCities(ArrayList cityList)
    {
            if (cityList == null || cityList.size() == 0)
                return null;

            ArrayList realCityList = new ArrayList(cityList.size());
            // Skip cities without a center point.
            for (int i = 0; i < cityList.size(); i++)
            {
                AdminArea city = (AdminArea) cityList.get(i);
                // A center of exactly (0,0) is taken to mean no center; an area with only one
                // coordinate at zero is kept.
                if (city.centerLatitude != 0 || city.centerLongitude != 0 )
                    realCityList.add(cityList.get(i));
            }

            if (realCityList.size() > 0) return realCityList;
            else return cityList;
    }

    /**
     * Keeps the first code for each area in list order; a null list is returned as null.
     */
    private ArrayList removeDuplicatePostaCodes(ArrayList poList)
    {
        if (poList == null) return poList;

        ArrayList result = new ArrayList(1);
        Hashtable tb = new Hashtable(10);
        for (int i = 0; i < poList.size(); i++)
        {
           PostalCode po = (PostalCode) poList.get(i);
           AdminArea area = po.toArea(true);
           // The key joins dca, ':' , area id and language code, with nothing between id and
           // language; e.g. dca 2, id 15, language EN gives "2:15EN".
           if (tb.get (area.getDca() + ":" + area.getAreaId() + area.languageCode) == null)
           {
                result.add(po);
                tb.put(area.getDca() + ":" + area.getAreaId() + area.languageCode, po);
           }
        }

        return result;
    }


    /**
     * Null for null or empty input; otherwise one area per code, in order, built with the flag
     * passed to toArea.
     */
    private ArrayList postalCodes2Cities(ArrayList pcList, boolean settlementOnly)
    {
        if (pcList == null || pcList.size() == 0)
            return null;

        ArrayList cityList = new ArrayList(pcList.size());


        for (int i = 0; i < pcList.size(); i++)
        {
            cityList.add(((PostalCode) pcList.get(i)).toArea(settlementOnly));
        }

        return cityList;
    }

    /**
     * Tries up to three lookups, stopping at the first that finds something: the name with the
     * region, then the city as a settlement inside a municipality named like the region, then the
     * name without region. Example: city X, region Y, no sub area, region optional: X in Y, then
     * settlement X of municipality Y, then X alone.
     */
    public ArrayList resolveCity(CountryProfile cp, GeocoderAddress gAddr, AddressFormat addrFmt)
                                    throws GeocoderException
    {
        ArrayList cityVector = null;
        AdminArea areaName = null;

        // Without a sub area the city becomes a Municipality only when the profile allows
        // municipalities and does not mark them optional; otherwise it is looked up as a
        // Settlement.
        if (isNull(gAddr.subArea))
        {
            if (cp.municipalityIsAllowed() && !(cp.municipalityIsOptional()))
                areaName = new Municipality(cp, gAddr.builtUpArea,gAddr.order1);
            else
                areaName = new Settlement(cp, gAddr.builtUpArea, null, gAddr.order1);
        }
        else  {
            areaName = new Settlement(cp, gAddr.subArea, gAddr.builtUpArea, gAddr.order1);
        }

        // Settlements are resolved with the fuzzy city setting of the match mode; the second
        // argument is true when no street base name was given.
        if (areaName instanceof Settlement) {
            cityVector = ((Settlement)areaName).resolve(gAddr.matchMode.matchBuiltupAreaFuzzy,
                                                                             stringsAreEqual(gAddr.baseName, null) );
        }else {
            cityVector = areaName.resolve();
        }

        // If nothing is found and no sub area is given, try once more
        // with the region name as the municipality of the settlement.
        if ( (cityVector == null || cityVector.size() == 0) && isNull(gAddr.subArea) &&
                 cp.regionIsOptional() && !isNull(gAddr.order1) &&
                 !gAddr.order1.equals(gAddr.builtUpArea) )
        {
            // The second try is skipped when region and city have the same name, since it would
            // repeat the same search.
            areaName = new Settlement(cp, gAddr.builtUpArea, gAddr.order1, gAddr.order1);
            cityVector = ((Settlement)areaName).resolve(
                                        gAddr.matchMode.matchBuiltupAreaFuzzy,
                                        stringsAreEqual(gAddr.baseName, null) );
        }
        // Search for the city without region, because either
        //      the region is missing or the region does not match.
        if ((cityVector == null || cityVector.size() == 0) && !isNull(gAddr.order1) &&
                 cp.regionIsOptional() &&
                 (!(isNull(gAddr.builtUpArea)) || !(isNull(gAddr.subArea))))
         {
            // The third try mirrors the first but drops the region, for input whose region is
            // wrong or missing in the data.
            if (isNull(gAddr.subArea))
            {
                if (cp.municipalityIsAllowed() && !(cp.municipalityIsOptional()))
                    areaName = new Municipality(cp, gAddr.builtUpArea, null);
                else
                    areaName = new Settlement(cp, gAddr.builtUpArea, null, null);
            }
            else
            {
                areaName = new Settlement(cp, gAddr.subArea, gAddr.builtUpArea, null);
            }

             if (areaName instanceof Settlement) {
                cityVector = ((Settlement)areaName).resolve(
                                        gAddr.matchMode.matchBuiltupAreaFuzzy,
                                        stringsAreEqual(gAddr.baseName, null) );
            }else {
                cityVector = areaName.resolve();
            }
        }

        // For unformatted addresses, set whether subArea is found
        if (areaName instanceof Settlement
                && (!isNull(gAddr.subArea)) )
        {
            // Records whether the sub area was found as a settlement; geocodeLoc uses this to
            // decide whether to reuse the sub area as a street name.
            gAddr.foundSubArea = ((Settlement)areaName).foundSettlementArea();
        }

        // Standardize the region names if no region is given
        if (isNull(gAddr.order1) && cp.getRegionLevel() > 0)
            this.standardizeRegion(cityVector, addrFmt);

        return cityVector;
    }

    /**
     * Replaces the region name of each Settlement and Municipality with the format's abbreviation
     * where one exists; other area kinds and unknown names are left as they are.
     */
    private void standardizeRegion (ArrayList areaList, AddressFormat formatObj)
    {
            if (areaList == null) return;

            for (int i = 0; i < areaList.size(); i++)
            {
                AdminArea area = (AdminArea) areaList.get(i);
                if (area instanceof Settlement)
                {
                    Settlement areaObj = (Settlement) area;
                    String result = formatObj.getRegionAbbr(areaObj.regionName);
                    if (result != null)
                        areaObj.regionName = result;
                }
                else if (area instanceof Municipality)
                {
                    Municipality areaObj = (Municipality) area;
                    String result = formatObj.getRegionAbbr(areaObj.regionName);
                    if (result != null)
                            areaObj.regionName = result;
                }
            }

            return;
    }

    /**
     * Returns null when no region was given; otherwise the areas found for that region name.
     */
    private ArrayList resolveRegion(CountryProfile cp, GeocoderAddress gAddr)
                    throws GeocoderException
    {
       AdminArea areaName = null;

       if (isNull(gAddr.order1))
            return null;

       areaName =  new Region(cp, gAddr.order1);

       return areaName.resolve();
    }

    /**
     * Reorders and deduplicates areaList, which it also shrinks in place: exact duplicates by id
     * and language are removed, then areas in the requested language come first, one per id, then
     * one per id for the remaining ids.
     */
    private ArrayList filterCities(ArrayList areaList, String lang, String countryCode)
    {
            if (areaList == null)
                return null;

            ArrayList result = new ArrayList(1);
            Hashtable table = new Hashtable(10);

            // remove duplicate areas
            for (int i = 0; i < areaList.size(); i++)
            {
        	AdminArea area = (AdminArea)areaList.get(i);
        	// Postal-code areas are never recorded in the table, so a later area with the same id
        	// and language is kept after them.
        	if (table.get(area.getAreaId()+ "." + area.languageCode) != null)
        	{
                    areaList.remove(i);
                    i--;
                    continue;
        	}

                // postal code areas are not recorded
        	if (area.isPostalCodeArea ) continue;

        	table.put(area.getAreaId()+ "." + area.languageCode, area);
            }

            // first get the city with user language
            table.clear();
            for (int i = 0; i < areaList.size(); i++)
            {
        	AdminArea area = (AdminArea)areaList.get(i);

                // Areas in the requested language are moved out of areaList into the result, so
                // the next loop only sees the other languages. Example: (5, EN), (5, FR), (6, FR)
                // with EN gives [(5, EN), (6, FR)].
                if (area.languageCode.equalsIgnoreCase(lang) &&
        	    table.get(area.getAreaId()+ "") == null)
        	{
                    result.add(area);
                    areaList.remove(i);
                    table.put(area.getAreaId() + "", area);
                    i--;
                }
            }

            // get the rest of the cities
            for (int i = 0; i < areaList.size(); i++)
            {
        	AdminArea area = (AdminArea)areaList.get(i);
        	// An id already taken in the requested language blocks every other language version of
        	// that area.
        	if (table.get(area.getAreaId()+ "") == null)
        	{
                    result.add(area);
                    table.put(area.getAreaId()+ "", area);
        	}
           }

           // some countries, such as the US, return both municipality and sub-areas
           // but one area should be used.
           if (countryCode.equalsIgnoreCase("US"))
           {
             // For US results a settlement and its own municipality are not both returned; the
             // settlement is kept, whichever of the two comes first.
             for (int i = 0; i < result.size(); i++)
             {
                 AdminArea city1 = (AdminArea) result.get(i);
                 for (int j = i+1; j < result.size(); j++)
                 {
                     AdminArea city2 = (AdminArea) result.get(j);
                     if (city1 instanceof Settlement &&
                         city2 instanceof Municipality )
                     {
                         if ( ((Settlement)city1).getMunicipalityId() == city2.getAreaId())
                         {
                             result.remove(j);
                             j--;
                         }
                     }else if (city2 instanceof Settlement &&
                        city1 instanceof Municipality )
                     {
                         if ( ((Settlement)city2).getMunicipalityId() == city1.getAreaId())
                         {
                             result.remove(i);
                             i--;
                             break;//city1 was removed, so break out of j loop.
                         }
                     }
                 }
             }
        }

        return result;
    }


    /**
     * Converts the areas into addresses, preferring those matching the postal code.
     */
    private ArrayList cities2Addresses(ArrayList areaList, GeocoderAddress gAddr, CountryProfile cp)
    {
         // An empty or null area list gives a new empty list, never null.
         if (areaList == null || areaList.size() == 0)
                return new ArrayList();

        Hashtable table = new  Hashtable(areaList.size());
        //filter
        areaList = filterCities(areaList, cp.getPrimaryLangCode(), cp.getCountryCode2());

        // Among areas with the same postal code, name and language, a settlement and its own
        // municipality, or two entries with the same id, collapse to one: the later duplicate or
        // the municipality is removed.
        for (int i = 0; i < areaList.size(); i++)
        {
             AdminArea city1 = (AdminArea) areaList.get(i);
             for (int j = i+1; j < areaList.size(); j++)
             {
                 AdminArea city2 = (AdminArea) areaList.get(j);
                 // An area without a postal code is never compared, so it is kept even if a later
                 // area duplicates it.
                 if (city1.postalCode == null) continue;
		 if (city1.postalCode.equals(city2.postalCode) &&
                    city1.areaName.equals(city2.areaName) &&
                    city1.languageCode.equals(city2.languageCode) )
                 {
            	if (city1.getAreaId() == city2.getAreaId()
                    ||(city1 instanceof Settlement && city2 instanceof Municipality
                              && ((Settlement)city1).getMunicipalityId() == city2.getAreaId()) )
                    {
                        areaList.remove(j);
                        j--;
                    }else if (city2 instanceof Settlement && city1 instanceof Municipality
                		   && ((Settlement)city2).getMunicipalityId() == city1.getAreaId() )
            	    {
                          // Keep the settlement, drop the municipality.
            	      areaList.remove(i);
                        i--;
                        break;//city1 was removed, so break out of j loop.
                }
                 }
             }
        }
        ArrayList matchedAddresses = new ArrayList(areaList.size());
        // With an input postal code, only areas whose postal code equals the code or the full code
        // are converted first.
        if (!stringsAreEqual(gAddr.postalCode, null) )
        {
            for (int i = 0; i < areaList.size(); i++)
            {
                AdminArea area = (AdminArea) areaList.get(i);
                if ((gAddr.postalCode.equals(area.postalCode) ) ||
                    (!stringsAreEqual(gAddr.fullPostalCode, null) &&
                     gAddr.fullPostalCode.equals(area.postalCode))
		   )
                {
                    matchedAddresses.add(area.toAddress(cp, gAddr));
                }
            }
        }

        // When some areas carried the input postal code, only those are returned, narrowed further
        // to ones with both city and postal code matched if any exist; otherwise every area is
        // returned.
        if (matchedAddresses.size() > 0) {
            matchedAddresses = getGoodCityAddresses(matchedAddresses);
        }else{
            for (int i = 0; i < areaList.size(); i++)
            {
                AdminArea area = (AdminArea) areaList.get(i);
                matchedAddresses.add(area.toAddress(cp, gAddr));
            }
        }

        return matchedAddresses;
    }

    /*
     * Only return addresses whose city and postal code matched, if there are any.
     */
    private ArrayList getGoodCityAddresses(ArrayList legacyVector)
    {
        // loop each address
        // if city match to the request
        ArrayList goodCityVector = new ArrayList(4);

        // Keeps the original order; if no address has both city and postal code matched, the input
        // list is returned unchanged.
        for (int i = 0; i < legacyVector.size(); i++)
        {
            GeocoderAddress ga = (GeocoderAddress) legacyVector.get(i);

            if (ga.cityMatched() &&  ga.postalCodeMatched())
                goodCityVector.add(ga);
        }

        if (goodCityVector.size() > 0) return goodCityVector;
        else                 return legacyVector;
    }

    // Check if an exact match or a full street match is returned.
    private boolean hasGoodPOIMatch(ArrayList poiVector)
    {
        // An empty list gives false; true as soon as one POI is an exact match (code 1) or has
        // base name, prefix, suffix and type of the street all matched.
        for (int i = 0; i < poiVector.size(); i++)
        {
            GeocoderAddress ga = (GeocoderAddress) poiVector.get(i);

            if (ga.matchCode == 1) {// exact match
                return true;
            }else if( ga.streetBaseNameMatched()
                 && ga.streetPrefixMatched() && ga.streetSuffixMatched()
                 && ga.streetTypeMatched() )
            {
                return true;
            }
        }

        return false;
    }

     /**
      * Appends to and returns the POI list itself; a null list returns the other one unchanged.
      */
     private ArrayList addStreetResultToPOIResult(ArrayList poiAddresses, ArrayList streetAddresses)
     {
        if (poiAddresses == null) return streetAddresses;
        if (streetAddresses == null) return poiAddresses;

        Hashtable table = new Hashtable(10);
        for (int i = 0; i < poiAddresses.size(); i++)
        {
            GeocoderAddress ga = (GeocoderAddress) poiAddresses.get(i);
            table.put(ga.edgeId + "", "id");
        }

        // Only POI edge ids are in the table, so two street results with the same edge id are both
        // added. Example: POI edges {4}, street edges [4, 9, 9] adds both 9s.
        for (int i = 0; i < streetAddresses.size(); i++)
        {
            GeocoderAddress ga= (GeocoderAddress) streetAddresses.get(i);
            if (table.get(ga.edgeId + "") == null)
                poiAddresses.add(streetAddresses.get(i));
        }

        return poiAddresses;
     }


    /**
     *
     *  @return a vector of GeocoderAddress objects
     */
    public ArrayList matchPOI(CountryProfile cp, ArrayList cityVector, GeocoderAddress gAddr,
                    AddressParser addrParser) throws GeocoderException
    {
        // The POI matcher receives the address and the parser, which it may use to work on the
        // name.
        POI pt = new POI(cp, gAddr, addrParser);

        ArrayList resultVector = null;
        // Without candidate cities the search is limited to the areas of the given region; with
        // neither, POI.resolve receives the null or empty list.
        if ((cityVector == null || cityVector.size() == 0) &&
            !isNull(gAddr.order1))
        {
            Region lnRegion = new Region(cp, gAddr.order1);
            cityVector = lnRegion.resolve();
        }

        // nMultiMatch and the match mode from the request are passed on, so the number and
        // strictness of POI results come from the caller.
        resultVector = pt.resolve(this.cfg, cityVector,
                                    gAddr.matchMode, gAddr.nMultiMatch) ;

        ArrayList matchedAddresses = null;
        // Always returns a list, possibly empty, which hasGoodPOIMatch and the size checks in
        // geocodeLoc rely on.
        if (resultVector != null && resultVector.size() != 0)
        {
            matchedAddresses = new ArrayList(resultVector.size());
            for (int i = 0; i < resultVector.size(); i++)
            {
                matchedAddresses.add(((POI)resultVector.get(i)).toAddress(cp, gAddr));
            }
        } else {
            matchedAddresses = new ArrayList();
        }

        return matchedAddresses;
    }




    public ArrayList matchStreetAddress(CountryProfile cp, ArrayList cityVector,
        GeocoderAddress gAddr, ArrayList postalcodeVector) throws GeocoderException
    {
        // Street matching needs at least one candidate area; without one an empty list is
        // returned.
        if (cityVector == null || cityVector.size() == 0)
        {
            return new ArrayList();
        }

        Road edge = new Road(cp, gAddr);

        // Road.resolve returns roads whose area still has to be filled; a null result becomes an
        // empty list.
        ArrayList edgeMatched = edge.resolve(this.cfg, cityVector);
        if ( edgeMatched == null )
        {
            edgeMatched = new ArrayList(0);
            return edgeMatched;
        }

        // Caches the area filled for a road so later roads in the same parent, municipality and
        // settlement reuse the same object instead of querying again.
        Hashtable table = new Hashtable(cityVector.size()) ;
        ArrayList matchedAddresses = new ArrayList(edgeMatched.size());
        for (int i = 0; i < edgeMatched.size(); i++)
        {
            Road re = (Road)edgeMatched.get(i);

            AdminArea area = null;
            // It is possible that there are many roads for the same
            // area.  Makes sure that the area object is reused.
            area = (AdminArea) table.get(re.parentAreaId + ":"
                + re.municipalityId + ":" + re.settlementId + ":");

            if (area == null)
            {
                 // For roads in a municipality area, the names are first read from the area table
                 // in the road's language, with official names preferred; only if that leaves no
                 // name are the candidate cities and postal codes searched.
                 if (re.area.isMunicipality())
                 {
                        this.setRoadArea(cp, re, re.languageCode, true);
                        if (stringsAreEqual(re.area.areaName, null) )
                        {
                            // find it in the postal code.
                            setRoadArea(cp, re, cityVector,
                                postalcodeVector, gAddr);
                        }
                 }else
                 {
                        this.setRoadArea(cp, re, cityVector, postalcodeVector,
                                                     gAddr);
                 }
                 // Cached only when all three ids are positive, e.g. key "3:7:9:" for ids 3, 7 and
                 // 9; roads lacking any one id are filled anew each time.
                 if (re.parentAreaId > 0 && re.municipalityId > 0 && re.settlementId > 0)
                   table.put(re.parentAreaId + ":" + re.municipalityId + ":"
                                        + re.settlementId + ":", re.area);
            }
            else re.area = area;

            matchedAddresses.add(re.toAddress(gAddr));
        }

        // Results are returned in the order Sorter2 yields them.
        return sortResult2(matchedAddresses);
    }

    private ArrayList sortResult2(ArrayList result)
    {
        int count = result.size();

        int total = 0;
        log.finest("result Array size is: "+count);
        // Lists of fewer than two results are returned unsorted; larger ones are read out of
        // Sorter2 one at a time.
        if (count < 2) return result;

        Sorter2 sorter = new Sorter2(result);

        // The first element is taken without checking hasNext, which is covered by the count check
        // above.
        GeocoderAddress ga = (GeocoderAddress) sorter.getNext();
        ArrayList sortedResult = new ArrayList(count);
        sortedResult.add(ga);
        total ++;

        while (sorter.hasNext())
        {
            sortedResult.add((GeocoderAddress)sorter.getNext());
            total ++;
        }

        return sortedResult;
    }

    /**
     * Called for each candidate area that fits the road; later calls can replace an earlier
     * choice, so the outcome depends on how the candidates are ordered.
     */
    void chooseArea(CountryProfile cp, Road re, AdminArea area, GeocoderAddress gAddr)
    {
        // A candidate with the input city name in the road's language is taken at once, replacing
        // any earlier choice.
        if (stringsAreEqual(area.areaName, gAddr.builtUpArea) &&
                    stringsAreEqual(area.languageCode, re.languageCode))
        {
            re.area = area;
            return;
        }

        //At this point, each area has different name or different lang.
        if (re.area == null) //settlement not found
        {
            // With no area chosen yet, only a candidate in the road's language is taken; other
            // languages are ignored.
            if (stringsAreEqual(area.languageCode, re.languageCode))
            {
                re.area = area;
            }
        }
        else if (!stringsAreEqual(re.area.languageCode, re.languageCode)) //area lang does not match the road lang
        {
            //IF the area lang matches the road lang, use it
            if (stringsAreEqual(area.languageCode, re.languageCode))
            {
                re.area = area;
            }
            else if (stringsAreEqual(area.languageCode, cp.getPrimaryLangCode()) &&
                     !stringsAreEqual(re.area.languageCode, cp.getPrimaryLangCode()) )
            {
                re.area = area;
            }
        }

        return;
    }

    /**
     * <blockquote><pre>
     * set the area of the given edge object that is approximately matched
     * by the cityVector and postalcodeVector info.
     * </pre></blockquote>
     *
     */
    void setRoadArea(CountryProfile cp, Road re, ArrayList cityVector,
                            ArrayList postalcodeVector, GeocoderAddress gAddr)
    {
        // Search order: candidate cities by settlement or municipality id, then postal codes,
        // then, when settlements count as cities, the road's municipality among candidates and
        // postal codes, and finally a lookup by id.
        int i;

            // a road in a settlement needs a settlement area
            if (re.settlementId > 0 && !(re.area instanceof Settlement))
            {
                re.area = null;
            }

            //find settlement and municipality name
            for(i=0; i<cityVector.size(); i++)
            {
                AdminArea area = (AdminArea)cityVector.get(i);
                // A road with a settlement id only matches a candidate with that settlement id;
                // otherwise its municipality id is compared.
                if (re.settlementId > 0)
                {
                    if (re.settlementId == area.getAreaId())
                        chooseArea(cp, re, area, gAddr);
                }
                else if (re.municipalityId == area.getAreaId())
                        chooseArea(cp, re, area, gAddr);
            }
            if (re.area != null)
                return;

           //otherwise look in the postal codes
           if (postalcodeVector != null)
           {
               for(i=0; i<postalcodeVector.size(); i++)
              {
                  PostalCode pc = (PostalCode)postalcodeVector.get(i);
                  // When settlements are treated as cities, a postal code's settlement area is
                  // used only if no city was given or its settlement name equals the given city.
                  if (re.settlementId > 0)
                  {
                      // If settlements are treated as cities, the settlement
                      // of the postal code must match the given city.
                      if (pc.settlementId == re.settlementId
                          && ( !cp.treatSettlementAsCity() ||
                              stringsAreEqual(gAddr.builtUpArea, null) ||  // city is not given
                              stringsAreEqual(pc.settlementName, gAddr.builtUpArea) ) )
                             chooseArea(cp, re, pc.toArea(true), gAddr);
                  }
                  else if (pc.municipalityId == re.municipalityId)
                         chooseArea(cp, re, pc.toArea(true), gAddr);
              }

              if (re.area != null)
                  return;
           }

           if (cp.treatSettlementAsCity())
           {
               //find settlement and municipality name
               for(i=0; i<cityVector.size(); i++)
               {
                  AdminArea area = (AdminArea) cityVector.get(i);
                  // In this pass a road with a settlement id can take its municipality's area,
                  // since settlements count as cities for this profile.
                  if (re.municipalityId > 0 &&
                      re.municipalityId ==  area.getAreaId() )
                      chooseArea(cp, re, area, gAddr);
               }
               if (re.area != null)
                   return;


               // The postal codes are searched again without the city-name restriction of the
               // first postal-code pass.
               if (postalcodeVector != null)
              {
                  for (i = 0; i < postalcodeVector.size(); i++)
                  {
                     PostalCode pc = (PostalCode)postalcodeVector.get(i);
                     if (re.settlementId > 0)
                     {
                         if (pc.settlementId == re.settlementId)
                            chooseArea(cp, re, pc.toArea(true), gAddr);
                     }
                     else if (pc.municipalityId == re.municipalityId)
                         chooseArea(cp, re, pc.toArea(true), gAddr);
                        }
                 if (re.area != null)
                     return;
               }
            }

           // last resort: look the area up by its id
           if (re.settlementId > 0) // settlement not found
           {
             // The area is resolved directly by id, dca and road language; at least one result is
             // expected, since get(0) throws IndexOutOfBoundsException on an empty list.
             ArrayList cvector = new Settlement(cp, re.settlementId,
                            re.dca, re.languageCode).resolve();
                 // The found areas are appended to the caller's candidate list, so later roads in
                 // matchStreetAddress can find them there.
                 cityVector.addAll(cvector);

             re.area = (AdminArea) cvector.get(0) ;
           }
          else if (re.municipalityId > 0) // municipality not found
           {
               // Same lookup for a road that only has a municipality id; if neither id is
               // positive, re.area may stay null.
               ArrayList cvector = new Municipality(cp, re.municipalityId,
                      re.dca, re.languageCode).resolve();
               cityVector.addAll(cvector);
               re.area = (AdminArea) cvector.get(0);
            }
    }

    /**
     * <blockquote><pre>
     * set the area of the given edge object from the names of its
     * settlement, municipality and region in the area table.
     * </pre></blockquote>
     *
     */
    void setRoadArea(CountryProfile cp, Road re, String lang, boolean retryForOfficialName)
    {
        // Reads names for a road's settlement, municipality and region from the area table in one
        // query and builds re.area from them; with retryForOfficialName it first maps the ids to
        // official areas and excludes alias rows.
        StringBuffer sb = null;
        String municipalityLang= null;
        String regionLang = null;
        String settlementLang = null;
        String settlementName = null, regionName = null, municipalityName = null;
        String settlementTranslitLang = null, regionTranslitLang = null, municipalityTranslitLang = null;

        // A blank language falls back to the profile's primary language and is upper-cased, e.g.
        // "en" becomes "EN", before being bound into the query.
        if (lang == null || lang.trim().length() == 0) lang =  cp.getPrimaryLangCode();
        if (lang != null) lang = lang.toUpperCase();

        // The original ids are kept so that a second attempt without official names can restore
        // them.
        long firstSettlementId = re.settlementId;
        long firstMunicipalityId = re.municipalityId;

        // Settlement rows come as a, municipality as b and region as c; the region is joined
        // through the level column of the municipality, or of the settlement when municipalities
        // are not allowed.
        if (re.settlementId > 0)
        {
              sb = new StringBuffer(150);
              sb.append("select DISTINCT a.real_name, a.lang_code, a.transliteration_type ");
              sb.append(cp.municipalityIsAllowed()? ", b.real_name, b.lang_code, b.transliteration_type " : " ");
              sb.append(cp.regionIsAllowed()? ", c.real_name, c.lang_code, c.transliteration_type " : " ");
              sb.append("from ").append(cp.getAreaTableName()).append(" a ");
              sb.append(cp.municipalityIsAllowed()? ", "+cp.getAreaTableName()+" b " : " ");
              sb.append(cp.regionIsAllowed()? ", "+cp.getAreaTableName()+" c " : " ");
              sb.append("where a.area_id=:1 AND a.lang_code=:2 ");
              sb.append(retryForOfficialName? "AND a.is_alias='F' " : " ");

              if (cp.municipalityIsAllowed()) {
                sb.append(" and b.area_id=:3 AND b.lang_code=:4 ");
                if (cp.regionIsAllowed())
                    sb.append(" and b.level").append(cp.getRegionLevel()).append("_area_id=c.area_id AND c.lang_code=:5 ");
              }
              else if (cp.regionIsAllowed())  {
                    sb.append(" and a.level").append(cp.getRegionLevel()).append("_area_id=c.area_id AND c.lang_code=:5 ");
              }
        }
        else if (re.municipalityId > 0) //municipality found
        {
              // A road with only a municipality reads b and, if allowed, its region c.
              sb = new StringBuffer(150);
              sb.append("select DISTINCT b.real_name, b.lang_code, b.transliteration_type ");
              sb.append(cp.regionIsAllowed()? ", c.real_name, c.lang_code, c.transliteration_type " : " ");
              sb.append("from ").append(cp.getAreaTableName()).append(" b ");
              sb.append(cp.regionIsAllowed()? ", "+cp.getAreaTableName()+" c " : " ");
              sb.append("where b.area_id=:1 AND b.lang_code=:2 ");
              sb.append(retryForOfficialName? "AND b.is_alias='F' " : " ");

              if (cp.regionIsAllowed())  {
                    sb.append(" and b.level").append(cp.getRegionLevel()).append("_area_id=c.area_id AND c.lang_code=:3 ");
              }
        }
        else if (re.regionId > 0) //only the region found
        {
              // With neither settlement nor municipality, only the region name is read.
              sb = new StringBuffer(150);
              sb.append("select DISTINCT c.real_name, c.lang_code, c.transliteration_type ");
              sb.append("from ").append(cp.getAreaTableName()).append(" c ");
              sb.append("where c.area_id=:1 AND c.lang_code=:2 ");
        }
        else //nothing to look up
           return;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            // Connections come from the profile's config; they are released in the finally block
            // only when the config reports J2EE connections.
            conn = cp.getConfig().getConnection();
            pstmt = conn.prepareStatement(sb.toString());

            long officialAreaId;
            //Get the official names for settlement and municipality
            if (retryForOfficialName) {
                // Official ids replace the road's ids only when the lookup returned a positive id;
                // otherwise the ids stay as they were.
                officialAreaId = this.getOfficialAreaId(cp, re.settlementId, cp.getSettlementLevel(), lang, re.countryCode, true);
                if (officialAreaId > 0L) re.settlementId = officialAreaId;
                if (cp.municipalityIsAllowed()) {
                  if (re.municipalityId > 0) {
                    officialAreaId = this.getOfficialAreaId(cp, re.municipalityId, cp.getMunicipalityLevel(), lang, re.countryCode, true);
                    if (officialAreaId > 0L) re.municipalityId = officialAreaId;
                  }
                }
            }

            // index names the next placeholder for the region language: 5 after the municipality
            // pair is bound, otherwise 3.
            int index = 3;
            if (re.settlementId > 0) {
                   pstmt.setLong(1, re.settlementId);
                   pstmt.setString(2, lang);
                   if (cp.municipalityIsAllowed()) {
                      pstmt.setLong(3, re.municipalityId);
                      pstmt.setString(4, lang);
                      index = 5;
                   }
                   if (cp.regionIsAllowed())
                      pstmt.setString(index, lang);
            }
            else if (re.municipalityId > 0){
                  pstmt.setLong(1, re.municipalityId);
                  pstmt.setString(2, lang);
                  if (cp.regionIsAllowed())
                      pstmt.setString(3, lang);
            }
            else if (re.regionId > 0) {
                  pstmt.setLong(1, re.regionId);
                  pstmt.setString(2, lang);
            }

            rs = pstmt.executeQuery();

            // Prefer names in the requested language without transliteration
            while (rs.next())
            {
            	// Columns come in triples of name, language and transliteration type: settlement
            	// 1-3, municipality 4-6, region 7-9, or region 4-6 when municipalities are not
            	// allowed.
            	if (re.settlementId > 0) {
                    String langCode = rs.getString(2);
                    String transLangType = rs.getString(3);
                    // The first row sets the name; a later row replaces it only if it is in the
                    // requested language without transliteration and the current one is either in
                    // another language or transliterated.
                    if (settlementName == null ||
                        (!settlementLang.equalsIgnoreCase(lang) && langCode.equalsIgnoreCase(lang) && transLangType == null) ||
                        (langCode.equalsIgnoreCase(lang) && transLangType == null && settlementTranslitLang != null)
                       ) {
                        settlementName = rs.getString(1);
                        settlementLang = langCode;
                        settlementTranslitLang = transLangType;
                    }

                     if (cp.municipalityIsAllowed()) {
                         langCode = rs.getString(5);
                         transLangType = rs.getString(6);
                         if (municipalityName == null ||
                             (!municipalityLang.equalsIgnoreCase(lang) && langCode.equalsIgnoreCase(lang) && transLangType == null) ||
                             (langCode.equalsIgnoreCase(lang) && transLangType == null && municipalityTranslitLang != null)
                            ) {
                              municipalityName = rs.getString(4);
                              municipalityLang = langCode;
                              municipalityTranslitLang = transLangType;
                         }
                         if (cp.regionIsAllowed()) {
                            langCode = rs.getString(8);
                            transLangType = rs.getString(9);
                           if (regionName == null ||
                               (!regionLang.equalsIgnoreCase(lang) && langCode.equalsIgnoreCase(lang) && transLangType == null) ||
                               (langCode.equalsIgnoreCase(lang) && transLangType == null && regionTranslitLang != null)
                             ) {
                              regionName = rs.getString(7);
                              regionLang = langCode;
                              regionTranslitLang = transLangType;
                            }
                         }
                    }
                    else if (cp.regionIsAllowed())
                    {
                            langCode = rs.getString(5);
                            transLangType = rs.getString(6);
                            if (regionName == null ||
                                (!regionLang.equalsIgnoreCase(lang) && langCode.equalsIgnoreCase(lang) && transLangType == null) ||
                                (langCode.equalsIgnoreCase(lang) && transLangType == null && regionTranslitLang != null)
                            ) {
                              regionName = rs.getString(4);
                              regionLang = langCode;
                              regionTranslitLang = transLangType;
                            }
                    }

            	}//if (re.settlementId > 0)
            	else if (re.municipalityId > 0) {
                    // A municipality road reads municipality from columns 1-3 and region from 4-6.
                    String langCode = rs.getString(2);
                    String transLangType = rs.getString(3);
                    if (municipalityName == null ||
                        (!municipalityLang.equalsIgnoreCase(lang) && langCode.equalsIgnoreCase(lang) && transLangType == null) ||
                        (langCode.equalsIgnoreCase(lang) && transLangType == null && municipalityTranslitLang != null)
                       )
                    {
                         municipalityName = rs.getString(1);
                         municipalityLang = langCode;
                         municipalityTranslitLang = transLangType;
                    }
                    if (cp.regionIsAllowed()) {
                            langCode = rs.getString(5);
                            transLangType = rs.getString(6);
                            if (regionName == null ||
                                (!regionLang.equalsIgnoreCase(lang) && langCode.equalsIgnoreCase(lang) && transLangType == null) ||
                                (langCode.equalsIgnoreCase(lang) && transLangType == null && regionTranslitLang != null)
                            ) {
                               regionName = rs.getString(4);
                               regionLang = langCode;
                               regionTranslitLang = transLangType;
                            }
                    }
            	}//else if (re.municipalityId > 0)
            	else { //regionId
                     // A region-only road reads the region from columns 1-3 and sets re.area on
                     // every row.
                     String langCode = rs.getString(2);
                     String transLangType = rs.getString(3);
                     if (regionName == null ||
                         (!regionLang.equalsIgnoreCase(lang) && langCode.equalsIgnoreCase(lang) && transLangType == null) ||
                         (langCode.equalsIgnoreCase(lang) && transLangType == null && regionTranslitLang != null)
                      )
                      {
                         regionName = rs.getString(1);
                         regionLang = langCode;
                         regionTranslitLang = transLangType;
                      }
                    re.area = new Region(cp, regionName);
                    re.area.realName = regionName;
            	}
            }

            // The area is built from the chosen names; with no rows, all names are null and the
            // area gets a null real name.
            if (re.settlementId > 0)
            {
                re.area =  new Settlement(cp, settlementName, municipalityName, regionName);
                re.area.realName = settlementName;
                re.area.languageCode = settlementLang;
            }
            else if (re.municipalityId > 0)
            {
                re.area = new Municipality(cp, municipalityName, regionName);
                re.area.realName = municipalityName;
                re.area.languageCode = municipalityLang;
            }
            else
            {
                    re.area = new Region(cp, regionName);
                    re.area.realName = regionName;
                    re.area.languageCode = regionLang;
            }

            // When the official-name attempt found no name, the ids are restored and the lookup
            // runs once more without the alias filter; the recursive call passes false, so it
            // cannot recurse again.
            if (stringsAreEqual(re.area.realName, null) && retryForOfficialName) {
            	    re.settlementId = firstSettlementId ;
                    re.municipalityId = firstMunicipalityId;
                    setRoadArea(cp, re, lang, false);
            }
            return ;
        }
        /*On error 904, try again without looking up the official names*/
        catch (SQLException e) {
            // Error code 904 during the first attempt also triggers the single retry without
            // official names; every other error is logged and leaves re.area as it was.
            if(e.getErrorCode() == 904 && retryForOfficialName) {
                    setRoadArea(cp, re, lang, false);
            }
            else log.error(e);
        }
        catch (Exception e){ log.error(e); }
        finally
        {
            // Result set and statement are closed independently so a failure closing one still
            // lets the other close.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            }
            catch (Exception e) {log.error(e) ;}

            try {
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            }
            catch (Exception e) {log.error(e);}

            try {
                // Only J2EE connections are handed back to the config here; other connections are
                // left open.
                if (conn != null && cp.getConfig().connIsJ2EE) {
                    cp.getConfig().release(conn);
                    conn = null;
                }
            }
            catch (Exception e) { log.error(e); }
        }
        return;
    }

    /**
     * Maps an area to the official area of the given level in the given language and country;
     * returns -1 for a non-positive id and the input id when nothing is found.
     */
    private long getOfficialAreaId(CountryProfile cp, long areaId, int level, String lang,
                                                                    String countryCode2, boolean retry)
    {
        if (areaId <= 0L) return -1L;

        // The level is written into the column name, e.g. level 8 gives a.level8_area_id, and the
        // parent must exist as an area of that admin level in the same language and country.
        StringBuffer sb = new StringBuffer(600);

        sb.append("SELECT a.level").append(level).append("_area_id FROM ");
        sb.append(cp.getAreaTableName()).append(" a WHERE ");
        sb.append("a.area_id=:1 AND a.lang_code=:2 AND ");
        sb.append("a.country_code_2=:3 AND ");
        sb.append(retry? "a.is_alias='F' AND " : " ");

        sb.append("a.level").append(level).append("_area_id IN (");
        sb.append("SELECT b.area_id FROM ").append(cp.getAreaTableName());
        sb.append(" b WHERE b.lang_code=:4 AND b.country_code_2=:5 ");
        sb.append("AND b.admin_level=").append(level).append(") ");
        // Only the first matching row is read.
        sb.append("AND rownum<2 ");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = cp.getConfig().getConnection();
            pstmt = conn.prepareStatement(sb.toString());

            pstmt.setLong(1, areaId);
            pstmt.setString(2, lang);
            pstmt.setString(3, countryCode2);
            pstmt.setString(4, lang);
            pstmt.setString(5, countryCode2);

            rs = pstmt.executeQuery();

            // No row on the first try retries once without the alias condition; no row on that try
            // leaves the input id in place.
            if (rs.next()) areaId = rs.getLong(1);
            else if (retry) areaId = getOfficialAreaId(cp, areaId, level, lang, countryCode2, false);
        }
        /*On error 904, try again without the is_alias condition*/
        catch (SQLException e) {
            // Error code 904 on the first try also retries without the alias condition; other
            // errors are logged and the input id is returned.
            if(e.getErrorCode() == 904 && retry) {
                    areaId = getOfficialAreaId(cp, areaId, level, lang, countryCode2, false);
            }
            else log.error(e);
        }
        catch (Exception e){ log.error(e); }
        finally
        {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            }
            catch (Exception e) {log.error(e) ;}

            try {
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            }
            catch (Exception e) {log.error(e);}

            try {
                // As in setRoadArea, only J2EE connections are released here.
                if (conn != null && cp.getConfig().connIsJ2EE) {
                    cp.getConfig().release(conn);
                    conn = null;
                }
            }
            catch (Exception e) { log.error(e); }
        }

        return areaId;
    }


    /**
     * Parses the intersecting street into a second address, resolves intersections within the
     * candidate cities, and, for municipality-level results, replaces the area with names read
     * from the area table.
     */
    public ArrayList matchIntersection(CountryProfile cp, AddressParser addrParser,  ArrayList cityVector,
                    GeocoderAddress gAddr)throws LBSException
    {
        GeocoderAddress gAddr2;
        if (cityVector == null || cityVector.size() == 0)
        {
            return new ArrayList();
        } else {
            gAddr2 = new GeocoderAddress();
        }

        // The base name is cleared before parsing, so the parser fills it from the intersecting
        // street text alone.
        gAddr2.baseName = "";
        gAddr2.street = gAddr.intersectStreet;

        addrParser.parseStreet(gAddr2);

        ArrayList resultVector = null;
        // Both streets are passed together; the match mode and number of results come from the
        // first address.
        Intersection ipt = new Intersection(cp, gAddr, gAddr2);
        resultVector = ipt.resolve(this.cfg, cityVector, gAddr.matchMode,gAddr.nMultiMatch);

        ArrayList matchedAddresses;
        if (resultVector == null)
        {
            matchedAddresses = new ArrayList();
            return matchedAddresses;
        }

        // A single Road object is reused for every intersection; its ids and area are overwritten
        // on each pass, so each result must take its area before the next iteration.
        Road edge = new Road(cp, gAddr);
        matchedAddresses = new ArrayList(resultVector.size());
        for (int i = 0; i < resultVector.size(); i++)
        {
            Intersection intersection = (Intersection) resultVector.get(i);

            // The area is replaced only when the area-table lookup found a name; otherwise the
            // intersection keeps its own area.
            if(intersection.area.isMunicipality())
            {
                edge.settlementId = intersection.settlementId;
                edge.municipalityId = intersection.municipalityId;
                setRoadArea(cp, edge, edge.languageCode, true);
                if (!stringsAreEqual(edge.area.areaName, null) )
                    intersection.area = edge.area;
            }

            matchedAddresses.add(intersection.toAddress(cp, gAddr));
        }

        return matchedAddresses;
    }

    /**
     * Resolves the postal code of the address, narrowed by the settlement
     * if one is given.
     * @return a vector of PostalCode objects
     */
    public ArrayList resolveZipcode(GeocoderAddress gAddr, CountryProfile cp, AddressFormat addrFmt)
    {
        PostalCode pc = null;

       // A non-blank settlement narrows the lookup to that settlement; no language code is passed
       // in either case.
       if (gAddr.settlement != null && gAddr.settlement.trim().length() != 0)
            pc = new PostalCode(cp, gAddr.postalCode, gAddr.postalAddonCode, null, gAddr.settlement);
       else
            pc = new PostalCode(cp, gAddr.postalCode, gAddr.postalAddonCode, null);

       return pc.resolve(addrFmt);
    }

   /**
    * If the given String is null or empty, the method returns TRUE;
    * otherwise FALSE is returned.
    */
    private boolean isNull(String s)
    {
        // Blank strings count as null, e.g. "  " gives true, so whitespace-only input fields are
        // treated as missing throughout.
        if (s == null || s.trim().length() == 0) {
            return true;
        }
        return false;
    }

   /**
    * Returns true without touching the database or any profile.
    */
   public boolean seedTest()
   {

	 return true;
   }

  /**
   * Return the country name and 2-letter code pairs that is supported
   * by the GenericGeocoder.
   */
   public ArrayList getCountryList()
   {
   	// Delegates to the country profile list given to the constructor.
   	return this.countryProfiles.getCountryList();
   }

}
