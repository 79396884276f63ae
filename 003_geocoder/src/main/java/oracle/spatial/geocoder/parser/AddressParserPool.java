package oracle.spatial.geocoder.parser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The parsers by country and a second key (a database user, schema or language).
 */
public class AddressParserPool
{
  Hashtable<String, AddressParser> parsers = new Hashtable<String, AddressParser>();

  public AddressParserPool() {}

  public void addParser(String cc, String key2, GenericAddressParser parser)
  {
    // Keys are "CC:KEY2" upper-cased; a null second key is stored as empty, e.g. ("us", null)
    // becomes "US:".
    parsers.put(cc.toUpperCase() + ":" + (key2 == null ? "" : key2.toUpperCase()), parser);
  }

  public AddressParser getParser(String cc) { return getParser(cc, null); }

  /** The parser under (cc, key2), else any parser of cc, else null. */
  public AddressParser getParser(String cc, String key2)
  {
    if (cc == null) return null;
    cc = cc.toUpperCase();
    AddressParser p = parsers.get(cc + ":" + (key2 == null ? "" : key2.toUpperCase()));
    if (p != null) return p;
    // The fallback takes whichever parser of the country the table yields first, so with several
    // it is not fixed which one.
    for (String k : parsers.keySet())
      if (k.startsWith(cc + ":")) return parsers.get(k);
    return null;
  }

  /** Reads user's profile tables for cc and stores the parser under (cc, user). */
  public void addParserFromDB(Connection conn, String cc, String user) throws ProfileValidatorException, SQLException
  {
    AddressFormatProfile profile = new AddressFormatProfile(cc, conn, null, user);
    // No rows for cc in the tables is rejected, even when a format string was found.
    if (profile.sections.isEmpty())
      throw new ProfileValidatorException("No parser profile for country " + cc + " in " + user);
    addParser(cc, user, new GenericAddressParser(profile));
  }
}
