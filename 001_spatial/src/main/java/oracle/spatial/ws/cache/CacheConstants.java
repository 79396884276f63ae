/*
 * Collects the shared constants of the web service cache layer. They cover string keys for
 * feature-type metadata maps (CacheItem reads COLUMNNAME and ATTRTYPE this way), OGC namespace
 * URIs and prefixes, Filter Encoding element names, separator tokens, SQL fragments, Oracle
 * datetime format masks, and integer codes for value types and format categories. Only
 * SPATIAL_TYPE and XML_TYPE are final; the rest are plain static fields that other classes read
 * directly.
 */
package oracle.spatial.ws.cache;

public class CacheConstants {
    /**
     * Negative integer codes that differ from each other and from SPATIAL_TYPE and XML_TYPE below;
     * if one were changed to equal another, the two would be indistinguishable wherever a type
     * code is compared.
     */
    public static int OPAQUE_XML = -32;
    public static int NULL_VAL = -33;
    /**
     * Both hold the same semicolon, so a key joined with one can be split with the other.
     */
    public static String PK_SEPARATOR = ";";
    public static String PK_SEPARATOR_VAL = ";";
    /* Custom negative value types for spatial and XML columns */
    public static final int SPATIAL_TYPE = Integer.MIN_VALUE;
    /**
     * Both sit at the bottom of the int range, away from the java.sql.Types codes that
     * CacheItem.type is also compared against, so CacheItem.isSpatial and isXmlType cannot match
     * an ordinary JDBC column code.
     */
    public static final int XML_TYPE = Integer.MIN_VALUE + 1;

    /**
     * Schema-qualified name of the Oracle Spatial geometry object type; a comparison against a
     * column type name needs this exact spelling unless it ignores case.
     */
    public static String SPATIAL_COL_TYPE = "MDSYS.SDO_GEOMETRY";

    /**
     * Keys of per-feature-type and per-attribute metadata maps; CacheItem.strVal looks up the maps
     * returned by DBUtil.getFeatureTypeTags with COLUMNNAME and ATTRTYPE, so changing a value here
     * changes which entry is found.
     */
    public static String FEATURETYPEID = "featureTypeId";
    public static String FEATUREDESC = "featureDesc";
    public static String DESCRIBEFEATURETYPE = "describeFeatureType";
    public static String LASTDESCRIBEFEATURETYPEGENTS = "lastDescribeFeatureTypeGenTS";
    public static String LASTFEATUREUPDATETS = "lastFeatureUpdateTS";
    public static String NAMESPACEPREFIX = "namespacePrefix";
    public static String NAMESPACEURL = "namespaceUrl";
    public static String GETURL = "getUrl";
    public static String POSTURL = "postUrl";
    public static String BOUNDINGBOX = "boundingBox";
    public static String DATAPOINTER = "dataPointer";
    public static String TAGNAME = "tagName";
    public static String ATTRNAME = "attrName";
    public static String ATTRSEQNO = "attrSeqNo";
    public static String ATTRTYPE = "attrType";
    public static String COLUMNNAME = "columnName";
    public static String ISNULLABLE = "isNullable";
    public static String DATALENGTH = "dataLength";
    public static String ISMANDATORY = "isMandatory";
    public static String FEATUREID = "featureId";
    public static String ISLOCKED = "isLocked";
    public static String LOCKEXPIRY = "lockExpiry";
    public static String LOCKACQUIRETIME = "lockAcquireTime";
    public static String LOCKID = "lockId";
    public static String CAPABILITYINFO = "capabilityInfo";
    public static String LASTCAPABILITYINFOGENTS = "lastCapabilityInfoGenTS";
    public static String XML_TYPEATTRNAME = "xml_typeattrname";
    public static String XML_TYPEATTRTYPE = "xml_typeattrtype";
    public static String DB_ATTRTYPE = "db_attrtype";
    public static String DB_ATTRNAME = "db_attrname";
    public static String COLUMN_DATA_TYPE = "column_data_type";
    public static String SCHEMA_LOCATION = "schema_location";
    /**
     * The three marker-word separators cannot be confused with the one-character ones, but NS_SEP
     * '<' also occurs inside SPATIALCOLSEP '<>'.
     */
    public static String NS_SEP = "<";
    public static String ATTR_SEP = "_SDO_ATTR_SEP_";
    public static String PATH_SEP = "_SDO_PATH_SEP_";
    public static String FIELD_SEP = "_SDO_WFS_FIELD_SEP_";
    public static String ATTRNAMENSURL = "attrNameNsUrl";
    public static String ATTRTYPENSURL = "attrTypeNsUrl";
    public static String TAGNAMENSURL = "tagNameNsUrl";
    public static String XML_TYPEATTRNAMENSURL = "xml_typeAttrNameNsUrl";
    public static String XML_TYPEATTRTYPENSURL = "xml_typeAttrTypeNsUrl";
    public static String XML_TYPENAMENSURL = "xml_typeNameNsUrl";
    public static String COLON = ":";
    public static String DOT = ".";
    public static String PRIMARY_KEY = "primary_key";
    /**
     * OGC_FEATUREID carries the ogc prefix, while FEATUREID_TAG below is the bare local name of
     * the same element; choose the one that matches whether the compared name includes a prefix.
     */
    public static String OGC_FEATUREID = "ogc:FeatureId";
    /**
     * Local names, without prefix, of the Filter Encoding logical and comparison operator
     * elements.
     */
    public static String AND_TAG = "And";
    public static String NOT_TAG = "Not";
    public static String OR_TAG = "Or";
    public static String PROPERTYISBETWEEN_TAG = "PropertyIsBetween";
    public static String PROPERTYISEQUALTO_TAG = "PropertyIsEqualTo";
    public static String PROPERTYISGREATERTHAN_TAG = "PropertyIsGreaterThan";
    public static String PROPERTYISGREATERTHANOREQUAL_TAG = "PropertyIsGreaterThanOrEqualTo";
    public static String PROPERTYISLESSTHAN_TAG = "PropertyIsLessThan";
    public static String PROPERTYISLESSTHANOREQUAL_TAG = "PropertyIsLessThanOrEqualTo";
    public static String PROPERTYISLIKE_TAG = "PropertyIsLike";
    public static String PROPERTYISNOTEQUAL_TAG = "PropertyIsNotEqualTo";
    public static String PROPERTYISNULL_TAG = "PropertyIsNull";
    /**
     * Local names of the Filter Encoding spatial operator elements.
     */
    public static String BBOX_TAG = "BBOX";
    public static String BEYOND_TAG = "Beyond";
    public static String CONTAINS_TAG = "Contains";
    public static String CROSSES_TAG = "Crosses";
    public static String DWITHIN_TAG = "DWithin";
    public static String DISJOINT_TAG = "Disjoint";
    public static String EQUALS_TAG = "Equals";
    public static String INTERSECTS_TAG = "Intersects";
    public static String OVERLAPS_TAG = "Overlaps";
    public static String TOUCHES_TAG = "Touches";
    public static String WITHIN_TAG = "Within";
    public static String LIKE_TAG = "Like";
    /**
     * Arithmetic, function and literal expression element names from the same Filter Encoding
     * schema.
     */
    public static String ADD_TAG = "Add";
    public static String SUB_TAG = "Sub";
    public static String MUL_TAG = "Mul";
    public static String FUNCTION_TAG = "Function";
    public static String LITERAL_TAG = "Literal";
    public static String DIV_TAG = "Div";
    /**
     * Prefix for namespace declaration attributes; XMLNS + GML_ALIAS gives "xmlns:gml".
     */
    public static String XMLNS = "xmlns:";
    /**
     * Namespace URIs of the WFS, GML and OGC Filter elements, paired with the wfs, gml and ogc
     * aliases below.
     */
    public static String WFS_URL = "http://www.opengis.net/wfs";
    public static String GML_URL = "http://www.opengis.net/gml";
    public static String OGC_URL = "http://www.opengis.net/ogc";
    /**
     * XML_URL is the reserved namespace that xmlns attributes belong to, which DOM's
     * setAttributeNS requires when a prefix is declared; XSI_URL is the XML Schema instance
     * namespace that goes with the xsi: prefix.
     */
    public static String XML_URL = "http://www.w3.org/2000/xmlns/";
    public static String XSI_URL = "http://www.w3.org/2001/XMLSchema-instance";
    public static String WFS_ALIAS = "wfs";
    public static String GML_ALIAS = "gml";
    public static String OGC_ALIAS = "ogc";
    public static String XSI = "xsi:";
    public static String FEATUREID_TAG = "FeatureId";
    public static String GMLOBJECTID_TAG = "GmlObjectId";
    public static String PROPERTYNAME_TAG = "PropertyName";
    public static String FILTER_TAG = "Filter";
    /**
     * Metadata keys that describe array-typed attributes: whether an attribute is an array, its
     * length and its database array type.
     */
    public static String ISARRAYTYPE = "isArrayType";
    public static String ARRAYLENGTH = "arrayLength";
    public static String DBARRTYPE = "dbArrType";
    public static String ISDOCBASED = "isDocBased";
    public static String NUMCOLS = "IntCols";
    public static String TSTZCOLS = "TsTzCols";
    public static String DATECOLS = "DateCols";
    public static String INDEXCOLS = "IndexCols";
    public static String INDEXCOLTYPES = "IndexColTypes";
    public static String IDXCREATED = "IdxCreated";
    public static String SPATIALCOLS = "SpatialCols";
    public static String ORIGSPATIALCOLS = "OrigSpatialCols";
    public static String SPATIALCOLSRIDLIST = "SpatialColSrIdList";
    public static String SPATIALARRCOLSRIDLIST = "SpatialArrColSrIdList";
    public static String TSCOLS = "TsCols";
    public static String TIMECOLS = "TimeCols";
    public static String DURATIONCOLS = "DurationCols";
    public static String GYMCOLS = "GymCols";
    public static String GMDCOLS = "GmdCols";
    public static String GYCOLS = "GyCols";
    public static String GMCOLS = "GmCols";
    public static String GDCOLS = "GdCols";
    public static String MANDATORYCOLS = "MandatoryCols";
    public static String DATACOLALIAS = "dataCol";
    /**
     * Built from DATACOLALIAS, so SQL that uses it must alias the table as t and the XML column as
     * dataCol. EXISTSNODEEXPRBEG + path + EXISTSNODEEXPREND yields " t.dataCol.existsNode('path',
     * #NSURI# ) = 1 ", and the literal #NSURI# token has to be replaced before the text is valid
     * SQL.
     */
    public static String EXISTSNODEEXPRBEG = " t." + DATACOLALIAS + ".existsNode('";
    /**
     * These endings close the quoted path and the call: this one tests for a result of 1,
     * EXISTSNODEEXPRENDNE for anything else, and EXTRACTNODE adds no comparison.
     */
    public static String EXISTSNODEEXPREND = "', #NSURI# ) = 1 ";
    public static String EXTRACTNODE = "', #NSURI# ) ";
    public static String EXISTSNODEEXPRENDNE = "', #NSURI# ) <> 1 ";
    public static String XMLTYPEXSD = "xmlTypeXsd";
    public static String XMLTYPEWRAPPERXSD = "xmlTypeWrapperXsd";
    public static String OBJPATHINFO = "objPathInfo";
    public static String LASTXMLTYPEUPDATETS = "lastXmlTypeUpdateTS";
    public static String LASTXMLTYPEWRAPPERGENGENTS = "lastXmlTypeWrapperGenTS";
    public static String SPATIALPATHARRSEP = "spatialPathArrSep";
    public static String SRSNS = "SRSNS";
    public static String SRSNSALIAS = "SRSNSALIAS";
    public static String FTXSDREF = "FTXSDREF";
    public static String DOCIDPATHS = "docIdPaths";
    public static String PRIMESPATIALCOL = "primeSpatialCol";
    public static String TSPATHS = "tsPaths";
    public static String FEATURE_MEMBER = "featureMember";
    /**
     * Both separators contain '>', so a string holding both must be split on '<>' first, or each
     * '<>' would also be cut at its '>'.
     */
    public static String SPATIALCOLSEP = "<>";
    public static String SPATIALPATHELEMSEP = ">";
    //Format Categories
    public static int TIMESTAMP = 1;
    /**
     * Format category codes 1 to 8; the ET_ codes below reuse the same small numbers, so a bare
     * int only has meaning together with the set it came from.
     */
    public static int TIME = 2;
    public static int GDAY = 3;
    public static int GMONTH = 4;
    public static int GYEAR = 5;
    public static int GYEARMONTH = 6;
    public static int GMONTHDAY = 7;
    public static int DURATION = 8;
    public static String MTABLEVIEW = "MTABLEVIEW";
    public static String MTABLEVIEWVALS = "MTABLEVIEWVAL";
    public static String MTABLEVIEWPKEYVAL = "MTABLEVIEWPKEYVAL";
    public static String MTABLEPKEYVAL = "MTABLEPKEYVAL";
    //FILTERENCODING VAL TYPES
    public static int ET_UNKNOWN = 0;
    public static int ET_STRING = 1;
    public static int ET_NUMBER = 2;
    public static int ET_DATE = 3;
    public static int ET_TS = 4;
    public static int ET_TS_TZ = 5;
    public static int ET_TIME = 6;
    public static int ET_GDAY = 7;
    public static int ET_GMONTH = 8;
    public static int ET_GYEAR = 9;
    public static int ET_GYEARMONTH = 10;
    public static int ET_GMONTHDAY = 11;
  
    public static int ET_ALLLITERAL = 12;// includes upper and lower bounds
    public static int ET_LBLITERAL = 13;
    public static int ET_UBLITERAL = 14;
    /**
     * Oracle datetime format masks with their single quotes included, so they can be placed into
     * SQL text as string literals. TZH:TZM is the time zone offset, and the double-quoted T in the
     * timestamp masks is a literal character.
     */
    public static String ET_TIME_FORMAT = "'HH24:MI:SSTZH:TZM'";
    public static String ET_GDAY_FORMAT = "'---DDTZH:TZM'";
    public static String ET_GMONTH_FORMAT = "'--MMTZH:TZM'";
    public static String ET_GYEAR_FORMAT = "'YYYYTZH:TZM'";
    public static String ET_GYEARMONTH_FORMAT = "'YYYY-MMTZH:TZM'";
    public static String ET_GMONTHDAY_FORMAT = "'--MM-DDTZH:TZM'";
    public static String ET_TS_TZ_FORMAT = "'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM'";
    public static String ET_TS_FORMAT = "'YYYY-MM-DD\"T\"HH24:MI:SS'";
    public static String ET_DATE_FORMAT = "'YYYY-MM-DD'";
    public static String FEATURECOLLECTION = "FEATURECOLLECTION";
    public static String ISGML3 = "ISGML3";
    public static String ORDER_TAG = "SortBy";
    public static String ORDERPROP_TAG = "SortProperty";
    public static String SORTORDER_TAG = "SortOrder";
    public static String FTPKFORMATEDCOLS = "FTPKFORMATEDCOLS";
    public static String MTABLEVIEWPKEYFORMATTEDVAL = "MTABLEVIEWPKEYFORMATTEDVAL";
    public static String FID_STR = "$$$SDO_WFS_FID$$$";
    public static String ALL_COL_NAMES = "ALL_COL_NAMES";
    public static String VIEW_TABLE_FORMATTED_KEYS = "VIEW_TABLE_FORMATTED_KEYS";
    public static String GENERICSPATIALCOLLPATH = "GENERICSPATIALCOLLPATH";
    public static String NORMALSPATIALCOLLPATH = "NORMALSPATIALCOLLPATH";
    /**
     * MAX_ROWS caps a row count and the length values bound names and URLs; because these fields
     * are not final, callers read them at run time instead of having them inlined at compile time.
     */
    public static int MAX_ROWS = 1000;
    public static int fullyQualifiedSchemaNameTableNameObjNameMaxLen = 257;
    public static int ObjNameMaxLen = 128;
    public static int ObjURLLen = 2083;
    /**
     * Metadata keys for spatial reference system settings: per-column SRS info, the WFS version,
     * custom SRS name prefixes, and the default and other SRSs.
     */
    public static String SPATIALSRSINFO = "SpatialSrsInfo";
    public static String SPATIALARRSRSINFO = "SpatialArrSrsInfo";
    public static int TypeNameMaxLen = 80;
    public static String WFS_VERSION = "WFS_Version";
    public static String CUSTOMSRSNAMEPREFIXES = "CustomSRSNamePrefixes";
    public static String DEFAULTSRS = "DefaultSRS";
    public static String OTHERSRSS = "OtherSRSs";
}
