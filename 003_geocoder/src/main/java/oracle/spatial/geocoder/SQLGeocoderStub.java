/*
 * Lets SQL callers geocode and reverse-geocode addresses against the geocoder data held in a given
 * database schema. Each static entry point uppercases the schema name, loads that schema's country
 * name table once, and then builds a parser, geocoder and reverse geocoder for each country:schema
 * pair (initializeDBUser). Those objects are cached in static hashtables keyed like "US:GEO_DATA",
 * and they share one static connection. Results go back either as an SDO_KEYWORDARRAY of delimited
 * strings or by filling the first element of a caller-supplied SQLParserStub array. The delimited
 * text format is written by putAddressIntoStringBuffer and escape and read by loadAddresses. The
 * class also maps a four-field SQL object through SQLData.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.CountryProfile;
import oracle.spatial.geocoder.server.CountryProfileList;
import oracle.spatial.geocoder.server.GenericGeocoder;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.server.ReverseGeocoder;
import oracle.spatial.geocoder.util.Logger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SQLGeocoderStub implements SQLData {
    /**
     * Shared logger created at level 4. The single-address geocodeAddress overloads build their
     * own logger instead, at level 3 when their logLevel argument is 1 and at level 4 otherwise.
     */
    private static Logger log
        = Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub", 4);
    /**
     * Upper bound on matches kept per address in batchGeocodeAddress. A requested count above it
     * is cut to 4000, and a negative count becomes 1.
     */
    final static int MAX_RESULT_NUMBER = 4000;

    /**
     * Forward geocoders keyed "COUNTRYCODE:SCHEMA", for example "US:GEO_DATA". The table stays
     * null until the first initializeDBUser call creates it.
     */
    static public Hashtable geocoders = null;
    /**
     * Reverse geocoders, keyed the same way as geocoders and filled by the same initializeDBUser
     * calls.
     */
    public static Hashtable reverseGeocoders = null;
    /**
     * Marks country:schema keys whose parser and geocoders have been loaded. A key is added before
     * loading starts and is removed again if profile validation fails, so a later call retries the
     * load.
     */
    static Hashtable initializedUsers = new Hashtable(50);
    /**
     * Keys of schemas whose COUNTRY_NAME profile rows are already in CountryNameTable.
     * initializeCountryNameTable stores the name returned by its schema-check query and checks
     * that same key before reading rows, so the early return inside that method is what prevents a
     * second load.
     */
    static Hashtable initializedCountryNameTable = new Hashtable(20);
    static ArrayDescriptor arraydesc = null;

    /**
     * The four instance fields are the SQLData attributes. readSQL and writeSQL move them in this
     * order: latitude, longitude, matchCode, stringScore.
     */
    public double latitude = 0;
    public double longitude = 0;
    public int matchCode = 0;
    public int stringScore = 0;

    /**
     * Connection shared by all initialization code. Each method sets it lazily to the driver's
     * default connection if it is still null, or setConnection replaces it.
     */
    static Connection conn = null;
    /**
     * SQL type name recorded by readSQL and reported by getSQLTypeName; it is null until readSQL
     * runs.
     */
    String sql_type = null;

    /**
     * Geocodes every record in strIn and returns one serialized result string per output address.
     * A record that carries coordinates is reverse-geocoded into one result. Any other record is
     * parsed and geocoded, and up to nMultiMatch of its candidates are kept. A record with no
     * candidates still produces one entry holding only its id, so callers can match outputs to
     * inputs. Any exception aborts the whole batch.
     */
    public static ARRAY batchGeocodeAddress(String strIn, String username,
                                            int nmultimatch) throws
        SQLException, XSLException, GeocoderException, LBSException,
        IOException, SAXException, ProfileValidatorException {

        if (username == null) {
            GeocoderException ge = new GeocoderException();
            ge.description = "Null geocoder data username!";
            throw ge;
        }
        // Uppercasing keeps the cache keys consistent with those built in initializeDBUser.
        username = username.toUpperCase();
        // The country name table has to be filled before CountryNameTable.getCountryCode2 can
        // resolve the country field of each address below.
        if (initializedCountryNameTable.get(username) == null) {
            log.debug("Initializing CountryNameTable:" + username);
            initializeCountryNameTable(username);
        }


        log.debug("Input address:" + strIn);
        ArrayList addr_list = loadAddresses(strIn);

        GeocoderAddress addr = null;

        if (conn == null) {
            OracleDriver driver = new OracleDriver();
            conn = driver.defaultConnection();
        }


        XMLDocument xmldoc = null;
        String xmlresult = null;
        ArrayList outputs = new ArrayList(addr_list.size());
        for (int i = 0; i < addr_list.size(); i++)
        {
            addr = (GeocoderAddress)addr_list.get(i);

            // A non-blank country is turned into its two-letter code, and an unrecognized name
            // aborts the batch. A blank or null country falls back to "US".
            if (addr.country != null && addr.country.trim().length() != 0) {
                String tmp = addr.country;
                addr.country = CountryNameTable.getCountryCode2(addr.
                    country.toUpperCase());
                if (addr.country == null) {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "Country name not recoganized :" + tmp;
                    throw ge;
                }
                // Per-country loading is done lazily, the first time a record for that country
                // appears under this schema.
                if (initializedUsers.get(addr.country + ":" + username) ==
                    null) {
                    log.debug("Initializing user: " + addr.country + ":" +
                              username);
                    initializeDBUser(username, addr.country);
                }
            } else {
                addr.country = "US";
                if (initializedUsers.get(addr.country + ":" + username) ==
                    null) {
                    log.debug("Initializing user: " + addr.country + ":" +
                              username);
                    initializeDBUser(username, addr.country);
                }
            }

            // The parser pool belongs to SQLParserStub and is filled by initializeDBUser, so the
            // lookup depends on the initialization step above.
            AddressParser parser =
                SQLParserStub.parsers.getParser(addr.country, username);

            if (parser == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Address Parser for country:" +
                    addr.country + " in user " + username;
                throw ge;
            }

            ArrayList locations = null;
            // Coordinates are present only when loadAddresses read a longitude field for this
            // record. In that case parsing is skipped and the reverse geocoder returns a single
            // address.
            if (addr.coordinates != null) {
                ReverseGeocoder rgc =
                    (ReverseGeocoder) reverseGeocoders.get(addr.country + ":" +
                    username);

                if (rgc == null) {
                    GeocoderException ge = new GeocoderException();
                    ge.description =
                        "Cannot find Reverse Geocoder for country:" +
                        addr.country + " in user " + username;
                    throw ge;
                }
                locations = new ArrayList(1);
                locations.add(rgc.reverseGeocode(addr));
            } else {

                //parse
                parser.parse(addr);
                log.debug("Parsed Address BEGIN");
                log.debug(addr.toString());
                log.debug("Parsed Addredd END");

                //geocoder
                GenericGeocoder gc =
                    (GenericGeocoder) geocoders.get(addr.country + ":" +
                    username);

                if (gc == null) {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "Cannot find Geocoder for country:" +
                        addr.country + " in user " + username;
                    throw ge;
                }
                // Clamping examples: -5 becomes 1, 10000 becomes 4000, and 3 stays 3. A value of 0
                // is kept, and then the copy loop below adds nothing for a non-empty result list.
                if (nmultimatch < 0) {
                    addr.nMultiMatch = 1;

                } else if (nmultimatch > MAX_RESULT_NUMBER) {
                    addr.nMultiMatch = MAX_RESULT_NUMBER;
                } else {
                    addr.nMultiMatch = nmultimatch;
                }
                locations = gc.geocode(addr);

            }
            // The placeholder keeps one output per input when nothing matched. It carries only the
            // id, and every other field is left at its GeocoderAddress default.
            if (locations == null || locations.size() <= 0) {
                // an empty result that only carries the input id
                GeocoderAddress notFound = new GeocoderAddress();
                notFound.id = addr.id;
                outputs.add(notFound);
            } else {
                    // Only the first nMultiMatch candidates are kept. For example, with 7
                    // candidates and nmultimatch 3, outputs receives candidates 0 to 2.
                    for (int i1 = 0;
                         i1 < locations.size() && i1 < addr.nMultiMatch; i1++) {
                        outputs.add(locations.get(i1));
                    }

            }


        }

        log.debug("Result address(es):");
        // Each output address becomes one array element in the same delimited format that
        // loadAddresses reads.
        String text[] = new String[outputs.size()];
        StringBuffer sb = null;
        for (int i = 0; i < outputs.size(); i++) {
            addr = (GeocoderAddress) outputs.get(i);
            sb = new StringBuffer(200);
            putAddressIntoStringBuffer(sb, addr);
            text[i] = sb.toString();
            log.debug("Result " + i + ":" + text[i]);
        }

        // The result array is built on a fresh default connection rather than the shared conn. The
        // collection type MDSYS.SDO_KEYWORDARRAY must exist in the database.
        Connection localConn = (new OracleDriver()).defaultConnection();
        ArrayDescriptor descr =
            ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY",
                                             localConn);

        return new ARRAY(descr, localConn, text);
    }


    /**
     * Geocodes one address given as unformatted lines plus a country name, and writes the best
     * match into out_record[0]. The steps run in order: country lookup, per-country
     * initialization, parsing, then geocoding. ProfileValidatorException is rethrown. Every other
     * exception, including the GeocoderExceptions thrown here, is only logged, and out_record[0]
     * is then left unchanged.
     */
    public static void geocodeAddress(oracle.sql.ARRAY in_unformattedLines,
                                      String in_country,
                                      String username,
                                      String in_mode,
                                      SQLParserStub[] out_record,
                                      int logLevel)
        throws SQLException, XSLException, GeocoderException,
        LBSException, IOException, SAXException, ProfileValidatorException
    {
        Logger logger =
            (logLevel ==
             1) ? Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",
                                   3) :
            Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",
                             4);
        try {
            GeocoderAddress addr = new GeocoderAddress();

            if (username == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Null geocoder data username!";
                throw ge;
            }
            username = username.toUpperCase();
            if (initializedCountryNameTable.get(username) == null) {
                log.debug("Initializing CountryNameTable:" + username);
                initializeCountryNameTable(username);
            }

            // A null country is rejected, but the code returned by getCountryCode2 is not checked
            // here. An unknown name instead surfaces as a missing geocoder for the key
            // "null:SCHEMA".
            if (in_country == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Country name not recoganized:" + in_country;
                throw ge;
            }
            addr.country = CountryNameTable.getCountryCode2(in_country);

            if (initializedUsers.get(addr.country + ":" + username) == null) {
                log.debug("Initializing user :" + addr.country + ":" +
                          username);
                initializeDBUser(username, addr.country);
            }

            logger.debug("Input address:");
            // The SQL array elements are read as a Java String array and become the address lines
            // that the parser splits into fields.
            String in_lines[] = (String[]) in_unformattedLines.getArray();
            if (logger.getLevel() <= 3 && in_lines != null) {
                for (int i1 = 0; i1 < in_lines.length; i1++) {
                    logger.debug(in_lines[i1]);
                }
            }

            addr.unformattedAddressLines = in_lines;
            // The mode is uppercased when given. A null mode is passed to MatchMode unchanged.
            if (in_mode != null)
                in_mode = in_mode.toUpperCase();
            addr.matchMode = new MatchMode(in_mode);

            if (conn == null) {
                OracleDriver driver = new OracleDriver();
                conn = driver.defaultConnection();
            }

            GenericGeocoder gc =
                (GenericGeocoder) geocoders.get(addr.country + ":" + username);

            if (gc == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Geocoder for country:" +
                    addr.country + " in user " + username;
                throw ge;
            }

            AddressParser parser =
                SQLParserStub.parsers.getParser(addr.country, username);

            if (parser == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Address Parser for country:" +
                    addr.country + " in user " + username;
                throw ge;
            }

            parser.parse(addr);

            logger.debug("Parsed Address BEGIN");
            logger.debug(addr.toString());
            logger.debug("Parsed Address END");

            ArrayList locations = gc.geocode(addr);

            GeocoderAddress _addr = null;
            // Only the top candidate is reported. With no candidates, an empty address is written,
            // which setResult reports with the error message "Not found".
            if (locations != null && locations.size() > 0) {
                _addr = (GeocoderAddress) locations.get(0);
            } else {
                _addr = new GeocoderAddress();
            }
            setResult(out_record[0], _addr);
        } catch (ProfileValidatorException pve) {
            throw pve;
        } catch (Exception e)
        {
            log.error(e);
        }
    }

    /**
     * Geocodes the first record of a delimited input string, in the format read by loadAddresses,
     * and writes the best match into out_record[0]. Empty input writes an empty result and returns
     * early. Exception handling is the same as in the array-based overload: only
     * ProfileValidatorException escapes.
     */
    public static void geocodeAddress(String in, String username,
                                      SQLParserStub[] out_record, int logLevel)
        throws IOException, SAXException,
        SQLException, XSLException, LBSException, ProfileValidatorException {
        Logger logger =
            (logLevel ==
             1) ? Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",
                                   3) :
            Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",
                             4);
        try {
            GeocoderAddress addr = new GeocoderAddress();

            if (username == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Null geocoder data username!";
                throw ge;
            }
            username = username.toUpperCase();

            if (initializedCountryNameTable.get(username) == null) {
                logger.debug("Initializing CountryNameTable:" + username);
                initializeCountryNameTable(username);
            }
            ArrayList addresses = loadAddresses(in);
            GeocoderAddress _addr = null;
            GenericGeocoder gc = null;
            if (addresses == null || addresses.size() == 0) {
                _addr = new GeocoderAddress();
                setResult(out_record[0], _addr);
                return;
            }

            // Any records after the first are ignored. The country read by loadAddresses is
            // already a code, or "US", and it is passed through getCountryCode2 once more.
            addr = (GeocoderAddress) addresses.get(0);
            String tmp = addr.country;
            addr.country = CountryNameTable.getCountryCode2(addr.country);

            if (addr.country == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Country name not recognized:" + tmp;
                throw ge;
            }
            if (initializedUsers.get(addr.country + ":" + username) == null) {
                initializeDBUser(username, addr.country);
            }

            if (conn == null) {
                OracleDriver driver = new OracleDriver();
                conn = driver.defaultConnection();
            }

            gc =
                (GenericGeocoder) geocoders.get(addr.country + ":" + username);

            if (gc == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Geocoder for country:" +
                    addr.country + " in user " + username;
                throw ge;
            }

            AddressParser parser =
                SQLParserStub.parsers.getParser(addr.country, username);

            if (parser == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Address Parser for country:" +
                    addr.country + " in user " + username;
                throw ge;
            }
            parser.parse(addr);
            logger.debug("Parsed Address BEGIN");
            logger.debug(addr.toString());
            logger.debug("Parsed Address END");

            ArrayList locations = gc.geocode(addr);
            if (locations != null && locations.size() > 0) {
                _addr = (GeocoderAddress) locations.get(0);
            } else {
                _addr = new GeocoderAddress();
            }

            setResult(out_record[0], _addr);
        } catch (ProfileValidatorException pve) {
            throw pve;
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Convenience overload that reverse-geocodes without a place name by passing null for it.
     */
    public static void reverseGeocodeAddress(String username,
                                             double lon,
                                             double lat,
                                             int srid,
                                             String country,
                                             SQLParserStub[] out_record) throws
        IOException, SAXException,
        SQLException, XSLException, LBSException, ProfileValidatorException {
        reverseGeocodeAddress( username,
                                             lon,
                                             lat,
                                             srid,
                                             null,
                                             country,
                                             out_record);

    }


    /**
     * Reverse-geocodes one point for a country and writes the nearest address into out_record[0].
     * Unlike the geocodeAddress overloads, this method does not catch exceptions, so every failure
     * reaches the caller.
     */
    public static void reverseGeocodeAddress(String username,
                                             double lon,
                                             double lat,
                                             int srid,
                                             String name,
                                             String _country,
                                             SQLParserStub[] out_record) throws
        IOException, SAXException,
        SQLException, XSLException, LBSException, ProfileValidatorException {

        if (username == null) {
            GeocoderException ge = new GeocoderException();
            ge.description = "Null geocoder data username!";
            throw ge;
        }
        username = username.toUpperCase();
        if (initializedCountryNameTable.get(username) == null) {
            log.debug("Initializing CountryNameTable:" + username);
            initializeCountryNameTable(username);
        }

        // The country name table loaded above is what lets a full country name resolve to its
        // two-letter code here.
        String country = CountryNameTable.getCountryCode2(_country);
        if (country == null) {
            GeocoderException ge = new GeocoderException();
            ge.description = "Country name not recoganized:" + _country;
            throw ge;
        }
        if (initializedUsers.get(country + ":" + username) == null) {
            initializeDBUser(username, country);
        }
        ReverseGeocoder rgc =
            (ReverseGeocoder) reverseGeocoders.get(country + ":" + username);
        // A negative srid asks for the country profile's SRID. If the profile value does not parse
        // as an integer, the caller's negative value is kept.
        if (srid < 0) {
            CountryProfile cp = rgc.getCountryProfile(country);
            try {
                srid = Integer.parseInt(cp.getSrid());
            } catch (Exception e) {}
        }


        if (rgc == null) {
            GeocoderException ge = new GeocoderException();
            ge.description = "Cannot find Reverse Geocoder for country:" +
                country + " in user " + username;
            throw ge;
        }

        // The point, SRID and optional name travel in a GeocoderAddress, and the reverse geocoder
        // works from that address.
        GeocoderAddress addr = new GeocoderAddress(lon, lat, srid, name);
        addr.country = country;

        GeocoderAddress result = rgc.reverseGeocode(addr);
        setResult(out_record[0], result);
    }

    /**
     * Copies a geocoded address into the SQL-facing record. The region comes from order1. A null
     * error message becomes "Not found", and a null match mode becomes "DEFAULT". Booleans become
     * "T" or "F", and side is also copied as a string. Coordinates map index 0 to longitude and
     * index 1 to latitude, and both are 0 when the address has no coordinates.
     */
    private static void setResult(SQLParserStub out_record,
                                  GeocoderAddress _addr)
    {
        out_record.settlement = _addr.settlement;
        out_record.municipality = _addr.municipality;
        out_record.name = _addr.name;
        out_record.intersectStreet = _addr.intersectStreet;
        out_record.region = _addr.order1;
        out_record.country = _addr.country;
        out_record.edgeId = _addr.edgeId;
        out_record.errorMessage = _addr.errorMessage == null ? "Not found" :
            _addr.errorMessage.toString();
        out_record.houseNumber = _addr.houseNumber;
        out_record.percent = _addr.percent;
        out_record.postalCode = _addr.postalCode;
        out_record.fullPostalCode = _addr.fullPostalCode;
        out_record.side = _addr.side;
        out_record.street = _addr.street;
        out_record.baseName = _addr.baseName;
        out_record.streetPrefix = _addr.streetPrefix;
        out_record.streetSuffix = _addr.streetSuffix;

        out_record.streetType = _addr.streetType;
        out_record.sideStr = _addr.side + "";
        out_record.streetTypeAttachedStr =
            _addr.streetTypeAttached ? "T" : "F";
        out_record.streetTypeBeforeStr = _addr.streetTypeBefore ? "T" : "F";

        out_record.matchMode = _addr.matchMode == null ? "DEFAULT" :
            _addr.matchMode.matchModeStr;

        out_record.longitude = _addr.coordinates == null ? 0 :
            _addr.coordinates[0];

        out_record.latitude = _addr.coordinates == null ? 0 :
            _addr.coordinates[1];

        out_record.matchCode = _addr.matchCode;

        out_record.matchVector = _addr.getMatchVector();

        out_record.srid = _addr.srid;

        log.debug(_addr.toString());
    }

    /**
     * Passing a null country makes the two-argument form load every country listed in the schema's
     * gc_country_profile table.
     */
    private static void initializeDBUser(String username) throws IOException,
        SAXException, SQLException,
        XSLException, LBSException, ProfileValidatorException {
        initializeDBUser(username, null);


    }

    /**
     * Loads the address parser for a country, or for every listed country, of a schema and
     * registers a reverse geocoder and a geocoder under "CC:SCHEMA". The key is marked in
     * initializedUsers before loading so that repeated calls return early. On
     * ProfileValidatorException the mark is removed and the exception is rethrown. With a null
     * country, the mark stored is "null:SCHEMA".
     */
    private static void initializeDBUser(String _username, String _country) throws
        IOException, SAXException,
        SQLException,
        XSLException, LBSException, ProfileValidatorException {
        if (conn == null) {
            OracleDriver driver = new OracleDriver();
            conn = driver.defaultConnection();
        }

        // Normalizes a country name to its code so that the marking key and the cache keys agree
        // with the callers' keys.
        if (_country != null)
            _country = CountryNameTable.getCountryCode2(_country);

        _username = _username.toUpperCase();
        if (initializedUsers.get(_country + ":" + _username) != null) {
            return;
        }
        initializedUsers.put(_country + ":" + _username, _username);

        GenericGeocoder gc = null;
        CountryProfileList  cplist=null;
        XMLDocument xmldoc = null;
        String xmlresult = null;
        ReverseGeocoder rgc = null;

        // The shared tables and the parser pool are created on first use, so every lookup by
        // callers depends on at least one call to this method.
        if (geocoders == null) {
            geocoders = new Hashtable();
        }
        if (reverseGeocoders == null)
            reverseGeocoders = new Hashtable();

        if (SQLParserStub.parsers == null)
            SQLParserStub.parsers = new AddressParserPool();
        // Every geocoder built in one call shares this config object and one CountryProfileList.
        GeocoderConfig gcfg = new GeocoderConfig(75, 4, conn, _username);
        if (_country == null) {
            // Country codes come from the schema's profile table. Null or empty codes are skipped,
            // and each remaining code is uppercased before it is used as a key.
            ArrayList countryList = readCountryList(_username);
            cplist = new CountryProfileList(gcfg, _username);
            for (int i = 0; i < countryList.size(); i++) {
                String country = (String) countryList.get(i);
                if (country == null || country.length() == 0)
                    continue;
                country = country.toUpperCase();

                try {
                    SQLParserStub.parsers.addParserFromDB(conn, country,
                        _username);
                } catch (ProfileValidatorException pve) {
                    initializedUsers.remove(_country + ":" + _username);
                    throw pve;
                }

                rgc = new ReverseGeocoder(gcfg, cplist, SQLParserStub.parsers);
                reverseGeocoders.put(country + ":" + _username, rgc);

                gc = new GenericGeocoder(gcfg, SQLParserStub.parsers, cplist,
                                         _username);
                geocoders.put(country + ":" + _username, gc);
            }
        } else {
              // With a known country, the profile list is restricted to that country.
              cplist = new CountryProfileList(gcfg, _username, _country);
            try {
                SQLParserStub.parsers.addParserFromDB(conn, _country, _username);
            } catch (ProfileValidatorException pve) {
                initializedUsers.remove(_country + ":" + _username);
                throw pve;
            }

            rgc = new ReverseGeocoder(gcfg, cplist, SQLParserStub.parsers);
            reverseGeocoders.put(_country + ":" + _username, rgc);

            gc = new GenericGeocoder(gcfg, SQLParserStub.parsers, cplist,
                                     _username);
            geocoders.put(_country + ":" + _username, gc);
        }
    }

    /**
     * Validates the schema name in the database and then loads its COUNTRY_NAME keyword rows into
     * CountryNameTable. Any SQLException raised during the check becomes a GeocoderException with
     * a generic message. Later lookups through getCountryCode2 depend on this load having
     * happened.
     */
    private static void initializeCountryNameTable(String username_raw) throws
        IOException,
        SAXException, SQLException, XSLException, LBSException, ProfileValidatorException {
        PreparedStatement pStmt = null;
        ResultSet rset = null;
        String username = username_raw.toUpperCase();
        // Any name other than the keyword USER is turned into a SQL string literal with embedded
        // quotes doubled, so AB'C becomes 'AB''C'. USER is left bare so that the query evaluates
        // it as the current session user.
        if (!username.equals("USER"))
            username = "\'" + username.replace("\'", "\'\'") + "\'";

        if (conn == null) {
            conn = new OracleDriver().defaultConnection();
        }

        try
        {
            //check username
            pStmt =
                    conn.prepareStatement("SELECT SYS.DBMS_ASSERT.ENQUOTE_NAME(SYS.DBMS_ASSERT.SCHEMA_NAME(" +
                                          username + ")) FROM SYS.DUAL");
            rset = pStmt.executeQuery();
            while (rset.next()) {
                username = rset.getString(1);
            }

        } catch (SQLException se) {
            log.error(se);
            // Clearing rset makes the finally block skip closing the result set on this path.
            rset = null;
            GeocoderException ge = new GeocoderException();
            ge.description = "username error while loading country name(s)";
            throw ge;
        } finally
        {
            if (rset != null)
                try {
                    rset.close();
                    rset = null;
                } catch (Exception e) {
                    log.error(e);
                }
            if (pStmt != null) {
                try {
                    pStmt.close();
                    pStmt = null;
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }


        // Return early if the table has already been loaded under the name the schema check
        // returned.
        if (initializedCountryNameTable.get(username) != null)
            return;
        // Only rows whose section_label is COUNTRY_NAME are read, and each row becomes one country
        // entry.
        String sqlStr =
            "SELECT * FROM " + oracle.spatial.util.Util.enquoteNameSQLName(conn, username) +
            ".gc_parser_profiles WHERE section_label = 'COUNTRY_NAME'";

        pStmt = conn.prepareStatement(sqlStr);
        rset = pStmt.executeQuery();

        while (rset.next()) {
            updateCountryTableDB(rset);
        }
        rset.close();
        rset = null;
        pStmt.close();
        pStmt = null;
        // The schema is marked only after every row has loaded. If a row fails, nothing is marked
        // and the next call reads the rows again.
        initializedCountryNameTable.put(username, username);
    }

    /**
     * Reads the keywords collection of the current profile row and registers all of its strings as
     * one country entry. A driver error whose message is exactly "Exhausted Resultset" is reported
     * as a missing country name definition. Any other SQLException is rethrown unchanged.
     */
    private static void updateCountryTableDB(ResultSet rset) throws
        SQLException, ProfileValidatorException, UnsupportedEncodingException {
        oracle.sql.ARRAY param = null;
        String keywords[] = null;
        try {
            param = (oracle.sql.ARRAY) ( (OracleResultSet) rset).getArray("keywords");
        }
        catch (SQLException e) {
            if (e.getMessage().compareTo("Exhausted Resultset") == 0) {
                throw new ProfileValidatorException(
                    "Country name definition is missing from profile.");
            }
            else {
                throw (e);
            }
        }

        keywords = (String[]) param.getArray();
        String keywords_utf[] = new String[keywords.length];
        // Each keyword is encoded to UTF-8 bytes and decoded back before the list is registered.
        for (int i = 0; i < keywords_utf.length; i++) {
            keywords_utf[i] = new String(keywords[i].getBytes("UTF-8"),
                                         "UTF-8");
        }
        CountryNameTable.addCountryEntry(keywords_utf);

    }


    /**
     * Parses a string into a DOM document with entity reference expansion turned off, entity
     * expansion depth limited to 1, and validation mode 0. getBytes uses the platform default
     * charset. Parse errors reach the caller as SAXParseException.
     */
    public static XMLDocument parseString(String text) throws IOException,
        SAXException {
        XMLDocument xmldoc = null;
        DOMParser parser = new DOMParser();
        parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
        parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
        ByteArrayInputStream inputstream = new ByteArrayInputStream(text.
            getBytes());

        parser.setValidationMode(0);

        try {
            parser.parse(inputstream);
            xmldoc = parser.getDocument();
        } catch (SAXParseException e) {
            throw e;
        }

        return xmldoc;
    }


    /**
     * Builds a GeocoderAddress from a database object by position, reading attributes 0 to 29, so
     * the struct must have at least 30 attributes. Null attributes leave the field at its default.
     * Attribute 0 is read twice, first as the long id and then as the name string. Attributes 18
     * and 19 become true when their text starts with T in either case. The side takes the first
     * character of attribute 26.
     */
    public final static GeocoderAddress load(STRUCT struct) throws
        SQLException {
        boolean tmpBool;
        Datum[] datums;
        datums = struct.getOracleAttributes();

        GeocoderAddress address = new GeocoderAddress();
        if (datums[0] != null)
            address.id = datums[0].longValue();
        if (datums[0] != null)
            address.name = datums[0].stringValue();
        if (datums[1] != null)
            address.street = datums[1].stringValue();
        if (datums[2] != null)
            address.intersectStreet = datums[2].stringValue();
        if (datums[3] != null)
            address.secUnit = datums[3].stringValue();
        if (datums[4] != null)
            address.builtUpArea = datums[4].stringValue();
        if (datums[5] != null)
            address.subArea = datums[5].stringValue();
        if (datums[6] != null)
            address.order8 = datums[6].stringValue();
        if (datums[7] != null)
            address.order2 = datums[7].stringValue();
        if (datums[8] != null)
            address.order1 = datums[8].stringValue();
        if (datums[9] != null)
            address.country = datums[9].stringValue();
        if (datums[10] != null)
            address.postalCode = datums[10].stringValue();
        if (datums[11] != null)
            address.postalAddonCode = datums[11].stringValue();
        if (datums[12] != null)
            address.fullPostalCode = datums[12].stringValue();
        if (datums[13] != null)
            address.lastline = datums[13].stringValue();
        if (datums[14] != null)
            address.poBox = datums[14].stringValue();
        if (datums[15] != null)
            address.houseNumber = datums[15].stringValue();
        if (datums[16] != null)
            address.baseName = datums[16].stringValue();
        if (datums[17] != null)
            address.streetType = datums[17].stringValue();

        tmpBool = false;
        if (datums[18] != null &&
            datums[18].stringValue().toUpperCase().startsWith("T"))
            tmpBool = true;
        address.streetTypeBefore = tmpBool;

        tmpBool = false;
        if (datums[19] != null &&
            datums[19].stringValue().toUpperCase().startsWith("T"))
            tmpBool = true;
        address.streetTypeAttached = tmpBool;

        if (datums[20] != null)
            address.streetPrefix = datums[20].stringValue();
        if (datums[21] != null)
            address.fullStreetPrefix = datums[21].stringValue();
        if (datums[22] != null)
            address.streetSuffix = datums[22].stringValue();
        if (datums[23] != null)
            address.fullStreetSuffix = datums[23].stringValue();
        if (datums[24] != null)
            address.rangeFrom = datums[24].intValue();
        if (datums[25] != null)
            address.rangeTo = datums[25].intValue();
        if (datums[26] != null)
            address.side = datums[26].stringValue().charAt(0);
        if (datums[27] != null)
            address.percent = datums[27].doubleValue();
        if (datums[28] != null)
            address.edgeId = datums[28].longValue();
        if (datums[29] != null)
            address.errorMessage = new StringBuffer(datums[29].stringValue());
        return address;
    }

    /**
     * The type name is null until readSQL has run on this instance.
     */
    public String getSQLTypeName() throws SQLException {
        return sql_type;
    }

    /**
     * The attributes must be read in the same order that writeSQL writes them and that the SQL
     * object type declares them.
     */
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        sql_type = typeName;
        latitude = stream.readDouble();
        longitude = stream.readDouble();
        matchCode = stream.readInt();
        stringScore = stream.readInt();
    }

    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeDouble(latitude);
        stream.writeDouble(longitude);
        stream.writeInt(matchCode);
        stream.writeInt(stringScore);

    }

    /**
     * Splits a string into address records. Within a record, fields are separated by ';' and a
     * backslash makes the next character literal. Field 0 is the id, field 1 the country, field 2
     * the match mode and field 3 the address lines. A non-empty field 3 ends the record right
     * there. Otherwise fields 4 to 29 follow and the record ends after field 29. Example:
     * 7;US;DEFAULT;1 MAIN ST:SPRINGFIELD:; gives id 7 and the two lines. Text after the last ';'
     * is ignored.
     */
    public static ArrayList loadAddresses(String addrString) throws
        GeocoderException {
        if (SQLParserStub.isNull(addrString))
            return new ArrayList(20);
        ArrayList addresses = new ArrayList(20);

        int i = 0;
        int addressPos = 0;
        StringBuffer sb = new StringBuffer(100);
        GeocoderAddress addr = new GeocoderAddress();
        for (i = 0; i < addrString.length(); i++)
        {
            // Outside field 3, a backslash is dropped and the next character is kept literally, so
            // A\;B reads as A;B. Inside field 3, a backslash before ':' is left in place so that
            // the line splitter below can treat it as a literal colon.
            if (addrString.charAt(i) == '\\' &&
                (addressPos != 3 || addrString.charAt(i + 1) != ':')
                )
            {
                sb.append(addrString.charAt(++i));
            } else if (addrString.charAt(i) == ';')
            {
                // Every field value is uppercased before it is stored.
                String value = sb.toString().toUpperCase();
                switch (addressPos)
                {
                case 0: {
                    // An id that does not parse leaves the default id. The same silent fallback
                    // applies to percent, edgeId, matchCode and the coordinates.
                    try {
                        addr.id = Long.parseLong(value);
                    } catch (Exception e) {}
                    break;
                }
                case 1:
                    // An unrecognized country falls back to "US" instead of failing.
                    addr.country = CountryNameTable.getCountryCode2(value);

                    if (addr.country == null)
                        addr.country = "US";
                    break;
                case 2:
                    addr.matchMode = new MatchMode(value);
                    break;
                // An empty field 3 falls through to break, which means the long field-by-field
                // form follows.
                case 3: {
                    //Parse the unformattedAddressLines
                    if (value.length() > 0) {
                        StringBuffer sb2 = new StringBuffer(100);
                        ArrayList lines = new ArrayList(5);

                        // Each unescaped ':' closes a line, and "\:" becomes a literal colon. Text
                        // after the last unescaped colon is not kept, so A\:B:C gives the single
                        // line "A:B".
                        for (int j = 0; j < value.length(); j++) {
                            if (value.charAt(j) == '\\' &&
                                (j + 1 < value.length()) &&
                                value.charAt(j + 1) == ':') {
                                sb2.append(':');
                                j++;
                            }
                            else if (value.charAt(j) == ':') {
                                lines.add(sb2.toString());
                                sb2.delete(0, sb2.length());
                            }
                            else {
                                sb2.append(value.charAt(j));
                            }
                        }
                        // A non-empty field 3 with no colon leaves unformattedAddressLines unset,
                        // but the record is still added.
                        if (lines.size() > 0) {
                            addr.unformattedAddressLines = new String[lines.
                                size()];
                            for (int j = 0; j < lines.size(); j++) {
                                addr.unformattedAddressLines[j] = (String) (lines.
                                    get(j));
                            }

                        }


                        // Resetting the position, the buffer and the address starts the next
                        // record at field 0. The continue statement skips the addressPos increment
                        // below.
                        addresses.add(addr);
                        addressPos = 0;
                        sb.delete(0, sb.length());
                        addr = new GeocoderAddress();

                        continue;
                    }
                    break;
                }
                case 4:
                    addr.name = value;
                    break;
                case 5:
                    addr.street = value;
                    break;
                case 6:
                    addr.intersectStreet = value;
                    break;
                case 7:
                    addr.secUnit = value;
                    break;
                case 8:
                    addr.subArea = value;
                    break;
                case 9:
                    addr.builtUpArea = value;
                    break;
                case 10:
                    addr.order1 = value;
                    break;
                case 11:
                    addr.postalCode = value;
                    break;
                case 12:
                    addr.postalAddonCode = value;
                    break;
                case 13:
                    addr.fullPostalCode = value;
                    break;
                case 14:
                    addr.poBox = value;
                    break;
                case 15:
                    addr.houseNumber = value;
                    addr.fullHouseNumber = addr.houseNumber;
                    break;
                case 16:
                    addr.baseName = value;
                    break;
                case 17:
                    addr.streetType = value;
                    break;
                case 18:
                    addr.streetTypeBefore = value.equals("T");
                    break;
                case 19:
                    addr.streetTypeAttached = value.equals("T");
                    break;
                case 20:
                    addr.streetPrefix = value;
                    break;
                case 21:
                    addr.streetSuffix = value;
                    break;
                case 22:
                    // An empty side value becomes the NUL character.
                    addr.side = value.length() > 0 ? value.charAt(0) : (char) 0;
                    break;
                case 23:
                    try {
                        addr.percent = Double.parseDouble(value);
                    } catch (Exception e) {}
                    break;
                case 24:
                    try {
                        addr.edgeId = Long.parseLong(value);
                    } catch (Exception e) {}
                    break;
                case 25:
                    addr.errorMessage = new StringBuffer(value);
                    break;
                case 26:
                    try {
                        addr.matchCode = Integer.parseInt(value);
                    } catch (Exception e) {}
                    break;
                case 27:
                    addr.lastline = value;
                    break;
                case 28:
                    // The longitude field creates the coordinates array. The latitude field is
                    // stored only if that array exists.
                    if (!SQLParserStub.isNull(value)) {
                        addr.coordinates = new double[2];
                        try {
                            addr.coordinates[0] = Double.parseDouble(value);
                        } catch (Exception e) {}
                    }
                    break;
                case 29:
                    if (!SQLParserStub.isNull(value) && addr.coordinates != null) {
                        try {
                            addr.coordinates[1] = Double.parseDouble(value);
                        } catch (Exception e) {}
                    }
                    // Field 29 completes a long-form record, in the same way that a non-empty
                    // field 3 completes a short-form one.
                    addresses.add(addr);
                    addressPos = 0;
                    sb.delete(0, sb.length());
                    addr = new GeocoderAddress();

                    continue;

                }
                // Every other field advances to the next position and clears the buffer.
                addressPos++;
                sb.delete(0, sb.length());
            }
            else
            {
                sb.append(addrString.charAt(i));
            }
        }

        return addresses;
    }


    /**
     * Escapes the three characters that loadAddresses treats as syntax by putting a backslash
     * before each one, so A;B:C becomes A\;B\:C. Null becomes an empty string, and text with
     * nothing to escape is returned as it is.
     */
    static String escape(String text) {
        if (text == null)
            return "";
        if (text.indexOf("\\") < 0 && text.indexOf(";") < 0 &&
            text.indexOf(":") < 0)
            return text;

        StringBuffer newText = new StringBuffer(text.length() + 2);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\\' || text.charAt(i) == ';' ||
                text.charAt(i) == ':') {
                newText.append("\\" + text.charAt(i));
            } else {
                newText.append(text.charAt(i));
            }
        }

        return newText.toString();
    }


    /**
     * Serializes an address in the format that loadAddresses reads. With address lines present,
     * the output is short: id, country, mode, then the lines, each followed by ':'. Otherwise it
     * writes an empty field 3 and then fields 4 to 29, with settlement and municipality in
     * positions 8 and 9. Two more fields, match vector and SRID, follow the coordinates in the
     * long form.
     */
    public static void putAddressIntoStringBuffer(StringBuffer outStr,
                                                  GeocoderAddress address) {
        // The id is written first even for the not-found placeholders, so callers can pair results
        // with their inputs.
        outStr.append(address.id);

        outStr.append(';');
        outStr.append(escape(address.country));

        outStr.append(';');
        outStr.append(escape(address.matchMode != null ?
                             address.matchMode.matchModeStr : "DEFAULT"));

        outStr.append(';');
        //unformattedAddressLines
        if (address.unformattedAddressLines != null &&
            address.unformattedAddressLines.length > 0) {
            for (int i = 0; i < address.unformattedAddressLines.length; i++) {
                outStr.append(escape(address.unformattedAddressLines[i])).
                    append(':');
            }

            // Closing field 3 with ';' and returning ends a short-form record after four fields.
            outStr.append(';');

            return;
        }
        // This extra separator leaves field 3 empty, which tells the reader that the long form
        // follows.
        outStr.append(';');

        //name
        outStr.append(escape(address.name));
        //street
        outStr.append(';');
        outStr.append(escape(address.street));
        //intersectST
        outStr.append(';');
        outStr.append(escape(address.intersectStreet));
        //secondary unit
        outStr.append(';');
        outStr.append(escape(address.secUnit));
        //city
        outStr.append(';');
        outStr.append(escape(address.settlement));
        //municipality
        outStr.append(';');
        outStr.append(escape(address.municipality));
        //region
        outStr.append(';');
        outStr.append(escape(address.getRegion()));
        //postalCode
        outStr.append(';');
        outStr.append(escape(address.postalCode));
        //postalAddonCode
        outStr.append(';');
        outStr.append(escape(address.postalAddonCode));
        //fullpostalcode
        outStr.append(';');
        outStr.append(escape(address.fullPostalCode));
        //po box
        outStr.append(';');
        outStr.append(escape(address.poBox));
        //housenumber
        outStr.append(';');
        outStr.append(escape(address.houseNumber));
        //baseName
        outStr.append(';');
        outStr.append(escape(address.baseName));
        //streetType
        outStr.append(';');
        outStr.append(escape(address.streetType));
        //streetTypeBefore ;
        outStr.append(';');
        outStr.append(address.streetTypeBefore ? "T" : "F");
        //streetTypeAttached ;
        outStr.append(';');
        outStr.append(address.streetTypeAttached ? "T" : "F");

        outStr.append(';');
        outStr.append(escape(address.streetPrefix));
        //streetSuffix;
        outStr.append(';');
        outStr.append(escape(address.streetSuffix));

        //side ;
        outStr.append(';');
        // Side, percent, edgeId and matchCode are written without escaping.
        outStr.append(address.side);
        //percent ;
        outStr.append(';');
        outStr.append(address.percent);
        //edgeId ;
        outStr.append(';');
        outStr.append(address.edgeId);
        //errormessage;
        outStr.append(';');
        outStr.append(address.errorMessage != null ?
                      escape(address.errorMessage.toString()) : "");
        //matchcode ;
        outStr.append(';');
        outStr.append(address.matchCode);

        //lastline;
        outStr.append(';');
        outStr.append(escape(address.lastline));
        //coordinates;
        outStr.append(';');
        // Without coordinates, two empty fields are written so the later fields keep their
        // positions. With coordinates, longitude comes first and latitude second.
        outStr.append(address.coordinates == null ? ";;" :
                      address.coordinates[0] + ";" + address.coordinates[1] +
                      ";");
        outStr.append(address.getMatchVector());
        outStr.append(';');
        outStr.append(address.srid);
        outStr.append(';');
    }

	/**
	 * Replaces the shared connection used by all later initialization. The connection that
	 * batchGeocodeAddress opens for building the result array is not affected.
	 */
	public static void setConnection(Connection _conn) {
		conn = _conn;
	}

    /**
     * Returns the country_code_2 value of every row in the schema's gc_country_profile table,
     * nulls included. The schema name gets the same literal quoting as in
     * initializeCountryNameTable, and USER is again left bare.
     */
    private static ArrayList readCountryList(String _userName) throws
        SQLException, LBSException {
        if (!_userName.equals("USER"))
            _userName = "\'" + _userName.replace("\'", "\'\'") + "\'";


        if (conn == null) {
            OracleDriver driver = new OracleDriver();
            conn = driver.defaultConnection();
        }
        PreparedStatement pStmt = null;
        ResultSet resultSet = null;
        ArrayList countryList = new ArrayList(20);


        pStmt = conn.prepareStatement(
            "select country_code_2 from " + oracle.spatial.util.Util.enquoteNameSQLName(conn, _userName) + ".gc_country_profile");
        resultSet = pStmt.executeQuery();
        while (resultSet.next()) {
            countryList.add(resultSet.getString(1));
        }

        resultSet.close();
        pStmt.close();

        return countryList;

    }


}
