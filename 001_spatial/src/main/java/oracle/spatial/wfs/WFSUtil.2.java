package oracle.spatial.wfs;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Utility class for WFS related operations
 *
 */
public class WFSUtil {
    
    private static final Logger logger = Logger.getLogger(WFSUtil.class.getName());

    /**
     * Rethrowing lets the catch clauses below sort the failure by type. They are tested top to
     * bottom, so the specific types must stay above the final Exception clause. Every path ends in
     * a WFSException carrying a WFS error code.
     */
    protected static void throwCustomException(Exception e, WFSRequest wfsRequest) throws WFSException {
        try {
            throw e;
        } catch (XSLException xslEx) {   
            logger.log(Level.FINEST, "Parser Exception: {0}", xslEx.getMessage());
            WFSProcessor.throwWFSException(wfsRequest, "WFS-1006", xslEx);
        } catch (SQLException sqlEx) {
            logger.log(Level.FINEST, "Parser Exception: {0}", sqlEx.getMessage());
            WFSProcessor.throwWFSException(wfsRequest, "WFS-1020", sqlEx);
        } catch (WFSException wfsEx) {
            logger.log(Level.FINEST, "WFSProcessor.processInput throwing wfsEx{0}", wfsEx.getMessage());
            throw wfsEx;
        } catch (RuntimeException rtEx) {
            // Only this exact message text maps to WFS-1021. Any other runtime failure, including
            // a differently worded one, ends in WFS-1035.
            if ("FeatureTypeID not found".equals(rtEx.getMessage())) {
                WFSProcessor.throwWFSException(wfsRequest, "WFS-1021", rtEx);
            }
            WFSProcessor.throwWFSException(wfsRequest, "WFS-1035", rtEx);
        } catch (Exception ex) {
            WFSProcessor.throwWFSException(wfsRequest, "WFS-1036", ex);
        }
    }

    /**
     * Only XMLDocument instances are accepted; any other Document implementation fails the cast.
     * The encoding is set before printing so the written declaration says UTF-8. Returns null if
     * printing fails.
     */
    public static String convertXMLToString(Document xml) {
        try {
            ByteArrayOutputStream bout;
            XMLDocument xmlDoc = (XMLDocument) xml;
            if (!xmlDoc.getEncoding().equals("UTF-8")) {
                xmlDoc.setEncoding("UTF-8");
            }
            bout = new ByteArrayOutputStream();
            xmlDoc.print(bout);
            bout.close();
            return bout.toString();
        } catch (IOException e1) {
            logger.log(java.util.logging.Level.SEVERE, e1.getMessage(), e1);
        }
        return null;
    }

    /**
     * Each entry must be a String or null. A null entry becomes a NULL element of the
     * MDSYS.ROWPOINTERLIST collection, and any other type fails the cast. An empty list gives an
     * empty collection.
     */
    static Array convertArrayListToRowPointerList(ArrayList valuesVector, Connection conn) throws SQLException {

        Datum[] values = new Datum[valuesVector.size()];
        for (int i = 0; i < valuesVector.size(); i++) {
            if (valuesVector.get(i) == null) {
                values[i] = null;
            } else {
                values[i] = new CHAR((String) valuesVector.get(i), CHAR.DEFAULT_CHARSET);
            }
        }
        return JDBCAdapter.getOracleConnection(conn).createOracleArray("MDSYS.ROWPOINTERLIST", values);
    }

    /**
     * Same element rules as the row pointer list, building an MDSYS.STRINGLIST from any List.
     */
    static Array convertArrayListToStringList(List valuesVector, Connection conn) throws SQLException {

        Datum[] values = new Datum[valuesVector.size()];
        for (int i = 0; i < valuesVector.size(); i++) {
            if (valuesVector.get(i) == null) {
                values[i] = null;
            } else {
                values[i] = new CHAR((String) valuesVector.get(i), CHAR.DEFAULT_CHARSET);
            }
        }
        return JDBCAdapter.getOracleConnection(conn).createOracleArray("MDSYS.STRINGLIST", values);
    }

    /**
     * Strips a leading namespace part up to the first NS_SEP and a trailing "[n]" index. For "ns"
     * + NS_SEP + "Road[2]" the result is "Road", and a plain "Road" comes back unchanged.
     */
    public static String getNameSegment(String tmpStr) {
        int indCol = tmpStr.indexOf(CacheConstants.NS_SEP);
        int indobr = tmpStr.indexOf('[');
        if (indobr == -1) {
            // no [n]
            if (indCol == -1) {
                // no :, no[]
                return tmpStr;
            }
            // no [], has :
            return tmpStr.substring(indCol + CacheConstants.NS_SEP.length());
        }
        // having []
        if (indCol == -1) {
            // has [], no :
            return tmpStr.substring(0, indobr);
        }
        return tmpStr.substring(indCol + CacheConstants.NS_SEP.length(), indobr);
    }

    /**
     * Returns the text before the first NS_SEP. Returns null when there is no separator or when
     * the string starts with it.
     */
    public static String getNsUrlSegment(String tmpStr) {
        int indCol = tmpStr.indexOf(CacheConstants.NS_SEP);
        if (indCol == -1) {
            return null;
        }
        if (indCol == 0) {
            return null;
        }
        String ns = tmpStr.substring(0, indCol);
        if (ns.equals(WFSConstants.NULL)) {
            return WFSConstants.NULL;
        }
        return ns;
    }

    /**
     * Immutable two-value holder, created through of().
     */
    public static class Pair<T, V> {

        private final T a;
        private final V b;

        private Pair(T first, V second) {
            this.a = first;
            this.b = second;
        }

        public static <T, V> Pair<T, V> of(T first, V second) {
            return new Pair<T, V>(first, second);
        }

        public T getA() {
            return a;
        }

        public V getB() {
            return b;
        }
    }
    
    /**
     * A null argument is not caught, because Float.parseFloat(null) throws NullPointerException.
     * Strings such as "NaN", "Infinity", " 1.5 " or "2f" count as valid.
     */
    public static boolean isFloat(String s) {
        boolean isValidFloat = false;

        try {
            Float.parseFloat(s);
            isValidFloat = true;
        } catch (NumberFormatException e) {
        }
        return isValidFloat;
    }
    
    /**
     * Long.parseLong rejects whitespace, decimal points and values outside the long range, so
     * "1.0" and " 1" return false. A null argument also returns false.
     */
    public static boolean isLong(String s) {
        boolean isValidLong = false;

        try {
            Long.parseLong(s);
            isValidLong = true;
        } catch (NumberFormatException e) {
        }
        return isValidLong;
    }
    
    /**
     * Same acceptance rules as isFloat, including the NullPointerException on null.
     */
    public static boolean isDouble(String s) {
        boolean isValidDouble = false;

        try {
            Double.parseDouble(s);
            isValidDouble = true;
        } catch (NumberFormatException e) {
        }
        return isValidDouble;
    }
    
    /**
     * True when any of the parsers accepts s. A string such as "1e3" passes through isDouble even
     * though it is not an integer.
     */
    public static boolean isNumeric(String s) {
        if (isInt(s) || isDouble(s) || isFloat(s) || isLong(s)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Reads column i of the current row into a CacheItem chosen by the JDBC type code. SQL NULL in
     * numeric and character columns becomes null content. A type matching no branch leaves content
     * unset.
     */
    public static CacheItem getCacheItem(OracleResultSet ocursor, int i, int type, String[] xsdTypeSql, WFSRequest wfsReq) throws SQLException {
        CacheItem cItem = new CacheItem(wfsReq);
        cItem.setType(type);
        // Integer.MIN_VALUE is a caller-chosen marker, not a java.sql.Types code, and returns the
        // raw object here. -2147483647, one above it, marks XML columns further down.
        if (type == Integer.MIN_VALUE) {
            cItem.setContent(ocursor.getObject(i));
        } else if (type == Types.INTEGER) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).intValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.BIGINT) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).bigIntegerValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.FLOAT) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).floatValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.REAL) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).bigDecimalValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.DOUBLE) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).doubleValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.NUMERIC || type == Types.NUMERIC) {
            // For NUMERIC the Java type follows the XSD name in xsdTypeSql[0]. Integer-like names,
            // boolean or a null array give an Integer; decimal gives a BigDecimal; float and
            // double give their primitives. Any other name leaves content unset.
            if ((xsdTypeSql == null) || (xsdTypeSql[0].equals("integer") || xsdTypeSql[0].equals("positiveInteger")
                    || xsdTypeSql[0].equals("negativeInteger") || xsdTypeSql[0].equals("nonNegativeInteger")
                    || xsdTypeSql[0].equals("nonPositiveInteger") || xsdTypeSql[0].equals("int")
                    || xsdTypeSql[0].equals("unsignedInt") || xsdTypeSql[0].equals("short")
                    || xsdTypeSql[0].equals("unsignedShort") || xsdTypeSql[0].equals("byte")
                    || xsdTypeSql[0].equals("unsignedByte") || xsdTypeSql[0].equals("boolean"))) {
                if (ocursor.getNUMBER(i) != null) {
                    cItem.setContent(ocursor.getNUMBER(i).intValue());
                } else {
                    cItem.setContent(null);
                }
            } else if (xsdTypeSql[0].equals("decimal")) {
                if (ocursor.getNUMBER(i) != null) {
                    cItem.setContent(ocursor.getNUMBER(i).bigDecimalValue());
                } else {
                    cItem.setContent(null);
                }
            } else if (xsdTypeSql[0].equals("float")) {
                if (ocursor.getNUMBER(i) != null) {
                    cItem.setContent(ocursor.getNUMBER(i).floatValue());
                } else {
                    cItem.setContent(null);
                }
            } else if (xsdTypeSql[0].equals("double")) {
                if (ocursor.getNUMBER(i) != null) {
                    cItem.setContent(ocursor.getNUMBER(i).doubleValue());
                } else {
                    cItem.setContent(null);
                }
            }
        } else if (type == Types.DECIMAL) {
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).bigDecimalValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.CHAR) {
            if (ocursor.getCHAR(i) != null) {
                cItem.setContent(ocursor.getCHAR(i).stringValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.VARCHAR) {
            if (ocursor.getCHAR(i) != null) {
                cItem.setContent(ocursor.getCHAR(i).stringValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.LONGVARCHAR) {
            if (ocursor.getCHAR(i) != null) {
                cItem.setContent(ocursor.getCHAR(i).stringValue());
            } else {
                cItem.setContent(null);
            }
        } else if (type == Types.DATE) { // Date
            cItem.setContent(ocursor.getTimestamp(i)); // Timestamp extends java.util.Date
        } else if (type == Types.TIME) {
            // All date and time kinds, including both Oracle time-zone variants, are read as
            // Timestamp, so the time part is kept.
            cItem.setContent(ocursor.getTimestamp(i));
        } else if (type == Types.TIMESTAMP) {
            cItem.setContent(ocursor.getTimestamp(i));
        } else if (type == OracleTypes.TIMESTAMPTZ) {
            cItem.setContent(ocursor.getTimestamp(i));
        } else if (type == OracleTypes.TIMESTAMPLTZ) {
            cItem.setContent(ocursor.getTimestamp(i));
        } else if (type == Types.BINARY) {
            cItem.setContent(ocursor.getBytes(i));
        } else if (type == Types.VARBINARY) {
            cItem.setContent(ocursor.getBytes(i));
        } else if (type == Types.LONGVARBINARY) {
            cItem.setContent(ocursor.getBytes(i));
        } else if (type == Types.ROWID) { // ROWID
            cItem.setContent(ocursor.getROWID(i));
        } else if (type == Types.BLOB) {
            // A Blob or Clob read failure is logged and swallowed. The item is returned without
            // content instead of failing the row.
            try {
                logger.finest("CacheManager.getCacheItem setContent(Blob)");
                cItem.setContent(ocursor.getBlob(i));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception: " + ex.getMessage(), ex);
            }
        } else if (type == Types.CLOB) {
            try {
                logger.finest("CacheManager.getCacheItem setContent(Clob)");
                cItem.setContent(ocursor.getClob(i));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception: " + ex.getMessage(), ex);
            }
        } else if (type == Types.NCLOB) {
            cItem.setContent(ocursor.getNClob(i));
        } else if (type == OracleTypes.BFILE) { // BFILE
            cItem.setContent(ocursor.getBFILE(i));
        } else if (type == Types.ARRAY) { // ARRAY
            cItem.setContent(ocursor.getObject(i));
        } else if (type == Types.STRUCT) { // STRUCT
            cItem.setContent(ocursor.getObject(i));
        } else if (type == OracleTypes.OPAQUE || type == -2147483647) {
            // XML columns are always stored with the same type marker
            cItem.setType(-2147483647);
            // If getSQLXML fails the error is only logged and content stays unset, but the type
            // marker has already been changed.
            java.sql.SQLXML sqlxml = null;
            try {
                sqlxml = ocursor.getSQLXML(i);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "error on get XML column", ex);
            }
            if (sqlxml != null) {
                cItem.setContent(sqlxml);
            }
        } else if (type == OracleTypes.RAW) { // RAW
            cItem.setContent(ocursor.getRAW(i));
        } else if (type == Types.REF) { // REF
            cItem.setContent(ocursor.getREF(i));
        } else if (type == OracleTypes.BINARY_FLOAT) { // BINARY FLOAT
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).floatValue());
            }
        } else if (type == OracleTypes.BINARY_DOUBLE) { // BINARY DOUBLE
            if (ocursor.getNUMBER(i) != null) {
                cItem.setContent(ocursor.getNUMBER(i).doubleValue());
            }
        }
        return cItem;
    }
    
    /**
     * Geometry columns (type Integer.MIN_VALUE) are handled here so they can be reprojected to the
     * query's srsName. All other types go to the five-argument overload unchanged.
     */
    public static CacheItem getCacheItem(OracleResultSet ocursor, int i, int type, String[] xsdTypeSql, WFSRequest wfsReq, Query query, Connection connection) throws SQLException {
        CacheItem cItem = new CacheItem(wfsReq);
        cItem.setType(type);
        int nSRID, reqSRID;
        cItem.setContent(null);

        if (type == Integer.MIN_VALUE) {
            // geometry column: transform to the requested SRS when needed
            Object obj = null;
            logger.finest("CacheManager.getCacheItem i:" + i);
            obj = ocursor.getObject(i);
            // Reprojection happens only for version 1.1.0 requests with a non-null geometry. In
            // every other case the column object is stored unchanged.
            if (wfsReq.getVersion().equalsIgnoreCase("1.1.0") && obj != null) {
                JGeometry geom = JDBCAdapter.getJGeometry(obj);
                nSRID = geom.getSRID();
                reqSRID = -1;
                String strSRID = query.getSrsName();
                if (strSRID != null) {
                    // srsName must contain "EPSG" and end in a numeric code after its last colon,
                    // otherwise substring(-1) or parseInt throws. Both
                    // "urn:ogc:def:crs:EPSG::4326" and "EPSG:4326" give 4326.
                    strSRID = strSRID.substring(strSRID.indexOf("EPSG"));
                    reqSRID = Integer.parseInt(strSRID.substring(strSRID.lastIndexOf(":") + 1));
                    logger.finest("CacheManager.getCacheItem reqSRID:" + reqSRID);
                    // The database transform runs only when the requested SRID differs from the
                    // stored one, so a matching srsName costs no round trip.
                    if (reqSRID != nSRID && reqSRID != -1) {
                        geom = WFSUtilDAO.transformGeom(connection, geom, Integer.toString(reqSRID));
                        cItem.setContent(JGeometry.store(geom, connection));
                    }
                }
            }

            // Content was cleared at the start, so this keeps the raw geometry whenever no
            // transformed one was stored above.
            if (cItem.isEmpty()) {
                cItem.setContent(obj);
            }

        } else {
            cItem = getCacheItem(ocursor, i, type, xsdTypeSql, wfsReq);
        }
        return cItem;

    }


    /*
     * bindItems contain list of data used in the WHERE Clause. Caution must be made when changing the method parameter values of method
     * generateWhereClause. Only Where clause is required for outside WFS.
     */
    public static String generateWhereClause(Connection connection, Node filter_opNode, String geomTableName, String geomCol, List wfs_namespaceList,
            List<CacheItem> bindItems, Hashtable spatialOps) throws CacheException, SQLException, WFSException {

        ArrayList key_env = new ArrayList();
        Pair pr = DBUtil.getIndexColsAndTypes(geomTableName);

        key_env.add(pr.getA());
        key_env.add(pr.getB());

        // Delegates with isExtended false and no spatial collection table.
        return generateWhereClause(connection, filter_opNode, geomTableName, geomCol, wfs_namespaceList, bindItems, spatialOps, false, null);
    }

    /*
     * bindItems contain list of data used in the WHERE Clause. Caution must be made when changing the method parameter values of method
     * generateWhereClause. Only Where clause is required for outside WFS.
     */
    public static String generateWhereClause(Connection connection, Node filter_opNode, String geomTableName, String geomCol, List wfs_namespaceList,
            List<CacheItem> bindItems, Hashtable spatialOps, boolean isExtended, Hashtable<String,WSSpatialCollectionInfo> spatialColTabs) throws CacheException, SQLException, WFSException {
        // A missing filter yields null rather than an empty clause, so callers must check before
        // appending it.
        if (filter_opNode == null) {
            return null;
        }
        Hashtable spatialOpsTable = new Hashtable();
        Hashtable bindItems2 = new Hashtable();

        StringBuffer whereClauseBuff = new StringBuffer();
        String fid = null;

        List keyList = DBUtil.getPrimaryKeyColumn(geomTableName);
        List keyTypeList = DBUtil.getPrimatyKeyColumnTypes(geomTableName);
        boolean isFid = true;

        // A filter made of feature ids becomes equality tests on the primary key columns. Every
        // other filter is handed to generateFilterOpWhereClause.
        if(isFeatureIdList(filter_opNode)){
        NodeList filter_opNode_children = filter_opNode.getChildNodes();
        if (filter_opNode_children.getLength() >= 0) {
            for (int i = 0; i < filter_opNode_children.getLength(); i++) {
                Node currentNode = filter_opNode_children.item(i);
                if (isNotWSNode(currentNode)) {
                    logger.finest("** node name: " + filter_opNode_children.item(i).getNodeName());
                    logger.finest("** node val: " + filter_opNode_children.item(i).getNodeValue());
                    logger.finest("** node type: " + filter_opNode_children.item(i).getNodeType());
                    // isFid stays true until the first fid group is written, so OR goes only
                    // between groups and never in front of the first.
                    if (!isFid) {
                        whereClauseBuff.append(" OR ");
                    }
                    NamedNodeMap fid_nodemap = currentNode.getAttributes();
                    Node fid_ns_node = null;
                    // An ogc FeatureId carries its id in the unqualified fid attribute. Any other
                    // element is read through gml:id.
                    if (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentNode.getLocalName().equals(CacheConstants.FEATUREID_TAG)) {
                        fid_ns_node = fid_nodemap.getNamedItem("fid");
                    } else {
                        fid_ns_node = fid_nodemap.getNamedItemNS(CacheConstants.GML_URL, "id");
                    }
                    logger.finest(" fid Attr Node Value : " + fid_ns_node.getNodeValue());
                    fid = fid_ns_node.getNodeValue();
                    if ((currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentNode.getLocalName().equals(CacheConstants.FEATUREID_TAG))
                            || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentNode.getLocalName().equals(
                                    CacheConstants.GMLOBJECTID_TAG))) {
                        isFid = false;

                        // The values added to bindItems for this fid must line up with the "?"
                        // placeholders written below, one per primary key column, in keyList
                        // order.
                        getBindParamValue(fid, keyTypeList, bindItems);
                        boolean isFirst = true;
                        // Each fid becomes one parenthesized group that ANDs every key column, and
                        // the groups are joined by OR. With keys ID1, ID2 and two fids: " ( g.ID1
                        // = ?  and g.ID2 = ?  )  OR  ( g.ID1 = ?  and g.ID2 = ?  ) ".
                        for (int j = 0; j < keyList.size(); j++) {
                            if (isFirst) {
                                whereClauseBuff.append(" ( ").append(geomCol).append(".").append((String)keyList.get(j)).append(" = ? ");
                                isFirst = false;
                            }
                            else {
                                whereClauseBuff.append(" and ").append(geomCol).append(".").append((String)keyList.get(j)).append(" = ? ");
                            }

                        }
                        whereClauseBuff.append(" ) ");
                    }
                }
            }
        }
        logger.finest("where clause: " + whereClauseBuff.toString());
        return whereClauseBuff.toString();
        }
        // The spatial-operator and secondary bind tables are created fresh for each call, so
        // nothing in them carries over between requests.
        return generateFilterOpWhereClause(connection, filter_opNode, wfs_namespaceList, geomTableName, bindItems, false, spatialOps, isExtended, spatialColTabs, spatialOpsTable, bindItems2);
    }

    /**
     * With is_insp_cur_node the node itself is tested. Otherwise only the first child passing
     * isNotWSNode is examined, and null comes back if that child is not an ogc And, Or or Not.
     */
    private static Node getLogicOpNode(Node filter_opNode, boolean is_insp_cur_node) {
        Node logical_op_node = null;
        if (is_insp_cur_node) {
            String currentNsUri = filter_opNode.getNamespaceURI();
            String currentLocalName = filter_opNode.getLocalName();
            if ((currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.AND_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.OR_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.NOT_TAG))) {
                return filter_opNode;
            }
            return null;
        }
        NodeList filter_opNode_children = filter_opNode.getChildNodes();
        for (int i = 0; i < filter_opNode_children.getLength(); i++) {
            Node currentNode = filter_opNode_children.item(i);

            if (isNotWSNode(currentNode)) {

                String currentNsUri = currentNode.getNamespaceURI();
                String currentLocalName = currentNode.getLocalName();
                if ((currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.AND_TAG))
                        || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.OR_TAG))
                        || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.NOT_TAG))) {
                    return currentNode;
                }
                return null;

            }
        }
        return logical_op_node;

    }

    /**
     * Entries are {qualified name, uri}. For the last entry whose uri equals fID and whose name
     * has a colon after position 0, returns the text after that colon plus ":", e.g. "xmlns:app"
     * gives "app:". Returns null when none match.
     */
    private static String getAliasInfo(List wfs_namespaceList, String fID) {
        String custAliasPart = null;
        for (int currentNsOf_wfs_ns_defn = 0; currentNsOf_wfs_ns_defn < wfs_namespaceList.size(); currentNsOf_wfs_ns_defn++) {
            String[] wfs_namespaceDetails = (String[]) wfs_namespaceList.get(currentNsOf_wfs_ns_defn);
            if (wfs_namespaceDetails[1].equals(fID)) {
                if (wfs_namespaceDetails[0].indexOf(":") > 0) {
                    custAliasPart = wfs_namespaceDetails[0].substring(wfs_namespaceDetails[0].indexOf(":") + 1) + ":";
                }
            }
        }

        return (custAliasPart);
    }

    /**
     * Builds {prefix, uri} pairs from the request's namespace entries. The prefix is the text
     * after the first COLON, while a bare xmlns and targetNamespace keep those names. WFS and GML
     * definitions with default aliases are appended only when no entry declared their URIs.
     */
    private static ArrayList populateNameSpaceDefnList(List wfs_namespaceList) {
        ArrayList nsDefnList = new ArrayList();
        boolean wfsAliasFound = false;
        boolean gmlAliasFound = false;
        String[] namespaceElement = null;

        for (int currentNsOf_wfs_ns_defn = 0; currentNsOf_wfs_ns_defn < wfs_namespaceList.size(); currentNsOf_wfs_ns_defn++) {
            String[] wfs_namespaceDetails = (String[]) wfs_namespaceList.get(currentNsOf_wfs_ns_defn);
            if (wfs_namespaceDetails[0].indexOf(CacheConstants.XMLNS) > -1) {
                namespaceElement = new String[2];
                namespaceElement[0] = wfs_namespaceDetails[0].substring(wfs_namespaceDetails[0].indexOf(CacheConstants.COLON) + 1);
                namespaceElement[1] = wfs_namespaceDetails[1];

                if (namespaceElement[1].equals(CacheConstants.WFS_URL)) {
                    wfsAliasFound = true;
                }
                if (namespaceElement[1].equals(CacheConstants.GML_URL)) {
                    gmlAliasFound = true;
                }
                nsDefnList.add(namespaceElement);
            } else if (wfs_namespaceDetails[0].indexOf(CacheConstants.XSI) > -1) {
                namespaceElement = new String[2];
                namespaceElement[0] = wfs_namespaceDetails[0].substring(wfs_namespaceDetails[0].indexOf(CacheConstants.COLON) + 1);
                namespaceElement[1] = wfs_namespaceDetails[1];

                if (namespaceElement[1].equals(CacheConstants.WFS_URL)) {
                    wfsAliasFound = true;
                }
                if (namespaceElement[1].equals(CacheConstants.GML_URL)) {
                    gmlAliasFound = true;
                }
                nsDefnList.add(namespaceElement);
            } else if (wfs_namespaceDetails[0].indexOf("xmlns") > -1) {
                namespaceElement = new String[2];
                namespaceElement[0] = "xmlns";
                namespaceElement[1] = wfs_namespaceDetails[1];
                nsDefnList.add(namespaceElement);
            } else if (wfs_namespaceDetails[0].indexOf("targetNamespace") > -1) {
                namespaceElement = new String[2];
                namespaceElement[0] = "targetNamespace";
                namespaceElement[1] = wfs_namespaceDetails[1];
                nsDefnList.add(namespaceElement);
            }
        }

        // add default wfs namespace definition if namespace not found. Also add
        // GML namespace definition if namespace not found.
        if (!wfsAliasFound) {
            namespaceElement = new String[2];
            namespaceElement[0] = CacheConstants.WFS_ALIAS;
            namespaceElement[1] = CacheConstants.WFS_URL;
            nsDefnList.add(namespaceElement);
        }
        if (!gmlAliasFound) {
            namespaceElement = new String[2];
            namespaceElement[0] = CacheConstants.GML_ALIAS;
            namespaceElement[1] = CacheConstants.GML_URL;
            nsDefnList.add(namespaceElement);
        }

        return nsDefnList;
    }

    public ArrayList getFeatureTypeTsInfo(String featureName, ArrayList tsDetails) {
        if (tsDetails == null) {
            return null;
        }
        return null;
    }

    /**
     * The first entry named "version" wins. Returns null when the request carries none.
     */
    private static String getWFSVersion(List wfs_namespaceList) {
        String version = null;
        String[] wfs_namespaceDetails = null;
        for (int currentNsOf_wfs_ns_defn = 0; currentNsOf_wfs_ns_defn < wfs_namespaceList.size(); currentNsOf_wfs_ns_defn++) {
            wfs_namespaceDetails = (String[]) wfs_namespaceList.get(currentNsOf_wfs_ns_defn);
            if (wfs_namespaceDetails[0].equals("version")) {
                version = wfs_namespaceDetails[1]; // get WFS version
                break;
            }
        }
        return version;
    }

    /**
     * Same lookup rule as getLogicOpNode: only the node itself or its first child passing
     * isNotWSNode is checked against the ogc comparison operators.
     */
    private static Node getComparisonOpNode(Node filter_opNode, boolean is_insp_cur_node) {
        Node comparison_op_node = null;
        if (is_insp_cur_node) {
            String currentNsUri = filter_opNode.getNamespaceURI();
            String currentLocalName = filter_opNode.getLocalName();
            if ((currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISBETWEEN_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISEQUALTO_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLIKE_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
                    || (currentNsUri.equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISNULL_TAG))) {
                return filter_opNode;
            }
            return null;
        }
        NodeList filter_opNode_children = filter_opNode.getChildNodes();
        for (int i = 0; i < filter_opNode_children.getLength(); i++) {

            Node currentNode = filter_opNode_children.item(i);
            if (isNotWSNode(currentNode)) {

                String currentLocalName = currentNode.getLocalName();

                if ((currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISBETWEEN_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISEQUALTO_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName
                                .equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName
                                .equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISLIKE_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
                        || (currentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && currentLocalName.equals(CacheConstants.PROPERTYISNULL_TAG))) {
                    return filter_opNode_children.item(i);
                }
                return null;

            }
        }

        return comparison_op_node;
    }

}
