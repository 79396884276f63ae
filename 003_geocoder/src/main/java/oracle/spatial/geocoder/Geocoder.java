package oracle.spatial.geocoder;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;

/** A geocoder for the countries it was configured for. */
public interface Geocoder
{
  /**
   * The returned list holds the results; XMLHelper4Geocoder.reverse writes either a flat list or a
   * list of lists.
   */
  ArrayList geocode(GeocoderAddress address) throws LBSException;

  ArrayList batchGeocode(ArrayList addresses) throws LBSException;

  ArrayList getCountryList();

  boolean seedTest();

  void closeConnection();
}
