/*
 * Carries out the insert action of a WFS 1.1.0 transaction: each feature in an insert request
 * becomes one row in its feature type's table, and each inserted feature's fid is reported back in
 * the transaction response. The code handles two request shapes: features listed directly as
 * insert content, and a feature collection whose member elements each wrap one feature. For each
 * feature, its child elements are matched against feature type metadata from DBUtil and sent to
 * WFSProcessor's simple, array or complex handlers, which fill a column-to-value table.
 * WFSProcessor.populateBindParams then turns that table into the insert statement and its bind
 * list, and passes back the fid and the key values through a two-slot array. SQL and I/O failures
 * mark the response as failed before being rethrown as a WFSException with code WFS-1038.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Transaction11 {

    /**
     * Request, connection and result given at construction; processInsert is static and receives
     * its own connection, request and response as arguments instead of reading these fields.
     */
    protected WFSRequest input;
    protected Connection conn;
    protected WFSResult wfsResult;
    private static final Logger logger = Logger.getLogger(Transaction11.class.getName());

    /**
     * Only stores the three references; nothing is checked, opened or executed here.
     */
    public Transaction11(WFSRequest input, Connection conn, WFSResult wfsResult) {
        this.input = input;
        this.conn = conn;
        this.wfsResult = wfsResult;
    }

    /**
     * Inserts every feature of one insert action and appends a wfs:Feature/ogc:FeatureId result
     * per feature to the response. It expects input.getRequest() to be a TransactionRequest, and
     * it leaves the response handle set to that request's handle on success and on the SQL/IO
     * failure paths.
     */
    protected static void processInsert(Connection conn, InsertRequest insert, WFSRequest input, TransactionResponse response) throws WFSException {

        // The cast fails with ClassCastException if the request held by input is of any other
        // type.
        TransactionRequest tReq = (TransactionRequest) input.getRequest();
        // One statement variable is reused across features; each prepared statement is closed in a
        // finally block right after its single executeUpdate.
        OraclePreparedStatement statement = null;
        // Shared by the key-type lookup and the key probes below, each of which closes it in its
        // own finally block.
        ResultSet result = null;

        try {
            // in wfs11 the geometry and non spatial props are within featureContent element
            if (insert.getInsertContentType() == WFSConstants.GML_FEATURE) {
                logger.finest("Inside processInsert for WFS 1.1.0: WFSConstants.GML_FEATURE ");
                ArrayList content = insert.getContent();
                Node feature;
                // These two accumulate across all features of this insert: one OR term and one
                // CacheItem per key column. For example, two features with key ID give " t.ID = ?
                // OR t.ID = ? " and two bind values.
                String whereClause = "";
                ArrayList bindParamsWhereClause = new ArrayList();
                for (int i = 0; i < content.size(); i++) {
                    Object ows_fid_extns = null;
                    feature = (Node) content.get(i);
                    String tagName = feature.getLocalName();
                    String ftNSUrl = feature.getNamespaceURI();
                    boolean isGML3 = false;
                    logger.log(Level.FINEST, "ftNSUrl : {0} ftName : {1}", new Object[]{ftNSUrl, tagName});
                    // The feature type key is namespace + NS_SEP + local name, and the same key
                    // drives every DBUtil lookup for this feature (GML3 flag, id, key columns,
                    // table, formatted keys).
                    if (DBUtil.isGML3(ftNSUrl + CacheConstants.NS_SEP + tagName)) {
                        isGML3 = true;
                    }

                    int ftId = DBUtil.getID(ftNSUrl + CacheConstants.NS_SEP + tagName);
                    // The metadata is a list of maps, one per mapped element, holding the element
                    // name under ATTRNAME and its column under COLUMNNAME.
                    List tagMetadataInfo = DBUtil.getFeatureTypeTags(ftId, ftNSUrl);

                    NodeList features = feature.getChildNodes();
                    Hashtable oMatchTable = new Hashtable();
                    for (int j = 0; j < features.getLength(); j++) {
                        Node featureElem = features.item(j);
                        // Whitespace-only nodes between elements are skipped, so only real child
                        // elements are mapped.
                        if (WFSProcessor.isNotWSNode(featureElem)) {
                            String fTagName = featureElem.getLocalName();
                            // special code for ignoring boundedBy element in some schema.
                            if (fTagName.equalsIgnoreCase("boundedBy")) {
                                continue;
                            }
                            String attrName = null;
                            // Looks up the column for this child by exact element name; the break
                            // makes the first matching entry win, and attrName stays null when no
                            // entry matches.
                            Iterator iter = tagMetadataInfo.iterator();
                            while (iter.hasNext()) {
                                Map m = (Map) iter.next();
                                String name = (String) m.get(CacheConstants.ATTRNAME);
                                if (name.equals(fTagName)) {
                                    attrName = (String) m.get(CacheConstants.COLUMNNAME);
                                    break;
                                }
                            }
                            // The order of the checks matters: simple types are tested first, then
                            // arrays, and anything else is handled as complex; all three add their
                            // column values to oMatchTable.
                            if (WFSUtil.isTagTypeSimple(fTagName, tagMetadataInfo, true, input)) {
                                // process it as simple and update the oMatchTable hashtable
                                WFSProcessor.processSimpleNode(conn, oMatchTable, attrName, featureElem, tagMetadataInfo,
                                        input, true, isGML3);
                                // For simple elements, the XML attributes on the child are also
                                // mapped into oMatchTable.
                                WFSProcessor.processFeatureTypeSimpleTagAttrs(conn, oMatchTable, feature, featureElem, input, isGML3);
                            } else {
                                if (WFSProcessor.isTagTypeArray(fTagName, tagMetadataInfo, true)) {
                                    WFSProcessor.processArrayNode(conn, oMatchTable, attrName, featureElem, tagMetadataInfo, input, true, isGML3);
                                } else {
                                    // treat it as a complex node
                                    WFSProcessor.processComplexNode(conn, oMatchTable, attrName, featureElem, tagMetadataInfo,
                                            input, true, isGML3);
                                }
                            }
                        }
                    }
                    // Attributes on the feature element itself are added after all children, so
                    // they can add to or override entries made from child elements in oMatchTable.
                    WFSProcessor.processFeatureTypeAttrs(conn, oMatchTable, feature, input, isGML3);

                    ArrayList bindParams = new ArrayList();
                    // Key columns come from one string split on PK_SEPARATOR; a type with a single
                    // key yields a one-element list, and this list's order also indexes ret[1]
                    // below.
                    List keyColumns = Arrays.asList(DBUtil.getKeyCols(ftNSUrl + CacheConstants.NS_SEP + tagName).split(CacheConstants.PK_SEPARATOR));
                    String tableName = DBUtil.getDatapointer(ftNSUrl + CacheConstants.NS_SEP + tagName);
                    logger.log(Level.FINEST, "FEATURE TABLE NAME : {0}", tableName);
                    // The table name is checked against the maximum qualified name length before
                    // it is used anywhere in SQL.
                    tableName = Util.checkSQLName(tableName, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
                    // generate values for missing VARCHAR2 key columns when requested
                    if ("insert-idgen".equals(insert.getHandle()) && InsertRequest.IdGen.GenerateNew == insert.getIdGen()) {
                        for (Iterator iter = keyColumns.iterator(); iter.hasNext();) {
                            String keyCol = (String) iter.next();
                            Object currKeyColVal = oMatchTable.get(keyCol);
                            // Only key columns that the feature content left without a value are
                            // considered for generation.
                            if (currKeyColVal == null) {
                                String keyColType = null;
                                PreparedStatement keyColTypeStmt = null;
                                try {
                                    // The column type comes from all_tab_columns, with the name
                                    // split at the first '.' into owner and table; for example
                                    // GIS.ROADS binds ROADS as table_name and GIS as owner.
                                    keyColTypeStmt = conn.prepareStatement("select data_type from all_tab_columns where table_name = ? and owner = ? and column_name=?");
                                    keyColTypeStmt.setString(1, tableName.substring(tableName.indexOf('.') + 1));
                                    keyColTypeStmt.setString(2, tableName.substring(0, tableName.indexOf('.')));
                                    keyColTypeStmt.setString(3, keyCol);
                                    result = keyColTypeStmt.executeQuery();
                                    // Reads data_type from the first row of the lookup.
                                    result.next();
                                    keyColType = result.getString(1);
                                }
                                finally {
                                    if (result != null) {
                                        result.close();
                                    }
                                    if (keyColTypeStmt != null) {
                                        keyColTypeStmt.close();
                                    }
                                }

                                // Only VARCHAR2 keys get a generated value; a missing key of any
                                // other type stays absent from oMatchTable.
                                if ("VARCHAR2".equals(keyColType)) {
                                    // The first candidate is the current time in milliseconds as
                                    // text, e.g. 123456 becomes "123456".
                                    long time = System.currentTimeMillis();
                                    // Table and column names cannot be bind variables, so they are
                                    // quoted by Util before being concatenated; only the candidate
                                    // value is bound.
                                    String table = Util.enquoteTableName(conn, tableName);
                                    String keyColName = Util.enquoteColumnName(conn, keyCol);
                                    try {
                                        String sql = "SELECT 1 FROM " + table + " WHERE " + keyColName + " = ?";
                                        keyColTypeStmt = conn.prepareStatement(sql);
                                        keyColTypeStmt.setString(1, String.valueOf(time));
                                        result = keyColTypeStmt.executeQuery();
                                        // No existing row with this value means it is free, and it
                                        // is stored as a VARCHAR CacheItem for the key column.
                                        if (!result.next()) {
                                            CacheItem caItem = new CacheItem(input);
                                            caItem.setContent(String.valueOf(time));
                                            caItem.setType(Types.VARCHAR);
                                            oMatchTable.put(keyCol, caItem);
                                        }
                                        else { // a more unique value is needed
                                            // Zero marks a collision and switches to the counter
                                            // search below.
                                            time = 0;
                                        }
                                    }
                                    finally {
                                        if (result != null) {
                                            result.close();
                                        }
                                        if (keyColTypeStmt != null) {
                                            keyColTypeStmt.close();
                                        }
                                    }

                                    // The counter search starts at 1 and probes "1", "2", ...
                                    // until the key value is unused.
                                    if (time == 0) {
                                        time++;
                                        // try 1, 2, ... until an unused value is found
                                        while (true) {
                                            String sql = "SELECT 1 FROM " + table + " WHERE " + keyColName + " = ?";
                                            keyColTypeStmt = conn.prepareStatement(sql);
                                            try {
                                                keyColTypeStmt.setString(1, String.valueOf(time));
                                                result = keyColTypeStmt.executeQuery();
                                                try {
                                                    if (!result.next()) {
                                                        CacheItem caItem = new CacheItem(input);
                                                        caItem.setContent(String.valueOf(time));
                                                        caItem.setType(Types.VARCHAR);
                                                        oMatchTable.put(keyCol, caItem);

                                                        // The break leaves the loop only after the free
                                                        // value is in oMatchTable; the finally blocks still
                                                        // close the result and the statement.
                                                        break;
                                                    }
                                                }
                                                finally {
                                                    if (result != null) {
                                                        result.close();
                                                    }
                                                }

                                                // The post-increment compares the old value, so
                                                // candidates 1 through 1000000 are tried and the
                                                // throw happens when 1000000 is also taken.
                                                // IllegalStateException is not one of the caught
                                                // types, so it leaves this method without the
                                                // response being marked as failed.
                                                if (time++ == 1000000) {
                                                    throw new IllegalStateException();
                                                }
                                            }
                                            finally {
                                                if (keyColTypeStmt != null) {
                                                    keyColTypeStmt.close();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // ret[0] receives the fid string and ret[1] is read as an ArrayList of
                    // CacheItem in keyColumns order; both are filled by populateBindParams.
                    Object[] ret = new Object[2];
                    // Builds the insert command from oMatchTable and fills bindParams with the
                    // values to bind, in the order the command expects.
                    String command = WFSProcessor.populateBindParams(bindParams, tableName, conn, oMatchTable,
                            keyColumns, ret);
                    try {
                        // Each feature is inserted by its own statement; no commit or rollback is
                        // issued in this method.
                        statement = (OraclePreparedStatement) conn.prepareStatement(command);
                        DBUtil.bindInputParams(conn, statement, bindParams);
                        logger.log(Level.FINEST, "DB Command :{0}", command);
                        WFSUtil.logBindParams(logger, bindParams);
                        statement.executeUpdate();
                    }
                    finally {
                        // Closes the statement even when binding or executing fails, before the
                        // exception reaches the catch blocks below.
                        oracle.spatial.ws.Util.close(statement);
                    }

                    // Success is set after every row; if a later feature fails, the catch blocks
                    // reset it to false.
                    response.setStatusSuccess(true);

                    // Each inserted feature gets a wfs:Feature element, carrying the insert handle
                    // when there is one, with an ogc:FeatureId child that holds the fid.
                    XMLElement featureRef = (XMLElement) response.getXMLDocument().createElementNS(CacheConstants.WFS_URL, "wfs:Feature");
                    if (insert.getHandle() != null) {
                        featureRef.setAttribute("handle", insert.getHandle());
                    }
                    XMLElement fidRef = (XMLElement) response.getXMLDocument().createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
                    featureRef.appendChild(fidRef);
                    // Adds one term per key column to the running OR clause, using the key values
                    // passed back in ret[1].
                    for (int l = 0; l < keyColumns.size(); l++) {
                        String keyCol = (String)keyColumns.get(l);
                        CacheItem cItem = (CacheItem)((ArrayList)ret[1]).get(l);
                        if (!whereClause.equals("")) {
                            whereClause += " OR t." + keyCol + " = ? ";
                        }
                        else {
                            whereClause += " t." + keyCol + " = ? ";
                        }
                        bindParamsWhereClause.add(cItem);
                    }

                    // For types with formatted key columns, the fid is read back from the database
                    // by selecting the formatted key expression for the row just inserted. The row
                    // is matched on every key column joined with AND; for example, keys A and B
                    // give " A = ?  AND B = ? ".
                    if (DBUtil.isFormattedFTPKCols(ftNSUrl + CacheConstants.NS_SEP + tagName)) {
                        String sql = "";
                        String clause = "";
                        ArrayList bpWhereClause = new ArrayList();
                        for (int l = 0; l < keyColumns.size(); l++) {
                            String keyCol = (String)keyColumns.get(l);
                            CacheItem cItem = (CacheItem)((ArrayList)ret[1]).get(l);
                            if (!clause.equals("")) {
                                clause += " AND " + keyCol + " = ? ";
                            }
                            else {
                                clause += " " + keyCol + " = ? ";
                            }
                            bpWhereClause.add(cItem);
                        }
                        sql = " select " + DBUtil.getFormattedKeyCols(ftNSUrl + CacheConstants.NS_SEP + tagName) +
                                "  from " + tableName +
                                "  where " + clause;
                        // get the fid by executing the above query
                        ret [0] = WFSProcessor.getFidStrVal(ftNSUrl + CacheConstants.NS_SEP + tagName, conn, sql, bpWhereClause,
                                input);
                        fidRef.setAttribute("fid", (String)ret[0]);
                    }
                    else {
                        // Without formatted keys, the fid reported is the one populateBindParams
                        // placed in ret[0].
                        fidRef.setAttribute("fid", (String)ret[0]);
                    }
                    response.addOpResult(featureRef);
                }
                // The response handle is taken from the transaction request once all features have
                // been inserted.
                response.setHandle(tReq.getHandle());

            }
            else if (insert.getInsertContentType() == WFSConstants.WFS_FEATURECOLLECTION) {
                ArrayList content = insert.getContent();
                Node featureContainerELem, featureData;
                String whereClause = "";
                ArrayList bindParamsWhereClause = new ArrayList();

                featureContainerELem = (Node) content.get(0);
                NodeList features = featureContainerELem.getChildNodes();
                for (int j = 0; j < features.getLength(); j++) {
                    Object ows_fid_extns = null;
                    featureData = features.item(j);
                    // Nodes that WFSProcessor marks as ignorable, such as whitespace, are skipped
                    // before the member test.
                    if (WFSProcessor.canIgnoreNode(featureData)) {
                        continue;
                    }
                    String ns = featureData.getNamespaceURI();
                    String elemName = featureData.getLocalName();
                    // A child is kept only if it is a GML featureMember or a member element that
                    // DBUtil registers for this container; any other child is skipped.
                    if ((!(ns.equals(CacheConstants.GML_URL) && elemName.equals(WFSConstants.FEATURE_MEMBER)))
                        && (!DBUtil.isFeatureMember(featureContainerELem.getNamespaceURI(), featureContainerELem.getLocalName(), ns, elemName))) {
                        continue;
                    }
                    boolean isGML3 = false;
                    // The feature is the first non-whitespace child of the member element, and its
                    // name and namespace select the feature type.
                    featureData = WFSProcessor.getFirstNonWSChildNode(featureData);
                    String tagName = featureData.getLocalName();
                    String ftNSUrl = featureData.getNamespaceURI();
                    if (DBUtil.isGML3(ftNSUrl + CacheConstants.NS_SEP + tagName)) {
                        isGML3 = true;
                    }
                    // The table name is resolved and length-checked before the children are
                    // mapped.
                    String tableName = DBUtil.getDatapointer(ftNSUrl + CacheConstants.NS_SEP + tagName);
                    tableName = Util.checkSQLName(tableName, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);

                    int ftId = DBUtil.getID(ftNSUrl + CacheConstants.NS_SEP + tagName);
                    List tagMetadataInfo = DBUtil.getFeatureTypeTags(ftId, ftNSUrl);

                    NodeList crntFtrNodeList = featureData.getChildNodes();
                    Hashtable oMatchTable = new Hashtable();
                    for (int index = 0; index < crntFtrNodeList.getLength(); index++) {
                        Node crntFtrNode = crntFtrNodeList.item(index);
                        if (WFSProcessor.isNotWSNode(crntFtrNode)) {
                            String nodeName = crntFtrNode.getLocalName();
                            // special code for ignoring boundedBy element in some schema.
                            if (nodeName.equalsIgnoreCase("boundedBy")) {
                                continue;
                            }
                            String attrName = null;
                            // Unlike the direct-feature branch this loop has no break, so the last
                            // matching metadata entry sets attrName.
                            Iterator iter = tagMetadataInfo.iterator();
                            while (iter.hasNext()) {
                                Map m = (Map) iter.next();
                                String name = (String) m.get(CacheConstants.ATTRNAME);
                                if (name.equals(nodeName)) {
                                    attrName = (String) m.get(CacheConstants.COLUMNNAME);
                                }
                            }
                            logger.log(Level.FINEST, "tagMetadataInfo: {0}", tagMetadataInfo.toString());
                            // The same simple, then array, then complex order as above decides how
                            // each child fills oMatchTable.
                            if (WFSUtil.isTagTypeSimple(nodeName, tagMetadataInfo, true, input)) {
                                WFSProcessor.processSimpleNode(conn, oMatchTable, attrName, crntFtrNode, tagMetadataInfo,
                                        input, true, isGML3);
                                WFSProcessor.processFeatureTypeSimpleTagAttrs(conn, oMatchTable, featureData, crntFtrNode,
                                                                              input, isGML3);
                            }
                            else if (WFSProcessor.isTagTypeArray(nodeName, tagMetadataInfo, true)) {
                                WFSProcessor.processArrayNode(conn, oMatchTable, attrName, crntFtrNode, tagMetadataInfo,
                                                              input, true, isGML3);
                            }
                            else {
                                // treat it as a complex node
                                WFSProcessor.processComplexNode(conn, oMatchTable, attrName, crntFtrNode, tagMetadataInfo,
                                                                input, true, isGML3);
                            }
                        }
                    }
                    // Feature-level attributes are added after all children, as in the
                    // direct-feature branch.
                    WFSProcessor.processFeatureTypeAttrs(conn, oMatchTable, featureData, input, isGML3);

                    ArrayList bindParams = new ArrayList();
                    // Key columns are split the same way as above; this branch does not generate
                    // missing key values.
                    List keyColumns = Arrays.asList(DBUtil.getKeyCols(ftNSUrl + CacheConstants.NS_SEP + tagName)
                                                    .split(CacheConstants.PK_SEPARATOR));
                    Object[] ret = new Object[2];
                    String command = WFSProcessor.populateBindParams(bindParams, tableName, conn, oMatchTable,
                                                                     keyColumns, ret);
                    // One insert per collection member, closed in finally whatever the outcome.
                    try {
                        statement = (OraclePreparedStatement) conn.prepareStatement(command);
                        DBUtil.bindInputParams(conn, statement, bindParams);
                        logger.log(Level.FINEST, "DB Command :{0}", command);
                        WFSUtil.logBindParams(logger, bindParams);
                        statement.executeUpdate();
                    }
                    finally {
                        oracle.spatial.ws.Util.close(statement);
                    }

                    // Marked successful per member; a later failure resets this to false.
                    response.setStatusSuccess(true);

                    XMLElement featureRef = (XMLElement) response.getXMLDocument().createElementNS(CacheConstants.WFS_URL, "wfs:Feature");
                    if (insert.getHandle() != null) {
                        featureRef.setAttribute("handle", insert.getHandle());
                    }
                    XMLElement fidRef = (XMLElement) response.getXMLDocument().createElementNS(CacheConstants.OGC_URL, "ogc:FeatureId");
                    featureRef.appendChild(fidRef);
                    // Builds the running OR clause across members, this time with a lowercase
                    // "or".
                    for (int l = 0; l < keyColumns.size(); l++) {
                        String keyCol = (String) keyColumns.get(l);
                        CacheItem cItem = (CacheItem)((ArrayList)ret[1]).get(l);
                        if (!whereClause.equals("")) {
                            whereClause += " or t." + keyCol + " = ? ";
                        }
                        else {
                            whereClause += " t." + keyCol + " = ? ";
                        }
                        bindParamsWhereClause.add(cItem);
                    }

                    // Formatted-key types again get their fid re-read from the inserted row; all
                    // others use ret[0] directly.
                    if (DBUtil.isFormattedFTPKCols(ftNSUrl + CacheConstants.NS_SEP + tagName)) {
                        String sql = "";
                        String clause = "";
                        ArrayList bpWhereClause = new ArrayList();
                        for (int l = 0; l < keyColumns.size(); l++) {
                            String keyCol = (String) keyColumns.get(l);
                            CacheItem cItem = (CacheItem)((ArrayList)ret[1]).get(l);
                            if (!clause.equals("")) {
                                clause += " AND " + keyCol + " = ? ";
                            }
                            else {
                                clause += " " + keyCol + " = ? ";
                            }
                            bpWhereClause.add(cItem);
                        }
                        sql = " select " + DBUtil.getFormattedKeyCols(ftNSUrl + CacheConstants.NS_SEP + tagName) +
                                "  from " + tableName +
                                "  where " + clause;
                        // get the fid by executing the above query
                        ret[0] = WFSProcessor.getFidStrVal(ftNSUrl + CacheConstants.NS_SEP + tagName, conn, sql, bpWhereClause,
                                                           input);
                        fidRef.setAttribute("fid", (String)ret[0]);
                    }
                    else {
                        fidRef.setAttribute("fid", (String)ret[0]);
                    }
                    // One op result per member, in document order.
                    response.addOpResult(featureRef);
                }
                // The response handle is set once after all members.
                response.setHandle(tReq.getHandle());

            }
            else {
                // unsupported insert content
                response.setStatusSuccess(false);
                // Any other content type marks the response as failed, points the error locator at
                // the insert handle, and raises WFS-1048 through WFSProcessor.
                response.setErrorLocator(insert.getHandle());
                response.setHandle(tReq.getHandle());
                WFSProcessor.throwWFSException(input, "WFS-1048", null);
            }
        }
        catch (SQLException sqe) {

            // A database failure in any step marks the response as failed, records the insert
            // handle and the driver message, logs at SEVERE, and is rethrown as WFS-1038 with the
            // SQLException as cause.
            response.setStatusSuccess(false);
            response.setErrorLocator(insert.getHandle());
            response.setMessage(sqe.getMessage());
            response.setHandle(tReq.getHandle());
            logger.log(Level.SEVERE, sqe.getMessage(), sqe);
            WFSProcessor.throwWFSException(input, "WFS-1038", sqe);
        }
        catch (IOException ioe) {
            // I/O failures are handled exactly like SQL failures, with the same WFS-1038 code.
            response.setStatusSuccess(false);
            response.setErrorLocator(insert.getHandle());
            response.setMessage(ioe.getMessage());
            response.setHandle(tReq.getHandle());
            logger.log(Level.SEVERE, ioe.getMessage(), ioe);
            WFSProcessor.throwWFSException(input, "WFS-1038", ioe);
        }
        catch (WFSException e) {
            // WFSExceptions raised by the helpers pass through unchanged, and the response keeps
            // whatever status was last set before the throw.
            throw e;
        }
    }
}
