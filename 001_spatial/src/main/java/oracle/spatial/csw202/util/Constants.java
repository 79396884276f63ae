/*
 * Holds the shared constants for CSW request handling and one lookup method. The constants cover
 * protocol version strings, namespace URIs, OGC filter element names, result types, constraint
 * languages, DCMI and ISO queryable names with their namespace aliases, and GML geometry QNames.
 * The method getPropertyNodeExprTypeInComparisonOp maps a prefixed property name to a
 * CacheConstants expression type. Most fields are static final Strings built from literals or from
 * other constants, so they are compile-time constants that Java copies into each class reading
 * them; changing a value means recompiling those classes too.
 */
package oracle.spatial.csw202.util;

import javax.xml.namespace.QName;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * Only static members; nothing here needs an instance.
 */
public class Constants {

    /**
     * Zero-length array that can be handed to many callers; since it has no elements, no caller
     * can change what another caller sees through it.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[]{};
    /**
     * Version literals in major.minor.patch form; 2.0.0, 2.0.2 and 3.0.0 are distinct text
     * constants, not parsed numbers.
     */
    public static final String VERSION_2_0_0 = "2.0.0";
    public static final String VERSION_2_0_2 = "2.0.2";
    public static final String VERSION_3_0_0 = "3.0.0";

    /**
     * CSWFilter passes ADMIN_DS_NAME to DBUtil.setDataSource when a request has no path info. That
     * call looks the source up with "jdbc/csw_admin_ds" as is and strips the prefix to store the
     * name "csw_admin_ds".
     */
    public static final String CSWSERVLETNAME = "csw";
    public static final String WSNAME = "CSWWS";
    public static final String ADMIN_DS_NAME = "jdbc/csw_admin_ds";

    /**
     * Namespace URIs held as plain strings; GML_3_2 is also the namespace of every geometry QName
     * below, and CSW_2_0 and CSW_2_0_2 are different URIs.
     */
    public static final String GML_3_2 = "http://www.opengis.net/gml";
    public static final String CSW_2_0 = "http://www.opengis.net/csw/2.0";
    public static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";
    public static final String GMLCOV_1_0 = "http://www.opengis.net/gmlcov/1.0";
    public static final String SWE_2_0 = "http://www.opengis.net/swe/2.0";

    /**
     * OGC_FEATUREID carries the "ogc:" prefix, while And, Not, Or and the other tags are bare
     * local names. The two kinds must be compared against different forms of a node name.
     */
    public static final String OGC_FEATUREID = "ogc:FeatureId";
    public static final String AND_TAG = "And";
    public static final String NOT_TAG = "Not";
    public static final String OR_TAG = "Or";

    /**
     * Local names for property references, filters and constraints, without any prefix.
     */
    public static String PROPERTYNAME_TAG = "PropertyName";
    public static String FILTER_TAG = "Filter";
    public static String CONSTRAINT_TAG = "Constraint";
    /**
     * Local names of nine comparison operators with case exactly as written, so a String.equals
     * match needs the same case, e.g. "PropertyIsLessThanOrEqualTo".
     */
    public static final String PROPERTYISBETWEEN_TAG = "PropertyIsBetween";
    public static final String PROPERTYISEQUALTO_TAG = "PropertyIsEqualTo";
    public static final String PROPERTYISGREATERTHAN_TAG = "PropertyIsGreaterThan";
    public static final String PROPERTYISGREATERTHANOREQUAL_TAG = "PropertyIsGreaterThanOrEqualTo";
    public static final String PROPERTYISLESSTHAN_TAG = "PropertyIsLessThan";
    public static final String PROPERTYISLESSTHANOREQUAL_TAG = "PropertyIsLessThanOrEqualTo";
    public static final String PROPERTYISLIKE_TAG = "PropertyIsLike";
    public static final String PROPERTYISNOTEQUAL_TAG = "PropertyIsNotEqualTo";
    public static final String PROPERTYISNULL_TAG = "PropertyIsNull";

    /**
     * Spatial operator local names; BBOX is all uppercase and DWithin mixes case, so each must be
     * matched with its exact spelling.
     */
    public static final String BBOX_TAG = "BBOX";
    public static final String BEYOND_TAG = "Beyond";
    public static final String CONTAINS_TAG = "Contains";
    public static final String CROSSES_TAG = "Crosses";
    public static final String DWITHIN_TAG = "DWithin";
    public static final String DISJOINT_TAG = "Disjoint";
    public static final String EQUALS_TAG = "Equals";
    public static final String INTERSECTS_TAG = "Intersects";
    public static final String OVERLAPS_TAG = "Overlaps";
    public static final String TOUCHES_TAG = "Touches";
    public static final String WITHIN_TAG = "Within";
    /**
     * Not a spatial operator; it also differs from PROPERTYISLIKE_TAG, which is the full
     * "PropertyIsLike".
     */
    public static final String LIKE_TAG = "Like";

    /**
     * Expression element local names for the four arithmetic operators, functions and literals.
     */
    public static final String ADD_TAG = "Add";
    public static final String SUB_TAG = "Sub";
    public static final String MUL_TAG = "Mul";
    public static final String DIV_TAG = "Div";
    public static final String FUNCTION_TAG = "Function";
    public static final String LITERAL_TAG = "Literal";
    /**
     * Namespace URI string; it differs from GML_3_2 only in its last path segment.
     */
    public static final String OGC_URL = "http://www.opengis.net/ogc";

    /**
     * Separators; COLON joins a namespace alias and a local name in the SPATIALOPS constants
     * below.
     */
    public static final String COLON = ":";
    public static final String DOT = ".";

    /**
     * Three result type values, all lowercase.
     */
    public static final String RESULTTYPE_HITS = "hits";
    public static final String RESULTTYPE_RESULTS = "results";
    public static final String RESULTTYPE_VALIDATE = "validate";

    /**
     * Two constraint language names, both uppercase, with CQL_TEXT keeping its underscore.
     */
    public static final String CONSTRAINTLANGUAGE_CQL_TEXT = "CQL_TEXT";
    public static final String CONSTRAINTLANGUAGE_FILTER = "FILTER";

    /**
     * The DCMI output schema and target namespace both equal CSW_2_0_2, and the two ISO19139
     * constants hold the same gmd URI. INSPIRE uses the gmi URI instead, and GCO and SRV share the
     * isotc211 base with them.
     */
    public static final String OUTPUTSCHEMA_DCMI_NAMESPACE = CSW_2_0_2;
    public static final String OUTPUTSCHEMA_ISO19139_NAMESPACE = "http://www.isotc211.org/2005/gmd";
    public static final String TARGET_NAMESPACE_DCMI = CSW_2_0_2;
    public static final String TARGET_NAMESPACE_ISO19139 = "http://www.isotc211.org/2005/gmd";
    public static final String TARGET_NAMESPACE_INSPIRE = "http://www.isotc211.org/2005/gmi";
    public static final String GCO = "http://www.isotc211.org/2005/gco";
    public static final String SRV = "http://www.isotc211.org/2005/srv";

    /**
     * Record count of 10; as a compile-time int constant it is inlined into the classes that read
     * it.
     */
    public static final int MAXRECORDS = 10;

    /**
     * DCMI queryable local names without prefixes; only BoundingBox keeps capital letters. Which
     * alias (dc, dct or ows) belongs to each name shows only in the constant names and in the
     * prefixed labels of getPropertyNodeExprTypeInComparisonOp.
     */
    public static final String QUERYABLE_DCMI_DC_IDENTIFIER = "identifier";
    public static final String QUERYABLE_DCMI_DC_CREATOR = "creator";
    public static final String QUERYABLE_DCMI_DC_COVERAGE = "coverage";
    public static final String QUERYABLE_DCMI_DC_RIGHTS = "rights";
    public static final String QUERYABLE_DCMI_DC_LANGUAGE = "language";
    public static final String QUERYABLE_DCMI_DC_TITLE = "title";
    public static final String QUERYABLE_DCMI_DC_TYPE = "type";
    public static final String QUERYABLE_DCMI_DC_DATE = "date";
    public static final String QUERYABLE_DCMI_DCT_ABSTRACT = "abstract";
    public static final String QUERYABLE_DCMI_DC_FORMAT = "format";
    public static final String QUERYABLE_DCMI_DC_RELATION = "relation";
    public static final String QUERYABLE_DCMI_DC_SUBJECT = "subject";
    public static final String QUERYABLE_DCMI_DC_SOURCE = "source";
    public static final String QUERYABLE_DCMI_DC_DESCRIPTION = "description";
    public static final String QUERYABLE_DCMI_DC_PUBLISHER = "publisher";
    public static final String QUERYABLE_DCMI_DC_CONTRIBUTOR = "contributor";
    public static final String QUERYABLE_DCMI_DCT_MODIFIED = "modified";
    public static final String QUERYABLE_DCMI_DCT_SPATIAL = "spatial";
    public static final String QUERYABLE_DCMI_OWS_BOUNDINGBOX = "BoundingBox";

    /**
     * Namespace aliases for DCMI properties; joined with COLON they give names such as
     * "ows:BoundingBox".
     */
    public static final String DCMI_DC_NAMESPACE_ALIAS = "dc";
    public static final String DCMI_DCT_NAMESPACE_ALIAS = "dct";
    public static final String DCMI_OWS_NAMESPACE_ALIAS = "ows";

    /**
     * ISO queryable names. Seven values equal DCMI ones above (abstract, creator, contributor,
     * format, language, publisher, title), so a bare value cannot tell the two families apart.
     */
    public static final String QUERYABLE_ISO_GMD_ABSTRACT = "abstract";
    /**
     * CHARACTERSET and METADATACHARACTERSET hold different values: "MD_CharacterSetCode" versus
     * "characterSet".
     */
    public static final String QUERYABLE_ISO_GMD_CHARACTERSET = "MD_CharacterSetCode";
    public static final String QUERYABLE_ISO_GMD_CREATOR = "creator";
    public static final String QUERYABLE_ISO_GMD_CONTRIBUTOR = "contributor";
    public static final String QUERYABLE_ISO_SRV_COUPLINGTYPE = "SV_CouplingType";
    public static final String QUERYABLE_ISO_GMD_BOUNDINGBOX = "EX_GeographicBoundingBox";
    public static final String QUERYABLE_ISO_GMD_FILEIDENTIFIER = "fileIdentifier";
    public static final String QUERYABLE_ISO_GMD_FORMAT = "format";
    public static final String QUERYABLE_ISO_GMD_FORMATVERSION = "formatVersion";
    public static final String QUERYABLE_ISO_GMD_GRAPHICOVERVIEW = "graphicOverview";
    public static final String QUERYABLE_ISO_GMD_HIERARCHYLEVELNAME = "hierarchyLevelName";
    public static final String QUERYABLE_ISO_GMD_LANGUAGE = "language";
    public static final String QUERYABLE_ISO_GMD_LINEAGE = "lineage";
    public static final String QUERYABLE_ISO_GMD_METADATACHARACTERSET = "characterSet";
    public static final String QUERYABLE_ISO_GMD_METADATASTANDARDNAME = "metadataStandardName";
    public static final String QUERYABLE_ISO_GMD_METADATASTANDARDVERSION = "metadataStandardVersion";
    /**
     * The value differs from the constant's suffix here, since MODIFIED holds "dateStamp".
     * Likewise TYPE holds "hierarchyLevel", RELATION holds "aggregationInfo" and RIGHTS holds
     * "MD_LegalConstraints", so match on the value, not the name.
     */
    public static final String QUERYABLE_ISO_GMD_MODIFIED = "dateStamp";
    public static final String QUERYABLE_ISO_GMD_ONLINERESOURCE = "CI_OnlineResource";
    public static final String QUERYABLE_ISO_GMD_PARENTIDENTIFIER = "parentIdentifier";
    public static final String QUERYABLE_ISO_GMD_PUBLISHER = "publisher";
    public static final String QUERYABLE_ISO_GMD_RESOURCEIDENTIFIER = "MD_Identifier";
    public static final String QUERYABLE_ISO_GMD_RESOURCELANGUAGE = "resourceLanguage";
    public static final String QUERYABLE_ISO_GMD_REFERENCESYSTEM = "RS_Identifier";
    public static final String QUERYABLE_ISO_GMD_REVISIONDATE = "revisionDate";
    public static final String QUERYABLE_ISO_GMD_CREATIONDATE = "creationDate";
    public static final String QUERYABLE_ISO_GMD_PUBLICATIONDATE = "publicationDate";
    public static final String QUERYABLE_ISO_GMD_RIGHTS = "MD_LegalConstraints";
    /**
     * Constants with SRV in the name mix class-style values such as "SV_OperationMetadata" and
     * "SV_CoupledResource" with plain element names like "serviceType" and "operatesOn".
     */
    public static final String QUERYABLE_ISO_SRV_SERVICEOPERATION = "SV_OperationMetadata";
    public static final String QUERYABLE_ISO_SRV_SERVICETYPE = "serviceType";
    public static final String QUERYABLE_ISO_SRV_SERVICETYPEVERSION = "serviceTypeVersion";
    public static final String QUERYABLE_ISO_GMD_SPATIALRESOLUTION = "spatialResolution";
    public static final String QUERYABLE_ISO_GMD_SPATIALREPRESENTATIONTYPE = "spatialRepresentationType";
    public static final String QUERYABLE_ISO_GMD_SPATIALREPRESENTATIONINFO = "spatialRepresentationInfo";
    public static final String QUERYABLE_ISO_GMD_TITLE = "title";
    public static final String QUERYABLE_ISO_GMD_TOPICCATEGORY = "topicCategory";
    public static final String QUERYABLE_ISO_GMD_TYPE = "hierarchyLevel";
    public static final String QUERYABLE_ISO_SRV_OPERATESON = "operatesOn";
    public static final String QUERYABLE_ISO_SRV_OPERATESONDATA = "SV_CoupledResource";
    public static final String QUERYABLE_ISO_GMD_RELATION = "aggregationInfo";

    /**
     * Aliases for ISO properties; apiso is the prefix that the second switch in
     * getPropertyNodeExprTypeInComparisonOp matches on.
     */
    public static final String ISO19139_APISO_NAMESPACE_ALIAS = "apiso";
    public static final String ISO19139_GMD_NAMESPACE_ALIAS = "gmd";
    public static final String ISO19139_SRV_NAMESPACE_ALIAS = "srv";

    /**
     * Prefixed bounding box property names: "ows" + ":" + "BoundingBox" gives "ows:BoundingBox",
     * and the ISO19139 one gives "gmd:EX_GeographicBoundingBox". The INSPIRE one uses the literal
     * "gmi" with the same ISO local name, giving "gmi:EX_GeographicBoundingBox".
     */
    public static final String SPATIALOPS_PROPERTYNAME_DCMI = DCMI_OWS_NAMESPACE_ALIAS + COLON + QUERYABLE_DCMI_OWS_BOUNDINGBOX;
    public static final String SPATIALOPS_PROPERTYNAME_ISO19139 = ISO19139_GMD_NAMESPACE_ALIAS + COLON + QUERYABLE_ISO_GMD_BOUNDINGBOX;
    public static final String SPATIALOPS_PROPERTYNAME_INSPIRE = "gmi" + COLON + QUERYABLE_ISO_GMD_BOUNDINGBOX;

    /**
     * Geometry QNames, each in the GML_3_2 namespace with no prefix. QName equality compares only
     * namespace and local part, so a parsed element in this namespace matches whatever prefix it
     * was written with.
     */
    public static final QName Envelope = new QName(GML_3_2, "Envelope");
    public static final QName Point = new QName(GML_3_2, "Point");
    public static final QName MultiPoint = new QName(GML_3_2, "MultiPoint");
    public static final QName LineString = new QName(GML_3_2, "LineString");
    public static final QName MultiLineString = new QName(GML_3_2, "MultiLineString");
    public static final QName Polygon = new QName(GML_3_2, "Polygon");
    public static final QName MultiSurface = new QName(GML_3_2, "MultiSurface");
    public static final QName MultiPolygon = new QName(GML_3_2, "MultiPolygon");
    public static final QName Solid = new QName(GML_3_2, "Solid");
    public static final QName MultiSolid = new QName(GML_3_2, "MultiSolid");

    /**
     * Same value as XMLConstants.W3C_XML_SCHEMA_NS_URI in javax.xml.
     */
    public static final String W3C_XML_SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema";


    /**
     * Returns ET_STRING, ET_DATE or ET_NUMBER for a prefixed property name used in a comparison
     * operator, matching without regard to case. A null name throws NullPointerException from
     * toLowerCase, and a name matching no case yields ET_STRING.
     */
    public static int getPropertyNodeExprTypeInComparisonOp(String propertyName) {
        // Assigned on every path of each switch, so it is always set before the return.
        int exprType;
        // First lookup over dc, dct, ows and csw prefixed names, keyed on the lowercased input so
        // "DC:Title" matches "dc:title".
        switch (propertyName.toLowerCase()) {
            case "dc:identifier":
                exprType = CacheConstants.ET_STRING;
                break;
            case "dc:title":
                exprType = CacheConstants.ET_STRING;
                break;
            case "dc:type":
                exprType = CacheConstants.ET_STRING;
                break;
            case "ows:boundingbox":
                exprType = CacheConstants.ET_STRING;
                break;
            case "csw:anytext":
                exprType = CacheConstants.ET_STRING;
                break;
            case "dc:subject":
                exprType = CacheConstants.ET_STRING;
                break;
            case "dc:format":
                exprType = CacheConstants.ET_STRING;
                break;
            case "dc:relation":
                exprType = CacheConstants.ET_STRING;
                break;
            case "dc:date":
                exprType = CacheConstants.ET_DATE;
                break;
            case "dct:modified":
                exprType = CacheConstants.ET_STRING;
                break;
            case "dct:abstract":
                exprType = CacheConstants.ET_STRING;
                break;
            case "dct:spatial":
                exprType = CacheConstants.ET_STRING;
                break;
            default:
                exprType = CacheConstants.ET_STRING;
                break;

        }

        // Second lookup over apiso names plus ows:boundingbox. Every branch here assigns exprType,
        // the default included, so the value this switch sets is the one returned.
        switch (propertyName.toLowerCase()) {
            case "apiso:abstract":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:characterSet":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:creator":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:contributor":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:couplingtype":
                exprType = CacheConstants.ET_STRING;
                break;
            // Bounding box names map to ET_STRING in this lookup, not to a numeric type.
            case "ows:boundingbox":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:format":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:formatversion":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:graphicoverview":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:hierarchylevelname":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:fileidentifier":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:language":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:lineage":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:metadatacharacterset":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:metadatastandardname":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:metadatastandardversion":
                exprType = CacheConstants.ET_STRING;
                break;
            // Five apiso names give ET_DATE: modified, revisiondate, date, creationdate and
            // publicationdate. For example "APISO:Modified" lowercases to "apiso:modified" and
            // returns ET_DATE.
            case "apiso:modified":
                exprType = CacheConstants.ET_DATE;
                break;

            case "apiso:onlineresource":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:parentidentifier":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:publisher":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:resourceidentifier":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:resourcelanguage":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:referencesystem":
                exprType = CacheConstants.ET_STRING;
                break;
            // Reference system parts crs, code, codespace and version are all plain strings.
            case "apiso:crs":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:code":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:codespace":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:version":
                exprType = CacheConstants.ET_STRING;
                break;


            case "apiso:revisiondate":
                exprType = CacheConstants.ET_DATE;
                break;

            case "apiso:rights":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:serviceoperation":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:operation":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:dcp":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:linkage":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:servicetype":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:servicetypeversion":
                exprType = CacheConstants.ET_STRING;
                break;
            // Three apiso names give ET_NUMBER: spatialresolution, denominator and distance.
            // apiso:distanceuom stays ET_STRING.
            case "apiso:spatialresolution":
                exprType = CacheConstants.ET_NUMBER;
                break;
            case "apiso:denominator":
                exprType = CacheConstants.ET_NUMBER;
                break;

            case "apiso:distance":
                exprType = CacheConstants.ET_NUMBER;
                break;

            case "apiso:distanceuom":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:spatialrepresentationtype":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:spatialrepresentationinfo":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:title":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:topiccategory":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:type":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:date":
                exprType = CacheConstants.ET_DATE;
                break;

            case "apiso:alternatetitle":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:creationdate":
                exprType = CacheConstants.ET_DATE;
                break;
            case "apiso:publicationdate":
                exprType = CacheConstants.ET_DATE;
                break;
            case "apiso:organisationname":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:keywordtype":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:hassecurityconstraints":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:operateson":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:operatesonidentifier":
                exprType = CacheConstants.ET_STRING;
                break;
            case "apiso:operatesonname":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:keyword":
                exprType = CacheConstants.ET_STRING;
                break;

            case "apiso:relation":
                exprType = CacheConstants.ET_STRING;
                break;
            // Any other name, e.g. "apiso:keywords" or a bare "title" with no prefix, falls here
            // and gets ET_STRING.
            default:
                exprType = CacheConstants.ET_STRING;
                break;

        }
        return exprType;
    }
}
