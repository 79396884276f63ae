/*
 * Carries a parsed address between the database and Java through the SQLData interface, and parses
 * free-form addresses for database callers. Both parseAddress methods take input, either an XML
 * geocode_request string or an array of address lines. Each runs a GenericAddressParser chosen by
 * country and upper-cased language, then copies the parsed parts into result[0]. Parsers are
 * cached in a static AddressParserPool created on first use, and every call shares the static
 * connection and array descriptor. readSQL and writeSQL move the attributes in one fixed order.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SQLParserStub implements SQLData {
    /**
     * Set only by readSQL and written back unchanged by writeSQL.
     */
    public int id = 0;

    public String name = null;
    public String street = null;
    public String intersectStreet = null;
    public String secUnit = null;
    public String settlement = null;
    public String municipality = null;
    public String region = null;
    public String country = null;
    public String postalCode = null;
    public String postalAddonCode = null;
    public String fullPostalCode = null;
    public String poBox = null;
    
    public String houseNumber = null;
    public String baseName = null;
    public String streetType = null;
    /**
     * T or F text forms of streetTypeBefore and streetTypeAttached; writeSQL writes only these
     * forms, never the booleans.
     */
    public String streetTypeBeforeStr = null;
    public String streetTypeAttachedStr = null;
    public String streetPrefix = null;
    public String streetSuffix = null;
    /**
     * Text form of side: side L gives L, and the default blank side gives a single space.
     */
    public String sideStr = null;
    
    public double percent = 0.0;
    public long edgeId = 0;

    public String errorMessage = null;

    public int matchCode = 0;
    /**
     * Stays DEFAULT unless readSQL replaces it; neither parseAddress method sets it.
     */
    public String matchMode = "DEFAULT";
    /**
     * Not filled by any method here.
     */
    public String addressLines[] = null;

    /**
     * latitude, longitude and srid are filled only by readSQL.
     */
    public double latitude = 0;
    public double longitude = 0;
    
    public int srid = 0;
    
    public String matchVector = null;

    /**
     * Type name handed to readSQL, returned by getSQLTypeName.
     */
    String sql_type = null;

    /**
     * Null until the first parseAddress call; the NullPointerException from getParser on that call
     * is what creates the pool.
     */
    static AddressParserPool parsers = null;
    String unformattedAddressLines[] = null;
    String unformattedAddress = null;
    public boolean streetTypeBefore = false;
    public boolean streetTypeAttached = false;
    public char side = ' ';

    /**
     * Default connection shared by the array variant of parseAddress, readSQL and writeSQL, opened
     * the first time one of them needs it.
     */
    static Connection conn = null;
    static ArrayDescriptor aDescriptor = null;

    /**
     * result acts as an out parameter: only result[0] is written, and it must already exist. The
     * string is parsed as an XML geocode_request and only its first input_location is used. When
     * subArea is blank, municipality keeps whatever value result[0] already had.
     */
    public static void parseAddress(String unformattedAddr, String country,
                                    String primLang, SQLParserStub result[])
            throws SQLException, XSLException, GeocoderException, IOException, SAXException, ProfileValidatorException {

        // Upper-casing lets en and EN share one cached parser.
        if (primLang != null) {
            primLang = primLang.toUpperCase();
        }
        GeocoderAddress addr;
        byte[] b = unformattedAddr.getBytes("UTF-8");
        String txt = new String(b, "UTF-8");
        result[0].unformattedAddress = txt;
        XMLDocument doc = parseString(result[0].unformattedAddress);
        NodeList addrNodeList = doc
                .selectNodes("/geocode_request/address_list/input_location");
        addr = XMLHelper4Geocoder
                .createGCAddrFromLocationNode((XMLNode) addrNodeList.item(0));
        result[0].unformattedAddressLines = addr.getUnformattedAddressLines();
        GenericAddressParser parser = null;
        // This variant asks the driver for its default connection on every call instead of using
        // the static conn.
        Connection conn = new OracleDriver().defaultConnection();
        // A cache hit reuses the parser for this country and language; on a miss the profile is
        // loaded over conn and the new parser is stored for later calls.
        try {
            parser = (GenericAddressParser) parsers.getParser(country,
                    primLang);
            if (parser == null) {
                parser = new GenericAddressParser(new AddressFormatProfile(country, conn, primLang));
                parsers.addParser(country, primLang, parser);
            }
        } catch (NullPointerException e) {
            parsers = new AddressParserPool();
            parser = new GenericAddressParser(new AddressFormatProfile(country, conn, primLang));
            parsers.addParser(country, primLang, parser);
        }

        parser.parse(addr);
        result[0].name = addr.name;
        result[0].street = addr.street;
        result[0].intersectStreet = addr.intersectStreet;
        result[0].secUnit = addr.secUnit;

        // A non-blank subArea moves the built-up area down one level: subArea Soho with
        // builtUpArea London gives settlement Soho and municipality London, while a blank subArea
        // gives settlement London.
        if (isNull(addr.subArea)) {
            result[0].settlement = addr.builtUpArea;
        } else {
            result[0].settlement = addr.subArea;
            result[0].municipality = addr.builtUpArea;
        }

        result[0].region = addr.order1;
        result[0].country = addr.country;

        result[0].postalCode = addr.postalCode;
        result[0].postalAddonCode = addr.postalAddonCode;
        result[0].fullPostalCode = addr.fullPostalCode;
        result[0].poBox = addr.poBox;
        
        result[0].houseNumber = addr.houseNumber;
        result[0].baseName = addr.baseName;
        result[0].streetType = addr.streetType;
        result[0].streetTypeBefore = addr.streetTypeBefore;
        if (result[0].streetTypeBefore) {
        	result[0].streetTypeBeforeStr = "T";
        }
        else {
        	result[0].streetTypeBeforeStr = "F";
        }
        result[0].streetTypeAttached = addr.streetTypeAttached;
        if (result[0].streetTypeAttached) {
        	result[0].streetTypeAttachedStr = "T";
        }
        else {
        	result[0].streetTypeAttachedStr = "F";
        }
        result[0].streetPrefix = addr.streetPrefix;
        result[0].streetSuffix = addr.streetSuffix;
        result[0].side = addr.side;
        result[0].sideStr = String.valueOf(addr.side);
        result[0].percent = addr.percent;
        result[0].edgeId = addr.edgeId;

        // errorMessage may be null; the NullPointerException from toString maps that case to a
        // null result.
        try {
            result[0].errorMessage = addr.errorMessage.toString();
        } catch (NullPointerException npex) {
            result[0].errorMessage = null;
        }
    }

    /**
     * Same steps as the string variant, but with no XML step: the lines come straight from the SQL
     * array and country is set on the address before parsing.
     */
    public static void parseAddress(ARRAY unformattedAddrA, String country, String primLang, SQLParserStub result[])
            throws SQLException, XSLException, GeocoderException, IOException, SAXException, ProfileValidatorException {

        if (primLang != null) {
            primLang = primLang.toUpperCase();
        }
        // The cast needs the array's Java form to be a String[]; any other runtime array type
        // fails with ClassCastException.
        Object[] arr = (Object[]) unformattedAddrA.getArray();
        String[] unformattedAddr = (String[]) arr;
        
        GeocoderAddress addr = new GeocoderAddress();
        addr.unformattedAddressLines = unformattedAddr;
        addr.country = country;
        GenericAddressParser parser = null;

        // Unlike the string variant, this one keeps the default connection in the static conn for
        // reuse.
        if (conn == null) {
            conn = new OracleDriver().defaultConnection();
        }
        try {
            parser = (GenericAddressParser) parsers.getParser(country,
                    primLang);
            if (parser == null) {
                parser = new GenericAddressParser(new AddressFormatProfile(country, conn, primLang));
                parsers.addParser(country, primLang, parser);
            }
        } catch (NullPointerException e) {
            parsers = new AddressParserPool();
            parser = new GenericAddressParser(new AddressFormatProfile(country, conn, primLang));
            parsers.addParser(country, primLang, parser);
        }

        parser.parse(addr);

        result[0].name = addr.name;
        result[0].street = addr.street;
        result[0].intersectStreet = addr.intersectStreet;
        result[0].secUnit = addr.secUnit;

        if (isNull(addr.subArea)) {
            result[0].settlement = addr.builtUpArea;
        } else {
            result[0].settlement = addr.subArea;
            result[0].municipality = addr.builtUpArea;
        }

        result[0].region = addr.order1;
        result[0].country = addr.country;


        result[0].postalCode = addr.postalCode;
        result[0].postalAddonCode = addr.postalAddonCode;
        result[0].fullPostalCode = addr.fullPostalCode;
        result[0].poBox = addr.poBox;

        result[0].houseNumber = addr.houseNumber;
        result[0].baseName = addr.baseName;
        result[0].streetType = addr.streetType;
        result[0].streetTypeBefore = addr.streetTypeBefore;
        if (result[0].streetTypeBefore) {
        	result[0].streetTypeBeforeStr = "T";
        }
        else {
        	result[0].streetTypeBeforeStr = "F";
        }
        result[0].streetTypeAttached = addr.streetTypeAttached;
        if (result[0].streetTypeAttached) {
        	result[0].streetTypeAttachedStr = "T";
        }
        else {
        	result[0].streetTypeAttachedStr = "F";
        }
        result[0].streetPrefix = addr.streetPrefix;
        result[0].streetSuffix = addr.streetSuffix;
        result[0].side = addr.side;
        result[0].sideStr = String.valueOf(addr.side);
        result[0].percent = addr.percent;
        result[0].edgeId = addr.edgeId;

        try {
            result[0].errorMessage = addr.errorMessage.toString();
        } catch (NullPointerException npex) {
            result[0].errorMessage = null;
        }
    }

    /**
     * Entity references are not expanded and the expansion depth is capped at 1 before parsing. A
     * SAXParseException is printed with its position and then rethrown.
     */
    public static XMLDocument parseString(String reqStr) throws IOException,
            SAXException {

        XMLDocument doc = null;

        DOMParser dp = new DOMParser();
        dp.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
        dp.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);

        // getBytes here encodes in UTF-8, matching the UTF-8 round trip in
        // parseAddress.
        ByteArrayInputStream bais = new ByteArrayInputStream(reqStr.getBytes("UTF-8"));

        dp.setValidationMode(0);

        try {
            dp.parse(bais);
            doc = dp.getDocument();
        } catch (SAXParseException spe) {
            System.out.println(xmlError(spe));
            throw spe;
        }

        return doc;
    }

    /**
     * Joins the system id, line, column and parser message into one text for the console.
     */
    private static String xmlError(SAXParseException spe) {
        String str;
        int lineNumber = spe.getLineNumber();
        int colNumber = spe.getColumnNumber();
        String systemId = spe.getSystemId();
        String message = spe.getMessage();
        str = "XML parse error in file " + systemId;
        str += "\nat line " + lineNumber + ", character " + colNumber + "\n"
                + message;
        return (str);
    }

    public String getSQLTypeName() throws SQLException {
        return sql_type;
    }

    /**
     * Reads attributes in exactly the order writeSQL writes them, so any change must be made in
     * both and in the SQL type. Only the T/F and side text forms are read, so streetTypeBefore,
     * streetTypeAttached and side keep their previous values.
     */
    public void readSQL(SQLInput stream, String type) throws SQLException {
        if (conn == null) {
            conn = new OracleDriver().defaultConnection();
        }
        if (aDescriptor == null) {
            aDescriptor = new ArrayDescriptor(
                    "MDSYS.SDO_KEYWORDARRAY", conn);
        }

        sql_type = type;
        this.id = stream.readInt();
        // address lines are read but not kept
        stream.readArray();

        name = stream.readString();
        street = stream.readString();
        intersectStreet = stream.readString();
        secUnit = stream.readString();
        settlement = stream.readString();
        municipality = stream.readString();
        region = stream.readString();
        country = stream.readString();
        postalCode = stream.readString();
        postalAddonCode = stream.readString();
        fullPostalCode = stream.readString();
        poBox = stream.readString();

        houseNumber = stream.readString();
        baseName = stream.readString();
        streetType = stream.readString();
        streetTypeBeforeStr = stream.readString();
        streetTypeAttachedStr = stream.readString();
        streetPrefix = stream.readString();
        streetSuffix = stream.readString();
        sideStr = stream.readString();
        
        percent = stream.readDouble();
        edgeId = stream.readLong();
        
        errorMessage = stream.readString();

        matchCode = stream.readInt();
        matchMode = stream.readString();
        // Longitude is read before latitude, matching writeSQL.
        longitude = stream.readDouble();
        latitude = stream.readDouble();
        
        matchVector = stream.readString();
        
        srid = stream.readInt();

    }

    /**
     * The descriptor is needed because the address-lines attribute must be written as an ARRAY of
     * MDSYS.SDO_KEYWORDARRAY.
     */
    public void writeSQL(SQLOutput stream) throws SQLException {
        if (conn == null) {
            conn = new OracleDriver().defaultConnection();
        }
        if (aDescriptor == null) {
            aDescriptor = new ArrayDescriptor(
                    "MDSYS.SDO_KEYWORDARRAY", conn);
        }

        stream.writeInt(id);

        // address lines are always written as an empty array
        stream.writeArray(new ARRAY(aDescriptor, conn, null));
        stream.writeString(name);
        stream.writeString(street);
        stream.writeString(intersectStreet);
        stream.writeString(secUnit);
        stream.writeString(settlement);
        stream.writeString(municipality);
        stream.writeString(region);
        stream.writeString(country);
        stream.writeString(postalCode);
        stream.writeString(postalAddonCode);
        stream.writeString(fullPostalCode);
        stream.writeString(poBox);

        stream.writeString(houseNumber);
        stream.writeString(baseName);
        stream.writeString(streetType);
        stream.writeString(streetTypeBeforeStr);
        stream.writeString(streetTypeAttachedStr);
        stream.writeString(streetPrefix);
        stream.writeString(streetSuffix);
        stream.writeString(sideStr);
        
        stream.writeDouble(percent);
        stream.writeLong(edgeId);
        stream.writeString(errorMessage);

        stream.writeInt(matchCode);
        stream.writeString(matchMode);
        stream.writeDouble(longitude);
        stream.writeDouble(latitude);
        
        stream.writeString(matchVector);
        
        stream.writeInt(srid);

    }

    /**
     * Treats null, empty and whitespace-only text as empty; for example two spaces give true.
     */
    public static boolean isNull(String in) {
        if (in == null || in.trim().length() == 0)
            return true;
        else
            return false;
    }

}
