/*
 * Answers a WFS GetFeature request by turning database rows into GML feature members. execute
 * registers feature collections for the sorted type names and then hands each Query to
 * processQuery, or to processQueryMT, which calls processQuery once per type name. Requests of
 * type 2 go on to processQueryWithLock, which takes its rows from WFSProcessor.lockRowsById
 * instead of its own SELECT. Both paths end in generateQueryResult, which builds one feature
 * element per row and recurses through generateObjectResult and generateArrayResult for struct and
 * array columns. Shared arrays carry state: rowCounter counts features across queries against
 * maxFeatures, and queryBbox and srid gather one query's extent for mergeQueryBbox to fold into
 * bbox.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML2;
import oracle.spatial.util.GML3;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetFeatureProcess {

  /**
   * Parsed request; its getType() value (1 or 2) selects the processing path and is copied into
   * the result type at the end of execute.
   */
  protected WFSRequest input;

  /**
   * Database connection passed unchanged to every static helper for SQL, lock, coordinate
   * transform and GML conversion calls.
   */
  protected Connection conn;

  /**
   * Receives the finished GetFeatureResponse and its type only after all queries have run.
   */
  protected WFSResult wfsResult;
  
  /** Logger. */
  private static final Logger logger = 
      Logger.getLogger(GetFeatureProcess.class.getName());

  /**
   * Only stores the three collaborators; nothing is queried until execute is called.
   */
  public GetFeatureProcess(WFSRequest input, Connection conn, WFSResult wfsResult) throws WFSException
  {
    this.input  = input;
    this.conn   = conn;
    this.wfsResult = wfsResult;
  }

  /**
   * bbox is both input and output: each query's extent is merged into it, an all-zero box is
   * treated as empty, and the final box is set on the response before the response is handed to
   * wfsResult.
   */
  public void execute(double[] bbox) throws SQLException, XSLException, RuntimeException, WFSException, Exception {
    List queries = ((GetFeatureRequest)input.getRequest()).getQueries();
    GetFeatureResponse response = new GetFeatureResponse();
    
    String [] featureMembers;
    if (input.getType() == 1)
    {
      // sortFeatureTypes sorts the query type names alphabetically in place, so collections
      // register in name order; a type for which DBUtil.getFeaturetypeFCName returns null adds no
      // collection. Both branches of the type check do the same work.
      featureMembers = sortFeatureTypes(getQueriesFeatureTypes(queries));
      for (int i = 0; i < featureMembers.length; i++) {
        String fc = DBUtil.getFeaturetypeFCName(featureMembers[i]);
        if (fc != null) {
          response.setFeatureCollection( WFSUtil.getNsUrlSegment(fc), WFSUtil.getNameSegment(fc));
        }
      }
    }
    else
    {
      featureMembers = sortFeatureTypes(getQueriesFeatureTypes(queries));
      for (int i = 0; i < featureMembers.length; i++) {
        String fc = DBUtil.getFeaturetypeFCName(featureMembers[i]);
        if (fc != null) {
          response.setFeatureCollection( WFSUtil.getNsUrlSegment(fc), WFSUtil.getNameSegment(fc));
        }
      }
    }

    try {
      if (queries != null) {
        // A one-element array so that generateQueryResult can increment the count seen by later
        // queries; maxFeatures is compared against this running total, not a per-query count.
        int rowCounter[] = new int[1]; 
        rowCounter[0]=0;
            
        for (int queryIndex = 0; queryIndex < queries.size(); queryIndex++) {
          // Each query gets a fresh six-slot box; slots 0 to 3 feed the two-dimensional rectangle
          // in mergeQueryBbox and all six are used for three-dimensional data.
          double[] queryBbox = new double[6];
          queryBbox[0] = 0.0d;
          queryBbox[1] = 0.0d;
          queryBbox[2] = 0.0d;
          queryBbox[3] = 0.0d;
          queryBbox[4] = 0.0d;
          queryBbox[5] = 0.0d;

          // Use the multiple type name path only for queries with more than one type name
          if(((Query)queries.get(queryIndex)).getTypeName() != null && ((Query)queries.get(queryIndex)).getTypeNames().size() == 1)
          {
            // A query whose getTypeName() returns null also falls through to processQueryMT, which
            // iterates getTypeNames() instead.
            processQuery((Query)queries.get(queryIndex), response, queryIndex, bbox, this.conn, this.input, rowCounter, queryBbox);
          }
          else
          {
            processQueryMT((Query)queries.get(queryIndex), response, queryIndex, bbox, this.conn, this.input, rowCounter, queryBbox);
          }
        }
      }
    } finally {
      if (input.getType() == 1)
      {
        for (int i = 0; i < featureMembers.length; i++) {
        }
      }
      else
      {
        for (int i = 0; i < featureMembers.length; i++) {
        }
      }
    }
    // Set only after every query has merged its extent into bbox, so the response carries the
    // union of all queries.
    response.setBBox(bbox);
    if (input.getType() == 1)
      this.wfsResult.setType(1);
    else
      this.wfsResult.setType(2);
    this.wfsResult.setResult(response);
  }
  
  /**
   * Single-type entry point: processes the first type name, index 0, of the query.
   */
  protected static void processQuery(Query query,
      GetFeatureResponse response, int queryIndex, double[] bbox,
      Connection conn, WFSRequest input, int rowCounter[], double queryBbox[]) throws WFSException {
    processQuery( query, response, queryIndex, bbox, conn, input, rowCounter, queryBbox, 0); 
  }
    
  /**
   * Builds and runs one SELECT for one type name of a query: checks the GML version against
   * earlier types, maps requested property names to columns, builds the select list and the filter
   * and order clauses, loads the rows and converts them to features. Type 2 requests are
   * redirected before any of this to processQueryWithLock, which reads getTypeName() and does not
   * use typeNameIndex. Checked failures are logged and turned into WFS error codes.
   */
  protected static void processQuery(Query query,
    GetFeatureResponse response, int queryIndex, double[] bbox,
    Connection conn, WFSRequest input, int rowCounter[], double queryBbox[], int typeNameIndex) throws WFSException {

    if (input.getType() == 2) // WFS 1.1 processing
    {
      GetFeatureProcess.processQueryWithLock(query, response, queryIndex, bbox, conn, input, rowCounter, queryBbox);
      return;
    }

    // -1 means no geometry has been read for this query yet; mergeQueryBbox returns without
    // touching bbox while it stays -1.
    int srid[] = new int[1];
    srid[0] = -1;

    List whereParamValues = new ArrayList();
    GetFeatureRequest gfRequest = null;
    List gmlNSList0 = null;
    ArrayList gmlRootAttrs = null;
    // The same alias is used for the select list, the FROM clause and the where clause generator,
    // so column references in the filter resolve against this table.
    String tableAlias = "t";

    try {
      String featureType = query.getTypeName(typeNameIndex);

      // The first feature type processed fixes the response to GML2 or GML3; every later type must
      // use the same version, otherwise WFS-1046 is raised. Example: a GML3 type followed by a
      // GML2 type in the same request fails on the second.
      if (!response.initGML()){
        response.setInitGML();
        if (DBUtil.isGML3(featureType)){
          response.setGML3();
        }
      } else {
        if (!response.isGML3()){
          if (DBUtil.isGML3(featureType)){
            WFSProcessor.throwWFSException(input, "WFS-1046", null);
          }
        } else if (!DBUtil.isGML3(featureType)){
          WFSProcessor.throwWFSException(input, "WFS-1046", null);
        }
      }

      String primeSpatialCol = DBUtil.getPrimeSpatialCol(featureType);

      // Element 0 of the returned pair is used as the SRS namespace and element 1 as its alias;
      // both go on to generateGML through extractResultColumns.
      String srsSrid = DBUtil.getFeatureTypeSRSNSAndSRSNSAlias(featureType)[0];
      String selected_srsns_alias = DBUtil.getFeatureTypeSRSNSAndSRSNSAlias(featureType)[1];

      if (input.getType() == 1 || input.getType() == 2)
      {
        gfRequest = (GetFeatureRequest)input.getRequest();
        // The request-level namespace list and root attributes feed the where and order clause
        // generators and the output stage.
        gmlNSList0 = gfRequest.getNSList();
        gmlRootAttrs = ((GetFeatureRequest)input.getRequest()).getRootAttrs();
      }

      ArrayList keys = new ArrayList();
      int lockIndex = -1;
      String lockWhereClause = null;
      List lockParamValues = new ArrayList();

      // Build a primary key based where clause for the locked keys
      if (gfRequest.getLockOption() && lockIndex > -1 && lockIndex < keys.size())
      {
        List pkColList = DBUtil.getPrimaryKeyColumn(query.getTypeName());
        List pkColumnTypes = DBUtil.getPrimaryKeyColumnType(query.getTypeName());
        for (int i = 0; i < keys.size(); i++)
        {
          String key = (String)keys.get(i);
          StringTokenizer st = new StringTokenizer(key, CacheConstants.PK_SEPARATOR_VAL);
          int k = 0;
          String clause;

          if (i == 0)
          {
            clause = lockWhereClause + " ( ";
          }
          else
          {
            clause = lockWhereClause + " OR ( ";
          }

          while (st.hasMoreTokens())
          {
            if (k > 0)
            {
              clause = clause + " and ";
            }
            lockParamValues.add(input.getTypedColVal(st.nextToken(), ((Integer)pkColumnTypes.get(k)).intValue()));
            clause = clause + (String)pkColList.get(k) + " = ? ";
            k++;
          }
          lockWhereClause = clause + " ) ";
        }
      }

      List queryProperties0 = query.getProperties();
      List propertyNodes0 = query.getPropertyNodes();
      Node filter0 = query.getFilter();

      // Verify the length of the object name
      String datapointer = Util.checkSQLName(DBUtil.getDatapointer(featureType), CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
      List requestedCols;

      // With explicit property names, each one is resolved to namespace URL plus local name using
      // its own node's namespace context, then matched against the feature type's tag metadata on
      // both parts; the matching tag's column is requested. A name with no match raises WFS-1007.
      // Example: a property resolving to the type's namespace and local name NAME selects the
      // column whose tag has ATTRNAME NAME and that namespace URL.
      if (queryProperties0 != null && queryProperties0.size() > 0) {

        String queryDTTypeNSUrl = WFSUtil.getNsUrlSegment(featureType);
        List tags = DBUtil.getFeatureTypeTags(DBUtil.getID(featureType), queryDTTypeNSUrl);

        requestedCols = new ArrayList();
        for (int i = 0; i < queryProperties0.size(); i++) {
          String fqPropertyName = WFSProcessor.getFullyQualifiedPropertyName((String)queryProperties0.get(i), input, (Node) propertyNodes0.get(i));
          String actualProperty = WFSUtil.getNameSegment(fqPropertyName);
          String propNS = WFSUtil.getNsUrlSegment(fqPropertyName);
          boolean propertyTypeExists = false;
          for (Iterator it = tags.iterator(); it.hasNext() ; )
          {
            Map map = (Map)it.next();
            if (actualProperty.equals(map.get(CacheConstants.ATTRNAME)) && propNS.equals(map.get(CacheConstants.ATTRNAMENSURL))) {
              requestedCols.add((String)map.get(CacheConstants.COLUMNNAME));
              propertyTypeExists = true;
              break;
            }
          }
          if (!propertyTypeExists)
          {
            throw new WFSException("WFS-1007", "", "Property Name Not found", null);
          }
        }
      } else {
        // Without property names every column listed for the feature table is requested.
        requestedCols = DBUtil.getFeatureTableColumnIndex(featureType); // get all the columns
      }

      String whereClause0;
      // lockWhereClause takes precedence over the filter; its bind values then replace
      // whereParamValues so placeholders and values come from the same source.
      if (lockWhereClause != null)
      {
        whereClause0 = lockWhereClause;
        whereParamValues = lockParamValues;
      }
      else
      {
        // whereParamValues is handed to the generator and later passed to loadTable as the bind
        // values for the clause it returns.
        whereClause0 = WFSUtil.generateWhereClause(conn,
                                                   filter0,
                                                   featureType,
                                                   tableAlias,
                                                   gmlRootAttrs,
                                                   whereParamValues,
                                                   input.getScopedNSList());
      }

      // The returned text is appended directly after the where clause with no separator added
      // here.
      String orderByClause0 = WFSUtil.generateOrderClause(query, featureType, gmlRootAttrs, input.getScopedNSList());

      StringBuilder sql = new StringBuilder(" select ");
      String fidColNames = DBUtil.getKeyCols(featureType);
      // For feature types with formatted key columns a formatted key expression is selected first;
      // generateQueryResult then takes the feature id from the FID_STR entry of each row instead
      // of joining key columns.
      if (DBUtil.isFormattedFTPKCols(featureType))
      {
        sql.append(" ").append(DBUtil.getFormattedKeyCols(featureType)).append(" , ");
      }

      // addFeatureTypeTagAttributes widens the copy to every feature-table column, and the unions
      // add mandatory tags, mandatory attributes and primary key columns. HashSet unions drop
      // duplicates but do not keep order, so the select list order is arbitrary; output order is
      // restored later by sortColumns.
      ArrayList attrColumns = WFSUtil.copy((ArrayList)requestedCols);
      addFeatureTypeTagAttributes(featureType, (ArrayList)queryProperties0, attrColumns, input, query.getPropertyNodes());
      List mandatoryTags = DBUtil.getFeatureTableMandatoryTags(featureType);
      List mandatoryAttrs = DBUtil.getFeatureTableMandatoryAttrs(featureType);
      List selectCols = unionColumns(unionColumns(unionColumns(attrColumns, mandatoryTags), mandatoryAttrs), DBUtil.getPrimaryKeyColumn(featureType));
      for (int i = 0; i < selectCols.size(); i++)
      {
        // Each column is quoted and prefixed with the alias; a comma is written only between
        // columns. Example: columns ID and NAME give t."ID",t."NAME" (quoting as produced by
        // enquoteColumnName).
        sql.append(tableAlias).append(".").append(Util.enquoteColumnName(conn, (String)selectCols.get(i)));
        if (i < selectCols.size() - 1)
        {
          sql.append(",");
        }
      }
      sql.append(" from ").append(datapointer).append(" ").append(tableAlias);
      // The where keyword is written only for a non-empty clause, so a request without a filter
      // selects every row of the table.
      if (!oracle.spatial.ws.common.Util.isEmpty(whereClause0))
      {
        sql.append(" where ").append(whereClause0);
      }
      if (!oracle.spatial.ws.common.Util.isEmpty(orderByClause0))
      {
        sql.append(orderByClause0);
      }

      logger.log(Level.FINEST, "QUERY IS : {0}", sql);
      logger.finest("bindParamValues size:" + whereParamValues.size());

      // Each element of the returned list is used below as one row: a Hashtable from column name
      // to CacheItem.
      ArrayList rs = WFSProcessor.loadTable(featureType, conn, sql.toString(), whereParamValues, input, query);
      // rows selected but nothing locked while the lock option is set
      if (rs.size() > 0 && keys.size() == 0 && gfRequest.getLockOption()) {
        WFSProcessor.throwWFSException(input, "WFS-1027", null);
      }

      // Only requestedCols plus mandatory tags are turned into properties, ordered by the full
      // feature-table column list; the wider select list only makes values available for ids and
      // attributes.
      extractResultColumns(query,
                           featureType,
                           rs,
                           DBUtil.getFeatureTableColumnIndex(featureType),
                           requestedCols,
                           DBUtil.getFeatureTableMandatoryTags(featureType),
                           fidColNames,
                           response,
                           bbox,
                           conn,
                           gmlNSList0,
                           input,
                           rowCounter,
                           primeSpatialCol,
                           srsSrid,
                           selected_srsns_alias,
                           queryBbox,
                           srid);

      // Runs after all rows are converted, because generateQueryResult fills queryBbox and srid
      // while it walks the rows.
      mergeQueryBbox(response, bbox, queryBbox, srid, conn);
    }
    catch (SQLException se)
    {
      logger.log(Level.SEVERE, se.getMessage(), se);
      // Each checked failure is logged and converted to a WFS error code: SQL 1002, IO 1003, XML
      // parse 1001, SAX 1005, cache 1018.
      WFSProcessor.throwWFSException(input, "WFS-1002", se);
    } catch (IOException ioe) {
      logger.log(Level.SEVERE, ioe.getMessage(), ioe);
      WFSProcessor.throwWFSException(input, "WFS-1003", ioe);
    }
    catch (XMLParseException xe)
    {
      logger.log(Level.SEVERE, xe.getMessage(), xe);
      WFSProcessor.throwWFSException(input, "WFS-1001", xe);
    } catch (SAXException se) {
      logger.log(Level.SEVERE, se.getMessage(), se);
      WFSProcessor.throwWFSException(input, "WFS-1005", se);
    }
    catch (CacheException ce)
    {
      WFSProcessor.throwWFSException(input, "WFS-1018", ce);
    }
    catch (WFSException wfsException)
    {
      // WFS errors raised below keep their own code; they are logged and rethrown unchanged.
      logger.log(Level.SEVERE, "wfsException.getCode() : " + wfsException.getCode());
      throw wfsException;
    }
  }

  // Merges the bounding box of one query into the overall response bounding box
  private static void mergeQueryBbox(GetFeatureResponse response, double[] bbox, double[] queryBbox,
      int srid[], Connection conn) throws SQLException, WFSException {
    if (srid[0] == -1) return;
    if (response.getDimensions() < 3) {
      if (bbox[0] == 0.0 && bbox[1] == 0.0 && bbox[2] == 0.0 && bbox[3] == 0.0)
      {
        bbox[0] = queryBbox[0];
        bbox[1] = queryBbox[1];
        bbox[2] = queryBbox[2];
        bbox[3] = queryBbox[3];
      }
      else
      {
        JGeometry jGeom = WFSUtilDAO.transformGeom(conn,
            new JGeometry(queryBbox[0], queryBbox[1], queryBbox[2], queryBbox[3], srid[0]), response.getSRID());
        WFSUtil.computeMinBoundingBox(jGeom.getMBR(), bbox, false, jGeom.getSRID(), response.getDimensions());
      }
    } else if (bbox[0] == 0.0 && bbox[1] == 0.0 && bbox[2] == 0.0 && bbox[3] == 0.0 && bbox[4] == 0.0 && bbox[5] == 0.0) {
      bbox[0] = queryBbox[0];
      bbox[1] = queryBbox[1];
      bbox[2] = queryBbox[2];
      bbox[3] = queryBbox[3];
      bbox[4] = queryBbox[4];
      bbox[5] = queryBbox[5];
    } else {
      // The six query values become the ordinates of a geometry in the query's SRID, which is
      // transformed to the response SRID before its MBR extends bbox through
      // computeMinBoundingBox3D.
      int info[] = new int[3];
      double envArray[] = new double[6];

      info[0] = 1;
      info[1] = 1007;
      info[2] = 3;

      envArray[0] = queryBbox[0];
      envArray[1] = queryBbox[1];
      envArray[2] = queryBbox[2];
      envArray[3] = queryBbox[3];
      envArray[4] = queryBbox[4];
      envArray[5] = queryBbox[5];

      JGeometry jGeom = WFSUtilDAO.transformGeom(conn, new JGeometry(3008, srid[0], info, envArray), response.getSRID());
      WFSUtil.computeMinBoundingBox3D(jGeom.getMBR(), bbox, false, jGeom.getSRID());
    }
  }
    
  /**
   * Type 2 path: no SELECT is built here. With the lock option set, WFSProcessor.lockRowsById
   * fills keys and rowIds, and rowIds is then converted as the result rows through the same
   * extractResultColumns and mergeQueryBbox steps as processQuery.
   */
  static void processQueryWithLock(Query query, 
    GetFeatureResponse response, int queryIndex, double[] bbox,
    Connection conn, WFSRequest input, int rowCounter[], double queryBbox[]) throws WFSException {
   
    int srid[] = new int[1];
    srid[0] = -1;
        
    // Read from the request regardless of type, unlike the per-type reads in generateQueryResult.
    int maxFeatures = ((GetFeatureRequest)input.getRequest()).getMaxFeatures();
    GetFeatureRequest gfRequest = null;
    List gmlNSList0 = null;
    ArrayList gmlRootAttrs = null;

    try {
      String featureType = query.getTypeName();

      if (!response.initGML()){
        response.setInitGML();
        if (DBUtil.isGML3(featureType)){
          response.setGML3();
        }
      } else {
        if (!response.isGML3()){
          if (DBUtil.isGML3(featureType)){
            WFSProcessor.throwWFSException(input, "WFS-1046", null);
          }
        } else if (!DBUtil.isGML3(featureType)){
          WFSProcessor.throwWFSException(input, "WFS-1046", null);
        }
      }

      String primeSpatialCol = DBUtil.getPrimeSpatialCol(featureType);
          
      String srsSrid = DBUtil.getFeatureTypeSRSNSAndSRSNSAlias(featureType)[0];
      String selected_srsns_alias = DBUtil.getFeatureTypeSRSNSAndSRSNSAlias(featureType)[1];
        
      if (input.getType() == 1 || input.getType() == 2)
      {
        gfRequest = (GetFeatureRequest)input.getRequest();
        gmlNSList0 = gfRequest.getNSList();
        gmlRootAttrs = ((GetFeatureRequest)input.getRequest()).getRootAttrs();
      }
          
      ArrayList keys = new ArrayList();
      ArrayList rowIds = new ArrayList();
      int remainingCount = -1;
      if (gfRequest.getLockOption()) 
      {
        // remainingCount is the feature allowance left after earlier queries. Example: maxFeatures
        // 10 with 4 features already emitted passes 6; a maxFeatures of -1 or below leaves it at
        // -1.
        if (maxFeatures > -1)   
          remainingCount = maxFeatures - rowCounter[0]; 
          
        boolean isFirstQueries = false;
        boolean isMTableViewFeatureType = false;
        boolean isOrderByNoSpatialPrimaryKey = true;
            
        try
        {
          // isFirstQueries is true only for the first query of the request; any exception from
          // locking is reported as WFS-1027 with the cause attached.
          if (queryIndex == 0)
            isFirstQueries = true;
           
          if (DBUtil.isMTableViewFeatureType(query.getTypeName()))
            isMTableViewFeatureType = true;
              
          WFSProcessor.lockRowsById(isOrderByNoSpatialPrimaryKey, query.getFilter(), conn, input, response, isFirstQueries, query.getTypeName(), gmlRootAttrs, remainingCount, keys, query, rowIds, query.getIndexViewJoin(), query.getIndexInfo(), isMTableViewFeatureType);
        }
        catch (Exception e)
        {
          WFSProcessor.throwWFSException(input, "WFS-1027", e);
        }
      }
            
      ArrayList queryProperties0 = query.getProperties();
      ArrayList propertyNodes0 = query.getPropertyNodes();
      List requestedCols;
          
      if (queryProperties0 != null && queryProperties0.size() > 0) {
          
        String queryDTTypeNSUrl = WFSUtil.getNsUrlSegment(featureType);
        List tags = DBUtil.getFeatureTypeTags(DBUtil.getID(featureType), queryDTTypeNSUrl);

        requestedCols = new ArrayList();
        for (int i = 0; i < queryProperties0.size(); i++) {
          String fqPropertyName = WFSProcessor.getFullyQualifiedPropertyName((String)queryProperties0.get(i), input, (Node) propertyNodes0.get(i));
          String actualProperty = WFSUtil.getNameSegment(fqPropertyName);
          String propNS = WFSUtil.getNsUrlSegment(fqPropertyName);
          boolean propertyTypeExists = false;
          for (Iterator it = tags.iterator(); it.hasNext() ; )
          {
            Map map = (Map)it.next();
            if (actualProperty.equals(map.get(CacheConstants.ATTRNAME)) && propNS.equals(map.get(CacheConstants.ATTRNAMENSURL))) {
              requestedCols.add((String)map.get(CacheConstants.COLUMNNAME));
              propertyTypeExists = true;
              break;
            }
          }
          if (!propertyTypeExists)
          {
            // Unlike processQuery this raises IllegalArgumentException, which none of the catch
            // clauses below handles, so it leaves the method unchanged rather than as a WFS error.
            throw new IllegalArgumentException("Property Not found");
          }
        }
      } else {
        requestedCols = DBUtil.getFeatureTableColumnIndex(featureType); // get all the columns
      }

      String fidColNames = DBUtil.getKeyCols(featureType);
      ArrayList attrColumns = WFSUtil.copy((ArrayList)requestedCols);
      addFeatureTypeTagAttributes(featureType, queryProperties0, attrColumns, input, query.getPropertyNodes());
      List mandatoryTags = DBUtil.getFeatureTableMandatoryTags(featureType);
      List mandatoryAttrs = DBUtil.getFeatureTableMandatoryAttrs(featureType);
      unionColumns(unionColumns(unionColumns(attrColumns, mandatoryTags), mandatoryAttrs), DBUtil.getPrimaryKeyColumn(featureType));

      // rows found but nothing locked while the lock option is set
      if (rowIds.size() > 0 && keys.size() == 0 && gfRequest.getLockOption()) {
        WFSProcessor.throwWFSException(input, "WFS-1027", null);
      }
          
      // rowIds, filled by the lock call, is the row list given to conversion here.
      extractResultColumns(query,
                           featureType,
                           rowIds,
                           DBUtil.getFeatureTableColumnIndex(featureType),
                           requestedCols,
                           DBUtil.getFeatureTableMandatoryTags(featureType),
                           fidColNames,
                           response,
                           bbox,
                           conn,
                           gmlNSList0,
                           input,
                           rowCounter,
                           primeSpatialCol,
                           srsSrid,
                           selected_srsns_alias,
                           queryBbox,
                           srid);

      mergeQueryBbox(response, bbox, queryBbox, srid, conn);

    } catch (SQLException se) {
      logger.log(Level.SEVERE, se.getMessage(), se);
      WFSProcessor.throwWFSException(input, "WFS-1002", se);
    } catch (IOException ioe) {
      logger.log(Level.SEVERE, ioe.getMessage(), ioe);
      WFSProcessor.throwWFSException(input, "WFS-1003", ioe);
    }
    catch (XMLParseException xe)
    {
      logger.log(Level.SEVERE, xe.getMessage(), xe);
      WFSProcessor.throwWFSException(input, "WFS-1001", xe);
    } catch (SAXException se) {
      logger.log(Level.SEVERE, se.getMessage(), se);
      WFSProcessor.throwWFSException(input, "WFS-1005", se);
    }
    catch (WFSException wfsException)
    {
      logger.log(Level.SEVERE, "wfsException.getCode() : " + wfsException.getCode());
      throw wfsException;
    }
  }

  /**
   * Runs processQuery once per type name index, in list order, with the same queryBbox, srid-free
   * call and rowCounter, so every type of the query adds to one extent and one feature count.
   */
  protected static void processQueryMT(Query query, GetFeatureResponse response, int queryIndex, double[] bbox,
        Connection conn, WFSRequest input, int rowCounter[], double queryBbox[]) throws WFSException {
    for (int i = 0; i < query.getTypeNames().size(); i++)
    {
      processQuery(query, response, queryIndex, bbox, conn, input, rowCounter, queryBbox, i);
    }
  }

  /**
   * Removes each child for which WFSProcessor.isNotWSNode is true and whose namespace URI plus
   * NS_SEP plus local name is not in rootAttrs; a null list leaves the element untouched.
   */
  static void eliminateRedundantElements(XMLElement in, ArrayList rootAttrs) {
    if (rootAttrs == null ) return;

    // The child list shrinks while nodes are removed, so walk it backwards.
    NodeList children = in.getChildNodes();

    for (int i = children.getLength() - 1; i >= 0; i--) {
      Node child = children.item(i);

      if (WFSProcessor.isNotWSNode(child)) {
        String elName = child.getLocalName();
        String ns = child.getNamespaceURI();
        // The key format must match the entries of rootAttrs exactly, including the namespace
        // separator; a child with no namespace produces a key starting with "null".
        boolean foundElement = rootAttrs.contains(ns + CacheConstants.NS_SEP + elName);

        if (!(foundElement)) {
          in.removeChild(child);
        }
      }
    }
  }

  /**
   * Replaces the content of attrColumns with the set union of itself and every feature-table
   * column, so after the call the list holds all table columns once each, in HashSet order.
   */
  static void addFeatureTypeTagAttributes(String featureType, ArrayList queryProps, ArrayList attrColumns, WFSRequest input, ArrayList propertyNodes0) {
    List featureTableIndexCols = DBUtil.getFeatureTableColumnIndex(featureType);
    Set unionSet = new HashSet(featureTableIndexCols);
    unionSet.addAll(attrColumns);

    if (queryProps != null && queryProps.size() > 0)
    {
      for (int i = 0; i < queryProps.size(); i++)
      {
        WFSProcessor.getFullyQualifiedPropertyName(WFSUtil.getNameSegment((String)queryProps.get(i)), input, (Node) propertyNodes0.get(i));
      }
    }
    
    // Clearing and refilling keeps the caller's list object, which the caller goes on to use.
    attrColumns.clear();
    attrColumns.addAll(unionSet);
  }

  /**
   * Adds the mandatory tags to the requested columns, then orders them by allQueryCols before
   * building features. Example: allQueryCols ID, NAME, GEOM with attributes GEOM and NAME gives
   * NAME, GEOM; a column missing from allQueryCols is dropped.
   */
  static void extractResultColumns(Query query, String featureType, ArrayList rs, List<String> allQueryCols, List<String> attrColumns, List<String> mandatoryTags, String dbPK, GetFeatureResponse response, double[] bbox, Connection conn, List<String[]> nsList, WFSRequest input, int[] rowCounter, String primeSpatialCol, String srsSrid, String selected_srsns_alias, double [] queryBbox, int srid[] ) throws SQLException, IOException, XMLParseException, SAXException, WFSException {
    List<String> attrCols0 = GetFeatureProcess.unionColumns(attrColumns, mandatoryTags);
    logger.finest("resultCols: ");
    WFSProcessor.printArray(attrCols0);
    // sort the attributes in the order of the feature table columns
    List<String> colsInOrder = GetFeatureProcess.sortColumns(allQueryCols, attrCols0);
    logger.finest("ordered resultCols: ");
    WFSProcessor.printArray(colsInOrder);
    GetFeatureProcess.generateQueryResult(query,
                                          WFSUtil.getNsUrlSegment(featureType),
                                          WFSUtil.getNameSegment(featureType),
                                          rs,
                                          colsInOrder,
                                          dbPK,
                                          response,
                                          bbox,
                                          conn,
                                          nsList,
                                          input,
                                          rowCounter,
                                          primeSpatialCol,
                                          srsSrid,
                                          selected_srsns_alias, 
                                          queryBbox,
                                          srid);
  }

  /**
   * Returns null when cols1 is null, a copy of cols1 when cols2 is null, and otherwise the
   * distinct union in HashSet order. Example: A,B with B,C gives A, B and C once each in an
   * unspecified order.
   */
  static List<String> unionColumns(List<String> cols1, List<String> cols2) {
    if (cols1 == null) return null;
    if (cols2 != null) {
      Set<String> unionSet = new HashSet<String>(cols1);
      unionSet.addAll(cols2);
      return new ArrayList<String>(unionSet);
    } else
      return new ArrayList<String>(cols1);
  }

  /**
   * Keeps the order of allCols and only the entries also in cols; a name repeated in allCols
   * appears as often as it repeats there. Each step scans cols, so cost grows with the product of
   * the two sizes.
   */
  static List<String> sortColumns(List<String> allCols, List<String> cols) {
    List<String> sortedCols = new ArrayList<String>();
    for (int i = 0; i < allCols.size(); i++) {
      String col = allCols.get(i);
      if (cols.contains(col)) {
        sortedCols.add(col);
      }
    }
    return sortedCols;
  }

  // Extracts the namespace prefix to be used in the response
  static String getTypeNameNSAlias(String typeNameNS, WFSRequest input, Node queryNd)
  {
    if (typeNameNS == null) return null;

    String nsName0 = WFSProcessor.resolveNSContentValue(input.getScopedNSList(),
                                                        queryNd,
                                                        typeNameNS);
    if (nsName0 == null)
      return null;
    else if (nsName0.equals("xmlns"))
      return null;
    else if (nsName0.indexOf("xmlns:") == 0)
    {
      String alias = nsName0.substring("xmlns:".length());
      return alias;
    }
    else
    {
      return null;
    }
  }

  /**
   * Appends one feature member element per row until maxFeatures is reached, filling properties in
   * attrCols order and growing queryBbox from geometry columns. It reads and updates rowCounter,
   * srid and the response's dimensions and SRID, so the order of rows and queries decides which
   * geometry sets these first.
   */
  static void generateQueryResult(Query query, String featureTypeNS, String featureType, ArrayList rs, List<String> attrCols, String dbPK_formatted, GetFeatureResponse response, double[] bbox, Connection conn, List<String[]> nsList, WFSRequest input, int[] rowCounter, String primeSpatialCol, String srsSrid, String selectedsrsnsalias, double [] queryBbox, int srid[] ) throws SQLException, IOException, XMLParseException, SAXException, WFSException {

    XMLDocument xmlDoc = response.getXMLDocument();

    int gidCnt = 0;
    // Stays 0 for request types other than 1 and 2; a value of 0 or less disables both the early
    // return and the loop break, since rowCounter is at least 1 after its first increment.
    int maxFeatures = 0;
    if (input.getType() == 1)
    {
      maxFeatures = ((GetFeatureRequest)input.getRequest()).getMaxFeatures();
    }
    else if (input.getType() == 2)
    {
      maxFeatures = ((GetFeatureRequest)input.getRequest()).getMaxFeatures();
    }
    String wfsVersion = input.getVersion();
    logger.log(Level.FINEST, "wfsVersion in generateQueryResult is: {0}", wfsVersion);
    String featureTypeNSAlias = getTypeNameNSAlias(featureTypeNS, input, query.getQueryNode());
    // Passed as true only for the first geometry handled in this call and as false afterwards, so
    // a second call for another type starts it at true again.
    boolean seenGeom = true;

    // Neither early return reaches setCurrentGidCnt, so the response keeps its previous count.
    if (rs == null || (rs.size() == 0)) {
      return;
    }
    // Returns at once when earlier queries already used the allowance. Example: maxFeatures 5 and
    // rowCounter 5 emit nothing here.
    if (maxFeatures > 0 && rowCounter[0] >= maxFeatures) {
      return;
    }

    // Holds prefixes generated for feature member namespaces; count2 numbers them, giving
    // sdowfsfmns1, then sdowfsfmns2. Once one is generated it is stored in featureMemberNSAlias,
    // so later rows take the alias branch and reuse it.
    HashMap namespaceHash = new HashMap();
    int count2 = 1;

    String featureMember = DBUtil.getFeatureMember(featureTypeNS + CacheConstants.NS_SEP + featureType);
    String featureMemberElement = null;  // feature member element name
    String featureMemberNS = null;       // feature member NS URL
    String featureMemberNSAlias = null;  // feature member NS alias
    if (featureMember != null) {
      featureMemberElement = WFSUtil.getNameSegment(featureMember);
      featureMemberNS      = WFSUtil.getNsUrlSegment(featureMember);
      featureMemberNSAlias = WFSUtil.getFMAliasName(input, featureMemberNS);
    }
  
    for (int index = 0; index < rs.size(); index++) {
      rowCounter[0]++;
      XMLElement featureMemberXML;
      // Without a configured feature member the element is gml:featureMember in the GML namespace.
      if (featureMember == null) {
        featureMemberXML = (XMLElement)xmlDoc.createElementNS(CacheConstants.GML_URL, "gml:featureMember");
      }
      else if (featureMemberNSAlias != null) {
        featureMemberXML = 
            (XMLElement)xmlDoc.createElementNS(featureMemberNS, featureMemberNSAlias + ":" + featureMemberElement);
      } else {
        // no alias known, generate one
        featureMemberNSAlias = (String)namespaceHash.get(featureMemberNS);
        if (featureMemberNSAlias == null) {
          featureMemberNSAlias = "sdowfsfmns" + count2;
          count2++;
        }
        featureMemberXML = (XMLElement)xmlDoc.createElementNS(featureMemberNS, featureMemberNSAlias + ":" + featureMemberElement);
        namespaceHash.put(featureMemberNS, featureMemberNSAlias);
      }
        
      Hashtable attrValues = (Hashtable)rs.get(index);

      // Get the DBPK value
      String dbPK = "";
      boolean first = true;

      if (DBUtil.isFormattedFTPKCols(featureTypeNS + CacheConstants.NS_SEP + featureType)) {
        dbPK = ((CacheItem)attrValues.get(CacheConstants.FID_STR)).strVal();
      }
      else if (dbPK_formatted != null)
      {
        StringTokenizer stringTokenizer = new StringTokenizer(dbPK_formatted, CacheConstants.PK_SEPARATOR);
        while (stringTokenizer.hasMoreTokens()) {
          String nameVal = stringTokenizer.nextToken();
          if (first) {
            CacheItem cacheItem = (CacheItem)attrValues.get(nameVal);
            dbPK = dbPK + cacheItem.strVal();
            first = false;
            continue;
          }
          CacheItem cacheItem = (CacheItem)attrValues.get(nameVal);
          dbPK = dbPK + CacheConstants.PK_SEPARATOR_VAL + cacheItem.strVal();
        }
      }

      XMLElement featureElem = WFSProcessor.createElement(xmlDoc, featureTypeNS, featureTypeNSAlias, featureType);
      // All three branches set the same attribute; featureid_attribute picks fid for 1.0.0, gml:id
      // for 1.1.0 and raises WFS-1017 for any other version.
      if (wfsVersion.equals("1.0.0")) {
        featureElem.setAttribute(featureid_attribute(input), dbPK);
      }
      else if (wfsVersion.equals("1.1.0")) {
        featureElem.setAttribute(featureid_attribute(input), dbPK);
      } else {
        featureElem.setAttribute(featureid_attribute(input), dbPK);
      }
    
      featureMemberXML.appendChild(featureElem);

      // Feature-level attributes from metadata, each read from its mapped column of the row; fid
      // and gml:id are skipped because the feature id was set above.
      List featureAtts = findFeatureTypeAttrs(featureTypeNS, featureType); 
      if (featureAtts != null)
      {
        for (int i = 0; i < featureAtts.size(); i++)
        {
          String atts[] = (String[])featureAtts.get(i);
          String attName = atts[0];
          String colName = atts[1];
          if (attName.equals("fid")) continue;
          if (attName.equals("gml:id")) continue;
          featureElem.setAttribute(attName, ((CacheItem)attrValues.get(colName)).strVal());
        }
      }

      // a set records whether a property element has already been added,
      // as multivalued properties can appear several times
      Set propertiesInserted = new HashSet();
      XMLElement elemName;

      for (int i = 0; i < attrCols.size(); i++)
      {
        String columnName = attrCols.get(i);
        CacheItem item = (CacheItem)attrValues.get(columnName);
        // Empty column values produce no property element at all.
        if (item.isEmpty()) 
        {
          continue;
        }
        String alias = null;
        // For 1.1.0 a prefix is looked up per column; a lookup failure is reported as WFS-1021 and
        // a null prefix skips the column, while other versions never skip here.
        if (wfsVersion.equals("1.1.0"))
        {
          try {
            alias = GetFeatureProcess11.getVaryingAliases(conn, featureType, columnName);
          }
          catch (Exception e) 
          {
            logger.log(Level.FINER, "FEATURE TYPE DOES NOT EXIST");
            logger.log(Level.FINER, "Exception: " + e.getMessage(), e);
            WFSProcessor.throwWFSException(input, "WFS-1021", null);
          }
        }
        if ( (wfsVersion.equals("1.1.0")) && (alias == null) )
        {
          logger.log(Level.FINEST, "typeName: {0} colName : {1} is skipped due to null alias", new Object[]{featureType, columnName});
        }
        else
        {
          logger.log(Level.FINEST, "typeName: {0} colName : {1}", new Object[]{featureType, columnName});
          String columnNameVarName = getPropertyName(featureTypeNS, featureType, columnName);
          logger.log(Level.FINEST, "propertyName found: {0}", columnNameVarName);
          String columnNameVarType   = getTagType(featureTypeNS, featureType, columnName);           
          String columnNameVarTypeNS = getTagTypeNS(featureTypeNS, featureType, columnName);
          logger.log(Level.FINEST, "typeNameNS: {0} typeNameNSAlias: {1}", new Object[]{featureTypeNS, featureTypeNSAlias});
          logger.log(Level.FINEST, "propertyType: {0} propertyTypeNS: {1}", new Object[]{columnNameVarType, columnNameVarTypeNS});
          String elemName0 = columnNameVarName;
          // The key is the feature type prefix, a colon and the property name, so a second column
          // mapped to the same property name is dropped; the name is claimed before the type
          // check, so a BLOB column also claims it.
          if (!propertiesInserted.add(featureTypeNSAlias + ":" + elemName0)) continue;
          if (item.isXmlType()) 
          {
            logger.finest("GetFeatureProcess.generateQueryResult XML Type column");
            // For 1.1.0, a prefix that differs from the feature type's prefix puts the element in
            // the GML namespace under that prefix; otherwise it is created in the feature type
            // namespace. The same choice is repeated for simple, CLOB and spatial values.
            if ( (wfsVersion.equals("1.1.0")) && (!alias.equals(featureTypeNSAlias)) )
            {
              // create element with the gml namespace
              elemName = WFSProcessor.createElement(xmlDoc, CacheConstants.GML_URL, alias, elemName0);
            }
            else
              elemName = WFSProcessor.createElement(xmlDoc, featureTypeNS, featureTypeNSAlias, elemName0);
            addPropertyAttributes(featureTypeNS, featureType, columnNameVarName, attrValues,
                                  elemName, input);

            SQLXML sqlXML = (SQLXML) item.getContent();
            // The first child of the DOM node produced from the SQLXML value is deep-imported,
            // since a node from another document cannot be appended directly.
            elemName.appendChild(xmlDoc.importNode(sqlXML.getSource(DOMSource.class).getNode().getFirstChild(), true)); 
            featureElem.appendChild(elemName); 
          } 
          else if (item.isSimple()) { // simple
            logger.finest("GetFeatureProcess.generateQueryResult Simple column");
            // Simple values are formatted with the request and the qualified feature type and
            // column, unlike CLOB values below, which use plain strVal().
            String tempValue = item.strVal(input, featureTypeNS + CacheConstants.NS_SEP + featureType, columnName);

            if ( (wfsVersion.equals("1.1.0")) && (!alias.equals(featureTypeNSAlias)) )
            {
              // create element with the gml namespace
              elemName = WFSProcessor.createElement(xmlDoc, CacheConstants.GML_URL, alias, elemName0);
            }
            else
              elemName = WFSProcessor.createElement(xmlDoc, featureTypeNS, featureTypeNSAlias, elemName0);

            logger.finest("addPropertyAttributes executing...");
            addPropertyAttributes(featureTypeNS, featureType, columnNameVarName, attrValues,
                                  elemName, input);
            elemName.appendChild(xmlDoc.createTextNode(tempValue)); // Add text value
            featureElem.appendChild(elemName); 
          } else if (item.isCLOB()) { // CLOB
            logger.finest("GetFeatureProcess.generateQueryResult CLOB column");
            String tempValue = item.strVal();
            if ((wfsVersion.equals("1.1.0")) && !alias.equals(featureTypeNSAlias)) {
              elemName = WFSProcessor.createElement(xmlDoc, CacheConstants.GML_URL, alias, elemName0);
            } else {
              elemName = WFSProcessor.createElement(xmlDoc, featureTypeNS, featureTypeNSAlias, elemName0);
            }

            logger.finest("addPropertyAttributes executing...");            
            addPropertyAttributes(featureTypeNS, featureType, columnNameVarName, attrValues,
                                  elemName, input);
            elemName.appendChild(xmlDoc.createTextNode(tempValue)); // Add text value
            featureElem.appendChild(elemName); 
          } else if (item.isBLOB()) {  // BLOB
            // BLOB columns produce no element, though the property name was already recorded in
            // propertiesInserted.
            logger.finest("GetFeatureProcess.generateQueryResult will not process BLOB column");
          } else if (item.isSpatial()) {
            logger.log(Level.FINEST, "SPATIAL IS TRUE: {0}", columnNameVarName);
            if ( (wfsVersion.equals("1.1.0")) && (!alias.equals(featureTypeNSAlias)) )
            {
              elemName = WFSProcessor.createElement(xmlDoc, CacheConstants.GML_URL, alias, elemName0);
            }
            else
              elemName = WFSProcessor.createElement(xmlDoc, featureTypeNS, featureTypeNSAlias, elemName0);

            addPropertyAttributes(featureTypeNS, featureType, columnNameVarName, attrValues,
                                  elemName, input);

            // Set srsName in URN form if required
            if (query.getCustomSRS() != null) {
              input.setIs_srsname_in_urn_form(query.getCustomSRS());
            } else {
              input.setIs_srsname_in_urn_form(query.getIsSrsNameInUrnFormat());
            }
            XMLElement gmlXML = generateGML(input, item, response, conn, srsSrid, selectedsrsnsalias);
            logger.log(Level.FINEST, "WFS version: {0}", wfsVersion);
            // remove the srsDimension attribute for WFS 1.1.0
            if ( wfsVersion.equals("1.1.0") ) {
              NodeList pos = gmlXML.getElementsByTagName("pos");
              for ( int ii = 0; ii < pos.getLength(); ii++ ) {
                ((XMLElement)pos.item(ii)).removeAttribute("srsDimension");
              }
              NodeList posList = gmlXML.getElementsByTagName("posList");
              for ( int ii = 0; ii < posList.getLength(); ii++ ) {
                ((XMLElement)posList.item(ii)).removeAttribute("srsDimension");
              }
            }
            elemName.appendChild(xmlDoc.importNode(gmlXML, true));
            featureElem.appendChild(elemName);
            // Only non-null geometries affect the extent. srid is overwritten by each geometry, so
            // the last one read gives the SRID that mergeQueryBbox assumes for the whole query
            // box.
            if (item.getContent() != null)
            {
              JGeometry tempGeom = JDBCAdapter.getJGeometry(item.getContent());

              srid[0] = tempGeom.getSRID();

              double[] tempBox = tempGeom.getMBR();
              int curDimensions = tempGeom.getDimensions();
            
              // The first geometry of the request fixes the response dimension; a later geometry
              // with a different dimension raises WFS-1047. Example: a 2D geometry followed by a
              // 3D one fails on the second.
              if (response.getDimensions() == -1)
              {
                response.setDimensions(curDimensions);
              }
              else if (response.getDimensions() != curDimensions)
              {    
                WFSProcessor.throwWFSException(input, "WFS-1047", null);
              }

              if (response.getDimensions() < 3){
                WFSUtil.computeMinBoundingBox(tempBox, queryBbox, seenGeom, srid[0], response.getDimensions());
              } else {
                WFSUtil.computeMinBoundingBox3D(tempBox, queryBbox, seenGeom, srid[0]);
              }

              seenGeom = false;
              response.updateBBox(true);
            }
          } else if (item.isArray()) {
            // Array and struct columns are built recursively with the property's own type and
            // namespace, so nested metadata is looked up under that type rather than the feature
            // type.
            featureElem.appendChild(generateArrayResult(query, columnNameVarTypeNS, columnNameVarType, item, columnNameVarName, response, conn, nsList, input, primeSpatialCol, columnName, bbox, srsSrid, selectedsrsnsalias, queryBbox, srid));
          } else { // complexType
            logger.finest("SPATIAL IS FALSE");
            featureElem.appendChild(generateObjectResult(query, columnNameVarTypeNS, columnNameVarType, item, columnNameVarName, response, conn, nsList, input, primeSpatialCol, columnName, bbox, srsSrid, selectedsrsnsalias, queryBbox, srid));
          }
        }
      }
      // The feature member is added after all its properties are built, then the loop stops once
      // the shared counter equals maxFeatures. Example: maxFeatures 5, rowCounter 3 on entry and
      // 10 rows emit two features and leave gidCnt at 2.
      response.addQueryResults(featureMemberXML);
      gidCnt++;

      if ( maxFeatures == rowCounter[0])
      {
        break;
      }
    }
     
    response.setCurrentGidCnt(gidCnt);
  }

  /**
   * Sets the attributes configured for one property element; each metadata pair names an attribute
   * and the row column whose formatted value it receives. Callers pass the property name as
   * columnName, and the metadata lookup matches on that name.
   */
  static void addPropertyAttributes(String featureTypeNS, String featureType, String columnName,
          Hashtable rowValues,
          XMLElement elemName, WFSRequest input)
  {
    List propertyAttrs = findPropertyAttrs(featureTypeNS, featureType, columnName);
    if (propertyAttrs != null) 
    {
      for (int i = 0; i < propertyAttrs.size(); i++)
      {
        String alias[] = (String []) propertyAttrs.get(i);
        String attName = alias[0];
        String index   = alias[1];
        CacheItem value = (CacheItem)rowValues.get(index);
        logger.finest("addPropertyAttributes is being executed...");
        elemName.setAttribute(attName, value.strVal(input, featureTypeNS + CacheConstants.NS_SEP + featureType, index));
      } 
    } 
    else
    {
      logger.finest("propertyAttrs is null");
    }
  }

  /**
   * Returns null when no attributes are configured for the element, otherwise one pair per entry:
   * attribute name, then database column.
   */
  static List<String[]> findPropertyAttrs(String featureTypeNS, String featureType, String elementName)
  {
    List entries = DBUtil.getFeatureTypeSingleTagsAttrs(
        DBUtil.getID(featureTypeNS + CacheConstants.NS_SEP + featureType),
        elementName,
        featureTypeNS);

    if (entries == null || entries.size() == 0)
    {
      return null;
    }
    else
    {
      List<String[]> result = new ArrayList<String[]>();
      for (Iterator it = entries.iterator(); it.hasNext() ; ) {
        Map map = (Map)it.next();
        String attrName = (String)map.get(CacheConstants.ATTRNAME);
        String dbCol    = (String)map.get(CacheConstants.COLUMNNAME);
        String [] str = { attrName, dbCol };
        result.add(str);
      }
      return result;
    }
  }

  /**
   * Builds one pair per configured feature-level attribute: attribute name, then database column;
   * generateQueryResult reads the value from the row by that column.
   */
  static List<String[]> findFeatureTypeAttrs(String featureTypeNS, String featureType) 
  {
    List<String[]> result = new ArrayList<String[]>();

    List entries = DBUtil.getFeatureAtts(DBUtil.getID(featureTypeNS + CacheConstants.NS_SEP + featureType));
    for (Iterator it = entries.iterator(); it.hasNext() ; )
    {
      Map map = (Map)it.next();
      String attrName = (String)map.get(CacheConstants.ATTRNAME);
      String dbCol    = (String)map.get(CacheConstants.COLUMNNAME);
      logger.log(Level.FINEST, "attrName : {0}", attrName);
      logger.log(Level.FINEST, "colName : {0}", dbCol);

      String [] str = { attrName, dbCol };
      result.add(str);
    }
    return result;
  }

  /**
   * Places each entry at its ATTRSEQNO minus one by inserting, so every index must not exceed the
   * number already placed. Example: sequence numbers 1, 2, 3 in order give the same order; 1, 3, 2
   * fails on 3 because index 2 exceeds the current size of 1.
   */
  static ArrayList sortAttrList(ArrayList propertyAttrs)
  {
    int count = 0;
    Hashtable attrs;
    if (propertyAttrs == null) return null;
    ArrayList result = new ArrayList(propertyAttrs.size());
    while (count < propertyAttrs.size())
    {
      attrs = (Hashtable)propertyAttrs.get(count++);
      result.add(((Integer)attrs.get(CacheConstants.ATTRSEQNO)).intValue() - 1, attrs);
    }
    return result;
  }

  /**
   * Returns the minimum bounding rectangle of the geometry held by the item.
   */
  static double[] getBoundingBox(CacheItem item) throws SQLException {
    return JDBCAdapter.getJGeometry(item.getContent()).getMBR();
  }

  /**
   * Parses the text after the first colon, or the whole string when it has none, as an int.
   * Example: "abc:42" gives 42 and "17" gives 17; non-numeric text throws NumberFormatException.
   */
  static int getStrIdInt(String strIdfid)
  {
    int gid = -1;
    if (strIdfid.indexOf(":") < 0)
    {
      gid = (new Integer(strIdfid)).intValue();
    }
    else
    {
      String strId = strIdfid.substring((strIdfid.indexOf(":") + 1));
      gid = (new Integer(strId)).intValue();          
    }
    return gid;
  }

  /**
   * Builds an element named columnName for a struct value, with attributes from complex-type
   * metadata and one nested property chosen by the single complex tag of typeName. Struct metadata
   * positions are 1-based while attrValues is 0-based, hence position - 1. Nested arrays and
   * structs recurse with parentClause extended by the attribute's type name.
   */
  static XMLElement generateObjectResult(Query query, String typeNameNS, String typeName, CacheItem item, String columnName, GetFeatureResponse response,
        Connection conn, List<String[]> gmlnsList, WFSRequest input, String spatialPrimeCol, String parentClause,
        double [] responseBbox, String srsSrid, String selected_srsns_alias, double [] queryBbox, int srid[] ) throws SQLException, IOException, XMLParseException, SAXException, WFSException {
    logger.finest("Entering generateObjectResult ........");
    
    XMLDocument xmlDoc = response.getXMLDocument();
    String typeNameNSAlias = getTypeNameNSAlias(typeNameNS, input, query.getQueryNode());
    Struct structContent = (Struct)item.getContent();

    Object[] attrValues = structContent.getAttributes();
    ResultSetMetaData rsMetaData = JDBCAdapter.getStructDescriptor(structContent).getMetaData();
    XMLElement elem = WFSProcessor.createElement(xmlDoc, typeNameNS, typeNameNSAlias, columnName);
     
    addComplexTagProperties(typeNameNS, typeName + CacheConstants.FIELD_SEP, rsMetaData, attrValues, elem);
    Map tags = DBUtil.getFeatureTypeComplexTags(typeNameNS, typeName);
    // true only while no geometry has set srid in this query; nothing here sets it to false
    // afterwards.
    boolean seenGeom = (srid[0] == -1);
    if (tags != null) {
      int position = getColumnIndex(rsMetaData, (String)tags.get(CacheConstants.DB_ATTRNAME));
      String columnNameVarName = rsMetaData.getColumnName(position);
      int colType = WFSUtil.convertColumnTypeToJDBCOracleTypes(rsMetaData.getColumnTypeName(position));
      String logicalColType = rsMetaData.getColumnTypeName(position);

      String propertyType   = getComplexTagType(typeNameNS, typeName, columnNameVarName);
      String propertyTypeNS = getComplexTagTypeNS(typeNameNS, typeName, columnNameVarName);
      String propertyName   = getComplexTagName(typeNameNS, typeName, columnNameVarName);
      
      CacheItem columnValue = new CacheItem(); 
      columnValue.setType(colType);
      columnValue.setContent(attrValues[position - 1]);
      
      if (columnValue.isXmlType()) {
        XMLElement property = WFSProcessor.createElement(xmlDoc, typeNameNS, typeNameNSAlias, propertyName);
        SQLXML sqlXML = (SQLXML) columnValue.getContent();
        property.appendChild(xmlDoc.importNode(sqlXML.getSource(DOMSource.class).getNode().getFirstChild(), true));
        elem.appendChild(property);
        addComplexTagProperties(typeNameNS, typeName + CacheConstants.FIELD_SEP + propertyName, rsMetaData, attrValues, property);
      } 
      else if (columnValue.isSimple())
      {
        XMLElement property = WFSProcessor.createElement(xmlDoc, typeNameNS, typeNameNSAlias, propertyName);
        String text = columnValue.strVal();
        property.appendChild(xmlDoc.createTextNode(text));
        elem.appendChild(property);
        addComplexTagProperties(typeNameNS, typeName + CacheConstants.FIELD_SEP + propertyName, rsMetaData, attrValues, property);
      } else if (columnValue.isSpatial()) {
        XMLElement property = WFSProcessor.createElement(xmlDoc, typeNameNS, typeNameNSAlias, propertyName);
        addComplexTagProperties(typeNameNS, typeName + CacheConstants.FIELD_SEP + propertyName, rsMetaData, attrValues, property);
        // Set srsName in URN form if required
        input.setIs_srsname_in_urn_form(query.getIsSrsNameInUrnFormat());            
        XMLElement gmlXML = generateGML(input, columnValue, response, conn, srsSrid, selected_srsns_alias);
        property.appendChild(xmlDoc.importNode(gmlXML, true));
        elem.appendChild(property);
      
        // The extent is updated only when the prime spatial column equals parentClause, a dot and
        // this attribute name, ignoring case. Example: prime column ADDR.LOC with parentClause
        // addr and attribute LOC matches.
        if ((spatialPrimeCol != null) && (spatialPrimeCol.toUpperCase().equals((parentClause + "." + columnNameVarName).toUpperCase())) )
        { 
          JGeometry tempGeom = JDBCAdapter.getJGeometry(columnValue.getContent());
          double[] tempBox = tempGeom.getMBR();
          int curDimensions = tempGeom.getDimensions();

          if (response.getDimensions() == -1)
          {
            response.setDimensions(curDimensions);
          }
          else if (response.getDimensions() != curDimensions)
          {    
            WFSProcessor.throwWFSException(input, "WFS-1047", null);
          }

          srid[0] = tempGeom.getSRID();

          if (response.getDimensions() < 3){
            WFSUtil.computeMinBoundingBox(tempBox, queryBbox, seenGeom, srid[0], response.getDimensions());
          } else {
            WFSUtil.computeMinBoundingBox3D(tempBox, queryBbox, seenGeom, srid[0]);
          }

          response.updateBBox(true);
        }
      } 
      else if (columnValue.isArray())
      {
        elem.appendChild(generateArrayResult(query, propertyTypeNS, propertyType, columnValue, columnNameVarName, response, conn, gmlnsList, input, spatialPrimeCol, parentClause + "." + logicalColType, responseBbox, srsSrid, selected_srsns_alias, queryBbox, srid));
      }
      else {  // complex type
        elem.appendChild(generateObjectResult(query, propertyTypeNS, propertyType, columnValue, columnNameVarName, response, conn, gmlnsList, input, spatialPrimeCol, parentClause + "." + logicalColType, responseBbox, srsSrid, selected_srsns_alias, queryBbox, srid));
      }
    }
    return elem;
  }
  
  /**
   * Sets attributes from complex-type metadata under the key featureType, which callers build as a
   * type name plus FIELD_SEP and, for nested properties, the property name. Each attribute's
   * database name is located in the struct metadata, its JDBC type derived from the column type
   * name, and its value read from attrValues at that position minus one.
   */
  static void addComplexTagProperties(String featureTypeNS,
      String featureType, ResultSetMetaData rsMetaData, Object[] attrValues,
      XMLElement elem) throws SQLException 
  {
    List propertyAttrs = findComplexTypePropertyAttrs(featureTypeNS, featureType);
    if (propertyAttrs != null) 
    {     
      for (Iterator it = propertyAttrs.iterator(); it.hasNext(); ) 
      {
        String attrs[] = (String[]) it.next();
        String attName  = attrs[0];        
        int index = getColumnIndex(rsMetaData, attrs[1]);
        int colType = WFSUtil.convertColumnTypeToJDBCOracleTypes(rsMetaData.getColumnTypeName(index));
        
        CacheItem value = new CacheItem();
        value.setType(colType);
        logger.log(Level.FINEST, "In addComplexTagProperties:{0}", Integer.valueOf(colType));
        value.setContent(attrValues[index - 1]);
        elem.setAttribute(attName, value.strVal());            
      }
    }
  }
  
  /**
   * Returns the 1-based position of the first column whose name matches exactly, case included, or
   * -1 when none does.
   */
  static int getColumnIndex(ResultSetMetaData rsMetaData, String colName) throws SQLException 
  {
    for (int i = 1; i <= rsMetaData.getColumnCount(); i++)
    {
      if (rsMetaData.getColumnName(i).equals(colName)) return i;
    }
      
    return -1;
  }
  
  static int getColumnIndex(ResultSetMetaData rsMetaData,
      Hashtable attrs) throws SQLException 
  {
    return getColumnIndex(rsMetaData, (String)attrs.get(CacheConstants.DB_ATTRNAME));  
  }
  
  /**
   * Returns null when no attributes are configured, otherwise pairs of XML attribute name and
   * database attribute name in metadata order.
   */
  static List<String[]> findComplexTypePropertyAttrs(String featureTypeNS,
      String featureType)
  {
    List entries = DBUtil.getFeatureTypeComplexTagsAttrs(featureTypeNS, featureType);
    
    if (entries == null || entries.size() == 0)
    {
      return null;
    }
    else
    {
      List<String[]> result = new ArrayList<String[]>(entries.size());
      for (Iterator it = entries.iterator(); it.hasNext() ; ) 
      {
        Map map = (Map)it.next();
        String xmlTypeAttrName = (String)map.get(CacheConstants.XML_TYPEATTRNAME);
        String dbAttrName    = (String)map.get(CacheConstants.DB_ATTRNAME);
        String [] str = { xmlTypeAttrName, dbAttrName };
        result.add(str);
      }
      return result;
    }
  }
  
  /**
   * Converts one geometry value to GML and returns the root element of a freshly parsed document;
   * that element belongs to its own document, which is why every caller imports it. The first
   * geometry of a request also fixes the response SRID and SRS namespace.
   */
  static XMLElement generateGML(WFSRequest input, CacheItem item,
      GetFeatureResponse response, Connection conn, String srsSrid, String srsSridAlias)
      throws SQLException, IOException, XMLParseException, SAXException, WFSException 
  {
    logger.log(Level.FINEST, "WFS Version in generateGML method:{0}", input.getVersion());

    String srsNameInUrnForm = input.getIs_srsname_in_urn_form();
    // Only version 1.1.0 keeps the URN flag from the request; other non-null versions force it to
    // FALSE.
    if (input.getVersion() != null && !input.getVersion().equals("1.1.0"))
    {
      srsNameInUrnForm = "FALSE";
    }

    Object content = item.getContent();
    int srid = JDBCAdapter.getJGeometry(content).getSRID();
    logger.log(Level.FINEST, "srId in generateGML method:{0}", Integer.valueOf(srid));
        
    if (response.getSRID() == null)
    {
      response.setSRID("" + srid);
      response.setSRSNS(srsSrid);
    }

    // Whether to follow the WFS 1.1.0 specified axis ordering in GML
    boolean buf = Config.getGML_consider_axis_sequence_ordering();
    logger.log(Level.FINEST, "GetFeatureProcess.generateGML considerCoordAxisSeqOrdering: {0}", Boolean.valueOf(buf));
    // Axis ordering mode: 0 when the configuration flag is off, 1 when on, and 2 when on and the
    // SRID is geodetic.
    int considerCoordAxisSeqOrdering = buf ? 1 : 0;
    if (buf && DBUtil.isGeodeticSRID(conn, srid)) {
      considerCoordAxisSeqOrdering = 2;
    }

    String gml; // GML representation of the geometry
    // The response's GML3 flag, fixed by the first feature type, selects the converter; without an
    // SRS namespace the shorter overload is used. Any conversion failure becomes WFS-1033.
    if (!response.isGML3()) {
      try {
        if (srsSrid == null)
        {
          gml = GML2.to_GMLGeometry((Struct) content, srsNameInUrnForm, considerCoordAxisSeqOrdering, conn);
        }
        else
        {
          gml = GML2.to_GMLGeometry((Struct) content, srsSrid, srsSridAlias, srsNameInUrnForm, considerCoordAxisSeqOrdering, conn);
        }
      } catch (Exception ex) {
        WFSProcessor.throwWFSException(input, "WFS-1033", ex);
        return null;
      }
    } else {
      try {
        if (srsSrid == null)
        {
          gml = GML3.to_GML3Geometry((Struct) content, srsNameInUrnForm, considerCoordAxisSeqOrdering, conn);
        }
        else
        {
          gml = GML3.to_GML3Geometry((Struct) content, srsSrid, srsSridAlias, srsNameInUrnForm, considerCoordAxisSeqOrdering, conn);
        }
      } catch (Exception ex) {
        WFSProcessor.throwWFSException(input, "WFS-1033", ex);
        return null;
      }
    }

    // Parse GML to get the GML DOM
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader (gml));
    XMLDocument anXmlDoc = parser.getDocument();
    return (XMLElement) anXmlDoc.getDocumentElement();
  }

  /**
   * Returns the property name of the first tag mapped to the column, or null; the tag list is
   * fetched again on each call, and generateQueryResult calls this and the next two lookups once
   * per column per row.
   */
  static String getPropertyName(String featureTypeNS, String featureType, String columnName) 
  {
    List propertyNames = DBUtil.getFeatureTypeTags(DBUtil.getID(featureTypeNS + CacheConstants.NS_SEP + featureType), featureTypeNS);

    for (Iterator it = propertyNames.iterator(); it.hasNext() ; )
    {
      Map map = (Map)it.next();
      String property = (String)map.get(CacheConstants.ATTRNAME);
      String col      = (String)map.get(CacheConstants.COLUMNNAME);
      logger.log(Level.FINEST, " propertyName : {0}", property);
      logger.log(Level.FINEST, " columnName : {0}", col);
      if (columnName.equals(col))
        return property;
    }
    return null;
  }
  
  /**
   * Same search as getPropertyName but returns the tag's ATTRTYPE.
   */
  static String getTagType(String featureTypeNS, String featureType, String columnName) 
  {
    List propertyNames = DBUtil.getFeatureTypeTags(DBUtil.getID(featureTypeNS + CacheConstants.NS_SEP + featureType), featureTypeNS);
    for (Iterator it = propertyNames.iterator(); it.hasNext() ; ) {
      Map map = (Map)it.next();
      String propertyNameType = (String)map.get(CacheConstants.ATTRTYPE);
      String col = (String)map.get(CacheConstants.COLUMNNAME);
      if (columnName.equals(col))
        return propertyNameType;
    }
    return null;
  }

  /**
   * Same search as getPropertyName but returns the tag's ATTRTYPENSURL.
   */
  static String getTagTypeNS(String featureTypeNS, String featureType, String columnName) {
    List propertyNames = DBUtil.getFeatureTypeTags(DBUtil.getID(featureTypeNS + CacheConstants.NS_SEP + featureType), featureTypeNS);
    for (Iterator it = propertyNames.iterator(); it.hasNext() ; )
    {
      Map map  = (Map)it.next();
      String propertyNameNS = (String)map.get(CacheConstants.ATTRTYPENSURL);
      String col  = (String)map.get(CacheConstants.COLUMNNAME);
      if (columnName.equals(col))
      {
        return propertyNameNS;
      }
    }
    return null;
  }

  /**
   * The complex tag metadata is a single map, so a type value is returned only when its
   * DB_ATTRNAME equals columnName, otherwise null.
   */
  static String getComplexTagType(String featureTypeNS, String featureType, String columnName) 
  {
    Map stringPropertyNames = DBUtil.getFeatureTypeComplexTags(featureTypeNS, featureType);
    String complexPropertyNameType = (String)stringPropertyNames.get(CacheConstants.XML_TYPEATTRTYPE);
    String col = (String)stringPropertyNames.get(CacheConstants.DB_ATTRNAME);
    if (columnName.equals(col))
      return complexPropertyNameType;
    return null;
  }

  /**
   * Same single-map check as getComplexTagType, returning the XML_TYPEATTRTYPENSURL value.
   */
  static String getComplexTagTypeNS(String featureTypeNS, String featureType, String columnName) {
    Map complexPropertyNames = DBUtil.getFeatureTypeComplexTags(featureTypeNS, featureType);
    String complexPropertyNameNS = (String)complexPropertyNames.get(CacheConstants.XML_TYPEATTRTYPENSURL);
    String col = (String)complexPropertyNames.get(CacheConstants.DB_ATTRNAME);
    if (columnName.equals(col))
      return complexPropertyNameNS;
    return null;
  }

  /**
   * Same single-map check as getComplexTagType, returning the XML_TYPEATTRNAME value.
   */
  static String getComplexTagName(String featureTypeNS, String featureType, String columnName) {
    Map complexPropertyNames = DBUtil.getFeatureTypeComplexTags(featureTypeNS, featureType);
    String complexPropertyName = (String)complexPropertyNames.get(CacheConstants.XML_TYPEATTRNAME);
    String col = (String)complexPropertyNames.get(CacheConstants.DB_ATTRNAME);
    if (columnName.equals(col))
      return complexPropertyName;
    return null;
  }

  // Get the list of feature types for the queries 
  static List<String> getQueriesFeatureTypes(List<Query> queries) 
  {
    // One entry per query in query order, duplicates kept, so two queries on one type give that
    // name twice.
    List<String> queryFeatures = new ArrayList<String>();
    for (Iterator<Query> it = queries.iterator(); it.hasNext(); ) 
    {
      Query query = it.next();
      queryFeatures.add(query.getTypeName());
    }
    return queryFeatures;
  }

  // Sort the feature types 
  static String[] sortFeatureTypes(List<String> featureTypes) 
  {
    // Sorts the given list itself into natural String order and returns it as an array; null or
    // empty input returns null.
    String[] featureMembers = null;
    if (featureTypes != null && featureTypes.size() != 0) 
    { 
      featureMembers = new String[featureTypes.size()];
      Collections.sort(featureTypes);
      featureMembers = featureTypes.toArray(featureMembers);
    }
    return featureMembers;
  }

  /**
   * Builds an element named columnName holding one property element per array item, each named
   * from the complex tag of typeName. Item type codes come from the array's base type name: names
   * containing .XMLTYPE or .SDO_GEOMETRY get fixed codes, others the JDBC base type. A spatial
   * item updates the extent only when the property name equals the prime spatial column, ignoring
   * case, with no parent prefix as in generateObjectResult.
   */
  static XMLElement generateArrayResult(Query query, String typeNameNS, String typeName,
      CacheItem item, String columnName, GetFeatureResponse response,
      Connection conn, List<String[]> gmlnsList, WFSRequest input, String spatialPrimeCol,
      String parentClause, double [] responseBbox, String srsSrid, String selected_srsns_alias, double [] queryBbox, int srid[] )
      throws SQLException, IOException, XMLParseException, SAXException, WFSException 
  {
    logger.finest("Entering generateArrayResult...");
    XMLDocument xmlDoc = response.getXMLDocument();
    String typeNameNSAlias = getTypeNameNSAlias(typeNameNS, input, query.getQueryNode());
    Array columnArrayValue = (Array)item.getContent();
    Object[] attrValues = (Object[])columnArrayValue.getArray();
    String baseTypeName = columnArrayValue.getBaseTypeName();
    int baseType = columnArrayValue.getBaseType();
    logger.log(Level.FINEST, "colType = structDesc.getBaseType(){0}", Integer.valueOf(baseType));
    // true only while no geometry has set srid in this query, and set false after the first
    // spatial item used for the extent.
    boolean seenGeom = (srid[0] == -1);
    XMLElement elem = WFSProcessor.createElement(xmlDoc, typeNameNS, typeNameNSAlias, columnName);
    Map tags = DBUtil.getFeatureTypeComplexTags(typeNameNS, typeName);
    if (tags != null) 
    {
      for (int i = 0; i < attrValues.length; i++)
      {
        String propertyType   = (String)tags.get(CacheConstants.XML_TYPEATTRTYPE);
        String propertyTypeNS = (String)tags.get(CacheConstants.XML_TYPEATTRTYPENSURL);
        String propertyName   = (String)tags.get(CacheConstants.XML_TYPEATTRNAME);
        String columnNameVarName = propertyName;

        CacheItem columnValue = new CacheItem(); 
        if (baseTypeName.indexOf(".XMLTYPE") > -1)
        {
          columnValue.setType(-2147483647);
        }
        else if (baseTypeName.indexOf(".SDO_GEOMETRY") > -1)
        {
          columnValue.setType(Integer.MIN_VALUE);
        }
        else
        {
          columnValue.setType(baseType);
        }
        columnValue.setContent(attrValues[i]);
      
        // XML items get no attributes, while simple and spatial items receive them through
        // addArrayComplexTagProperties.
        if (columnValue.isXmlType()) 
        {
          XMLElement property = WFSProcessor.createElement(xmlDoc, typeNameNS, typeNameNSAlias, propertyName);
          SQLXML sqlXML = (SQLXML) columnValue.getContent();
          property.appendChild(xmlDoc.importNode(sqlXML.getSource(DOMSource.class).getNode().getFirstChild(), true));
          elem.appendChild(property);
        } 
        else if (columnValue.isSimple())
        {
          XMLElement property = WFSProcessor.createElement(xmlDoc, typeNameNS, typeNameNSAlias, propertyName);
          String text = columnValue.strVal();
          property.appendChild(xmlDoc.createTextNode(text));
          elem.appendChild(property);
          addArrayComplexTagProperties(typeNameNS, typeName + CacheConstants.FIELD_SEP + propertyName, baseType, i, attrValues, property);
        } else if (columnValue.isSpatial()) {
          XMLElement property = WFSProcessor.createElement(xmlDoc, typeNameNS, typeNameNSAlias, propertyName);
          addArrayComplexTagProperties(typeNameNS, typeName + CacheConstants.FIELD_SEP + propertyName, baseType, i, attrValues, property);
          // Set srsName in URN form if required
          input.setIs_srsname_in_urn_form(query.getIsSrsNameInUrnFormat());
          XMLElement gmlXML = generateGML(input, columnValue, response, conn, srsSrid, selected_srsns_alias);
          property.appendChild(xmlDoc.importNode(gmlXML, true));
          elem.appendChild(property);
          if ((spatialPrimeCol != null) && (columnNameVarName.toUpperCase().equals(spatialPrimeCol.toUpperCase())) && (columnValue.getContent() != null))
          { 
            JGeometry tempGeom = JDBCAdapter.getJGeometry(columnValue.getContent());
            int curDimensions = tempGeom.getDimensions();

            if (response.getDimensions() == -1)
            {
              response.setDimensions(curDimensions);
            }
            else if (response.getDimensions() != curDimensions)
            {    
              WFSProcessor.throwWFSException("", "WFS-1047", null);
            }
            double[] tempBox = tempGeom.getMBR();
            srid[0] = tempGeom.getSRID();

            if (response.getDimensions() < 3){
              WFSUtil.computeMinBoundingBox(tempBox, queryBbox, seenGeom, srid[0], response.getDimensions());
            } else {
              WFSUtil.computeMinBoundingBox3D(tempBox, queryBbox, seenGeom, srid[0]);
            }

            seenGeom = false;
            response.updateBBox(true);
          }         
        } 
        else if (columnValue.isArray())
        {
          elem.appendChild(generateArrayResult(query, propertyTypeNS, propertyType, columnValue, columnNameVarName, response, conn, gmlnsList, input, spatialPrimeCol, parentClause, responseBbox, srsSrid, selected_srsns_alias, queryBbox, srid));
        } else { 
          elem.appendChild(generateObjectResult(query, propertyTypeNS, propertyType, columnValue, columnNameVarName, response, conn, gmlnsList, input, spatialPrimeCol, parentClause, responseBbox, srsSrid, selected_srsns_alias, queryBbox, srid));
        } 
      } 
    }
        
    return elem;
  }
  
  /**
   * Every configured attribute is set from the same array item, attrValues[index], typed with the
   * array's base type; the database attribute name in the metadata is not consulted here.
   */
  static void addArrayComplexTagProperties(String featureTypeNS,
      String featureType, int colType, int index, Object[] attrValues,
      XMLElement elem) 
  {
    List propertyAttrs = findComplexTypePropertyAttrs(featureTypeNS, featureType);
    
    if (propertyAttrs != null) 
    {     
      for (Iterator it = propertyAttrs.iterator(); it.hasNext(); ) 
      {
        String attrs[] = (String[]) it.next();
        String attName  = attrs[0];        
        
        CacheItem value = new CacheItem();
        value.setType(colType);
        logger.log(Level.FINEST, "In addArrayComplexTagProperties:{0}", Integer.valueOf(colType));
        value.setContent(attrValues[index]);
        elem.setAttribute(attName, value.strVal());            
      }
    }
  }
  
  /**
   * Same as the name-based findPropertyAttrs, but takes the feature type id directly.
   */
  static List<String[]> findPropertyAttrs(String featureTypeNS, int id,
      String elementName) 
  {
    List entries = DBUtil.getFeatureTypeSingleTagsAttrs(id, elementName, featureTypeNS);

    if (entries == null || entries.size() == 0)
    {
      return null;
    }
    else
    {
      List<String[]> result = new ArrayList<String[]>();
      for (Iterator it = entries.iterator(); it.hasNext() ; ) 
      {
        Map map = (Map)it.next();
        String attrName = (String)map.get(CacheConstants.ATTRNAME);
        String dbCol    = (String)map.get(CacheConstants.COLUMNNAME);
        String [] str = { attrName, dbCol };
        result.add(str);
      }
      return result;
    }
  }

  /**
   * Maps the request version to the feature id attribute: 1.0.0 gives fid and 1.1.0 gives gml:id;
   * any other version raises WFS-1017.
   */
  protected static String featureid_attribute(WFSRequest input)
    throws WFSException {
    String featureid_attr = null;
    String wfsVersion = input.getVersion();
    if (wfsVersion.equals("1.0.0")) {
      featureid_attr = "fid";
    } else if (wfsVersion.equals("1.1.0")) {
      featureid_attr = "gml:id";
    } else {
      WFSProcessor.throwWFSException(input, "WFS-1017", null);
    }
    return featureid_attr;
  }

}
