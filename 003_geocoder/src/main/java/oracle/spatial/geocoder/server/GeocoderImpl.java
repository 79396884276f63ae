package oracle.spatial.geocoder.server;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.geocoder_lucene.core.GeocoderLucene;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserConfig;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;

/**
 * The geocoder GCServer serves: for every configured geocoder and each country of its profiles, a
 * parser, a forward geocoder and a reverse geocoder. Addresses are parsed here, then geocoded;
 * points go to the reverse geocoder. With the place index switched on in the config, weak matches
 * are retried with the place the index suggests (GenericGeocoderLucene).
 */
public class GeocoderImpl
{
  Hashtable<String, GenericGeocoder> geocoders = new Hashtable<String, GenericGeocoder>();
  Hashtable<String, ReverseGeocoder> reverseGeocoders = new Hashtable<String, ReverseGeocoder>();
  GeocoderLucene geocoderLucene = null;

  public GeocoderImpl(GeocoderConfigList configList, String containerName) throws Exception
  {
    // One index is opened here and shared by every geocoder built below; closeConnections closes
    // it.
    if (configList.isGeocoderLuceneAvailable)
      geocoderLucene = new GeocoderLucene(configList.geocoderLucenePath);
    for (Object o : configList.geocoderConfigList) {
      GeocoderConfig cfg = (GeocoderConfig) o;
      CountryProfileList profiles = new CountryProfileList(cfg);
      AddressParserPool pool = new AddressParserPool();
      for (Object c : profiles.getCountryList()) {
        String cc = (String) c;
        // Each country takes its own connection, which is handed back only when the container owns
        // it (connIsJ2EE).
        if (cfg.loadDBParserProfiles) {
          Connection conn = cfg.getConnection();
          pool.addParserFromDB(conn, cc, cfg.dbUser);
          if (cfg.connIsJ2EE) cfg.release(conn);
        }
        else {
          // The profile file is the profile path plus the country code plus ".txt", read as UTF-8;
          // try-with-resources closes it even when parsing fails.
          try (Reader in = new InputStreamReader(new FileInputStream(AddressParserConfig.getProfilePath() + cc + ".txt"), "UTF-8")) {
            pool.addParser(cc, cfg.dbUser, new GenericAddressParser(new AddressFormatProfile(cc, in)));
          }
        }
        // A country listed by a later config replaces the earlier entry in both tables.
        geocoders.put(cc, geocoderLucene == null ? new GenericGeocoder(cfg, pool, profiles, cfg.dbUser)
                                                 : new GenericGeocoderLucene(cfg, pool, profiles, cfg.dbUser, geocoderLucene));
        reverseGeocoders.put(cc, new ReverseGeocoder(cfg, profiles, pool));
      }
    }
    // Every country adds a reverse geocoder, so an empty table means no config listed any country.
    if (reverseGeocoders.isEmpty()) {
      GeocoderException ge = new GeocoderException();
      ge.description = "No country profile found";
      throw ge;
    }
    // The instance is not kept; only what its constructor does with the table counts.
    new ReverseGeocoder(reverseGeocoders);
  }

  /** The matches of one address; a point gets the one address found near it, if any. */
  public ArrayList geocode(GeocoderAddress a) throws LBSException
  {
    // A blank country means US for addresses; for points it picks whichever reverse geocoder the
    // table yields first.
    boolean blank = a.country == null || a.country.trim().length() == 0;
    String cc = blank ? "US" : CountryNameTable.getCountryCode2(a.country);
    if (a.coordinates != null) {
      ReverseGeocoder rg = blank ? reverseGeocoders.values().iterator().next() : cc == null ? null : reverseGeocoders.get(cc);
      // A country name that gives no code ends up here as well as an unserved code.
      if (rg == null) throw unknown(a.country);
      GeocoderAddress found = rg.reverseGeocode(a);
      ArrayList result = new ArrayList(1);
      // A reverse geocode without coordinates counts as no match, so the list comes back empty.
      if (found != null && found.coordinates != null) result.add(found);
      return result;
    }
    GenericGeocoder gc = cc == null ? null : geocoders.get(cc);
    // The parser comes from the pool of the country's own geocoder, keyed by country and db user.
    AddressParser parser = gc == null ? null : gc.parserPool.getParser(cc, gc.dbUser);
    if (parser == null) throw unknown(a.country);
    // The parsed address is the same object handed to the geocoder.
    parser.parse(a);
    return gc.geocode(a);
  }

  /** One list per input address, in order; an address without a match gets one with match code 100. */
  public ArrayList batchGeocode(ArrayList addresses) throws LBSException
  {
    ArrayList result = new ArrayList(addresses.size());
    for (Object o : addresses) {
      GeocoderAddress a = (GeocoderAddress) o;
      // An exception from any one address ends the whole batch.
      ArrayList matches = geocode(a);
      // The placeholder keeps the output at one list per input and carries only the id and code
      // 100.
      if (matches.isEmpty()) {
        GeocoderAddress none = new GeocoderAddress();
        none.id = a.id;
        none.matchCode = 100;
        matches.add(none);
      }
      result.add(matches);
    }
    return result;
  }

  public void closeConnections()
  {
    // Connections are closed before the index; an IOException from the index is dropped.
    ConnectionManager.closeAll();
    try {
      if (geocoderLucene != null) geocoderLucene.close();
    }
    catch (java.io.IOException e) {
      // the index reader is dropped with this geocoder either way
    }
  }

  private static GeocoderException unknown(String country)
  {
    GeocoderException ge = new GeocoderException();
    ge.description = "GeocoderImpl.geocode(): cannot find AddressParser for " + country;
    return ge;
  }
}
