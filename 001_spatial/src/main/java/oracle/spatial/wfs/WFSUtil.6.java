package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers that turn WFS filter property paths and spatial operators into database column
 * expressions and operator names.
 */
public class WFSUtil {
  private static final Logger logger = 
      Logger.getLogger(WFSUtil.class.getName());

  /**
   * Returns namespace URL, separator and local name when the prefix (or the default namespace for
   * an unqualified name) resolves; otherwise returns the token unchanged, prefix included.
   */
  private static String getFullyQualifiedPropertyName(String tokenStr,
                                                      ArrayList nsList,
                                                      Hashtable namespacesHashtable,
                                                      Node filterNode) {
    int colonidx = tokenStr.indexOf(":");
    if (colonidx < 0) //The property name is unqualified
    {

      String nsURL =
        WFSProcessor.resolveNSValue(namespacesHashtable, filterNode, "xmlns");
      if (nsURL != null) {
        return nsURL + CacheConstants.NS_SEP + tokenStr;
      }
    } else {
      // The prefix is the text before the first colon; the local name is everything after it.
      String nsPrefix = tokenStr.substring(0, tokenStr.indexOf(":"));
      String nsURL =
        WFSProcessor.resolveNSValue(namespacesHashtable, filterNode,
                                    "xmlns:" + nsPrefix);
      if (nsURL != null) {
        return nsURL + CacheConstants.NS_SEP +
          tokenStr.substring(tokenStr.indexOf(":") + 1);
      }
    }
    return tokenStr;
  }

  // Builds a column alias expression (starting with "t") from a "/" separated
  // property name path, walking the feature type's column metadata.
  private static String generateColumnAlias(List csvList, String typeName,
                                            String propertyNamePath,
                                            Hashtable namespacesHashtable,
                                            Node filterNode) throws CacheException {
    StringTokenizer strTok = new StringTokenizer(propertyNamePath, "/");
   
      logger.finest("propertyNamePath : " + propertyNamePath);
   
    StringBuffer columnAlias = new StringBuffer("t");
    boolean firstStep = true;
    String lastTagType = null;
    String lastTagTypeNS = null;
    String columnDataType = null;
    String attrName = null;

    String prevTagType = null;
    String prevTagTypeNS = null;


    // Entries are String pairs of prefix and namespace URL; the default namespace appears with
    // prefix "xmlns".
    ArrayList nsList = populateNameSpaceDefnList(csvList);
    boolean xpathFirstTerm = false;
    int depth = 0;
    while (strTok.hasMoreTokens()) {
      String token = strTok.nextToken();
     
        String typeNS =
          getNsUrlSegment(getFullyQualifiedPropertyName(token, nsList,
                                                        namespacesHashtable,
                                                        filterNode));
        // When the token yields no namespace, the feature type's namespace is used, so unprefixed
        // steps match columns in the type's own namespace.
        if (typeNS == null) {
          typeNS = getNsUrlSegment(typeName);
        }
     
        String name =
          getNameSegment(getFullyQualifiedPropertyName(token, nsList,
                                                       namespacesHashtable,
                                                       filterNode));
     
      // Until one token matches the feature type name (prefix ignored), every token is checked;
      // the first match is skipped, so "ns:Type/Prop" and "Prop" give the same alias.
      if ((!xpathFirstTerm)) {
        String tempName = getNameSegment(typeName);
        String tempTypeNS = getNsUrlSegment(typeName);
        if (trimNS(token).equals(tempName)) {
          if (token.indexOf(":") > -1) {
            String nsName = token.substring(0, token.indexOf(":"));
            if (nsList != null) {
              for (int i = 0; i < nsList.size(); i++) {
                String[] thisEntry = (String[])nsList.get(i);
                // A namespace entry for the type's namespace under another non-default prefix
                // means the token's prefix must still resolve; an unresolved prefix then raises
                // Cache-1001.
                if ((thisEntry[1].equals(tempTypeNS)) &&
                    (!thisEntry[0].equals("xmlns")) &&
                    (!thisEntry[0].equals(nsName))) {
                  if (WFSProcessor.resolveNSValue(namespacesHashtable, filterNode,
                                                  "xmlns:" + nsName) ==
                      null) {
                    throwCacheException("Cache-1001", null);
                  }
                }
              }
            }
          }
          xpathFirstTerm = true;
          continue;
        }
      }
      if (firstStep) {
       
          logger.finest("First Path Segment: " + token);
       firstStep = false;
       depth = 1;
       if (isAttribute(token)) {
         String pureAttrName = token.substring(1);
         
         List columnsInfo;
         columnsInfo = DBUtil.getFeatureAtts(DBUtil.getID(typeName));
           
         for (int y = 0; y < columnsInfo.size(); y++) {
           Map thisColumn = (Map)columnsInfo.get(y);
           if (((String)thisColumn.get(CacheConstants.ATTRNAME)).equals(pureAttrName)) {
             String columnName = (String)thisColumn.get(CacheConstants.COLUMNNAME);
             columnAlias = columnAlias.append("." + columnName);
             // An attribute must be the last step. If no column has this attribute name, the alias
             // stays "t" and no error is raised.
             if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
               throwCacheException("Cache-1001", null);
             }
           }
         }
       } else { //The Property Name refers to a simple column
        
          logger.finest("typeName : " + typeName);
          logger.finest("itemName : " + name);
          logger.finest("itemNameNs : " + typeNS);
        
         List columnsInfo = DBUtil.getFeatureTypeTags(typeName);
         if (columnsInfo != null) {
           
             logger.finest("***********************");
           for (int y = 0; y < columnsInfo.size(); y++) {
           
               logger.finest("columnsInfo index: " + y);
             Map thisColumn = (Map)columnsInfo.get(y);
             String thisAttrName =
               (String)thisColumn.get(CacheConstants.ATTRNAME);
             String thisAttrNameNs =
               (String)thisColumn.get(CacheConstants.ATTRNAMENSURL);
              
             logger.finest("attrName : " + thisAttrName);
             logger.finest("attrNameNs : " + thisAttrNameNs);
              
             // Both local name and namespace must match; the first matching column wins, and its
             // type details drive every later step.
             if ((thisAttrName.equals(name)) &&
                 (thisAttrNameNs.equals(typeNS))) {
                
               // The previous type is kept because an attribute on a simple-typed element is
               // looked up against its parent type.
               prevTagType = lastTagType;
               prevTagTypeNS = lastTagTypeNS;
               lastTagType = (String)thisColumn.get(CacheConstants.ATTRTYPE);
               lastTagTypeNS =
                   (String)thisColumn.get(CacheConstants.ATTRTYPENSURL);
               columnDataType =
                   (String)thisColumn.get(CacheConstants.COLUMN_DATA_TYPE);
               attrName = thisAttrName;
               String columnName =
                 (String)thisColumn.get(CacheConstants.COLUMNNAME);
               columnAlias = columnAlias.append("." + columnName);
                 
                      logger.finest("lastTagTypeNS : " +
                                        lastTagTypeNS);                                 
                     logger.finest("lastTagType : " + lastTagType);
                 
               break;
             }

           }
             logger.finest("***********************");
         }
       }
     } else {
       // The first step sets depth to 1, so depth 2 means an attribute directly under the first
       // element.
       depth++;
       if (isAttribute(token)) {
         if (depth == 2) {
           if (isSimple(columnDataType)) {
             String pureAttrName = token.substring(1);
             List columnsInfo =
                 DBUtil.getFeatureTypeComplexTagsAttrs(getNsUrlSegment(typeName), getNameSegment(typeName), attrName);
             for (int y = 0; y < columnsInfo.size(); y++) {
               Map thisColumn = (Map)columnsInfo.get(y);
               if (((String)thisColumn.get(CacheConstants.ATTRNAME)).equals(pureAttrName)) {
                 String columnName = (String)thisColumn.get(CacheConstants.COLUMNNAME);
                 // Replaces everything from the first "." with the attribute column, so an
                 // attribute directly under the first element swaps that element's column rather
                 // than extending it: "t.COL_A" becomes "t.ATTR_COL".
                 columnAlias = columnAlias.delete(columnAlias.toString().indexOf("."), columnAlias.length());
                 columnAlias = columnAlias.append("." + columnName);
                 if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
                   throwCacheException("Cache-1001", null);
                 }
               }
             }
           } else {
             String pureAttrName = token.substring(1);
             List columnsInfo =
                 DBUtil.getFeatureTypeComplexTagsAttrs(getNsUrlSegment(typeName), getNameSegment(typeName));
             for (int y = 0; y < columnsInfo.size(); y++) {
               Map thisColumn = (Map)columnsInfo.get(y);
               if (((String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME)).equals(pureAttrName)) {
                 String columnName = (String)thisColumn.get(CacheConstants.DB_ATTRNAME);
                 columnAlias = columnAlias.append("." + columnName);
                 if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
                   throwCacheException("Cache-1001", null);
                 }
               }
             }
           }
         } else {
           // Deeper than the first child: a simple-typed element takes its attributes from the
           // parent type and element name, a complex one from its own type.
           if (isSimple(columnDataType)) {
             String pureAttrName = token.substring(1);
             List columnsInfo =
               DBUtil.getFeatureTypeComplexTagsAttrs(prevTagTypeNS,
                                             prevTagType, attrName);
             for (int y = 0; y < columnsInfo.size(); y++) {
               Map thisColumn = (Map)columnsInfo.get(y);
               if (((String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME)).equals(pureAttrName)) {
                 String columnName = (String)thisColumn.get(CacheConstants.DB_ATTRNAME);
                 columnAlias = columnAlias.append("." + columnName);
                 if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
                   throwCacheException("Cache-1001", null);
                 }
               }
             }
           } else {
             String pureAttrName = token.substring(1);
             List columnsInfo =
               DBUtil.getFeatureTypeComplexTagsAttrs(lastTagTypeNS, lastTagType);
             for (int y = 0; y < columnsInfo.size(); y++) {
               Map thisColumn = (Map)columnsInfo.get(y);
               if (((String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME)).equals(pureAttrName)) {
                 String columnName = (String)thisColumn.get(CacheConstants.DB_ATTRNAME);
                 columnAlias = columnAlias.append("." + columnName);
                 if (strTok.hasMoreTokens()) { //Illegal. An attribute should be the last term
                   throwCacheException("Cache-1001", null);
                 }
               }
             }
           }
         }
       } else if (isCollectionRef(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType)) {
         //Here, the lastNode refers to a collection
         int index = getCollectionIndex(token);

         Map thisColumn =
           DBUtil.getFeatureTypeComplexTags(lastTagTypeNS, lastTagType);
         String thisAttrName =
           (String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME);
         String thisAttrNameNs =
           (String)thisColumn.get(CacheConstants.XML_TYPEATTRNAMENSURL);
         // A step that does not match leaves the alias and tracked types unchanged, so that token
         // is ignored without an error.
         if ((thisAttrName.equals(name)) && (thisAttrNameNs.equals(typeNS))) {

           prevTagType = lastTagType;
           prevTagTypeNS = lastTagTypeNS;
           lastTagType =
               (String)thisColumn.get(CacheConstants.XML_TYPEATTRTYPE);
           lastTagTypeNS =
               (String)thisColumn.get(CacheConstants.XML_TYPEATTRTYPENSURL);
           String columnName =
             (String)thisColumn.get(CacheConstants.DBARRTYPE);
           attrName = thisAttrName;
           // The array type name with '.' replaced by '_' is the key into the package-name map,
           // e.g. "S.ARR_T" looks up "S_ARR_T".
           columnDataType = columnName.replace('.', '_');
           String packageName =
             (String)DBUtil.getARRtypeNamePackageName().get(columnDataType);
           // Wraps the whole alias so far, e.g. "t.COL" with index 2 becomes packageName +
           // ".getItem(t.COL,2)"; later steps append after the closing parenthesis.
           columnAlias =
               new StringBuffer(packageName + ".getItem(" + columnAlias.toString() + "," +
                                index + ")");
         }
       } else { //xpath document consists of more than one term
         //Here, the lastNode refers to a complex object
         List columnsInfo =
           Collections.singletonList(DBUtil.getFeatureTypeComplexTags(lastTagTypeNS,
                                                           lastTagType));
           
           logger.finest(lastTagTypeNS +" : "+ lastTagType);
           
         for (int i = 0; i < columnsInfo.size(); i++) {
           Map thisColumn = (Map)columnsInfo.get(i);
           String thisAttrName =
             (String)thisColumn.get(CacheConstants.XML_TYPEATTRNAME);
           String thisAttrNameNs =
             (String)thisColumn.get(CacheConstants.XML_TYPEATTRNAMENSURL);
           if ((thisAttrName.equals(name)) &&
               (thisAttrNameNs.equals(typeNS))) {
             prevTagType = lastTagType;
             prevTagTypeNS = lastTagTypeNS;
             lastTagType =
                 (String)thisColumn.get(CacheConstants.XML_TYPEATTRTYPE);
             lastTagTypeNS =
                 (String)thisColumn.get(CacheConstants.XML_TYPEATTRTYPENSURL);
             columnDataType =
                 (String)thisColumn.get(CacheConstants.DB_ATTRTYPE);
             attrName = thisAttrName;
             String columnName =
               (String)thisColumn.get(CacheConstants.DB_ATTRNAME);
             columnAlias = columnAlias.append("." + columnName);
           }

         }
       }
     }
    }
    return columnAlias.toString();
  }

  /**
   * Only the flag value "Y" counts as a collection; a missing flag or any other value means not a
   * collection.
   */
  private static boolean isCollectionRef(String typeNameNS) {
    String typeNS = getNsUrlSegment(typeNameNS);
    String typeName = getNameSegment(typeNameNS);
   
      logger.finest("typeNameWithNs : " + typeNameNS);
   
   
      logger.finest("--------------------------------------");
   
   String result =
     (String)DBUtil.getFeatureTypeComplexTags(typeNS, typeName).get(CacheConstants.ISARRAYTYPE);
   if (result != null) {
     if (result.equals("Y")) {
       return true;
     }
   }
   return false;
  }

  /**
   * Parses the number between the first '[' and the first ']', e.g. "Item[3]" gives 3. A token
   * without brackets or with a non-numeric index throws a runtime exception.
   */
  private static int getCollectionIndex(String text) {
    String index =
      text.substring(text.indexOf('[') + 1, text.indexOf(']'));
    return new Integer(index).intValue();
  }

  /**
   * With initial set, tests the node itself; otherwise tests only the first child that passes
   * isNotWSNode and returns null if that child is not a spatial operator. A node outside the OGC
   * namespace yields null.
   */
  private static Node getSpatialOpNode(Node spatialFilterNode, boolean initial) {
    if (initial) {
      String localName = spatialFilterNode.getLocalName();
      if (spatialFilterNode.getNamespaceURI().equals(CacheConstants.OGC_URL)) {
        if (localName.equals(CacheConstants.BBOX_TAG) ||
            localName.equals(CacheConstants.BEYOND_TAG) ||
            localName.equals(CacheConstants.CONTAINS_TAG) ||
            localName.equals(CacheConstants.CROSSES_TAG) ||
            localName.equals(CacheConstants.DWITHIN_TAG) ||
            localName.equals(CacheConstants.DISJOINT_TAG) ||
            localName.equals(CacheConstants.EQUALS_TAG) ||
            localName.equals(CacheConstants.INTERSECTS_TAG) ||
            localName.equals(CacheConstants.OVERLAPS_TAG) ||
            localName.equals(CacheConstants.TOUCHES_TAG) ||
            localName.equals(CacheConstants.WITHIN_TAG)) {
          return spatialFilterNode;
        } else {
          return null;
        }
      }
    } else {
      // Later children are never examined once a non-whitespace child has been seen.
      NodeList childNodes = spatialFilterNode.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node thisNode = childNodes.item(i);
        if (isNotWSNode(thisNode)) {
          String localName = thisNode.getLocalName();
          if (spatialFilterNode.getNamespaceURI().equals(CacheConstants.OGC_URL)) {
            if (localName.equals(CacheConstants.BBOX_TAG) ||
                localName.equals(CacheConstants.BEYOND_TAG) ||
                localName.equals(CacheConstants.CONTAINS_TAG) ||
                localName.equals(CacheConstants.CROSSES_TAG) ||
                localName.equals(CacheConstants.DWITHIN_TAG) ||
                localName.equals(CacheConstants.DISJOINT_TAG) ||
                localName.equals(CacheConstants.EQUALS_TAG) ||
                localName.equals(CacheConstants.INTERSECTS_TAG) ||
                localName.equals(CacheConstants.OVERLAPS_TAG) ||
                localName.equals(CacheConstants.TOUCHES_TAG) ||
                localName.equals(CacheConstants.WITHIN_TAG)) {
              return thisNode;
            }
          }
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Maps an OGC spatial operator name to an Oracle Spatial operator. BBOX, Disjoint and Intersects
   * share SDO_ANYINTERACT; Contains and Within share SDO_RELATE.
   */
  private static String getSpatialDBOp(String filterType) throws
      CacheException {
    if (filterType.equals(CacheConstants.BBOX_TAG))
      return "SDO_ANYINTERACT";
    else if (filterType.equals(CacheConstants.EQUALS_TAG))
      return "SDO_EQUAL";
    else if (filterType.equals(CacheConstants.CONTAINS_TAG))
      return "SDO_RELATE";
    else if (filterType.equals(CacheConstants.CROSSES_TAG))
      return "SDO_OVERLAPBDYDISJOINT";
    else if (filterType.equals(CacheConstants.DISJOINT_TAG))
      return "SDO_ANYINTERACT";
    else if (filterType.equals(CacheConstants.INTERSECTS_TAG))
      return "SDO_ANYINTERACT";
    else if (filterType.equals(CacheConstants.OVERLAPS_TAG))
      return "SDO_OVERLAPS";
    else if (filterType.equals(CacheConstants.TOUCHES_TAG))
      return "SDO_TOUCH";
    else if (filterType.equals(CacheConstants.WITHIN_TAG))
      return "SDO_RELATE";
    // Beyond and DWithin, accepted by getSpatialOpNode, have no entry here and end in Cache-1002
    // like any unknown name.
    throwCacheException("Cache-1002", null);
    return null;
  }

}
