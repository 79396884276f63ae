package oracle.spatial.geocoder.client;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.LBSException;

/** A client that sends addresses to a geocoder and returns its answers. */
public interface GeocoderClient
{
  /**
   * The same calls as Geocoder, taking the client's own address type.
   */
  ArrayList geocode(GeocoderAddress address) throws LBSException;

  ArrayList batchGeocode(ArrayList addresses) throws LBSException;

  ArrayList getCountryList();
}
