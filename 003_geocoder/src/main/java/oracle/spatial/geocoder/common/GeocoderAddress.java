/*
 * Holds one address through parsing and matching: parser code writes the string parts and flags,
 * and a matched result carries coordinates, a match code and the 17-character match vector kept in
 * errorMessage. Fields are public and other classes write them directly, so the getters and
 * setters only give named access, with region as a second name for order1. The match tests read
 * fixed positions of the vector, and isEmpty decides whether the request gave any input at all.
 */
package oracle.spatial.geocoder.common;

import java.util.ArrayList;

import oracle.spatial.geocoder.parser.AddressFormat;

/**
 * An address as it travels through the geocoder: the parsed input, and each result with its
 * coordinates, match code and match vector (errorMessage, 17 characters, one per address part).
 */
public class GeocoderAddress
{
  /**
   * id ties a result to its request, and toTree writes the first result's id on the whole geocode
   * entry; edgeId is written out as edge_id.
   */
  public long id, edgeId;
  public String name, street, intersectStreet, secUnit, builtUpArea, subArea, settlement, municipality,
    order1, order2, order8, country, postalCode, postalAddonCode, fullPostalCode, lastline, poBox,
    houseNumber, fullHouseNumber, baseName, origBaseName, streetType, fullStreetType, streetPrefix,
    fullStreetPrefix, streetSuffix, fullStreetSuffix, candidateStreetType, language, altBaseName,
    altOrigBaseName, altHouseNumber, altFullHouseNumber, altStreetType, altStreetPrefix,
    altFullStreetPrefix, altStreetSuffix, altFullStreetSuffix;
  public boolean streetTypeBefore, streetTypeAttached, altStreetTypeBefore, altStreetTypeAttached,
    order1Unknown, builtUpCopiedFromRegion, foundSubArea, useAltCoordinates, useStreetAsBaseName,
    baseNameIsStreetType;
  public int rangeFrom, rangeTo, matchCode, srid, dca, nMultiMatch = 1;
  /**
   * The default char 0 means no side, and toTree leaves the side attribute out in that case.
   */
  public char side;
  public double percent;
  public MatchMode matchMode;
  public String[] unformattedAddressLines;
  public AddressFormat addressFormat;
  /**
   * Every address starts from the same fixed 17-character template, one character per address
   * part; the match tests read single positions of it, so a shorter vector makes them return
   * false.
   */
  public StringBuffer errorMessage = new StringBuffer("???????????281C??");
  /** null unless a point: longitude, latitude and an optional srid */
  public double[] coordinates;

  /**
   * Package access: XMLHelper4Geocoder sets timeZoneRequired straight from the request's time_zone
   * attribute, while timeZone and its offset are written by setTimeZone and copied out by toTree.
   */
  ArrayList inputVector;
  boolean timeZoneRequired;
  String timeZone, timeZoneOffset;

  public GeocoderAddress() {}

  /**
   * The srid is kept twice, as coordinates[2] (a double) and in the srid field.
   */
  public GeocoderAddress(double lon, double lat, int srid, String name)
  {
    this.coordinates = new double[] {lon, lat, srid};
    this.srid = srid;
    this.name = name;
  }

  public String getOrder1() { return order1; }
  public String getOrder2() { return order2; }
  public String getOrder8() { return order8; }
  public void setOrder1(String s) { order1 = s; }
  public String getRegion() { return order1; }
  public void setRegion(String s) { order1 = s; }
  public String getBuiltUpArea() { return builtUpArea; }
  public void setBuiltUpArea(String s) { builtUpArea = s; }
  public String getSubArea() { return subArea; }
  public String getPostalCode() { return postalCode; }
  public int getMatchCode() { return matchCode; }
  public String[] getUnformattedAddressLines() { return unformattedAddressLines; }

  /** The settlement; else the sub area; else the built-up area. */
  public String getSettlement()
  {
    // blank treats null and whitespace alike, so a settlement of "  " falls through to the sub
    // area and then to the built-up area.
    if (!blank(settlement)) return settlement;
    if (!blank(subArea)) return subArea;
    return builtUpArea;
  }

  /**
   * Returns null only when errorMessage itself was set to null.
   */
  public String getMatchVector() { return errorMessage == null ? null : errorMessage.toString(); }

  public ArrayList getInputVector() { return inputVector; }
  public void setInputVector(ArrayList v) { inputVector = v; }

  /** A value that is not a number leaves the srid as it is. */
  public void setSrid(String s)
  {
    // The catch takes any Exception, so a null value (trim throws) leaves srid unchanged just like
    // "abc" does; " 42 " gives 42.
    try { srid = Integer.parseInt(s.trim()); } catch (Exception e) {}
  }

  public void setTimeZone(String tz, String offset) { timeZone = tz; timeZoneOffset = offset; }
  public boolean timeZoneIsRequired() { return timeZoneRequired; }

  public boolean isUnformatted() { return unformattedAddressLines != null; }

  public boolean isEmpty()
  {
    // A point input counts as not empty even when every address field is blank.
    if (coordinates != null) return false;
    if (unformattedAddressLines != null)
      for (String l : unformattedAddressLines) if (!blank(l)) return false;
    // Only these fields are tested, so an address holding nothing but a country counts as empty.
    for (String s : new String[] {name, street, intersectStreet, builtUpArea, subArea, settlement,
                                  municipality, order1, postalCode, baseName, houseNumber})
      if (!blank(s)) return false;
    return true;
  }

  // Match tests: the letters Road.setMatchCode writes into the vector.
  public boolean cityMatched() { return at(10, 'B'); }
  public boolean postalCodeMatched() { return at(15, 'P'); }
  public boolean streetBaseNameMatched() { return at(6, 'N'); }
  public boolean streetPrefixMatched() { return at(5, 'E'); }
  public boolean streetSuffixMatched() { return at(7, 'U'); }
  public boolean streetTypeMatched() { return at(8, 'T'); }

  /**
   * Returns false rather than throwing when the vector is null or holds no character at index i.
   */
  private boolean at(int i, char c) { return errorMessage != null && errorMessage.length() > i && errorMessage.charAt(i) == c; }

  static boolean blank(String s) { return s == null || s.trim().length() == 0; }

  public String toString()
  {
    // Longitude and latitude appear only when coordinates are set; the srid is not printed.
    return "id=" + id + " name=" + name + " hn=" + houseNumber + " street=" + street + " settlement=" + settlement
      + " builtUpArea=" + builtUpArea + " region=" + order1 + " postalCode=" + postalCode + " country=" + country
      + " matchCode=" + matchCode + " vector=" + errorMessage
      + (coordinates == null ? "" : " lon=" + coordinates[0] + " lat=" + coordinates[1]);
  }
}
