/*
 * Registers a WFS feature type in the database from its metadata and builds the storage behind it.
 * One anonymous PL/SQL block, assembled as text with positional binds, inserts the
 * MDSYS.WFS_FeatureType$ row and creates the per-type table, sequence, spatial metadata and
 * indexes. Later blocks grant access, register locking, build one table per collection path and
 * finally call genRecordTypeProcessingLogic. The many overloads only fill in defaults and funnel
 * into the widest signature. A separate entry reads an sdows metadata document by XPath, rewrites
 * path prefixes to namespace URIs, loads the schema and feature description from URLs and hands
 * everything to that same method; if a SQLException escapes, the partly published type is dropped
 * and the error rethrown.
 */
package oracle.spatial.wfs;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.ws.CollectionPathInfo;
import oracle.spatial.ws.GeomMetaInfo;
import oracle.spatial.ws.Path;
import oracle.spatial.ws.PathElement;
import oracle.spatial.ws.PathInfo;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * When Featuretype is published, elements in featuretype Metadata
 * are mapped in XMLTable.
 */

public class PublishFeatureType {
  /**
   * Used at FINEST to trace every parsed metadata value and the full text of each generated PL/SQL
   * block, and at SEVERE just before a failure is rethrown.
   */
  private static final Logger logger =
            Logger.getLogger(PublishFeatureType.class.getName());
  /**
   * Version string bound into the last column of the feature type row whenever the caller passes
   * no versionParts.
   */
  private static String DEFAULT_WFS_VERSION = "1.0.0";

  /** Constructor Feature Type Publish **/
  public PublishFeatureType() throws oracle.spatial.wfs.WFSException {
  }


  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias)
     throws java.sql.SQLException {
    // Oldest form with no schema reference id, so the feature document is stored inline in the
    // row. Spatial indexes and lock registration are on; there are no numeric, index or collection
    // paths, no XML index, no GML3 flag and a single SRS namespace. The call goes through the
    // overload ending in isGml3, then the one taking hasMultipleSRSNS, and ends with the default
    // version.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, null, true, true, null, null, null, false,
        null, null, false);
  }

  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     ArrayList<Integer> versionParts)
     throws java.sql.SQLException {
    // Same defaults as the form without versionParts, but the parts go straight through to the
    // widest method, where a list such as [1, 1, 0] is stored as 1.1.0.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, null, true, true, null, null, null, false,
        null, null, false, versionParts);
  }


  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId)
     throws java.sql.SQLException {
    // Adds ftXSDRefId. When it is non-null together with featureDoc, the document is kept once in
    // WFS_ftXSDInfo$ under that id, and the feature type row gets null in its document column
    // instead.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, true, true, null, null, null, false,
        null, null, false);
  }

  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, ArrayList<Integer> versionParts)
     throws java.sql.SQLException {
    // Version-aware twin of the ftXSDRefId form; every other option takes the same defaults as
    // there.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, true, true, null, null, null, false,
        null, null, false, versionParts);
  }
  

  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled)
     throws java.sql.SQLException {
    // Lets the caller switch off spatial index creation and lock registration, while numeric,
    // index and collection inputs stay empty.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled, null, null,
        null, false, null, null, false);
  }


  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<Integer> versionParts)
     throws java.sql.SQLException {
    // Same as the form with genSpatialIdx and lockEnabled, with an explicit version passed down
    // unchanged.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled, null, null,
        null, false, null, null, false, versionParts);
  }
  

  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<PathInfo> numPaths, ArrayList<PathInfo> idxPaths,
     ArrayList<String[]> idxPathTypes, boolean genXMLIndex)
     throws java.sql.SQLException {
    // Adds numeric paths and the XML index inputs. idxPathTypes is read whenever idxPaths is
    // non-empty, so callers that pass index paths must also pass a matching list of type triples.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled,
        numPaths, idxPaths, idxPathTypes, genXMLIndex, null, null, false);
  }

  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<PathInfo> numPaths, ArrayList<PathInfo> idxPaths,
     ArrayList<String[]> idxPathTypes, boolean genXMLIndex,
     ArrayList<Integer> versionParts)
     throws java.sql.SQLException {
    // Same as the index-path form, with explicit version parts.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled,
        numPaths, idxPaths, idxPathTypes, genXMLIndex, null, null, false,
        versionParts);
  }


  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<PathInfo> numPaths, ArrayList<PathInfo> idxPaths,
     ArrayList<String[]> idxPathTypes, boolean genXMLIndex,
     String featureCollectionNS, String featureCollName, boolean isGml3)
     throws java.sql.SQLException {
    // Adds the collection namespace and name and the GML3 flag, then routes to the form taking
    // hasMultipleSRSNS, with no collection paths and a single SRS namespace.
    publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled,
        numPaths, idxPaths, idxPathTypes, genXMLIndex, featureCollectionNS,
        featureCollName, isGml3, null, false);

  }

  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<PathInfo> numPaths, ArrayList<PathInfo> idxPaths,
     ArrayList<String[]> idxPathTypes, boolean genXMLIndex,
     String featureCollectionNS, String featureCollName, boolean isGml3,
     ArrayList<Integer> versionParts)
     throws java.sql.SQLException {
         // Goes straight to the widest method with no collection paths, hasMultipleSRSNS false and
         // the given version.
         publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled,
        numPaths, idxPaths, idxPathTypes, genXMLIndex, featureCollectionNS,
        featureCollName, isGml3, null, false, versionParts);
  }


  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<PathInfo> numPaths, ArrayList<PathInfo> idxPaths,
     ArrayList<String[]> idxPathTypes, boolean genXMLIndex,
     String featureCollectionNS, String featureCollName, boolean isGml3,
     CollectionPathInfo collectionPaths)
     throws java.sql.SQLException {
        // Adds collection paths, and each of their items later gets its own _cl table.
        // Per-geometry SRS lists stay null here because hasMultipleSRSNS is passed as false.
        publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled,
        numPaths, idxPaths, idxPathTypes, genXMLIndex, featureCollectionNS,
        featureCollName, isGml3, collectionPaths, false);
  }


  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<PathInfo> numPaths, ArrayList<PathInfo> idxPaths,
     ArrayList<String[]> idxPathTypes, boolean genXMLIndex,
     String featureCollectionNS, String featureCollName, boolean isGml3,
     CollectionPathInfo collectionPaths, ArrayList<Integer> versionParts)
     throws java.sql.SQLException {
      // Collection-path form with explicit version parts, calling the widest method directly.
      publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled, numPaths,
        idxPaths, idxPathTypes, genXMLIndex, featureCollectionNS,
        featureCollName, isGml3, collectionPaths, false, versionParts);
  }


  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<PathInfo> numPaths, ArrayList<PathInfo> idxPaths,
     ArrayList<String[]> idxPathTypes, boolean genXMLIndex,
     String featureCollectionNS, String featureCollName, boolean isGml3,
     CollectionPathInfo collectionPaths, boolean hasMultipleSRSNS)
     throws java.sql.SQLException {
        // Passes null version parts, so the widest method binds DEFAULT_WFS_VERSION.
        publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths,
        primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
        featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo,
        srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled,
        numPaths, idxPaths, idxPathTypes, genXMLIndex, featureCollectionNS,
        featureCollName, isGml3, collectionPaths, hasMultipleSRSNS, null);
  }
  
 
  /** PublishFeatureType function maps the featureType Element in featureTypeRecord into XMLTable.
   * The information captured in featuretype table about the feature is used to create the respective
   * XMLTable that will hold all the feature instances that are loaded to the database.
   *
   * @param conn : Connection Object.
   * @param featureDoc : FeatureType Metadata that is used in generating
   *                     XMLTable and Views in which the feature instances will be stored
   * @param xmlSchemaDoc : GML Schema
   * @param docIdPaths : Document Identifier of the feature data
   * @param primarySpatialPath : Primary key spatial path
   * @param featureMemberNS : Namespace Url
   * @param featureMemberName : Feature type element name
   * @param ftNSUrl
   * @param featureTypeName : Feature Type name
   * @param spatialPaths : List of path elements that point to spatial data
   * @param mandatoryPaths
   * @param tsPaths
   * @param sdoMetaInfo
   * @throws java.sql.SQLException
   */
  @Deprecated
  public static void publishFeatureType
    (OracleConnection conn, XMLType featureDoc, XMLType xmlSchemaDoc,
     ArrayList<String> docIdPaths, String primarySpatialPath,
     String featureMemberNS, String featureMemberName, String ftNSUrl,
     String featureTypeName, ArrayList<PathInfo> spatialPaths,
     ArrayList<PathInfo> mandatoryPaths, ArrayList<PathInfo> tsPaths,
     ArrayList<GeomMetaInfo> sdoMetaInfo, String srsNS, String srsNSAlias,
     String ftXSDRefId, boolean genSpatialIdx, boolean lockEnabled,
     ArrayList<PathInfo> numPaths, ArrayList<PathInfo> idxPaths,
     ArrayList<String[]> idxPathTypes, boolean genXMLIndex,
     String featureCollectionNS, String featureCollName, boolean isGml3,
     CollectionPathInfo collectionPaths, boolean hasMultipleSRSNS,
     java.util.ArrayList<Integer> versionParts)
     throws java.sql.SQLException {
    // Holds the bind values for the main block in exactly the order their ? placeholders are
    // appended to str. Each collection slot contributes an Integer index followed by its value,
    // while a slot written as := null contributes only its index.
    ArrayList attrList;
    PreparedStatement pstmt;
    PreparedStatement stmt;
    String sqlStr;
    StringBuilder str;

    // Any SQLException from here on reaches the drop-and-rethrow handler at the end, even after
    // some blocks have already been committed.
    try {
      // Insert the schema information into table containing ftXSDRefId.
      if (ftXSDRefId != null && featureDoc != null) {
        // With a schema reference id, the document is stored once in WFS_ftXSDInfo$ keyed by that
        // id, and the later insert writes a literal null in its document column instead of binding
        // featureDoc.
        pstmt = null;
        try {
          // Deleting before inserting lets a repeated publish replace the stored document for the
          // same id. The block's WHEN OTHERS handler swallows any error, so a failure in this step
          // does not stop the publish.
          sqlStr = "begin delete from mdsys.WFS_ftXSDInfo$ where ftXSDRefId = ?; insert into mdsys.WFS_ftXSDInfo$ values(?,?); exception " +
            "when others then null; " +
            "end; ";
          pstmt = conn.prepareStatement(sqlStr);
          // Binds follow placeholder order: the id for the delete, the id for the insert, then the
          // document.
          pstmt.setString(1, ftXSDRefId);
          pstmt.setString(2, ftXSDRefId);
          pstmt.setObject(3, featureDoc);
          pstmt.execute();
        }
        finally {
          // Closing in finally releases the statement whether or not the block failed; every
          // statement below is guarded the same way.
          Util.close(pstmt);
        }
      }

      // Logged before the main block so the name and namespace appear even when building or
      // running the block fails.
      logger.log(Level.FINEST, "ftNsUrl : {0}", ftNSUrl);
      logger.log(Level.FINEST, "ftName  : {0}", featureTypeName);
      
      // Raw-typed because it mixes Integer indexes, Strings and XMLType documents, all bound later
      // by WFSAdmin.bindInputParams.
      attrList = new ArrayList();
      str = new StringBuilder();

      // Each list declared here is filled one slot at a time with EXTEND followed by an indexed
      // assignment, so the bound indexes must run 1, 2, 3 without gaps for every list.
      str.append("declare ");
      str.append("mandatoryCols mdsys.StringList := mdsys.StringList();");
      str.append("spatialCols mdsys.StringList:= mdsys.StringList();");
      str.append("numPaths mdsys.StringList:= mdsys.StringList();");
      str.append("idxCols mdsys.StringList:= mdsys.StringList();");
      str.append("idxColTypes mdsys.StringList:= mdsys.StringList();");
      str.append("docIds      mdsys.StringList:= mdsys.StringList();");
      str.append("tsCols      mdsys.StringList:= mdsys.StringList();");
      
      // Nested lists: each inner StringList is built in full, then stored into the outer list at
      // index k+1.
      str.append("collPathInfo mdsys.StringListList:= mdsys.StringListList();");
      str.append("collPathInfoItem mdsys.StringList;");
      str.append("spGeomPInfo mdsys.StringListList:= mdsys.StringListList();");
      str.append("spGeomPInfoItem mdsys.StringList;");
      str.append("spArrGeomPInfo mdsys.StringListList:= mdsys.StringListList();");
      str.append("spArrGeomPInfoItem mdsys.StringList;");

      // Receives four entries per path separator of a repeated spatial path: the path content, the
      // start index, the next index and the separator path.
      str.append("spatialPathArrSep      mdsys.StringList:= mdsys.StringList();");
      str.append("featureTypeId number ;");
      // Holds each dynamic statement in turn before execute immediate; it is redeclared in every
      // later block because variables do not outlive their block.
      str.append("dmlStr varchar2(4000);");
      str.append("currUser varchar2(128);");

      str.append(" begin ");
      // The new id comes from the ft_sq$ sequence and names every object created below; for id 42
      // these are WFS_FT_42$ and ft_42_sq$.
      str.append
        (" select mdsys.ft_sq$.nextval into featureTypeId from dual;");
      // The connected user owns every created object, since each DDL string is prefixed with
      // currUser.
      str.append(" select user into currUser from dual;");

      // count indexes spatialCols and finishes one past its last slot; sepCount indexes
      // spatialPathArrSep and keeps running across all spatial paths instead of restarting per
      // path.
      int count = 1;
      int sepCount = 1;

      // populate spatial columns, numPaths and idxPaths documentIds and PKCOL
      if (spatialPaths != null) {
        for (int k = 0; k < spatialPaths.size(); k++) {
          PathInfo pi = (PathInfo) spatialPaths.get(k);
          // A path occurring once takes one slot, and a path with n occurrences is written n
          // times, giving it n geometry columns. One single path plus one path with three
          // occurrences fills slots 1 to 4. A count of zero or less writes no slot at all.
          if (pi.getNumOfOccurrences() == 1) {
            str.append("spatialCols.EXTEND;");
            str.append("spatialCols(?) := ?;");
            // The Integer index and the path content fill the two ? of spatialCols(?) := ? in that
            // order.
            attrList.add(new Integer(count++));
            attrList.add(pi.getPathContent());
          }
          else {    
            for (int x = 0; x < pi.getNumOfOccurrences(); x++) {
              str.append("spatialCols.EXTEND;");
              str.append("spatialCols(?) := ?;");
              attrList.add(new Integer(count++));
              attrList.add(pi.getPathContent());
            }
            // Separators are only recorded for paths whose occurrence count is not one. Two
            // separators on one path add eight entries, four per separator, in the order content,
            // pathSep[0], pathSep[1], pathSep[2].
            if(pi.getPathSepInfo() != null && pi.getPathSepInfo().size() > 0)  {
              for(int x = 0; x < pi.getPathSepInfo().size(); x++) {
                String[] pathSep = (String[]) pi.getPathSepInfo().get(x);
                
                str.append("spatialPathArrSep.EXTEND;");
                str.append("spatialPathArrSep(?) := ?;");
                // sepCount goes up once per entry, so the second separator of the first path
                // starts at index 5.
                attrList.add(new Integer(sepCount++));
                attrList.add(pi.getPathContent());
                
                str.append("spatialPathArrSep.EXTEND;");
                str.append("spatialPathArrSep(?) := ?;");
                attrList.add(new Integer(sepCount++));
                attrList.add(pathSep[0]);
                
                str.append("spatialPathArrSep.EXTEND;");
                str.append("spatialPathArrSep(?) := ?;");
                attrList.add(new Integer(sepCount++));
                attrList.add(pathSep[1]);
                
                str.append("spatialPathArrSep.EXTEND;");
                str.append("spatialPathArrSep(?) := ?;");
                attrList.add(new Integer(sepCount++));
                attrList.add(pathSep[2]);
              }
            }
          }
          
        }
      }
      // one past the number of spatial columns
      int spatialCols = count;

      // Each list below restarts its own index at 1, because each is a separate PL/SQL collection.
      count = 1;
      // Each temporal path takes two consecutive slots, its content then its type, so the second
      // path lands at indexes 3 and 4.
      if (tsPaths != null) {
        for (int k = 0; k < tsPaths.size(); k++) {
          PathInfo ts = (PathInfo) tsPaths.get(k);
          str.append("tsCols.EXTEND;");
          str.append("tsCols(?) := ?;");
          attrList.add(new Integer(count++));
          attrList.add(ts.getPathContent());
          str.append("tsCols.EXTEND;");
          str.append("tsCols(?) := ?;");
          attrList.add(new Integer(count++));
          attrList.add(ts.getPathType());
        }
      }

      count = 1;
      if (mandatoryPaths != null) {
        for (int k = 0; k < mandatoryPaths.size(); k++) {
          PathInfo mp = (PathInfo) mandatoryPaths.get(k);
          str.append("mandatoryCols.EXTEND;");
          str.append("mandatoryCols(?) := ?;");
          attrList.add(new Integer(count++));
          attrList.add(mp.getPathContent());
        }
      }


      // docIds uses k+1 directly instead of count, which gives the same 1-based run.
      if (docIdPaths != null && docIdPaths.size() != 0) {
        for (int k = 0; k < docIdPaths.size(); k++) {
          str.append("docIds.EXTEND;");
          str.append("docIds(?) := ?;");
          attrList.add(new Integer(k + 1));
          attrList.add((String) docIdPaths.get(k));
        }
      }
      else {
        // A null or empty docIdPaths stores null rather than an empty list; numPaths, idxCols,
        // idxColTypes and collPathInfo follow the same rule below.
        str.append(" docIds := null; ");
      }


      count = 1;
      if (numPaths != null && numPaths.size() != 0) {
        for (int k = 0; k < numPaths.size(); k++) {
          PathInfo pi = (PathInfo) numPaths.get(k);
          str.append("numPaths.EXTEND;");
          str.append("numPaths(?) := ?;");
          attrList.add(new Integer(count++));
          attrList.add(pi.getPathContent());
        }
      }
      else {
        str.append(" numPaths := null; ");
      }

      count = 1;
      // idxPathTypes is walked separately from idxPaths and read without a null check, so it must
      // be supplied whenever idxPaths has entries.
      if (idxPaths != null && idxPaths.size() != 0) {
        for (int k = 0; k < idxPaths.size(); k++) {
          PathInfo pi = (PathInfo) idxPaths.get(k);
          str.append("idxCols.EXTEND;");
          str.append("idxCols(?) := ?;");
          attrList.add(new Integer(count++));
          attrList.add(pi.getPathContent());
        }
        count = 1;
        // Each type triple takes three consecutive slots of idxColTypes and count keeps running,
        // so the first triple uses 1 to 3 and the second 4 to 6.
        for (int k = 0; k < idxPathTypes.size(); k++) {
          String[] pi = (String[]) idxPathTypes.get(k);
          str.append("idxColTypes.EXTEND;");
          str.append("idxColTypes(?) := ?;");
          str.append("idxColTypes.EXTEND;");
          // An empty or null format is written as a literal null, and the bind step below then
          // adds only the index for that slot. Both tests must stay identical, or every later
          // placeholder shifts by one.
          if (pi[1] != null && !pi[1].equals("")) {
            logger.log(Level.FINEST, "pi[1] is not NULL");
            str.append("idxColTypes(?) := ?;");
          }
          else {
            logger.log(Level.FINEST, "pi[1] is NULL");
            str.append("idxColTypes(?) := null;");
          }
          str.append("idxColTypes.EXTEND;");
          str.append("idxColTypes(?) := ?;");
          // For example, the triple {"NUMBER", "", "1"} with count at 1 adds 1, "NUMBER", 2, 3,
          // "1". That matches the two ? of the first assignment, the single ? of := null, and the
          // two ? of the last.
          attrList.add(new Integer(count++));
          attrList.add(pi[0]);
          attrList.add(new Integer(count++));
          if (pi[1] != null && !pi[1].equals("")) {
            attrList.add(pi[1]);
          }
          attrList.add(new Integer(count++));
          attrList.add(pi[2]);
        }
      }
      else {
        // Both index lists are nulled together, because the insert below references them as a
        // pair.
        str.append(" idxCols := null; ");
        str.append(" idxColTypes := null; ");
      }

      // A non-null collectionPaths with no items is treated like null.
      if (collectionPaths == null || collectionPaths.getPathInfos().size() == 0) {
        str.append(" collPathInfo := null; ");
      } else {

       
        for (int k = 0; k < collectionPaths.getPathInfos().size(); k++) {
          str.append("collPathInfo.EXTEND;");
          // A fresh inner list per item keeps the previous item's values out of it.
          str.append("collPathInfoItem := MDSYS.STRINGLIST();");
          PathInfo pi =  collectionPaths.getPathInfo(k);
          for (int x = 0; x < pi.getCollectionPathContentSize(); x++) {
            str.append("collPathInfoItem.EXTEND;");
            str.append("collPathInfoItem(?) := ?;");
            // Inner indexes restart at 1 for each item. The outer index k+1 is bound after them
            // because its placeholder is appended after theirs.
            attrList.add(new Integer(x+1));
            attrList.add(pi.getCollectionPathContent(x));
          }

          str.append("collPathInfo(?):= collPathInfoItem;");
          attrList.add(new Integer(k+1));

        }
      }

      // Per-geometry SRS lists are only built when the feature type uses more than one SRS
      // namespace; otherwise both outer lists are stored as null.
      if (!hasMultipleSRSNS) {
        str.append(" spGeomPInfo := null; ");
        str.append(" spArrGeomPInfo := null; ");
      }
      else {
        
        //populate spatialGeomInfoList
        if(sdoMetaInfo != null) {
          // Each GeomMetaInfo becomes a two-entry list, SRS namespace then alias, in sdoMetaInfo
          // order and so in spatial column order. A missing value becomes a literal null with only
          // its index bound.
          for (int k = 0; k < sdoMetaInfo.size(); k++) {
            str.append("spGeomPInfo.EXTEND;");
            str.append("spGeomPInfoItem := MDSYS.STRINGLIST();");
            
            GeomMetaInfo gInfo =  sdoMetaInfo.get(k);
              
            str.append("spGeomPInfoItem.EXTEND;");
            if(gInfo.getSRSNS() != null) {
              str.append("spGeomPInfoItem(?) := ?;");
              // Fixed indexes 1 and 2 are enough because the inner list is recreated for every
              // geometry.
              attrList.add(new Integer(1));
              attrList.add(gInfo.getSRSNS());
            }
            else {
              str.append("spGeomPInfoItem(?) := null;");
              attrList.add(new Integer(1));
            }

            str.append("spGeomPInfoItem.EXTEND;");
            if(gInfo.getSRSNSAlias() != null) {
              str.append("spGeomPInfoItem(?) := ?;");
              attrList.add(new Integer(2));
              attrList.add(gInfo.getSRSNSAlias());
            }
            else {
              str.append("spGeomPInfoItem(?) := null;");
              attrList.add(new Integer(2));
            }

            // The outer slot's index is added after the two inner entries, matching where its ?
            // sits in the text.
            str.append("spGeomPInfo(?):= spGeomPInfoItem;");
            attrList.add(new Integer(k+1));
          } 
        }
        // Collection items get the same two-entry lists, taken from the geometry info stored
        // beside each collection path at the same index k.
        if (collectionPaths != null ) {
          for (int k = 0; k < collectionPaths.getPathInfos().size(); k++) {
              GeomMetaInfo gInfo = collectionPaths.getGeomMetaInfo(k); 
              str.append("spArrGeomPInfo.EXTEND;");
              str.append("spArrGeomPInfoItem := MDSYS.STRINGLIST();");
              
              str.append("spArrGeomPInfoItem.EXTEND;");
              if(gInfo.getSRSNS() != null) {
                str.append("spArrGeomPInfoItem(?) := ?;");
                attrList.add(new Integer(1));
                attrList.add(gInfo.getSRSNS());
              }
              else {
                str.append("spArrGeomPInfoItem(?) := null;");
                attrList.add(new Integer(1));
              }

              str.append("spArrGeomPInfoItem.EXTEND;");
              if(gInfo.getSRSNSAlias() != null) {
                str.append("spArrGeomPInfoItem(?) := ?;");
                attrList.add(new Integer(2));
                attrList.add(gInfo.getSRSNSAlias());
              }
              else {
                str.append("spArrGeomPInfoItem(?) := null;");
                attrList.add(new Integer(2));
              }
              
              str.append("spArrGeomPInfo(?):= spArrGeomPInfoItem;");
              attrList.add(new Integer(k+1));       
          }
        }
      }

      // Only one of the two homes for the document is used. Without a reference id, the feature
      // document is bound into the row; with one, it was saved in WFS_ftXSDInfo$ above and the row
      // gets null.
      String ftXSDval = null;
      if (ftXSDRefId == null) {
        ftXSDval = "?";
      }
      else {
        ftXSDval = "null";
      }
      // The VALUES list is positional, so every optional value below appends exactly one column,
      // either a bound ? or a literal null, keeping the column count the same in all cases. The
      // table name stored here is built the same way as in the create table statement later.
      str.append(" insert into MDSYS.WFS_FeatureType$ values" +
                 "(featureTypeId,?, ?, " + ftXSDval + ", sysdate, sysdate, " +
                 "null, ?, null,  ?, " +
                 "currUser || '.WFS_FT_'||featureTypeId||'$', " +
                 "?, spatialCols, mandatoryCols, tsCols, docIds, spatialPathArrSep ");
      // Values for the placeholders just appended, in order: type name, schema, the inline
      // document only when it has a ?, namespace URL, the key column name and a fixed Y.
      attrList.add(featureTypeName);
      attrList.add(xmlSchemaDoc);
      if (ftXSDRefId == null) {
        attrList.add(featureDoc);
      }
      attrList.add(ftNSUrl);
      // PKCOL is the primary key column of the storage table created below.
      attrList.add("PKCOL");
      attrList.add("Y");

      if (primarySpatialPath != null) {
        str.append(" , ? ");
        attrList.add(primarySpatialPath);
      }
      else {
        str.append(" , null ");
      }
      if (featureMemberName != null) {
        str.append(" , ? ");
        // The member element is stored as namespace and local name joined by
        // CacheConstants.NS_SEP; the collection name below is stored the same way.
        attrList.add(featureMemberNS + CacheConstants.NS_SEP + featureMemberName);
      }
      else {
        str.append(" , null");
      }
      if (srsNS != null ) {
        str.append(" , ? ");
        attrList.add(srsNS);
      }
      else {
        str.append(" , null");
      }
      if(srsNSAlias != null) {
        str.append(" , ? ");
        attrList.add(srsNSAlias);
      }
      else {
        str.append(" , null");
      }
      // Both branches add five columns: the reference id plus four nulls, or five nulls.
      if (ftXSDRefId != null) {
        str.append(" , ?, null, null, null, null ");
        attrList.add(ftXSDRefId);
      }
      else {
        str.append(" , null, null, null, null, null");
      }
      // numPaths, idxCols and idxColTypes here name the PL/SQL variables filled earlier, which are
      // already null when the Java lists were empty.
      if (numPaths != null) {
        str.append(" , numPaths  ");
      }
      else {
        str.append("  , null ");
      }
      if (idxPaths != null) {
        str.append("  ,idxCols, idxColTypes ");
      }
      else {
        str.append("  , null, null ");
      }
      // The XML index flag is stored as Y or null, not Y or N; the GML3 flag below follows the
      // same rule.
      if (genXMLIndex == true) {
        str.append("  ,? ");
        attrList.add("Y");
      }
      else {
        str.append("  , null ");
      }
      if(featureCollName != null){
         str.append(" , ?");
         attrList.add(featureCollectionNS + CacheConstants.NS_SEP + featureCollName);
      } else {
        str.append(" , null");
      }

      str.append(" , null, null");
      
      if(isGml3) {
      	str.append(" , ?");
      	attrList.add("Y");
      } else {
      	str.append(" , null");
      }
      
      // These three lists are always referenced; each holds null unless collection paths or
      // multiple SRS namespaces were supplied.
      str.append(" , collPathInfo, spGeomPInfo, spArrGeomPInfo");
      
      // version parts
      if(versionParts == null) {
        // Closes the VALUES list and the insert, with the default version as its last value.
        str.append(" , ?);");
        attrList.add(DEFAULT_WFS_VERSION);
      }else {
        // The parts are joined with dots, so [2, 0, 0] gives 2.0.0. A non-null list needs at least
        // one element, because get(0) is read unguarded.
        String ver = String.valueOf(versionParts.get(0));
        for(int i = 1; i < versionParts.size(); i++) {
          ver = ver.concat(".").concat(String.valueOf(versionParts.get(i)));
        }
        
        str.append(" , ?);");
        attrList.add(ver);
      }
     

      //Now create FeatureType Table  with the feature type id as the postfix and featuretype name as the prefix.
      str.append
        (" dmlStr := 'create table '||currUser ||'.WFS_FT_'||featureTypeId ||  '$(PKCOL varchar2(4000) primary key, DATACOL XMLTYPE, ';");
      
      // The storage table gets PKCOL as primary key, the feature XML in DATACOL and one
      // SDO_GEOMETRY column per spatial slot, numbered from 0. With count left at 5, the loop runs
      // for i 0 to 3 and adds SPATIALCOL0 to SPATIALCOL3. Only the first column is appended
      // without a leading comma.
      int coptySpatialCols = spatialCols;
      boolean isFirst = true;
      for (int i = 0; i < coptySpatialCols - 1; i++) {
        if (isFirst == false) {
          str.append("dmlStr := dmlStr || ', SPATIALCOL" + i +
                     " MDSYS.SDO_GEOMETRY'; ");
        }
        else {
          str.append(" dmlStr:= dmlStr || ' SPATIALCOL" + i +
                     " MDSYS.SDO_GEOMETRY '; ");
          isFirst = false;
        }
      }
     
      // DDL cannot be written directly in a PL/SQL block, so each statement is assembled in dmlStr
      // and run with execute immediate.
      str.append(" dmlStr := dmlStr || ')';");
      str.append("execute immediate dmlStr;");
      
      //Create a sequence
      str.append(" begin ");
      // The drop runs in its own nested block whose handler ignores every error, so a missing
      // sequence is not a failure; the per-type sequence is then created starting at 1 with
      // NOCACHE.
      str.append(" dmlStr := ' drop sequence '||currUser ||'.ft_'||featureTypeId ||'_sq$ ';");
      str.append( "execute immediate dmlStr;");
      str.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
      
      str.append(" dmlStr := ' create  sequence '||currUser ||'.ft_'||featureTypeId ||'_sq$ START WITH 1 NOCACHE';");
      str.append( "execute immediate dmlStr;");

      //Creating Metadata Entries in USER_SDO_GEOM_METADATA and creating Index.
      if (sdoMetaInfo != null) {
        // Entry i of sdoMetaInfo describes column SPATIALCOLi, so its order must match the order
        // of spatial slots. Each entry registers that column's dimensions through
        // change_all_sdo_geom_metadata, run as a nested block from dmlStr.
        for (int i = 0; i < sdoMetaInfo.size(); i++) {
          GeomMetaInfo gi = (GeomMetaInfo) sdoMetaInfo.get(i);
          // Both branches write the same call prefix; the SRID only decides how the call is closed
          // below, with its number when non-zero and null when it is 0.
          if (gi.getSRID() != 0) {
            str.append
              (" dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||currUser||''', ''WFS_FT_'||featureTypeId ||  '$'', ''SPATIALCOL" +
               i + "'', MDSYS.SDO_DIM_ARRAY(");
          }
          else {
            str.append
              (" dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||currUser||''', ''WFS_FT_'||featureTypeId ||  '$'', ''SPATIALCOL" +
               i + "'', MDSYS.SDO_DIM_ARRAY(");
          }
          int count1 = 0;
          // Dimension names are doubly escaped with nestedLiteral because they sit in a literal
          // inside the dmlStr literal. Bounds and tolerance are appended in their Java text form,
          // so two dimensions named X and Y produce SDO_DIM_ELEMENT(''X'',lb,ub,tol) ,
          // SDO_DIM_ELEMENT(''Y'',lb,ub,tol).
          while (count1 < gi.getNumOfDimensions()) {
            str.append
              (" MDSYS.SDO_DIM_ELEMENT(''" + nestedLiteral(gi.getDimName(count1)) + "''," +
               gi.getLB(count1) + "," + gi.getUB(count1) + "," +
               gi.getTolerance(count1) + ") ");
            // A comma goes between elements only, never after the last one.
            if (count1 < gi.getNumOfDimensions() - 1) {
              str.append(" , ");
            }
            count1++;
          }
          if (gi.getSRID() != 0) {
            // Closes the dimension array, passes the SRID and ends both the nested begin and the
            // dmlStr literal.
            str.append("  )," + gi.getSRID() + "); end;'; ");
          }
          else {
            str.append(" ),null); end;'; ");
          }
          str.append("execute immediate dmlStr;");

          // Any old index with the same name is dropped first, with errors ignored. The spatial
          // index is then created with sdo_indx_dims set to this entry's index dimension.
          if (genSpatialIdx) {
            str.append(" begin ");
            str.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_spatialCol" + i + " ';");
            str.append( "execute immediate dmlStr;");
            str.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
            str.append(" dmlStr := '  create index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_spatialCol" + i + " on '" +
                       "||currUser ||'.wfs_ft_'||featureTypeId||'$(spatialCol"
                       + i + ") indextype is mdsys.spatial_index " +
                       "parameters (''sdo_indx_dims=" +
                       gi.getSpatialIndexDimension() + "'')'; ");
            str.append( "execute immediate dmlStr;");
          }
        }
      }

      //Create XMLIndex if necessary
      if (idxPaths != null && genXMLIndex) {
        // XML index creation needs both idxPaths and the flag. Only the path strings are handed to
        // the WFSAdmin helpers, together with the type triples.
        ArrayList idxPathContents = new ArrayList();
        for (int i = 0; i < idxPaths.size(); i++) {
          PathInfo p = (PathInfo) idxPaths.get(i);
          idxPathContents.add(p.getPathContent());
        }

        //Drop Index if it exists
        str.append(" begin ");
        // Drops any previous $_idx index, ignoring errors so a first publish also passes.
        str.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx ';");
        str.append( "execute immediate dmlStr;");
        str.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

        //Generate the Index statement
        String xmlTblIdx = WFSAdmin.generateXMLTableIndex(ftNSUrl,
            featureTypeName,
            idxPathContents,
            idxPathTypes);
        // The helper's result is assigned to dmlStr without added quotes, so it must already be a
        // valid PL/SQL string expression; the same holds for the create statement below.
        str.append(" dmlStr := " + xmlTblIdx + ";");
        str.append( "execute immediate dmlStr;");

        //Generate the create Index statement
        String createXmlIdx = WFSAdmin.generateCreateXMLTableIndex(ftNSUrl,
            featureTypeName,
            idxPathContents,
            idxPathTypes);
        str.append(" dmlStr := " + createXmlIdx + ";");
        str.append( "execute immediate dmlStr;");

        //Drop parameter
        str.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''" +
                   nestedLiteral(featureTypeName) + "''); end; '; ");
        // After both index statements have run, the XML index parameter named after the feature
        // type is dropped via dbms_xmlindex.dropparameter; the name is doubly escaped like the
        // dimension names.
        str.append( "execute immediate dmlStr;");

        // Index type codes come from processIdxPathTypes: 1 builds a plain index and 0 a unique
        // index on column indexCol i of the $_RV table, and any other value builds none. Entry i
        // pairs with column indexColi.
        for (int i = 0; i < idxPathTypes.size(); i++) {
          String[] pi = (String[]) idxPathTypes.get(i);
          if (pi[2] != null) {
            if (pi[2].equals("1")) {
              str.append(" begin ");
              str.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx_n" + i + " ';");
              str.append( "execute immediate dmlStr;");
              str.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

              str.append(" dmlStr := '  create index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx_n" + i + " on '" +
                         "||currUser ||'.wfs_ft_'||featureTypeId||'$_RV(indexCol"
                         + i + ") '; ");
              str.append( "execute immediate dmlStr;");
            }
            else {
              // As with the spatial indexes, an existing index of the same name is dropped first,
              // with errors ignored.
              if (pi[2].equals("0")) {
                str.append(" begin ");
                str.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx_n" + i + " ';");
                str.append( "execute immediate dmlStr;");
                str.append(" EXCEPTION WHEN OTHERS THEN null; END; ");

                str.append(" dmlStr := '  create unique index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx_n" +
                           i + " on '" +
                           "||currUser ||'.wfs_ft_'||featureTypeId||'$_RV(indexCol"
                           + i + ") '; ");
                str.append( "execute immediate dmlStr;");
              }
            }
          }
        }
      }
      
      // Closes the outer block; everything from declare to here runs as one statement in one round
      // trip.
      str.append("end;");
      OraclePreparedStatement stmt1 = null;
      try {
        sqlStr = str.toString();
        stmt1 = (OraclePreparedStatement) conn.prepareStatement(sqlStr);
        // Binds attrList by position, which is the only link between placeholders and values.
        // Adding a ? without its value, or the reverse, shifts every later bind.
        WFSAdmin.bindInputParams(stmt1, attrList);
        logger.log(Level.FINEST, " dbStr : {0}", sqlStr);
        stmt1.executeUpdate();
      }
      finally {
        Util.close(stmt1);
      }

      // A new block is needed because featureTypeId lived only in the first one. The id is looked
      // up again by type name and namespace URL, and the storage table is granted to mdsys with
      // grant option.
      str = new StringBuilder();
      str.append
        (" declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); begin " +
         "select user into currUser from dual; " +
         "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?;");
      str.append
        (" dmlStr := ' grant all on '||currUser||'.WFS_FT_'||ftId||'$ to mdsys with grant option';");
      str.append( "execute immediate dmlStr;");
      str.append("end;");

      stmt = null;
      try {
        sqlStr = str.toString();
        logger.log(Level.FINEST, " dbStr : {0}", sqlStr);
        stmt = conn.prepareStatement(sqlStr);
        // Name first and URL second, matching the order in the WHERE clause.
        stmt.setString(1, featureTypeName);
        stmt.setString(2, ftNSUrl);
        stmt.execute();
      }
      finally {
        Util.close(stmt);
      }

      // With locking enabled, the new table is registered through
      // sdo_wfs_lock.registerFeatureTable under the same looked-up id.
      if (lockEnabled == true) {
        //Register the feature tables for lock
        str = new StringBuilder();
        str.append(" declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); begin " +
                   "select user into currUser from dual; " +
                   "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?;");

        str.append
          (" dmlStr := ' begin mdsys.sdo_wfs_lock.registerFeatureTable('''||currUser||''', ''WFS_FT_'||ftId||'$''); end; ';");
        str.append( "execute immediate dmlStr;");
        str.append("end;");
        sqlStr = str.toString();
        logger.log(Level.FINEST, " dbStr : {0}", sqlStr);
        stmt = null;
        try {
          stmt = conn.prepareStatement(sqlStr);
          stmt.setString(1, featureTypeName);
          stmt.setString(2, ftNSUrl);
          stmt.execute();
        }
        finally {
          Util.close(stmt);
        }

      }

      str = new StringBuilder();
      // Each collection item k gets table wfs_ft_<id>_cl<k+1>$, whose PKCOL references the main
      // table with ON DELETE CASCADE, so deleting a feature row also deletes its collection rows.
      // The table is created first, then its collection_item column is registered and indexed in a
      // second block.
      if(collectionPaths != null) {
        //Creating Feature Collection Dimension Table

        ArrayList pInfoList = collectionPaths.getPathInfos();
        
        for (int k = 0; k < pInfoList.size(); k++) {
          str = new StringBuilder("");
          
          // Table suffixes are 1-based, so the first item builds _cl1$ and the second _cl2$.
          int num = k+1;

          // Only name and URL are bound; the item number is concatenated into the DDL text.
          sqlStr =
                  "declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); " +
                  "begin " +
                    "select user into currUser from dual; " +
                    "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?; " +
                    "dmlStr := " +
                          "' create table '||currUser ||'.wfs_ft_'|| ftId||'_cl" + num + "$( " +
                            "PKCOL varchar2(4000) references '||currUser ||'.wfs_ft_'|| ftId ||'$(PKCOL) on delete cascade , " +
                            "collection_path varchar2(4000), collection_item SDO_GEOMETRY)' ; " +
                    "execute immediate dmlStr; " +
                  "end;";

          stmt = null;
          try {
            stmt = conn.prepareStatement(sqlStr);
            stmt.setString(1, featureTypeName);
            stmt.setString(2, ftNSUrl);         
            stmt.execute();
          }
          finally {
            Util.close(stmt);
          }

          // Geometry info sits at the same index as its path. The same SRID rule as for the main
          // columns applies: a non-zero SRID is written, and 0 becomes null.
          GeomMetaInfo gi = collectionPaths.getGeomMetaInfo(k);
          
          if (gi.getSRID() != 0) {
              str.append("declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); begin " +
                          " select user into currUser from dual; " +
                          "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?;" +
                          " "
                          + " dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||currUser||''', ''WFS_FT_'||ftId||  '_cl" + num + "$'', ''collection_item'', MDSYS.SDO_DIM_ARRAY(");
          }
          else {
              str.append("declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); begin " +
                        " select user into currUser from dual; " +
                        "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?;"
                        + " dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||currUser||''', ''WFS_FT_'||ftId||  '_cl" + num + "$'', ''collection_item'', MDSYS.SDO_DIM_ARRAY(");
          }
          int count1 = 0;
          while (count1 < gi.getNumOfDimensions()) {
            str.append
              (" MDSYS.SDO_DIM_ELEMENT(''" + nestedLiteral(gi.getDimName(count1)) + "''," +
               gi.getLB(count1) + "," + gi.getUB(count1) + "," +
               gi.getTolerance(count1) + ") ");
            if (count1 < gi.getNumOfDimensions() - 1) {
              str.append(" , ");
            }
            count1++;
          }
          if (gi.getSRID() != 0) {
            str.append("  )," + gi.getSRID() + "); end;'; ");
          }
          else {
            str.append(" ),null); end;'; ");
          }
          str.append("execute immediate dmlStr;");

          // Same drop-then-create pattern as for the main spatial columns, with one index per
          // collection table on collection_item.
          if (genSpatialIdx) {
            str.append(" begin ");
            str.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||ftId||'_cl" + num + "$_spatialCol ';");
            str.append( "execute immediate dmlStr;");
            str.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
            str.append(" dmlStr := '  create index '||currUser ||'.wfs_ft_'||ftId||'_cl" + num + "$_spatialCol on '" +
                       "||currUser ||'.wfs_ft_'||ftId||'_cl" + num + "$(collection_item) indextype " +
                       "is mdsys.spatial_index  parameters (''sdo_indx_dims=" +
                       gi.getSpatialIndexDimension() + "'')'; ");
            str.append( "execute immediate dmlStr;");
          }
          // Ends the metadata block; like the create block, it binds only type name and namespace
          // URL.
          str.append("end;");

          stmt = null;
          try {
            sqlStr = str.toString();
            stmt = conn.prepareStatement(sqlStr);
            stmt.setString(1, featureTypeName);
            stmt.setString(2, ftNSUrl);
            logger.log(Level.FINEST, "coll command: {0}",
                       sqlStr);

            stmt.execute();
          }
          finally {
            Util.close(stmt);
          }  
          // Each collection table is committed before the next is built, so a later failure still
          // finds the earlier ones committed when the handler below runs.
          conn.commit();
        }
      }



      //try to get featureTypeId
      stmt = null;
      // A PL/SQL SELECT INTO with no matching row raises an error, so this lookup fails when the
      // type row is missing, and the error reaches the handler below.
      try {
        sqlStr =
                "declare ftId number; dmlStr varchar2(4000); begin select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?; end;";
        stmt = conn.prepareStatement(sqlStr);
        stmt.setString(1, featureTypeName);
        stmt.setString(2, ftNSUrl);
        stmt.execute();
      }
      finally {
        Util.close(stmt);
      }
      
      // Commits pending work on the connection before the remaining steps run.
      conn.commit();
      
      stmt = null;
      try {
        sqlStr =
                " declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); begin " +
                 "select user into currUser from dual; " +
                 "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?; " + 
                 "end;";
        stmt = conn.prepareStatement(sqlStr);
        stmt.setString(1, featureTypeName);
        stmt.setString(2, ftNSUrl);
        stmt.execute();
      }
      finally {
        Util.close(stmt);
      }
     
      // One lookup per collection item, each the same name-and-URL SELECT INTO as above.
      if(collectionPaths != null) {
         ArrayList pInfoList = collectionPaths.getPathInfos();
         for (int k = 0; k < pInfoList.size(); k++) {
           stmt = null;
          try {
            int num = k+1;
            sqlStr =
                    " declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); begin " +
                     "select user into currUser from dual; " +
                     "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?; " + 
                     "end; ";
            stmt = conn.prepareStatement(sqlStr);
            stmt.setString(1, featureTypeName);
            stmt.setString(2, ftNSUrl);
            stmt.execute();
          }
          finally {
            Util.close(stmt);
          }
        }  
      }
      if(genXMLIndex == true) {
        stmt = null;
        try {
          sqlStr =
                  " declare ftId number; dmlStr varchar2(4000); currUser varchar2(128); begin " +
                   "select user into currUser from dual; " +
                   "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?; " + 
                   "end;";
          stmt = conn.prepareStatement(sqlStr);
          stmt.setString(1, featureTypeName);
          stmt.setString(2, ftNSUrl);
          stmt.execute();
        }
        finally {
          Util.close(stmt);
        }
      }

      stmt = null;
      try {

        // The argument order here is namespace URL then type name, the reverse of the lookups
        // above.
        sqlStr =
                "begin mdsys.sdo_wfs_process.genRecordTypeProcessingLogic(? , ?) ; end;";
        stmt = conn.prepareStatement(sqlStr);
        stmt.setString(1, ftNSUrl);
        stmt.setString(2, featureTypeName);
        stmt.executeUpdate();
      }
      finally {
        Util.close(stmt);
      }

    }
    catch (SQLException e) {
      // Only SQLException is handled here. The partly built type is removed by namespace and name,
      // that removal is committed, and the original exception is rethrown; other exceptions skip
      // this cleanup.
      logger.log(Level.SEVERE, "Exception: " + e.getMessage(), e);
      WFSAdmin.dropFeatureType(conn, ftNSUrl, featureTypeName);
      conn.commit();
      throw e;
    }
    return;
  }

  
  /**
   * @deprecated This method will be removed, check the replacement signature for details.
   */
  @Deprecated
  public static void publishFeatureType(OracleConnection conn,
     XMLType featureTypeMD) 
          throws java.sql.SQLException, oracle.spatial.wfs.WFSException{
    // Form of the metadata-document entry without a version; the row then gets
    // DEFAULT_WFS_VERSION.
    publishFeatureType(conn, featureTypeMD, null);
  }


 /**
  * Publish Feature Type into Oracle Spatial and register FeatureType to publish.
  * 
  * @param conn connection
  * @param featureTypeMD
  */
  @Deprecated
  public static void publishFeatureType(OracleConnection conn,
     XMLType featureTypeMD, ArrayList<Integer> versionParts) 
          throws java.sql.SQLException, oracle.spatial.wfs.WFSException {
    
    {
       
      // Defaults for elements the metadata omits. genSpatialIdx and lockEnabled are overwritten
      // below in every case, while genXMLIndex, isGml3 and hasMultipleSRSNS stay false unless
      // their element exists.
      XMLType featureDoc = null;
      XMLType xmlSchemaDoc = null;
      
      ArrayList docIdPaths = null;
      String primarySpatialPath = null;
      String featureMemberNS = null;
      String featureMemberName = null;
      String ftNSUrl = null;
      String featureTypeName = null;
      ArrayList spatialPaths = null;
      ArrayList mandatoryPaths = null;
      ArrayList tsPaths = null;
      ArrayList sdoMetaInfo = null; 
      String srsNS = null;
      String srsNSAlias = null;
      String ftXSDRefId = null;
      boolean genSpatialIdx = true; 
      boolean lockEnabled = true;
      ArrayList numPaths = null; 
      ArrayList idxPaths = null; 
      ArrayList idxPathTypes = null;
      boolean genXMLIndex = false;
      String featureCollectionNS = null;
      String featureCollName = null;
      boolean isGml3 = false;
      CollectionPathInfo collectionPaths = null;
      boolean hasMultipleSRSNS = false;

      // Parsed DOM of the metadata; every XPath below runs from its root element.
      XMLDocument featureTypeMDDocElem = (XMLDocument) featureTypeMD.getDocument();

      try {
        // Detached element whose only purpose is to declare the sdows prefix, passed as namespace
        // resolver to every selectNodes call below.
        XMLDocument nsResolverDoc = new XMLDocument();
        XMLElement  nsResolverRoot =
                                   (XMLElement)nsResolverDoc.createElement("wfsNSResolve");
        nsResolverRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",  "xmlns:sdows", "http://sdo.oracle.com/sdows");
        //First extract the root namespace attributes
        List rootNSAttrs = 
          extractNSRoot((XMLElement)featureTypeMDDocElem.getDocumentElement() );
        // Keys pair an element with a declared prefix name and map to the namespace URI. The whole
        // tree is walked, so prefixes declared on inner elements can be resolved too.
        Hashtable ht =  new Hashtable();
        
        extractNSHt(featureTypeMDDocElem.getDocumentElement(), ht);
        
        //start processing
        NodeList docIdPathsNodeList =
          ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:docIdPaths/sdows:path/text()",
                                             nsResolverRoot);
        
        //Get the docIdPaths
        if (docIdPathsNodeList != null) {
          // Each docIdPaths/path text is expanded to namespace-URI form, with prefixes resolved
          // for its parent element; the list stays null when there are none.
          for (int j = 0;  j < docIdPathsNodeList.getLength(); j++) {
            Node curNode = docIdPathsNodeList.item(j);
            String ns = expandNSPathAsStr(curNode.getNodeValue(), ht, curNode.getParentNode());
            logger.log(Level.FINEST, "docIdPath :{0}", ns);
            if ( docIdPaths == null ) { 
              docIdPaths = new ArrayList();
            }
            docIdPaths.add(ns);

          }
        }
        
        //Get primarySpatialPath
        
        primarySpatialPath = 
 	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:primarySpatialPath/text()", nsResolverRoot);
          
 	     logger.log(Level.FINEST, "primarySpatialPath:{0}" , primarySpatialPath);
        
       //Get featureName
      
       featureMemberNS = 
 	      getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:featureMemberNS/text()", nsResolverRoot);
 	     logger.log(Level.FINEST, "featureMemberNS:{0}" , featureMemberNS);
      
        featureMemberName = 
 	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:featureMemberName/text()", nsResolverRoot);          
 	     logger.log(Level.FINEST, "featureMemberName:{0}" , featureMemberName);
        
        // Single-valued fields take the last matching text node, or null when the element is
        // absent.
        ftNSUrl = 
 	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:ftNSUrl/text()", nsResolverRoot);
 	    
        // A missing namespace URL becomes WFSConstants.NULL, so the later lookups by name and URL
        // always have a value to bind.
        if (ftNSUrl == null ) {
        	ftNSUrl = WFSConstants.NULL;
        }
        
 	     logger.log(Level.FINEST, "ftNSUrl:{0}" , ftNSUrl);
        
        featureTypeName =
 	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:ftName/text()", nsResolverRoot);
 	     logger.log(Level.FINEST, "ftName:{0}" , featureTypeName);
        
        //Get spatialPaths
        
        NodeList spatialPathElemsNodeList =
            ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:spatialPaths/sdows:pathInfo",
                                             nsResolverRoot);
        logger.log(Level.FINEST, "spatialPaths:-");
        if (spatialPathElemsNodeList != null) {
          // Each pathInfo starts as one occurrence of path type 0. A CHOICE type adds type 1,
          // numOfOccurence replaces the count, and a non-numeric count throws and ends up in the
          // catch below.
          for (int j = 0; j < spatialPathElemsNodeList.getLength(); j++) {
            PathInfo sp = new PathInfo();
            sp.setNumOfOccurrences(1);
            sp.addPathInfoType(0);
            
            Node gChildNode  = spatialPathElemsNodeList.item(j);
            NodeList childList = gChildNode.getChildNodes();
            for (int k = 0; k < childList.getLength(); k++) {
              Node curNode1 = childList.item(k);
              if(WFSProcessor.canIgnoreNode(curNode1))
                   continue;

            // Children are compared by local name, so any prefix bound to the right names is
            // accepted.
            if ( curNode1.getLocalName().equals("paths")) {
             populatePathsNode(curNode1, sp, rootNSAttrs, ht);
            }
            else if(curNode1.getLocalName().equals("pathInfoType") ) {
              String pathType = WFSAdmin.getNodeValue(curNode1);
              // CHOICE is matched case-insensitively through toUpperCase.
              if(pathType != null && pathType.toUpperCase().equals("CHOICE"))
                 sp.addPathInfoType(1);
              logger.finest("pathInfoType:"+pathType);
            }
            else if (curNode1.getLocalName().equals("numOfOccurence") ) {
                int numOccurence = 1;
                // An element with no value keeps the default count of 1.
                if(WFSAdmin.getNodeValue(curNode1) != null)
                  numOccurence = new Integer(WFSAdmin.getNodeValue(curNode1)).intValue();
                sp.setNumOfOccurrences(numOccurence);
                logger.log(Level.FINEST, "numOfOccurence:{0}" , new Integer(numOccurence));
            }
            else if (curNode1.getLocalName().equals("pathSeparatorArr")  ) {
               NodeList pathSepArrayNodeList = curNode1.getChildNodes();
              ArrayList<String[]> pathSepInfo = null;
              
              String[] pathSepInfoStrArr = null;
               
              // pathSepInfoStrArr is cleared right after being added, so each pathSeparator child
              // is added once, even though the add check runs for every child, ignorable ones
              // included.
              for (int l = 0; l < pathSepArrayNodeList.getLength();l++) {
                
                if(!WFSProcessor.canIgnoreNode(pathSepArrayNodeList.item(l))) {
                  Node curPSNode = pathSepArrayNodeList.item(l);
                
                  if(curPSNode.getLocalName().equals("pathSeparator")) {
                    // The returned triple is start index, next index and expanded separator path,
                    // the order the main method writes after the path content.
                    pathSepInfoStrArr = processPathSeparator(curPSNode, ht);
                    logger.log(Level.FINEST, "pathSepInfo: Str[0] : {0}" , pathSepInfoStrArr[0] );
                    logger.log(Level.FINEST, "pathSepInfo: Str[1] : {0}" , pathSepInfoStrArr[1] );
                    logger.log(Level.FINEST, "pathSepInfo: Str[2] : {0}" , pathSepInfoStrArr[2] );
                  }
                }
                if(pathSepInfoStrArr != null) {
                 if(pathSepInfo == null)
                    pathSepInfo = new ArrayList<String[]>();
                 pathSepInfo.add(pathSepInfoStrArr);
                 pathSepInfoStrArr = null;
                }
              }
             
              // Without any pathSeparator child, the PathInfo keeps no separator list, and the
              // main method then writes no separator entries for it.
              if(pathSepInfo!= null)
                 sp.setPathSepInfo(pathSepInfo);
            }  
          }
          if(spatialPaths == null)
            spatialPaths = new ArrayList();
          // Document order is kept, which fixes the order of the SPATIALCOL columns and so must
          // match sdoMetaInfo.
          spatialPaths.add(sp);
        }
      }

        //Mandatory paths
        mandatoryPaths = null;
        // Mandatory, numeric and index paths read only their paths child; any other child is
        // ignored.
        NodeList mandatoryPathElemsNodeList =
          ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:mandatoryPaths/sdows:pathInfo",
                                             nsResolverRoot);

        logger.finest("mandatoryPaths:-");
        if (mandatoryPathElemsNodeList != null) {
          for (int j = 0; j < mandatoryPathElemsNodeList.getLength(); j++) {
            PathInfo mp = new PathInfo();
            mp.setNumOfOccurrences(1);
            mp.addPathInfoType(0);
             
            Node gChildNode  = mandatoryPathElemsNodeList.item(j);
            NodeList childList = gChildNode.getChildNodes();
            for (int k = 0; k < childList.getLength(); k++) {
              Node curNode1 = childList.item(k);
              if(WFSProcessor.canIgnoreNode(curNode1))
                             continue;
                            
                if ( curNode1.getLocalName().equals("paths")) {
                 populatePathsNode(curNode1, mp, rootNSAttrs, ht);
                }
            }
            if(mandatoryPaths == null)
              mandatoryPaths = new ArrayList();
            mandatoryPaths.add(mp);
          }
        }

        //TSPaths
        tsPaths = null;
        NodeList tsPathElemsNodeList =
          ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:tsPaths/sdows:pathInfo",
                                             nsResolverRoot);
        
        logger.finest("tsPaths:-");
        if (tsPathElemsNodeList != null) {
          for (int j = 0; j < tsPathElemsNodeList.getLength(); j++) {
            PathInfo ts = new PathInfo();
            ts.setNumOfOccurrences(1);
            ts.addPathInfoType(0);
             
            Node gChildNode  = tsPathElemsNodeList.item(j);
            NodeList childList = gChildNode.getChildNodes();
            for (int k = 0; k < childList.getLength(); k++) {
              Node curNode1 = childList.item(k);
              if(WFSProcessor.canIgnoreNode(curNode1))
                             continue;
                             
                if(curNode1.getLocalName().equals("paths")) {
                 populatePathsNode(curNode1, ts, rootNSAttrs, ht);
                }
                else if(curNode1.getLocalName().equals("pathType") ) {
                   String pt = WFSAdmin.getNodeValue(curNode1);
                  logger.log(Level.FINEST, "pathType : {0}" , pt);
                  // A pathType with no value adds no type to the temporal path.
                  if(pt != null)
                    ts.addPathType(pt);

                }
            }
           if(tsPaths == null)
              tsPaths = new ArrayList();
            tsPaths.add(ts);
          }
        }
        
        //Sdo meta info
        NodeList sdoMetaInfoNodeList =
          ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:sdoMetaInfo/sdows:metaInfo",
                                             nsResolverRoot);
                                             
        logger.finest("sdoMetaInfo:-");
        if (sdoMetaInfoNodeList != null) {
          for (int j = 0; j < sdoMetaInfoNodeList.getLength(); j++) {
            // One GeomMetaInfo per metaInfo element, kept in document order because entry i later
            // describes SPATIALCOLi.
            GeomMetaInfo gi = WFSAdmin.processGeomMetaInfo(sdoMetaInfoNodeList.item(j));
            WFSAdmin.printGeomInfo(gi);
            if(sdoMetaInfo == null)
              sdoMetaInfo = new ArrayList();
            sdoMetaInfo.add(gi);
          }
        }                           
              
        //Get srsNS
        srsNS = 
 	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:srsNS/text()", nsResolverRoot);
 	     logger.log(Level.FINEST, "srsNS : {0}" , srsNS);
        
	    //Get srsNSAlias
	    srsNSAlias = 
 	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:srsNSAlias/text()", nsResolverRoot);
 	     logger.log(Level.FINEST, "srsNSAlias : {0}" , srsNSAlias);
        //Get ftXSDRefId 
        ftXSDRefId = 
 	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:ftXSDRefId/text()", nsResolverRoot);
 	     logger.log(Level.FINEST, "ftXSDRefId: {0}" , ftXSDRefId);
        
       
       //Get genSpatialIndex
       genSpatialIdx = getBooleanNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:genSpatialIndex/text()", nsResolverRoot);
       // A missing element counts as true here, so spatial indexes and locking are on unless the
       // metadata says otherwise.
       if(genSpatialIdx)
         logger.finest("genSpatialIndex: true");
       else
         logger.finest("genSpatialIndex: false");
         
       //Get lockEnable 
       lockEnabled  = getBooleanNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:lockEnable/text()", nsResolverRoot);
       if(lockEnabled)
         logger.finest("lockEnable: true");
       else
         logger.finest("lockEnable : false");
        
       //Num Paths
       numPaths = null; 
       NodeList numPathNodeList =
          ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:numPaths/sdows:pathInfo",
                                             nsResolverRoot);
       logger.finest("numPaths:-");
       if (numPathNodeList != null) {
          for (int j = 0; j < numPathNodeList.getLength(); j++) {
            PathInfo np = new PathInfo();
            np.setNumOfOccurrences(1);
            np.addPathInfoType(0);

            Node gChildNode  = numPathNodeList.item(j);
            NodeList childList = gChildNode.getChildNodes();
            for (int k = 0; k < childList.getLength(); k++) {
              Node curNode1 = childList.item(k);
              if(WFSProcessor.canIgnoreNode(curNode1))
                             continue;
                             
                if(curNode1.getLocalName().equals("paths")) {
                 populatePathsNode(curNode1, np, rootNSAttrs, ht);
                }
                
            }
            if(numPaths == null)
              numPaths = new ArrayList();
            
            numPaths.add(np);
          }
        }
       
        //idxPaths
        idxPaths = null;
        NodeList idxPathNodeList =
          ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:idxPaths/sdows:pathInfo",
                                             nsResolverRoot);
        logger.finest("idxPaths:-");
        if (idxPathNodeList != null) {
          for (int j = 0; j < idxPathNodeList.getLength(); j++) {
            PathInfo idx = new PathInfo();
            idx.setNumOfOccurrences(1);
            idx.addPathInfoType(0);
             
            Node gChildNode  = idxPathNodeList.item(j);
            NodeList childList = gChildNode.getChildNodes();
            for (int k = 0; k < childList.getLength(); k++) {
              Node curNode1 = childList.item(k);
              if(WFSProcessor.canIgnoreNode(curNode1))
                continue;
                            
              if(curNode1.getLocalName().equals("paths")) {
                 populatePathsNode(curNode1, idx, rootNSAttrs, ht);
              } 
            }
            if(idxPaths == null)
              idxPaths = new ArrayList();
            idxPaths.add(idx);
          }
        }
        
        //idxPathTypes
        idxPathTypes = null; 
        NodeList idxPathTypesNodeList =
          ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:idxPathTypes/sdows:idxPathType",
                                             nsResolverRoot);
        logger.finest("idxPathTypes:-");
        if (idxPathTypesNodeList != null) {
          for (int j = 0; j < idxPathTypesNodeList.getLength(); j++) {
            Node idxPT  = idxPathTypesNodeList.item(j);
            // Each idxPathType becomes [type name, format, index type code], and its position must
            // match the idxPaths entry it describes.
            String[] strArr = processIdxPathTypes(idxPT);
            logger.log(Level.FINEST, "dataType: {0}" , strArr[0]);
            logger.log(Level.FINEST, "dataTypeFormat: {0}" , strArr[1]);
            logger.log(Level.FINEST, "indexType : {0}" , strArr[2]);
            
            if(idxPathTypes == null)
              idxPathTypes = new ArrayList();
            idxPathTypes.add(strArr);
          }
        }
        
        // Presence is checked first because getBooleanNodeValue treats a missing element as true,
        // which would turn the XML index on by default; isGML3 and hasMultipleSRSNS use the same
        // guard.
        NodeList genxmlIdxNodeList =
       	    ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes
       	       ("/sdows:featureTypeMd/sdows:genXMLIndex/text()",
       	        nsResolverRoot);
       	        
       	 if (genxmlIdxNodeList != null && genxmlIdxNodeList.getLength() > 0)  
          genXMLIndex = getBooleanNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:genXMLIndex/text()", nsResolverRoot);
          
        if(genXMLIndex)
          logger.finest("genXMLIndex :  true");
        else
          logger.finest("genXMLIndex :  false");
          
       //Feature Collection Namespace URL
       featureCollectionNS =  
       	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:featureCollectionNS/text()", nsResolverRoot);
 	     logger.log(Level.FINEST, "featureCollectionNS :  {0}" , featureCollectionNS);
 	     
 	   //Feature Collection Name    
 	   featureCollName =  
       	       getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:featureCollectionName/text()", nsResolverRoot);
 	     logger.log(Level.FINEST, "featureCollectionName :  {0}" , featureCollName);
 	   
 	   //isGML3
 	   NodeList gml3NodeList =
       	    ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes
       	       ("/sdows:featureTypeMd/sdows:isGML3/text()",
       	        nsResolverRoot);
       	        
       	 if (gml3NodeList != null && gml3NodeList.getLength() > 0) 
          isGml3 = getBooleanNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:isGML3/text()", nsResolverRoot);
          
       	if(isGml3) 
       	  logger.finest("isGML3 :  true");
       	   else
       	     logger.finest("isGML3 :  false");
       	    
       	    
       	 //Collection Path Info
         NodeList collectionPathInfoNodeList =
           ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:collectionPathInfo/sdows:collectionPathInfoItem",
       	                                      nsResolverRoot);
         logger.finest("collectionPaths:-");
         // A CollectionPathInfo is created whenever the query returns a list, even an empty one,
         // and the main method treats an empty one like null.
         if (collectionPathInfoNodeList != null) {
           collectionPaths = new CollectionPathInfo();
           
           for (int j = 0; j < collectionPathInfoNodeList.getLength(); j++) {
             PathInfo colPath = new PathInfo();
             // Collection paths carry path type 2 and no occurrence count.
             colPath.addPathInfoType(2);
             
             Node gChildNode  = collectionPathInfoNodeList.item(j);
             NodeList childList = gChildNode.getChildNodes();
             for (int k = 0; k < childList.getLength(); k++) {
               Node curNode1 = childList.item(k);
               
               if(WFSProcessor.canIgnoreNode(curNode1))
                   continue;
               
               // A path is stored only when its sdoMetaInfoItem sibling is reached, paired with
               // the geometry info built from that sibling; an item without one is never added.
               if ( curNode1.getLocalName().equals("pathInfoItem") ) {
                 populateCollectionPathInfoNode(curNode1, colPath, rootNSAttrs, ht);
               } else if ( curNode1.getLocalName().equals("sdoMetaInfoItem")) {
                 collectionPaths.addPathInfo(colPath, WFSAdmin.processGeomMetaInfo(curNode1));     
               }
             }
           }
          }     
         
         NodeList hasMultipleSRSNSNodeList =
            ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes
               ("/sdows:featureTypeMd/sdows:hasMultipleSRSNS/text()",
                nsResolverRoot);
                
         if (hasMultipleSRSNSNodeList != null && hasMultipleSRSNSNodeList.getLength() > 0) 
             hasMultipleSRSNS = getBooleanNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:hasMultipleSRSNS/text()", nsResolverRoot);
             
         if(hasMultipleSRSNS)
           logger.finest("hasMultipleSRSNS :  true");
         else
           logger.finest("hasMultipleSRSNS :  false");
            
        String schemaUrl = null;
        NodeList schemaUrlNodeList =
          ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:schemaUrl/text()",
                                             nsResolverRoot);
         // The schema URL is read only when present; its document is converted to XMLType on this
         // connection.
         if (schemaUrlNodeList != null && schemaUrlNodeList.getLength() > 0)  
            schemaUrl = getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:schemaUrl/text()", nsResolverRoot);
          
        
        InputStream schemaInStream = WFSAdmin.createURL(schemaUrl).openStream();
        xmlSchemaDoc =
                XMLType.createXML((oracle.jdbc.OracleConnection)conn, schemaInStream);
        // Each stream is closed once its document has been built into an XMLType.
        schemaInStream.close();
        
        String featureDescURL = null;
        
        NodeList featureDescURLNode =
                ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes("/sdows:featureTypeMd/sdows:featureDescUrl/text()", nsResolverRoot);
        if (featureDescURLNode != null && featureDescURLNode.getLength() > 0) {
          featureDescURL = getTextNodeValue(featureTypeMDDocElem, "/sdows:featureTypeMd/sdows:featureDescUrl/text()", nsResolverRoot);   
        }


        // The feature description is fetched and converted the same way as the schema.
        InputStream featureTypeInStream = WFSAdmin.createURL(featureDescURL).openStream();
        featureDoc = XMLType.createXML((oracle.jdbc.OracleConnection)conn, featureTypeInStream);
        featureTypeInStream.close();
      }
      catch (Exception ex) {
        // Any parse, fetch or conversion failure is logged and passed to throwWFSException with
        // code WFS-1045 and the original exception as cause.
        logger.log(Level.SEVERE, "Exception: " + ex.getMessage(), ex);
         WFSProcessor.throwWFSException("", "WFS-1045", ex);
      }
      
      // Every value gathered above goes to the widest overload, which does all the database work.
      publishFeatureType(conn, featureDoc, xmlSchemaDoc, docIdPaths, primarySpatialPath, featureMemberNS, featureMemberName, ftNSUrl,
            featureTypeName, spatialPaths, mandatoryPaths, tsPaths, sdoMetaInfo, srsNS, srsNSAlias, ftXSDRefId, genSpatialIdx, lockEnabled, 
            numPaths, idxPaths, idxPathTypes, genXMLIndex, featureCollectionNS,  featureCollName, isGml3,collectionPaths, hasMultipleSRSNS, versionParts);
    }
    
  }
  
  /**
   * Escapes a value placed in a string literal that is itself nested
   * in a PL/SQL string literal executed with execute immediate.
   */
  private static String nestedLiteral(String value) {
    // Each quote becomes four because the text is parsed twice: the outer block turns '''' into ''
    // inside dmlStr, and execute immediate turns that into a single quote. For example, a'b is
    // written as a''''b. Null passes through unchanged.
    return (value == null) ? null : value.replace("'", "''''");
  }

  /**
   * Returns the node value of the last match, or null when nothing matches; callers pass
   * expressions ending in text(), so the value is the element's text.
   */
  private static String getTextNodeValue(XMLDocument featureTypeMDDocElem, String expr, XMLElement nsResolverRoot) throws XSLException {
    String nodeValue = null;
    NodeList list = ((XMLElement)featureTypeMDDocElem.getDocumentElement()).selectNodes
    (expr,
     nsResolverRoot);
    if (list != null ) {
      for (int j = 0; j < list.getLength(); j++) {
        Node curNode = list.item(j);
        nodeValue = curNode.getNodeValue();
     }
    }
    
    return nodeValue;
  }
  
  /**
   * A missing element yields true. Otherwise only TRUE, in any case, yields true, so values such
   * as yes or 1 read as false.
   */
  private static boolean getBooleanNodeValue(XMLDocument featureTypeMDDocElem, String expr, XMLElement nsResolverRoot) throws XSLException {
    String nodeValue = getTextNodeValue(featureTypeMDDocElem, expr, nsResolverRoot);
    if(nodeValue == null)
      return true;
    if (nodeValue.toUpperCase().equals("TRUE"))
      return true;
    
    return false;
  }
  
  
  private static String[] processIdxPathTypes(Node idxPT) {
	
	// The type name and index type start as null and the format as empty. An empty format makes
	// the main method write a literal null for that slot.
	String[] strArr = new String[]{null,"",null};
	
	NodeList idxPTChildNodeList = idxPT.getChildNodes();
	if(idxPTChildNodeList != null) {
	  for (int k = 0; k < idxPTChildNodeList.getLength();k++) {
	    if(WFSProcessor.canIgnoreNode(idxPTChildNodeList.item(k)))
         continue;
        
        Node childIdxPT = idxPTChildNodeList.item(k);
        if(childIdxPT.getLocalName().equals("pathTypeName")) {
          strArr[0] = WFSAdmin.getNodeValue(childIdxPT);
        }
        else if(childIdxPT.getLocalName().equals("pathTypeFormat")) {
          strArr[1] = WFSAdmin.getNodeValue(childIdxPT);
        }
        else if(childIdxPT.getLocalName().equals("indexType")) {
          String indexType = WFSAdmin.getNodeValue(childIdxPT);
          strArr[2] = indexType;
          // BTREE maps to 1 and UNIQUE to 0, with case-sensitive matching. Any other index type is
          // kept as written and later creates no index.
          if(indexType != null && indexType.equals("BTREE"))  
            strArr[2] = "1";
          else if (indexType != null && indexType.equals("UNIQUE"))
            strArr[2] = "0";
        }
	  }
	}
	
	
	return strArr;
  }
  
  private static List<String[]> extractNSRoot(XMLElement wfsRoot) {
    // Turns the root element's attributes into a list of namespace definitions via
    // GetCapabilitiesRequest.processRootAttrs and WFSProcessor.populateNameSpaceDefnList.
    List nsAttrList = GetCapabilitiesRequest.processRootAttrs(wfsRoot);
    List nsList = WFSProcessor.populateNameSpaceDefnList(nsAttrList);
    return nsList;
  }

  /**
   * Walks the element tree depth first and records each xmlns and xmlns: attribute under a key of
   * the element plus the qualified name from getPathQualifiedName. Java arrays use identity for
   * equals and hashCode, so a new Object[] with the same contents will not find an entry with get.
   * Any failure is logged and rethrown as WFS-1045 without the cause.
   */
  private static void extractNSHt(Node root, Hashtable ht) throws oracle.spatial.wfs.WFSException {
    try {
      NamedNodeMap nnm = root.getAttributes();                                           
      for ( int i = 0; i < nnm.getLength(); i++ ) {
      Node attrNode  = nnm.item(i);
      logger.log(Level.FINEST, "attrNode Name : {0}" , attrNode.getNodeName());
      logger.log(Level.FINEST, "attrNode Value : {0}" , attrNode.getNodeValue());
      // Both the prefixed and the default declarations are stored under the same kind of key; only
      // their qualified names differ.
      if (attrNode.getNodeName().trim().startsWith("xmlns:")) {
       
        ht.put(new Object[]
               {root, 
               WFSProcessor.getPathQualifiedName(root, attrNode)},
               attrNode.getNodeValue());
      }
      else if (attrNode.getNodeName().equals("xmlns")) {
      
         ht.put(new Object[]
               {root, 
                 WFSProcessor.getPathQualifiedName(root, attrNode)},
               attrNode.getNodeValue());
      }
      }
      
        // Only element children are visited, so text and comment nodes are skipped.
        for (Node childNode = root.getFirstChild(); childNode != null;
           childNode = childNode.getNextSibling()) {
        if (childNode instanceof Element) {
          extractNSHt((Element)childNode, ht);
        }
      }
    }
    
     catch (Exception ex) {
       logger.log(Level.SEVERE, "Exception: " + ex.getMessage(), ex);
       WFSProcessor.throwWFSException("", "WFS-1045", null);
    }
  } 

  
  /**
   * Builds one string from a slash-separated path: each step becomes namespace, NS_SEP and local
   * name, and the steps are joined by CacheConstants.SPATIALPATHELEMSEP. A null path returns null.
   */
  private static String expandNSPathAsStr(String path,  Hashtable nsHt, Node node) throws oracle.spatial.wfs.WFSException {
    if (path == null) 
      return null;
        String ns = null;
        String finalPath = "";
        String prefix = null;
        // StringTokenizer drops empty tokens, so a leading slash or a doubled slash adds no step.
        StringTokenizer  strTok = new StringTokenizer(path, 
                                                  "/");
        int isFirst = 1; 
        String pathElemStr = "";
        int isTextNode = 0;
        while (strTok.hasMoreTokens()) {
          int isAttribute = 0;  
          ns = null;
          pathElemStr = strTok.nextToken();
          
          // A step without a colon is kept whole under the WFSConstants.NULL namespace, so an
          // unprefixed attribute keeps its @ in the local part.
          if (pathElemStr == null && pathElemStr.equals("") || pathElemStr.indexOf(":") <= -1) {
            // 1. namespace as empty string
            // 2.  Handle text nodes on root.          
            if(pathElemStr.indexOf("@") == 0)
               isAttribute = 1;
            String pathElem; 
    
           pathElem = WFSConstants.NULL + CacheConstants.NS_SEP +
            pathElemStr;
           
            if (isFirst != 0) {
              finalPath = finalPath + pathElem;
              isFirst = 0;
            } else {
                finalPath = finalPath + CacheConstants.SPATIALPATHELEMSEP + pathElem;
            }
          }
         else {
              
            // With a prefix, the @ moves behind the namespace: @xlink:href becomes the xlink
            // namespace URI, NS_SEP, then @href.
            if(pathElemStr.indexOf("@") == 0)
               isAttribute = 1;
            
            String nsPrefix = pathElemStr.substring(0,
                                                pathElemStr.indexOf(":"));
            if(isAttribute != 0)
              nsPrefix = nsPrefix.substring(1);
                                                 
            String localName =
                pathElemStr.substring(pathElemStr.indexOf(":") + 1);
              
            if (ns == null) {
              // The prefix is looked up for the given node in the declarations table; an
              // undeclared prefix raises WFS-1044.
              ns = WFSProcessor.resolveNSValue(nsHt, node, "xmlns:" + nsPrefix);
              
              if(ns == null) {
                WFSProcessor.throwWFSException("", "WFS-1044", null);
              }
                
              String pathElem = null;
              if(isAttribute == 0)
                pathElem = ns + CacheConstants.NS_SEP + localName;
              else
                 pathElem = ns + CacheConstants.NS_SEP + "@" + localName;
              
              // The first step has no leading separator; every later step is prefixed with
              // SPATIALPATHELEMSEP.
              if (isFirst != 0) {
                finalPath = finalPath + pathElem;
                isFirst = 0;
              }
              else {
                finalPath = finalPath + CacheConstants.SPATIALPATHELEMSEP + pathElem;
              }
          } 
      }
        
      } //while
      
      return finalPath;
  }
  
  /**
   * Returns [startArrayIndex, nextArrayIndex, expanded separatorPath]; a missing child leaves its
   * slot null.
   */
  private static String[] processPathSeparator(Node pathSepNode, Hashtable nsht) throws oracle.spatial.wfs.WFSException{
    String[] pathSep = new String[3];
    NodeList pathSepchildList = pathSepNode.getChildNodes();
    
    if (pathSepchildList != null) {
      for (int l = 0; l < pathSepchildList.getLength(); l++) {
        if(WFSProcessor.canIgnoreNode(pathSepchildList.item(l)))
          continue;
         
        Node curNode = pathSepchildList.item(l);
              
        if(curNode.getLocalName().equals("startArrayIndex") ) {
           pathSep[0] =  WFSAdmin.getNodeValue(curNode);
        }
        else if (curNode.getLocalName().equals("nextArrayIndex")) {
         pathSep[1] = WFSAdmin.getNodeValue(curNode);
        }
        else if(curNode.getLocalName().equals("separatorPath")) {
          // Only the separator path is expanded to namespace form; the two indexes are kept as
          // plain text.
          String str = 	
          expandNSPathAsStr(WFSAdmin.getNodeValue(curNode), nsht, curNode);
          pathSep[2] = str;
        }
        
      }
    }
    
    return pathSep;
    
  }
  
  
  /**
   * Each non-ignorable child of a paths element is expanded into a Path and appended, so one
   * PathInfo can hold several paths. Children without a value are skipped.
   */
  private static void populatePathsNode(Node curNode, 
                                        PathInfo pInfo, 
                                        List<String[]> rootNSAttrs,
                                        Hashtable nsht) throws oracle.spatial.wfs.WFSException{
    
    NodeList childList = curNode.getChildNodes();
        for (int l = 0; l < childList.getLength();l++) {
          Node curNode1 = childList.item(l);
          if(WFSProcessor.canIgnoreNode(curNode1))
                continue;
            String pathStr = WFSAdmin.getNodeValue(curNode1);
            logger.log(Level.FINEST, "pathVal:{0}" , pathStr);
            if(pathStr != null) {
              Path p = expandNSPath(pathStr, rootNSAttrs, nsht, curNode1);
              logger.log(Level.FINEST, "pathContent:{0}" , p.getValue());
              pInfo.addPath(p);
            }
            }
                    
  }
  
  /**
   * Unlike populatePathsNode, it looks one level deeper and reads only path elements inside paths
   * children.
   */
  static void populateCollectionPathInfoNode(Node curNode, 
                                        PathInfo pInfo, 
                                        List<String[]> rootNSAttrs,
                                        Hashtable nsht) throws oracle.spatial.wfs.WFSException {
    
    NodeList childList = curNode.getChildNodes();
        //1. get pathNode
        for (int l = 0; l < childList.getLength();l++) {
          Node curNode1 = childList.item(l);
          if(WFSProcessor.canIgnoreNode(curNode1))
            continue;
          
          if(curNode1.getLocalName().equals("paths")) {
            
           NodeList pathList = curNode1.getChildNodes();
            for (int x = 0; x < pathList.getLength();x++) {
              
              Node curNode2 = pathList.item(x);
              if(WFSProcessor.canIgnoreNode(curNode2))
              continue;
              
              if(curNode2.getLocalName().equals("path")) {
                  
                String pathStr = WFSAdmin.getNodeValue(curNode2);
                logger.log(Level.FINEST, "pathVal:{0}" , pathStr);
                if(pathStr != null) {
                  Path p = expandNSPath(pathStr, rootNSAttrs, nsht, curNode2);
                  logger.log(Level.FINEST, "pathContent:{0}" , p.getValue());
                  pInfo.addPath(p);
                }
              }
            }
          }
        }
                    
  }
  
  
  /**
   * Follows the same step rules as expandNSPathAsStr, but builds a Path of PathElement parts, each
   * holding a namespace and a local name, instead of one string. Null input returns null.
   */
  private static Path expandNSPath(String pathStr,  List<String[]> nsList, Hashtable nsht, Node node) throws oracle.spatial.wfs.WFSException 
  {
    if (pathStr == null) 
      return null;
      StringTokenizer strTok = new StringTokenizer(pathStr, "/");
      Path p = new Path();
      String pathVal = null;
      String ns = null;
      
      while ( strTok.hasMoreTokens() ) {
        int isAttribute = 0;  
          String pathElement = strTok.nextToken();

          if (pathElement == null && pathElement.equals("") || pathElement.indexOf(":") <= -1) {
            // 1. namespace as empty string
            // 2.  Handle text nodes on root.                
            if(pathElement.indexOf("@") == 0) 
              isAttribute = 1;
            PathElement pElem = new PathElement();
            // Unprefixed steps get WFSConstants.NULL as namespace and keep any leading @ in the
            // name.
            pElem.set(WFSConstants.NULL, pathElement);
            p.add(pElem);
           

            continue;
          }
          
         //Namespace
          
         if(pathElement.indexOf("@") == 0)
           isAttribute = 1;
         String nsPrefix = pathElement.substring(0,
                                                 pathElement.indexOf(":"));
         if(isAttribute != 0)
           nsPrefix = nsPrefix.substring(1);
                                                 
         String localName =
             pathElement.substring(pathElement.indexOf(":") + 1);
         

         ns = null;
         
         if(ns == null)
           ns = WFSProcessor.resolveNSValue(nsht, node, "xmlns:" + nsPrefix);
         
         // An undeclared prefix raises WFS-1044, as in expandNSPathAsStr.
         if(ns == null) {
           WFSProcessor.throwWFSException("", "WFS-1044", null);
         }
          
          PathElement pElem = new PathElement();
          // For attributes, the @ stripped from the prefix is put back in front of the local name,
          // so @gml:id becomes the gml namespace URI with @id.
          if(isAttribute == 0)
            pElem.set(ns, localName);
          else
            pElem.set(ns, "@"+localName);


          p.add(pElem);
      }
      
      return p;
  }
}
