/*
 * Exposes the inherited address fields to the HTTP client through plain getters and setters. It
 * adds only the match vector, which this class stores but never reads back.
 */
package oracle.spatial.geocoder.client;

/**
 * The address the HTTP client sends and receives, with the accessors it reads and fills.
 */
public class GeocoderAddress extends oracle.spatial.geocoder.common.GeocoderAddress
{
  String matchVector;

  public long getId() { return id; }
  public String getCountry() { return country; }
  public String getStreet() { return street; }
  public String getIntersectingStreet() { return intersectStreet; }
  public String getLastLine() { return lastline; }
  /**
   * The match mode is reported by its string form, or null when none is set.
   */
  public String getMatchMode() { return matchMode == null ? null : matchMode.matchModeStr; }
  public double[] getCoordinates() { return coordinates; }

  public void setId(long id) { this.id = id; }
  /**
   * Longitude goes first, as {lon, lat}.
   */
  public void setCoordinates(double lon, double lat) { coordinates = new double[] {lon, lat}; }
  public void setMatchCode(int code) { matchCode = code; }
  /**
   * The message is kept in a new StringBuffer; null clears it.
   */
  public void setErrorMessage(String s) { errorMessage = s == null ? null : new StringBuffer(s); }
  public void setMatchVector(String s) { matchVector = s; }
  public void setName(String s) { name = s; }
  public void setHouseNumber(String s) { houseNumber = s; }
  public void setStreet(String s) { street = s; }
  public void setSettlement(String s) { settlement = s; }
  public void setMunicipality(String s) { municipality = s; }
  public void setSubArea(String s) { subArea = s; }
  public void setPostalCode(String s) { postalCode = s; }
  /**
   * Only the first character is kept, so "Left" gives 'L'; null or empty gives a space.
   */
  public void setSide(String s) { side = s == null || s.length() == 0 ? ' ' : s.charAt(0); }
  public void setCountry(String s) { country = s; }
  public void setEdgeId(long id) { edgeId = id; }
  public void setPercent(double p) { percent = p; }
}
