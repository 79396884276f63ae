package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.common.GeocoderAddress;

/** Splits an address into the parts the geocoder searches by. */
public interface AddressParser
{
  /** Parses the whole address: its lines or its form fields. */
  void parse(GeocoderAddress address);

  /** Parses the street field alone into house number, prefix, base name, type and suffix. */
  void parseStreet(GeocoderAddress address);
}
