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

public class WFSUtil {

  private static final Logger logger =
    Logger.getLogger(WFSUtil.class.getName());

    /**
     * Builds the column expression for a property path of a feature type,
     * or an extractValue() call once the path reaches an XMLType column.
     */
    private static String generateXmlTypeColumnAlias(List namespaces, String typeName, String propertyNamepath, Hashtable nsTable, Node context) throws CacheException {
      String implclass = null;
      String colColumnDataType = null;
      String prevTokenNsUrl = null;
      String prevToken = null;
      String currTokenNsUrl = null;
      String aliasName = null;
      StringTokenizer tokens = new StringTokenizer(propertyNamepath,"/");
      logger.finest("propertyNamePath : " + propertyNamepath);
      boolean firstToken = true;
      // Every expression is rooted at "t", and each matched segment appends ".COLUMN".
      StringBuffer xmlTypeSyntax = new StringBuffer("t");
      ArrayList nsDefnList = populateNameSpaceDefnList(namespaces);
      int typeNameSegments = 0;
      int depth = 0;
      String pathSoFar = "";
      boolean firstPathSegment = true;

      while( tokens.hasMoreTokens() )
      {
        String tok = tokens.nextToken();
        if (firstPathSegment) {
          pathSoFar = pathSoFar + tok;
          firstPathSegment = false;
        } else {
          pathSoFar = pathSoFar + "/" + tok;
        }
        String ns = getNsUrlSegment( getFullyQualifiedPropertyName( tok, nsDefnList, nsTable, context ) );
        // An unprefixed segment takes the feature type's namespace.
        if (ns == null) {
          ns = getNsUrlSegment(typeName);
        }
        String localLeafPart = getNameSegment( getFullyQualifiedPropertyName( tok, nsDefnList, nsTable, context ) );

        // A segment is tested against the feature type name until one matches. After that, a later
        // segment with the same name is treated as a property.
        if (typeNameSegments == 0) {
          String typeLocalPart = getNameSegment(typeName);
          String typeNs = getNsUrlSegment(typeName);
          // a leading segment naming the feature type itself is skipped
          if (trimNS(tok).equals(typeLocalPart)) {
            if (tok.indexOf(":") > -1) {
              String tokenPrefix = tok.substring(0, tok.indexOf(":"));
              if (nsDefnList != null) {
                for (int i = 0; i < nsDefnList.size(); i++) {
                  String[] keyValue = (String[])((String[])nsDefnList.get(i));
                  // If the type's namespace is declared under a different prefix, the token's own
                  // prefix must still resolve, or the path is rejected.
                  if (keyValue[1].equals(typeNs) && !keyValue[0].equals("xmlns") && !keyValue[0].equals(tokenPrefix)) {
                    String r = WFSProcessor.resolveNSValue(nsTable, context, "xmlns:" + tokenPrefix);
                    if (r == null) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }
            }
            typeNameSegments++;
            continue;
          }
        }

        if (firstToken) {
          // find the simple type from feature level
          logger.finest("First Path Segment: " + tok);
          // depth counts only the segments after a skipped type-name segment, so depth 2 means an
          // attribute directly on a feature property.
          depth = 1;
          if( isAttribute( tok ) ) { // direct feature attribute
            String tokenWithoutAtChar = tok.substring(1);
            List  atts = DBUtil.getFeatureAtts(typeName);
            for( int k=0;k<atts.size();k++ ) {
              Map attsMap = (Map) atts.get(k);
              if ( ((String) attsMap.get(CacheConstants.ATTRNAME)).equals(tokenWithoutAtChar) ) {
                  String columnName =  (String) attsMap.get(CacheConstants.COLUMNNAME);
                  xmlTypeSyntax.append("." + columnName);
                  // An attribute must be the last segment of the path, since nothing can be
                  // navigated beneath it.
                  if(tokens.hasMoreTokens()) {
                    throwCacheException("Cache-1001",null);
                  }
              }
            }
          } else {
            logger.finest("typeName : " + typeName);
            logger.finest("itemName : " + localLeafPart);
            logger.finest("itemNameNs : " + ns);
            List list = DBUtil.getFeatureTypeTags(typeName);
            for(int i=0;i<list.size();i++)
            {
              Map map = (Map) list.get(i);
              String attrName = (String) map.get(CacheConstants.ATTRNAME);
              String attrNameNs = (String) map.get(CacheConstants.ATTRNAMENSURL);
              logger.finest("attrName : " + attrName);
              logger.finest("attrNameNs : " + attrNameNs);
              if(attrName.equals(localLeafPart) && attrNameNs.equals(ns)){
                // Keeps the parent type, because an attribute deeper than depth 2 on a
                // simple-typed property is looked up against the parent type, not the current one.
                prevToken = implclass;
                prevTokenNsUrl = currTokenNsUrl;
                implclass=(String) map.get(CacheConstants.ATTRTYPE);
                currTokenNsUrl=(String) map.get(CacheConstants.ATTRTYPENSURL);
                colColumnDataType=(String) map.get(CacheConstants.COLUMN_DATA_TYPE);
                aliasName=attrName;
                String columnName =  (String) map.get(CacheConstants.COLUMNNAME);
                xmlTypeSyntax.append("." + columnName);
                // XMLType is detected by the substring ".XMLTYPE" in the data type, ignoring case,
                // as in "SYS.XMLTYPE".
                if (colColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                   // Once an XMLType column is reached, the rest of the path goes into
                   // extractValue() as an XPath, and the walk stops. pathSoFar already holds the
                   // current segment. For "a/b/c" with pathSoFar "a/b", the XPath is "/c/text()".
                   return " extractValue(" + xmlTypeSyntax.toString() + ",'" + escapeSqlLiteral(getSuffix(propertyNamepath, pathSoFar) + "/text()") + "','" + escapeSqlLiteral(getPathNS(namespaces)) + "') ";
                } else {
                  logger.finest("lastTagTypeNS : " + currTokenNsUrl);
                  logger.finest("lastTagType : " + implclass);
                }
              }
            }
          }
          firstToken=false;
        } else {   // check for other than first path token
          depth++;
          if( isAttribute( tok ) ) { // Check for Feature Type subelement attribute

            if( depth == 2 ) {
              String tokenWithoutAtChar = tok.substring(1);
              if( isSimple(colColumnDataType) ) {
                List  atts = DBUtil.getFeatureTypeComplexTagsAttrs( getNsUrlSegment(typeName), getNameSegment(typeName), aliasName );
                for( int k=0;k<atts.size();k++ ) {
                  Map featureTypeAttsMap = (Map) atts.get(k);
                  if ( ((String) featureTypeAttsMap.get(CacheConstants.ATTRNAME)).equals(tokenWithoutAtChar) ) {
                    String columnName =  (String) featureTypeAttsMap.get(CacheConstants.COLUMNNAME);
                    // The first dot in the buffer follows the leading "t", so this strips the
                    // column added for the parent property and puts the attribute's own column in
                    // its place. For example, "t.COL1" becomes "t", then "t.COL2".
                    xmlTypeSyntax = xmlTypeSyntax.delete(xmlTypeSyntax.toString().indexOf("."), xmlTypeSyntax.length());
                    xmlTypeSyntax.append("." + columnName);
                    if(tokens.hasMoreTokens()) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              } else {

                List  attsList = DBUtil.getFeatureTypeComplexTagsAttrs(currTokenNsUrl, implclass );
                for( int k=0;k<attsList.size();k++ ) {
                  Map props = (Map) attsList.get(k);
                  if ( ((String) props.get(CacheConstants.XML_TYPEATTRNAME)).equals( tokenWithoutAtChar ) ) {
                    String columnname =  (String) props.get(CacheConstants.DB_ATTRNAME);
                    xmlTypeSyntax.append("." + columnname);
                    if(tokens.hasMoreTokens()) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }
            } else {

              String tokenWithoutAtChar = tok.substring(1);
              if( isSimple(colColumnDataType) ) {
                List  atts = DBUtil.getFeatureTypeComplexTagsAttrs( prevTokenNsUrl, prevToken, aliasName );
                for( int k=0;k<atts.size();k++ ) {
                  Map featureTypeAttsMap = (Map) atts.get(k);
                  if ( ((String) featureTypeAttsMap.get(CacheConstants.XML_TYPEATTRNAME)).equals(tokenWithoutAtChar) ) {
                    String columnName =  (String) featureTypeAttsMap.get(CacheConstants.DB_ATTRNAME);
                    xmlTypeSyntax.append("." + columnName);
                    if(tokens.hasMoreTokens()) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              } else {

                List  attsList = DBUtil.getFeatureTypeComplexTagsAttrs(currTokenNsUrl, implclass );
                for( int k=0;k<attsList.size();k++ ) {
                  Map props = (Map) attsList.get(k);
                  if ( ((String) props.get(CacheConstants.XML_TYPEATTRNAME)).equals( tokenWithoutAtChar ) ) {
                    String columnname =  (String) props.get(CacheConstants.DB_ATTRNAME);
                    xmlTypeSyntax.append("." + columnname);
                    if(tokens.hasMoreTokens()) {
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }

            }
          } else if (isCollectionRef(currTokenNsUrl + CacheConstants.NS_SEP + implclass)) {
            // Handle collection of object types (e.g. bridge:span[3])
            int currIdx = getCollectionIndex(tok);
            Map map = DBUtil.getFeatureTypeComplexTags( currTokenNsUrl, implclass );
            String attrName = (String) map.get(CacheConstants.XML_TYPEATTRNAME);
            String attrNameNs = (String) map.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if( attrName.equals(localLeafPart) && attrNameNs.equals(ns) ) {
              // Keeps the parent type before descending into the collection element's type, for
              // the same later attribute lookup.
              prevToken = implclass;
              prevTokenNsUrl = currTokenNsUrl;
              implclass=(String) map.get(CacheConstants.XML_TYPEATTRTYPE);
              currTokenNsUrl=(String) map.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String dbarrTypeWithPkgName = ( (String)map.get(CacheConstants.DBARRTYPE) );
              aliasName=attrName;
              // The lookup key is the array type with dots turned into underscores. For example,
              // "SCHEMA.SPAN_ARR" becomes "SCHEMA_SPAN_ARR".
              colColumnDataType = dbarrTypeWithPkgName.replace( '.', '_' );
              dbarrTypeWithPkgName = (String) DBUtil.getARRtypeNamePackageName().get( colColumnDataType );
              // The current expression becomes the array argument of the package's getItem(). For
              // "t.SPANS" and index 3, the result is "PKG.getItem(t.SPANS,3)".
              xmlTypeSyntax = new StringBuffer( dbarrTypeWithPkgName + ".getItem(" + xmlTypeSyntax.toString() + "," + currIdx + ")" );
            }
          } else {  // Handle ObjectType nesting

            List singleTags = Collections.singletonList( DBUtil.getFeatureTypeComplexTags(currTokenNsUrl, implclass  ) );
            logger.finest(currTokenNsUrl + " : " +  implclass);
            for(int j=0;j<singleTags.size();j++) {
              Map props = (Map) singleTags.get(j);
              String attrName = (String) props.get(CacheConstants.XML_TYPEATTRNAME);
              String attrNameNs = (String) props.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if (attrName.equals(localLeafPart) && attrNameNs.equals(ns)) {
                prevToken = implclass;
                prevTokenNsUrl = currTokenNsUrl;
                implclass=(String) props.get(CacheConstants.XML_TYPEATTRTYPE);
                currTokenNsUrl=(String) props.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                colColumnDataType=(String) props.get(CacheConstants.DB_ATTRTYPE);
                aliasName=attrName;
                String columnName =  (String) props.get(CacheConstants.DB_ATTRNAME);
                xmlTypeSyntax.append("." + columnName);
                if (colColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                  // Same stop as at the feature level: a nested attribute of XMLType ends the
                  // walk, and the remaining path becomes the XPath for extractValue().
                  return " extractValue(" + xmlTypeSyntax.toString() + ",'" + escapeSqlLiteral(getSuffix(propertyNamepath, pathSoFar) + "/text()") + "','" + escapeSqlLiteral(getPathNS(namespaces)) + "') ";
                }
              }
            }
          }
        }
      }

      // A segment that matches no mapping adds nothing. An unmatched path can therefore return
      // just "t" or a shorter column chain.
      return xmlTypeSyntax.toString();
    }

  private static String getSuffix(String fullpath,String suffix) {
    // This works only while suffix is a prefix of fullpath. pathSoFar is rebuilt from tokens
    // joined by single slashes, and StringTokenizer drops empty tokens, so this holds only for
    // paths with no leading or repeated "/".
    return fullpath.substring(suffix.length());
  }
  private static String getPathNS(List namespaces) {
    // Only entries whose key contains XMLNS are emitted. Each one is written as key="uri" and
    // followed by a space, so a non-empty result ends with a space.
    String result = new String();
    for( int i=0;i<namespaces.size();i++ ) {
      String[] keyValue = (String[]) namespaces.get(i);
      if (keyValue[0].indexOf(CacheConstants.XMLNS) > -1) {
        result+=keyValue[0] + "=\"" + keyValue[1] + "\" ";
      }
    }
    return result;
  }

  private static String escapeSqlLiteral(String value) {
    // Single quotes are doubled so the value can sit inside a quoted SQL literal. For example,
    // "it's" becomes "it''s".
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      sb.append(c);
      if (c == '\'') {
        sb.append('\'');
      }
    }
    return sb.toString();
  }

  /**
   * Climbs the parents until it reaches one of the listed ogc comparison operators. It returns
   * null at ogc:Filter or when the node is null.
   */
  private static Node getNearestComparisonOpParent(Node domnode,List namespaces) {
      if( domnode==null ) return null;
      
      // A Filter element bounds the search, so an operator outside the filter is never returned.
      if (domnode.getNamespaceURI().equals(CacheConstants.OGC_URL) && domnode.getLocalName().equals(CacheConstants.FILTER_TAG)) return null;         
         
      Node parentNode=domnode.getParentNode();
      String localName = parentNode.getLocalName();         
            
      if (parentNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && (localName.equals(CacheConstants.PROPERTYISEQUALTO_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISBETWEEN_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISLIKE_TAG) || 
                                                                          localName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) ) {                    
         return parentNode;    
      } else {
         return getNearestComparisonOpParent(parentNode,namespaces);
      }         
    }

    // Always reports the value as a timestamp.
    private static boolean isDateTS(String tsString) {
        return true;
    }
}
