/*
 * Turns a WFS transaction Update operation into one SQL UPDATE on the table behind a feature type,
 * and runs it on the caller's JDBC connection. The five-argument processUpdate resolves the
 * qualified type name and the table, then hands off to the overload that builds the statement. In
 * that overload each requested property becomes a SET fragment: a ? placeholder whose CacheItem is
 * appended to a bind list, a literal null, or a geometry expression that checkGeometryExpr
 * validates and then inlines. XML-typed columns get their value bound through setUpdateValContent.
 * The where clause is generated last, so its binds follow the SET binds in the same list. Success
 * or the failure message is recorded on the shared TransactionResponse, and failures are rethrown
 * as a WFSException whose code depends on the exception type.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.DateException;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Node;

/**
 * Instances only carry the context of one update operation; the static methods do the statement
 * work and take that context as arguments.
 */
public class ProcessUpdate {

  protected Connection conn;
  protected String lockId;
  protected UpdateRequest updateRequest;
  protected WFSRequest wfsRequest;
  protected TransactionResponse transactionResponse;
  protected int operationsIndex;
  
  protected ArrayList dbOperationMetaDataList;

  private static final Logger logger = Logger.getLogger(ProcessUpdate.class.getName());

  /**
   * Stores references to the caller's connection and request objects without copying or checking
   * them.
   */
  public ProcessUpdate(Connection conn, String lockId, UpdateRequest updateRequest, 
                       WFSRequest wfsRequest, TransactionResponse transactionResponse, int operationsIndex) {
    
    this.conn = conn;
    this.lockId = lockId;
    this.updateRequest = updateRequest;
    this.wfsRequest = wfsRequest;
    this.transactionResponse = transactionResponse;
    this.operationsIndex = operationsIndex;
    
  }
  
  static void processUpdateMT(Connection conn, String lockId, UpdateRequest updateReq, 
                              WFSRequest wfsReq, TransactionResponse transResp,
                              int dbOperationIndex) throws WFSException {
    
  }
  
  
  /**
   * Requires wfsReq.getRequest() to be a TransactionRequest, or the cast fails with
   * ClassCastException. The qualified type name is the namespace URL, CacheConstants.NS_SEP and
   * the local name joined together, and that key drives both the GML3 check and the table lookup.
   */
  static void processUpdate(Connection conn, String lockId, UpdateRequest updateReq, 
                            WFSRequest wfsReq, TransactionResponse transResp) throws WFSException { 
       
    // treq is read only for its handle, which is echoed into the response on both success and
    // failure.
    TransactionRequest treq = (TransactionRequest)wfsReq.getRequest();
    ArrayList filterBinds = new ArrayList();
    ArrayList idBinds = new ArrayList();
    ArrayList binds = new ArrayList();
    String setStr = "";
    String whereStr = "";
    OraclePreparedStatement ps     = null;
    List attrList ;

    attrList = ((TransactionRequest)wfsReq.getRequest()).getRootAttrs();
    try {

      String ftNSURL = updateReq.getTypeNameNSURL();
      String ftLocalName = updateReq.getTypeName();
      String ftName = ftNSURL+CacheConstants.NS_SEP+ftLocalName;
      boolean gml3Type = false;
      if (DBUtil.isGML3(ftName))
            gml3Type=true;
      logger.log(Level.FINEST, " Begin processUpdate ");
      logger.log(Level.FINEST, " ftNSUrl: {0} ftName: {1}", new Object[]{ftNSURL, ftLocalName});
      // The data pointer of the type is used as the table name; Util.checkSQLName checks it
      // against the fully qualified schema/table length limit before it is concatenated into SQL
      // text.
      String tableName = Util.checkSQLName(DBUtil.getDatapointer(ftName), CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
      int qt = 0;
      logger.log(Level.FINEST, " tableName : {0}", tableName);
      // updates always go through the single statement variant
      if (qt == 0) {
        // Passes the local name, not the qualified one, because the overload rebuilds the
        // qualified key itself.
        processUpdate(conn, lockId, updateReq, wfsReq, transResp, ftNSURL, ftLocalName, tableName);
        return;
      }

      // select the key values of all matching rows, they become the where clause of the update
      List keyCols = Arrays.asList(new String[]{ftName});
      String strFilter = WFSUtil.generateWhereClause(conn, updateReq.getFilter(), ftName, "t", attrList, filterBinds, wfsReq.getScopedNSList());
      String idCommaSep = "";
      for (int i=0; i<keyCols.size(); i++) {
        if (i < keyCols.size()-1)
          idCommaSep = idCommaSep + " t." + Util.checkSQLName((String)keyCols.get(i), CacheConstants.ObjNameMaxLen) + ",";
        else
          idCommaSep = idCommaSep + " t." + Util.checkSQLName((String)keyCols.get(i), CacheConstants.ObjNameMaxLen);
      }
      String idCommand = "SELECT  " + idCommaSep + " FROM " + tableName + " t where " + strFilter;
      OracleResultSet rs         = null;

      try {

        ps = (OraclePreparedStatement)conn.prepareStatement(idCommand);
        DBUtil.bindInputParams(conn, ps, filterBinds);
        logger.log(Level.FINEST, "DB Command :{0}", idCommand);
        WFSUtil.logBindParams(logger, filterBinds);
        
        rs         = (OracleResultSet)ps.executeQuery();
        ResultSetMetaData setMetaData = rs.getMetaData();
        int [] valTypes = new int[keyCols.size()];
        for (int i=0; i<keyCols.size(); i++) {
          valTypes[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes(setMetaData.getColumnTypeName(i+1));
        }
        Object [] xmlTypes = new Object[keyCols.size()];
        for (int i=0; i<keyCols.size(); i++) {
          xmlTypes[i] = DBUtil.findXMLTypeInfo(ftNSURL, ftLocalName, ((String)keyCols.get(i)).toUpperCase());
        }

        boolean firstRow = true;
        while (rs.next()) {
               if (!firstRow) whereStr = whereStr + " OR ";              
               else firstRow = false;
               String keyCond = "";
               for (int j=0; j<keyCols.size(); j++) {
                 String keyCol = (String)keyCols.get(j);
                 idBinds.add(WFSUtil.getCacheItem(rs, j+1, valTypes[j], (String[])xmlTypes[j], wfsReq));
                 if (keyCond.equals(""))
                   keyCond = keyCond + "( t."+Util.checkSQLName(keyCol,CacheConstants.ObjNameMaxLen) + " = ?";
                 else
                   keyCond = keyCond + " and t."+Util.checkSQLName(keyCol,CacheConstants.ObjNameMaxLen) + " = ?";
                 if (j == keyCols.size()-1)
                   keyCond = keyCond + " ) ";
               }
               whereStr = whereStr + keyCond;
        }

        } finally {

            oracle.spatial.ws.Util.close(rs, ps);

        }    

      ArrayList props = updateReq.getProperties();
      for (int i=0; i<props.size(); i++) {
            Object [] item = (Object[])props.get(i);
            logger.log(Level.FINEST, "item[0] : {0}", item[0]);
            if (item[1]!=null) {
              logger.log(Level.FINEST, "item[1] : {0}" , WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
            }
            else {
              logger.log(Level.FINEST, "item[1] is nULL");
            }
            String dbPropName = (String)item[0];
      if (WFSUtil.isXmlColType(attrList, ftName, dbPropName, wfsReq.getScopedNSList(),(Node)updateReq.getPropertyNodes().get(i))) {
          ArrayList tmpNames = new ArrayList();
          Node vn = (Node)item[1];
          Node vn1 = null;
          if (vn!= null) {
            vn1 = WFSProcessor.getFirstNonWSChildNode(vn);
          }
            String updateColStr =   WFSUtil.generateUpdateStr(attrList, ftName, dbPropName, binds, tmpNames, wfsReq.getScopedNSList(), (Node)updateReq.getPropertyNodes().get(i), vn1);
                setStr = setStr + updateColStr + ",";

             if (vn1!=null)
              setUpdateValContent(conn, vn1, binds, tmpNames);
             
      }
      else {

              String dbColName = Util.checkSQLName(WFSProcessor.generateColumnAlias(wfsReq, ftName, dbPropName, (Node)updateReq.getPropertyNodes().get(i)), CacheConstants.ObjNameMaxLen);
              logger.log(Level.FINEST, "in processUpdate colName  : {0}" , dbColName);
              String [] ci = WFSProcessor.generateColumnType(wfsReq, ftName, dbPropName, (Node)updateReq.getPropertyNodes().get(i));
              String ptypeFT = ci[0];
              Node node2 = (Node)item[1];
              CacheItem c = new CacheItem();
              if (node2 != null) {
                String isSpatialFT = ci[3];
                // spatial values are given as a SQL expression
                if (isSpatialFT!=null && isSpatialFT.equals("Y")) {  
                  Node jdgeomNode1 = WFSProcessor.getFirstNonWSChildNode(node2);
                  setStr = setStr + dbColName + " =  (select "+jdgeomNode1.getNodeValue()+" from dual),";
                }
                else {
                  setStr = setStr + dbColName + " =  ?,";
                  WFSProcessor.populateCacheItem(conn, wfsReq, ptypeFT, ci[1], c, node2, wfsReq.getScopedNSList(), gml3Type);
                  binds.add(c);
                }
              }
              else setStr = setStr + dbColName + " = null,";              
        }

      }
     setStr = setStr.substring(0,setStr.length()-1);
     String dbUpdateCommand = "UPDATE "+tableName+" t SET "+setStr + " where "+whereStr;
     logger.log(Level.FINEST, " dbUpdateCommand : {0}" , dbUpdateCommand);
     try {
       ps = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
          for (int ii=0; ii<idBinds.size(); ii++) {
            binds.add(idBinds.get(ii));
          }
          DBUtil.bindInputParams(conn, ps, binds);

          logger.log(Level.FINEST, "DB Command :{0}" , dbUpdateCommand);
          WFSUtil.logBindParams(logger, binds);                    
          ps.executeUpdate();
        } finally {
          oracle.spatial.ws.Util.close(ps);
        }
      transResp.setStatusSuccess(true);
      transResp.setHandle(treq.getHandle());


    }
    catch (SQLException sqle) {
      // Failures while resolving the feature type and its table land here and are reported the
      // same way as in the overload below.
      transResp.setStatusSuccess(false);
      transResp.setErrorLocator(updateReq.getHandle());
      transResp.setMessage(sqle.getMessage());
      transResp.setHandle(treq.getHandle());
      logger.log(Level.SEVERE, sqle.getMessage(), sqle);
       WFSProcessor.throwWFSException(wfsReq, "WFS-1013", sqle);
    }
    catch (CacheException ce) {

      transResp.setStatusSuccess(false);
      transResp.setErrorLocator(updateReq.getHandle());
      transResp.setMessage(ce.getMessage());
      transResp.setHandle(treq.getHandle());
      WFSProcessor.throwWFSException(wfsReq, "WFS-1018", ce);
    }
    catch (IOException ce) {
      
       transResp.setStatusSuccess(false);
      transResp.setErrorLocator(updateReq.getHandle());
      transResp.setMessage(ce.getMessage());
      transResp.setHandle(treq.getHandle());

        WFSProcessor.throwWFSException(wfsReq, "WFS-1022", ce);
    } catch (DateException de) {
        WFSProcessor.throwWFSException(wfsReq, "WFS-1024", de);
    }

  }
  
  /**
   * Appends exactly two entries to binds: the value CacheItem, then the first name in bindNames.
   * bindNames must already hold at least one name, or get(0) throws IndexOutOfBoundsException.
   */
  static void setUpdateValContent(Connection conn, Node n, ArrayList binds, ArrayList bindNames) throws IOException, SQLException {
     
                  CacheItem c = new CacheItem();                    
                  if (n.getNodeType() == Node.TEXT_NODE) {
                      String nodeVal = n.getNodeValue().trim();
                      if (nodeVal!=null && !nodeVal.equals("")) {
                        // Numeric text is typed by probing WFSUtil in the order float, double,
                        // long, int, so the first test that accepts the string decides the JDBC
                        // type and content class.
                        if (WFSUtil.isNumeric(nodeVal)) {
                          if (WFSUtil.isFloat(nodeVal)) {
                              c.setContent(new Float(nodeVal));
                              c.setType(Types.FLOAT); 
                          } else if (WFSUtil.isDouble(nodeVal)) {
                              c.setContent(new Double(nodeVal));
                              c.setType(Types.DOUBLE);
                          } else if (WFSUtil.isLong(nodeVal)) {
                              c.setContent(new BigDecimal(nodeVal));
                              c.setType(Types.REAL); 
                          } else if (WFSUtil.isInt(nodeVal)) {
                              c.setContent(new Integer(nodeVal));
                              c.setType(Types.INTEGER);
                          }
                        } else {
                          c.setContent(nodeVal);
                          c.setType(Types.VARCHAR);
                        }
                      } else {
                          c.setContent(nodeVal);
                          c.setType(Types.VARCHAR);
                      }
                      binds.add(c);
                      binds.add(bindNames.get(0));                        
                  }
                  else {
                      // any other node is bound as an XML document
                      XMLDocument tmpDoc = new XMLDocument();
                      // importNode with deep set to true copies the whole subtree into the fresh
                      // document, which is then printed to a string and wrapped in an SQLXML
                      // created from the same connection.
                      tmpDoc.appendChild(tmpDoc.importNode(n, true));
                      StringWriter w = new StringWriter();
                      tmpDoc.print(new PrintWriter(w));
                      String xmlTypeStr = w.toString();

                      SQLXML xmlinstance = conn.createSQLXML();
                      xmlinstance.setString(xmlTypeStr);
                      c.setType(-2147483647);                    
                      c.setContent(xmlinstance);
                      binds.add(c);
                      binds.add(bindNames.get(0));                      
                  }

     }  
     
  // accepts only SDO constructor calls made of numbers, NULL, parentheses and commas
  private static String checkGeometryExpr(String expr) throws SQLException {
    // Matching is case-insensitive and an optional MDSYS. prefix is allowed. For example,
    // SDO_GEOMETRY(2001, NULL, MDSYS.SDO_POINT_TYPE(1.5, -2, NULL), NULL, NULL) passes, while any
    // quote, semicolon, or word other than NULL and SDO_-prefixed names fails. A null input also
    // throws SQLException, which the caller's catch reports as WFS-1013.
    if (expr == null || !expr.matches("(?i)(?:\\s++|[(),]|(?:MDSYS\\.)?+SDO_\\w*+|NULL|[-+]?+(?:\\d++(?:\\.\\d*+)?+|\\.\\d++)(?:E[-+]?+\\d++)?+)*+"))
      throw new SQLException("Invalid geometry expression");
    return expr;
  }

  // builds one UPDATE statement whose where clause is generated from the request filter
  static void processUpdate(Connection conn, String lockId, UpdateRequest updateReq, 
                            WFSRequest wfsReq, TransactionResponse transResp, 
                            String ftNSURL, String ftName, String tableName) throws WFSException {                                                       
         
      // In this overload ftName is the local name, and every metadata lookup below rebuilds the
      // qualified key as ftNSURL + NS_SEP + ftName. binds collects the value for every ? in the
      // order the placeholders appear in the statement text.
      TransactionRequest treq = (TransactionRequest)wfsReq.getRequest();
    ArrayList binds = new ArrayList();
    OraclePreparedStatement ps     = null;
    String setStr = "";
    List attrList ;

    attrList = ((TransactionRequest)wfsReq.getRequest()).getRootAttrs();
    try {

      logger.log(Level.FINEST, " Begin processUpdate ");
      logger.log(Level.FINEST, " ftNSUrl: {0} ftName: {1}", new Object[]{ftNSURL, ftName});
      logger.log(Level.FINEST, " tableName : {0}", tableName);     
      ArrayList props = updateReq.getProperties();
      boolean gml3Type = false;
      if (DBUtil.isGML3(ftNSURL+CacheConstants.NS_SEP+ftName))
            gml3Type=true;
      
      // Property i pairs with updateReq.getPropertyNodes().get(i): item[0] is the property name
      // and item[1] the value element or null, so the two lists must line up in length and order.
      for (int i=0; i<props.size(); i++) {
            Object [] item = (Object[])props.get(i);
            logger.log(Level.FINEST, "item[0] : {0}", item[0]);
            if (item[1]!=null) {
              logger.log(Level.FINEST, "item[1] : {0}" , WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
            }
            else {
              logger.log(Level.FINEST, "item[1] is NUll");
            }
            String dbPropName = (String)item[0];

      // For XML-typed columns, generateUpdateStr returns the SET fragment and also receives binds
      // and tmpNames. setUpdateValContent then appends the value and the first name held in
      // tmpNames.
      if (WFSUtil.isXmlColType(attrList, ftNSURL+CacheConstants.NS_SEP+ftName, dbPropName, wfsReq.getScopedNSList(),(Node)updateReq.getPropertyNodes().get(i))) {
          ArrayList tmpNames = new ArrayList();
          Node vn = (Node)item[1];
          Node vn1 = null;
          if (vn!= null) {
            vn1 = WFSProcessor.getFirstNonWSChildNode(vn);
          }
            String updateColStr =   WFSUtil.generateUpdateStr(attrList, ftNSURL+CacheConstants.NS_SEP+ftName, dbPropName, binds, tmpNames, wfsReq.getScopedNSList(), (Node)updateReq.getPropertyNodes().get(i), vn1);
                setStr = setStr + updateColStr + ",";

             // With no value element nothing is bound here, so the fragment from generateUpdateStr
             // stands alone.
             if (vn1!=null)
              setUpdateValContent(conn, vn1, binds, tmpNames);
             
      }
      else {

              String dbColName =   WFSProcessor.generateColumnAlias(wfsReq, ftNSURL+CacheConstants.NS_SEP+ftName, dbPropName, (Node)updateReq.getPropertyNodes().get(i));
              logger.log(Level.FINEST, "in processUpdate colName  : {0}" , dbColName);

              // ci[0] and ci[1] are handed to populateCacheItem, and ci[3] equal to "Y" selects
              // the inlined geometry path.
              String [] ci = WFSProcessor.generateColumnType(wfsReq, ftNSURL+CacheConstants.NS_SEP+ftName, dbPropName, (Node)updateReq.getPropertyNodes().get(i));
              String ptypeFT = ci[0];
              Node node2 = (Node)item[1];
              CacheItem c = new CacheItem();
              if (node2 != null) {
                String isSpatialFT = ci[3];
                // spatial values are given as a SQL expression
                if (isSpatialFT!=null && isSpatialFT.equals("Y")) {

                  // The first non-whitespace child of the value element holds the geometry as SQL
                  // text. It becomes a scalar subquery on dual instead of a bind, so nothing is
                  // added to binds and later placeholders keep their positions; for example,
                  // column GEOM yields GEOM =  (select SDO_GEOMETRY(...) from dual),
                  Node jdgeomNode1 = WFSProcessor.getFirstNonWSChildNode(node2);

                  setStr = setStr + dbColName + " =  (select "+checkGeometryExpr(jdgeomNode1.getNodeValue())+ " from dual),";

                }
                else {

                  // populateCacheItem converts node2 into a typed CacheItem, using the GML3 flag
                  // computed above. The item is appended in the same step as its ? fragment, which
                  // keeps binds in step with the placeholders.
                  WFSProcessor.populateCacheItem(conn, wfsReq, ptypeFT, ci[1], c, node2, wfsReq.getScopedNSList(), gml3Type);
                  binds.add(c);
                  setStr = setStr + dbColName +" =  ?,";

                }
              }
              else setStr = setStr + dbColName + " = null,";
          
        }
      }
      
     // Removes the trailing comma left by the last fragment. With no properties setStr is empty,
     // and substring(0, -1) throws StringIndexOutOfBoundsException, which none of the catch
     // clauses handle.
     setStr = setStr.substring(0,setStr.length()-1);
     // Generated after the SET loop, so the filter binds are appended behind the SET binds,
     // matching the order of the ? marks in the final text. Example: one bound property plus a
     // filter that yields one ? gives binds [property value, filter value].
     String whereClause = WFSUtil.generateWhereClause(conn, updateReq.getFilter(), (ftNSURL+CacheConstants.NS_SEP+ftName), "t", attrList, binds, wfsReq.getScopedNSList());      

     // The alias t matches the alias handed to generateWhereClause, so filter column references
     // resolve against the target table.
     String dbUpdateCommand = "UPDATE "+tableName+" t SET "+setStr + " where "+whereClause;
     logger.log(Level.FINEST, " dbUpdateCommand : {0}" , dbUpdateCommand);
     try {
       // The statement is closed in the finally block whether binding or execution fails.
       ps = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);         
          DBUtil.bindInputParams(conn, ps, binds);
          
          logger.log(Level.FINEST, "DB Command :{0}" , dbUpdateCommand);
          WFSUtil.logBindParams(logger, binds);
          // The updated row count is not inspected, so a filter that matches no rows still reports
          // success.
          ps.executeUpdate();
         
        } finally {
            oracle.spatial.ws.Util.close(ps);
        }
      // Status and the transaction handle are set only after executeUpdate returns without an
      // exception.
      transResp.setStatusSuccess(true);
      transResp.setHandle(treq.getHandle());


    }
    catch (SQLException sqle) {
      // Each handled failure marks the response failed, points the error locator at the update's
      // own handle, and copies the exception message. It then rethrows through throwWFSException
      // with a code per exception type: WFS-1013 for SQL, WFS-1018 for cache, WFS-1022 for I/O.
      // Only SQL errors are also logged at SEVERE.
      transResp.setStatusSuccess(false);
      transResp.setErrorLocator(updateReq.getHandle());
      transResp.setMessage(sqle.getMessage());
      transResp.setHandle(treq.getHandle());
      logger.log(Level.SEVERE, sqle.getMessage(), sqle);
       WFSProcessor.throwWFSException(wfsReq, "WFS-1013", sqle); 
    }
    catch (CacheException ce) {

      transResp.setStatusSuccess(false);
      transResp.setErrorLocator(updateReq.getHandle());
      transResp.setMessage(ce.getMessage());
      transResp.setHandle(treq.getHandle());
      WFSProcessor.throwWFSException(wfsReq, "WFS-1018", ce);
    }
    catch (IOException ce) {
      
       transResp.setStatusSuccess(false);
      transResp.setErrorLocator(updateReq.getHandle());
      transResp.setMessage(ce.getMessage());
      transResp.setHandle(treq.getHandle());

        WFSProcessor.throwWFSException(wfsReq, "WFS-1022", ce);
    } catch (DateException de) {
        // A DateException is rethrown as WFS-1024 without touching transResp, so the response
        // keeps whatever status it already held.
        WFSProcessor.throwWFSException(wfsReq, "WFS-1024", de);
    }

  }
}
