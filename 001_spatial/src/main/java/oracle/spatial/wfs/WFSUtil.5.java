package oracle.spatial.wfs;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Builds SQL fragments from OGC filter XML. Every '?' placeholder written into a fragment has a
 * matching CacheItem appended to cacheItems, in the same order the placeholders appear.
 */
public class WFSUtil {

   /**
    * Generates a SQL where clause for a filter operator node (logical, comparison
    * or spatial). Bind values are appended to cacheItems.
    * @param conn Database connection to use
    * @param filterNode Node containing the filter operator
    * @param alias_List List of aliases
    * @param featureType feature type that the filter applies to
    * @param cacheItems List of CacheItems receiving the bind values
    * @param nsRequired passed on to the operator node lookups
    * @return the where clause, or null if no supported operator was found
    */
   private static String generateFilterOpWhereClause(Connection conn,
                                              Node filterNode,
                                              List alias_List,
                                              String featureType,
                                              List<CacheItem> cacheItems, boolean nsRequired,
                                              Hashtable nsTable,boolean isPostgis, Hashtable<String, WSSpatialCollectionInfo> postGISColInfoTbl, 
                                              Hashtable<String,String> aliases,
                                              Hashtable<String,String> uriLkUptbl) throws CacheException, WFSException {
      NodeList childNodes;
      Node     childNode;

      String   childNodeName;

      CacheItem cacheItem;


      String ftLocalName = WFSUtil.getNsUrlSegment(featureType);
      String ftLocalNameSegment = WFSUtil.getNameSegment(featureType);
      String columnAlias = getAliasInfo(alias_List, ftLocalName);
      
      
      String wfsVersion = getWFSVersion(alias_List);

      // See if it is a logical operator
      Node logicOpNode;
      if((logicOpNode =    getLogicOpNode(filterNode,nsRequired)) != null) {
         childNodeName = trimNS(logicOpNode.getNodeName());
         Node firstFilterNode = null;
         Node secondFilterNode = null;
         childNodes = logicOpNode.getChildNodes();

         int filterCount = 0;
         // Operands are counted by position among non-whitespace children. A third or later child
         // is ignored, and a missing one stays null.
         for (int i = 0; i < childNodes.getLength(); i++) {
            childNode = childNodes.item(i);
            if (isNotWSNode(childNode)) {
               ++filterCount;
               if (filterCount == 1)
                  firstFilterNode = childNode;
               else if (filterCount == 2)
                  secondFilterNode = childNode;
            }
         }
         
         if (logicOpNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && logicOpNode.getLocalName().equals(CacheConstants.NOT_TAG)) {
             // Not uses only its first non-whitespace child and ignores any others. Only a Not in
             // the OGC namespace takes this path; every other logical operator is treated as
             // binary.
             return " Not " + " ( " +
           		    generateFilterOpWhereClause(conn,firstFilterNode, alias_List, 
           		    		                     featureType, cacheItems, true, nsTable, isPostgis,
           		    		                     postGISColInfoTbl,aliases, uriLkUptbl) + " ) ";
         }

         // The operator's local name, for example And or Or, is written into the SQL as the
         // connective. Java evaluates the concatenation left to right, so the first operand's bind
         // values are added before the second's, matching the order of their '?' markers.
         return " ( ( " +
            generateFilterOpWhereClause(conn,firstFilterNode, alias_List, 
         		                         featureType, cacheItems, true, nsTable,isPostgis,
         		                         postGISColInfoTbl,aliases, uriLkUptbl) + " ) " + 
         		                         
            childNodeName + " ( " +
            generateFilterOpWhereClause(conn,secondFilterNode, alias_List, 
                     		             featureType, cacheItems, true, nsTable, isPostgis,
                     		             postGISColInfoTbl,aliases, uriLkUptbl) + " ) " +  
            " ) ";
         
      } else {

         // See if it is a comparison operator
         Node comparisonOpNode;
         if((comparisonOpNode =
                 getComparisonOpNode(filterNode,nsRequired)) != null) {
            childNodeName = trimNS(comparisonOpNode.getNodeName());

            if(childNodeName.equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node lower_boundary = null;
               Node upper_boundary = null;
               Node expression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        expression = childNode;
                     else if (exprCount == 2)
                        lower_boundary = getFirstNonWSChildNode(childNode);
                     if (exprCount == 3)
                        upper_boundary = getFirstNonWSChildNode(childNode);
                  }
               }

               // The expression is generated twice, once per bound, and each call appends its own
               // bind values. The appends happen in the order expression, lower, expression,
               // upper, which is also the order of the '?' markers in the result.
               return generateExprWhereClause(expression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " >= " +
                  generateExprWhereClause(lower_boundary,alias_List,
                                          featureType,cacheItems,nsTable) +
                  " and  " +
                  generateExprWhereClause(expression,alias_List,
                                          featureType,cacheItems,nsTable) +
                  " <= " +
                  generateExprWhereClause(upper_boundary,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISEQUALTO_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               // matchCase defaults to true when the attribute is absent. Any value other than
               // true, in any letter case, compares both sides through NLS_UPPER.
               String  matchCase = "TRUE";
               if (((XMLElement) comparisonOpNode).getAttributeNode("matchCase") != null)
                  matchCase = ((XMLElement) comparisonOpNode).getAttributeNode("matchCase").getValue();
               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               if (matchCase.toUpperCase().equals("TRUE"))
                  return generateExprWhereClause(firstExpression,alias_List,
                                                 featureType,cacheItems,nsTable) +
                     " = " +
                     generateExprWhereClause(secondExpression,alias_List,
                                             featureType,cacheItems,nsTable);
               else
                  return "NLS_UPPER( " +
                     generateExprWhereClause(firstExpression,alias_List,
                                             featureType,cacheItems,nsTable) +
                     " ) = NLS_UPPER( " +
                     generateExprWhereClause(secondExpression,alias_List,
                                             featureType,cacheItems,nsTable) +
                     " )";

            } else if(childNodeName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               return generateExprWhereClause(firstExpression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " > " +
                  generateExprWhereClause(secondExpression,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               return generateExprWhereClause(firstExpression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " >= " +
                  generateExprWhereClause(secondExpression,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               return generateExprWhereClause(firstExpression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " < " +
                  generateExprWhereClause(secondExpression,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               return generateExprWhereClause(firstExpression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " <= " +
                  generateExprWhereClause(secondExpression,alias_List,
                                          featureType,cacheItems,nsTable);

            } else if(childNodeName.equals(CacheConstants.PROPERTYISLIKE_TAG)) {
                childNodes = comparisonOpNode.getChildNodes();
                Attr attr = ((XMLElement) comparisonOpNode).getAttributeNode("wildCard");
    		    Attr attr1 = ((XMLElement) comparisonOpNode).getAttributeNode("singleChar");
                Attr attr2 = null;
    		    // WFS 1.1.0 names the escape attribute escapeChar. Every other version, including
    		    // a null one, reads escape.
    		    if(wfsVersion !=null && wfsVersion.equals("1.1.0"))
    		    	attr2 = ((XMLElement) comparisonOpNode).getAttributeNode("escapeChar");
    		    else
    		    	attr2 = ((XMLElement) comparisonOpNode).getAttributeNode("escape");
    		    
                String wildCardValue = attr.getValue();
    		    String singleCharValue = attr1.getValue();
    		    String escapeCharValue = attr2.getValue();

               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               String columnContent =
                  generateExprWhereClause(firstExpression,alias_List,
                                          featureType,cacheItems,nsTable);
               // The pattern is the trimmed text of the second operand's first child, so
               // surrounding whitespace never reaches the LIKE. It is bound as a parameter, not
               // written into the SQL.
               String patternString = getFirstNonWSChildNode(secondExpression).getNodeValue().trim();
               // Each of the three characters must be exactly one character long; otherwise the
               // request fails at the throw below.
               if(wildCardValue !=null && wildCardValue.length() == 1
            		  && singleCharValue!=null && singleCharValue.length() == 1
            		  && escapeCharValue!=null && escapeCharValue.length() == 1) {
            	   patternString = getOraclePattern(patternString, wildCardValue.charAt(0), singleCharValue.charAt(0), escapeCharValue.charAt(0) );
    		       cacheItem = new CacheItem();
                   cacheItem.setContent(patternString);
                   cacheItem.setType(12);
                   cacheItems.add(cacheItem);
               
                   // the converted pattern always uses '\' as escape character
                   cacheItem = new CacheItem();
                   cacheItem.setContent('\\');
                   cacheItem.setType(12);
                   cacheItems.add(cacheItem);

                   // Two binds were added, in this order: the converted pattern, then the escape
                   // character.
                   return columnContent +
                      " like  ? " +
                      "ESCAPE " +
                      "? ";
               }
               throw new IllegalArgumentException("invalid PropertyIsLike attribute");

            } else if(childNodeName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();

               String  matchCase = "TRUE";
               if (((XMLElement) comparisonOpNode).getAttributeNode("matchCase") != null)
                  matchCase = ((XMLElement) comparisonOpNode).getAttributeNode("matchCase").getValue();
               Node firstExpression = null;
               Node secondExpression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);

                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        firstExpression = childNode;
                     else if (exprCount == 2)
                        secondExpression = childNode;
                  }
               }

               if (matchCase.toUpperCase().equals("TRUE"))
                  return generateExprWhereClause(firstExpression,alias_List,
                                                 featureType,cacheItems,nsTable) +
                     " <> " +
                     generateExprWhereClause(secondExpression,alias_List,
                                             featureType,cacheItems,nsTable);
               else
                  return "NLS_UPPER( " +
                     generateExprWhereClause(firstExpression,alias_List,
                                             featureType,cacheItems,nsTable) +
                     " ) <> NLS_UPPER( " +
                     generateExprWhereClause(secondExpression,alias_List,
                                             featureType,cacheItems,nsTable) +
                     " )";

            } else if(childNodeName.equals(CacheConstants.PROPERTYISNULL_TAG)) {
               childNodes = comparisonOpNode.getChildNodes();
               Node expression = null;
               int exprCount = 0;
               for (int i = 0; i < childNodes.getLength(); i++) {
                  childNode = childNodes.item(i);
                  if (isNotWSNode(childNode)) {
                     ++exprCount;
                     if (exprCount == 1)
                        expression = childNode;
                  }
               }

               return generateExprWhereClause(expression,alias_List,
                                              featureType,cacheItems,nsTable) +
                  " is NULL  ";
            }

         } else {

            // See if it is a spatial operator
            Node spatialOpNode;

            if((spatialOpNode = getSpatialOpNode(filterNode,nsRequired)) != null) {
               childNodeName = trimNS(spatialOpNode.getNodeName());

               if(childNodeName.equals(CacheConstants.BBOX_TAG) || 
            		  childNodeName.equals(CacheConstants.EQUALS_TAG) ||
            		  childNodeName.equals(CacheConstants.CONTAINS_TAG) ||
            		  childNodeName.equals(CacheConstants.CROSSES_TAG) ||            		  
            		  childNodeName.equals(CacheConstants.DISJOINT_TAG) ||
            		  childNodeName.equals(CacheConstants.INTERSECTS_TAG) ||
            		  childNodeName.equals(CacheConstants.OVERLAPS_TAG) ||
            		  childNodeName.equals(CacheConstants.TOUCHES_TAG) ||	
            		  childNodeName.equals(CacheConstants.WITHIN_TAG)) {
            	   
                  Node propertyName = null;
                  Node geometryNode = null;

                  childNodes = spatialOpNode.getChildNodes();

                  int spatialOpCount = 0;
                  for (int i = 0; i < childNodes.getLength(); i++) {
                     childNode = childNodes.item(i);
                     // find propertyName and geoNode
                     if (isNotWSNode(childNode)) {
                        ++spatialOpCount;
                        if (spatialOpCount == 1) {
                           propertyName = childNode;
                           // check for bbox without a property name
                           if (childNodeName.equals(CacheConstants.BBOX_TAG)) {
                              Node secondChild = propertyName;
                              // Only the literal name ogc:PropertyName counts as a property name
                              // here. Any other first operand is taken to be the envelope itself.
                              if (!secondChild.getNodeName().equals("ogc:PropertyName")) {
                                  
                                 List bbQuery = DBUtil.getFeatureTypeTags(DBUtil.getID(featureType),getNsUrlSegment(featureType));
                                 // throw exception when more geo columns exist in the feature type
                                 int geoCount = 0;
                                 // A BBOX without a property name can only be resolved when the
                                 // feature type has exactly one SDO_GEOMETRY column; a second one
                                 // raises Cache-1011. The match is a substring test on the
                                 // column's data type.
                                 for (int bbCount = 0; bbCount < bbQuery.size(); bbCount++) {
                                    Map bbMap = (Map) bbQuery.get(bbCount);
                                    String dataType =(String) bbMap.get(CacheConstants.COLUMN_DATA_TYPE);
                                    if ((dataType.indexOf("SDO_GEOMETRY"))>=0)  {
                                       if (++geoCount > 1)
                                          throwCacheException("Cache-1011", null );
                                    }
                                 }
                                 // insert a property name for the geometry column
                                 for (int bbCount = 0; bbCount < bbQuery.size(); bbCount++) {
                                    Map bbMap = (Map) bbQuery.get(bbCount);
                                    String dataType =
                                       (String) bbMap.get(CacheConstants.COLUMN_DATA_TYPE);
                                    if ((dataType.indexOf("SDO_GEOMETRY") >= 0)) {
                                       Document parentDom =
                                          childNode.getParentNode().getOwnerDocument();
                                       Text txtPropName =
                                          parentDom.createTextNode(columnAlias + ftLocalNameSegment + "/" +
                                                                   columnAlias +
                                                                   (String) bbMap.get(CacheConstants.ATTRNAME));
                                       Element enPropName =
                                          parentDom.createElement("ogc:PropertyName");
                                       enPropName.appendChild(txtPropName);
                                       // The request DOM is changed in place. The generated
                                       // ogc:PropertyName becomes the first child of the BBOX
                                       // element, so anything that reads this filter afterwards
                                       // sees it too. Its text is columnAlias + type name + "/" +
                                       // columnAlias + column name.
                                       childNode.getParentNode().insertBefore(enPropName,childNode.getParentNode().getFirstChild());

                                      // enPropName is now the first child, so look up propertyName and geometryNode again
                                      NodeList newFirstChildNodes = spatialOpNode.getChildNodes(); int newSpatialOpCount=0;
                                      // The outer childNodes list is live and has shifted by one
                                      // after the insert. The operands are therefore counted again
                                      // on a fresh list, and the outer loop is left with the break
                                      // below instead of being continued.
                                      for (int idx = 0; idx < newFirstChildNodes.getLength(); idx++) {
                                        Node nChild = newFirstChildNodes.item(idx);
                                        if (isNotWSNode(nChild)) {
                                           newSpatialOpCount++;
                                           if (newSpatialOpCount == 1) {
                                              propertyName = nChild;
                                           }
                                           if (newSpatialOpCount==2)
                                              geometryNode = nChild;
                                        }
                                      }
                                      break; //end of bbox searching
                                    }
                                 }
                                 // Leaves the outer child loop once the name is inserted.
                                 // propertyName and geometryNode already come from the rescan, and
                                 // going on over the shifted live list would count the same nodes
                                 // again.
                                 break;
                              }
                           }
                        }
                        if (spatialOpCount==2)
                           geometryNode = childNode;
                     }
                  }
                  
                  Node childOfPropertyName = getFirstNonWSChildNode(propertyName);
                  
                  String tempPropertyName = null;
                  if (childOfPropertyName != null) {
                     tempPropertyName = childOfPropertyName.getNodeValue();
                  } else {
                     // A property name element without any text fails with Cache-1001.
                     throwCacheException("Cache-1001", null);
                  }
                     
                  String columnContent =
                     generateColumnAlias(alias_List,featureType,tempPropertyName,nsTable,propertyName);                  
                  // convert gmls to jgeometry
                  boolean isGML3 =false;

                  if (DBUtil.isGML3(featureType)) {
                     isGML3 = true;
                  }
                  // The GML3 reader is used when the feature type is flagged as GML3.
                  JGeometry jGeometry = generateGeometry(conn, geometryNode, nsTable, isGML3);
                 
                        // The geometry bind is added before any mask bind, which matches the "?,
                        // ?" order in the SQL below.
                        cacheItem = new CacheItem();
                        cacheItem.setContent(jGeometry);
                        cacheItem.setType(Integer.MIN_VALUE);
                        cacheItems.add(cacheItem);

                        /**
                         * logic to support Contains and Within:
                         * use a mask for these operators
                         */
                        String mask = null;                        
                        // Contains and Within also accept the covers/coveredby and equal
                        // relations. This way a geometry touching the boundary from inside, or an
                        // identical one, still matches. The mask goes in as a second bind value.
                        if (childNodeName.equals(CacheConstants.CONTAINS_TAG))
                        	mask = "mask=contains+covers+equal";
                        else if (childNodeName.equals(CacheConstants.WITHIN_TAG))
                        	mask = "mask=inside+coveredby+equal";
                        
                      if(mask != null) {
                        cacheItem = new CacheItem();
                        cacheItem.setContent(mask);
                        cacheItem.setType(12);
                        cacheItems.add(cacheItem);                        
                      }

                      // DISJOINT requires this logic
                      if(childNodeName.equals(CacheConstants.DISJOINT_TAG))
                        return " NOT( " +
                             getSpatialDBOp(childNodeName) + "(" + columnContent + ", ?) = 'TRUE') ";	
                      else if(mask==null)
                        return " " +
                          getSpatialDBOp(childNodeName) + "(" + columnContent + ", ?) = 'TRUE' ";
                      else
                          return " " +
                            getSpatialDBOp(childNodeName) + "(" + columnContent + ", ?, ?) = 'TRUE' ";                                                   
                  
               } else if(childNodeName.equals(CacheConstants.BEYOND_TAG) ||
            		    childNodeName.equals(CacheConstants.DWITHIN_TAG)) {
                  Node propertyName = null;
                  Node geometryNode = null;
                  Node distance = null;

                  childNodes = spatialOpNode.getChildNodes();

                  int spatialOpCount = 0;
                  for (int i = 0; i < childNodes.getLength(); i++) {
                     childNode = childNodes.item(i);
                     if (isNotWSNode(childNode)) {
                        ++spatialOpCount;
                        if (spatialOpCount == 1)
                           propertyName = childNode;
                        if (spatialOpCount == 2)
                           geometryNode = childNode;
                        if (spatialOpCount == 3)
                           distance = childNode;
                     }
                  }

                  String columnContent =
                            generateColumnAlias(alias_List,featureType,
                                                getFirstNonWSChildNode(propertyName).getNodeValue(),nsTable,
                                                propertyName);
                  // convert gmls to jgeometry
                  boolean isGML3 =false;
                  if (DBUtil.isGML3(featureType)) {
                     isGML3 = true;
                  }
                  JGeometry jGeometry = generateGeometry(conn, geometryNode, nsTable, isGML3);

                        cacheItem = new CacheItem();
                        cacheItem.setContent(jGeometry);
                        cacheItem.setType(Integer.MIN_VALUE);
                        cacheItems.add(cacheItem);

                  String distance_string = getFirstNonWSChildNode(distance).getNodeValue();
                  // The Distance element must carry a units attribute.
                  String units_string = distance.getAttributes().getNamedItem("units").getNodeValue();

                        // build distance string
                        String distanceString = "distance=" + distance_string + " unit=" + units_string;
                        // This is the third bind, after the geometry. For example, a distance of
                        // 10 with units m gives "distance=10 unit=m". Both values come straight
                        // from the request text.
                        cacheItem = new CacheItem();
                        cacheItem.setContent(distanceString);
                        cacheItem.setType(12);
                        cacheItems.add(cacheItem);
                  
                        // Beyond is the negation of SDO_WITHIN_DISTANCE, with the same two binds.
                        if(childNodeName.equals(CacheConstants.DWITHIN_TAG)) 
                     		return " SDO_WITHIN_DISTANCE (" +
                                 columnContent +
                                 ", ?, ?" +
                                 ") = 'TRUE' ";                                 
                           else if(childNodeName.equals(CacheConstants.BEYOND_TAG))
                              return " NOT( SDO_WITHIN_DISTANCE (" +
                                "" + columnContent + ", ?, ?" +
                                ") = 'TRUE') ";                                 
               }
            }
         }
      }

      // Reached when the node holds no recognised operator, or a comparison or spatial operator
      // this method does not translate.
      return null;
   }
   
   /**
    * Converts a filter LIKE pattern with its own wildcard, single-character and escape characters
    * into one that uses '%', '_' and '\\' as the escape. Example with wildCard '*', singleChar '.'
    * and escapeChar '!': "a*b.c%" becomes "a%b_c\%". Null or empty input returns an empty string.
    */
   private static String getOraclePattern(String pattern, char wildCard, char singleChar, char escapeChar)
   {
   	
	   if (pattern == null || pattern.length() == 0) {
	      return "";
	   }
	   
	   // if oracle's default pattern then return the pattern as is
	   // to avoid building of another char[]
       if (wildCard == '%' && singleChar == '_' && escapeChar == '\\') {
           return pattern;          
       }
   	
       // Each input character yields at most two output characters, so twice the input length
       // always fits.
       char[] oraclePattern = new char[pattern.length()*2];

       int oraclePatternIndex = 0;
       int patternIndex = 0;
       
       while (patternIndex < pattern.length()) {
       	    char patternCharacter = pattern.charAt(patternIndex);
       	    
       	    if (patternCharacter == escapeChar) {
       	    	
       	    	// A trailing escape character with nothing after it is rejected.
       	    	if (patternIndex+1 == pattern.length()) {
       	    		throw new IllegalStateException("Single escape character can not be the last character in pattern");
       	    	}
       	    	
       	    	char escapedCharacter = pattern.charAt(patternIndex + 1);
       	    	
       	    	if (escapedCharacter == wildCard) {        	    	 
        	    	 // if the characters wildCard, singleChar or escapeChar are
        	    	 // treated as literals escape them
        	    	 if ('%'  == wildCard || '_' == wildCard || '\\' == wildCard) {
        	    		 // When the filter's own wildcard is '%', '_' or '\\', only the '\\' is
        	    		 // written here and the index is not advanced. The next iteration then
        	    		 // emits the wildcard itself, so the pair reads as an escaped literal.
        	    		 // Example: with wildCard '%' and escapeChar '!', "!%" becomes "\%".
        	    		 oraclePattern[oraclePatternIndex++] = '\\';
        	    	} else { // add the escaped character as is and do not consider next char in pattern
        	    		// Otherwise the escaped character has no special meaning in Oracle's
        	    		// syntax, so it is copied bare and the index skips past it.
        	    		oraclePattern[oraclePatternIndex++] = escapedCharacter;
        	    		patternIndex++;
        	    	}
        	    	
       	    	} else if (escapedCharacter == singleChar) {       	    		 
        	    	 if ('%'  == singleChar || '_' == singleChar || '\\' == singleChar) {
        	    		 oraclePattern[oraclePatternIndex++] = '\\';
        	    	} else { // add the escaped character as is and do not consider next char in pattern
        	    		oraclePattern[oraclePatternIndex++] = escapedCharacter;
        	    		patternIndex++;
        	    	}        	    		 
       	    		 
       	    	} else if (escapedCharacter == escapeChar) {       	    
       	    		if ('%'  == escapeChar || '_' == escapeChar || '\\' == escapeChar) {
       	    			oraclePattern[oraclePatternIndex++] = '\\';
       	    		} else { // simply add the characters and do not consider next char in pattern
       	    			oraclePattern[oraclePatternIndex++] = escapedCharacter;
       	    			patternIndex++;
       	    		}        	    		        	    		 
       	    	}  else {
     	    	 // An escape followed by any other character is rejected as well.
     	    	 throw new IllegalStateException("Escpe characte must be followed by a wildCard, singleChar or escapeChar");
     	    }       
       		 
       	 } else if (patternCharacter == wildCard) {
       	   	// replace the wildcard with '%'
       		oraclePattern[oraclePatternIndex++] = '%';
       	 } 
       	 else if  (patternCharacter == singleChar) {
       		// replace the single character with '_'
       		oraclePattern[oraclePatternIndex++] = '_';
       	}
       	 else {
       		// A literal '%', '_' or '\\' that is not one of the filter's special characters is
       		// escaped, so Oracle does not treat it as a pattern character.
       		switch (patternCharacter) {
       		case '%':
       			oraclePattern[oraclePatternIndex++] = '\\';       			
       			oraclePattern[oraclePatternIndex++] = '%';
       			break;
       		case '_':
       			oraclePattern[oraclePatternIndex++] = '\\';       			
       			oraclePattern[oraclePatternIndex++] = '_';
       			break;
       		case '\\':
       			oraclePattern[oraclePatternIndex++] = '\\';       			
       			oraclePattern[oraclePatternIndex++] = '\\';
       			break;
       		default:
       			oraclePattern[oraclePatternIndex++] = patternCharacter;
       		}
       	    		       	
       	 }

       		patternIndex++;
       }
       
       return new String(oraclePattern,0,oraclePatternIndex);
       
   }

   /**
    * Parses a GML geometry node into a JGeometry, using the connection and any namespace prefix of
    * srsName. A parse failure of any kind is reported as Cache-1007.
    */
   private static JGeometry generateGeometry(
        Connection conn, 
        Node gmlNode, 
        Hashtable nsTable,
        boolean isGML3) throws CacheException {
        String srsName="";
   
        NamedNodeMap attributes = gmlNode.getAttributes();
        for(int i=0; i<attributes.getLength(); i++){
            Node n = attributes.item(i);
            if(n.getNodeName().equals("srsName"))
            	srsName = n.getNodeValue();
        }

        String nsPrefix = null;
        String jGeometryNamePrefix = null;
        // The prefix is everything before the last ':' of srsName; for example, "ns:code" gives
        // "ns". SDO and EPSG prefixes are left unresolved, and any other one is looked up as its
        // xmlns declaration. An absent srsName leaves the prefix null, and the node is parsed
        // without a namespace.
        if (srsName != null && srsName.lastIndexOf(":") > -1)
            nsPrefix = srsName.substring(0, srsName.lastIndexOf(":"));
        if (nsPrefix != null && !nsPrefix.equalsIgnoreCase("SDO") && !nsPrefix.equalsIgnoreCase("EPSG"))
            jGeometryNamePrefix = WFSProcessor.resolveNSValue(nsTable, gmlNode, "xmlns:"+nsPrefix);
        
        JGeometry jGeometry = null;
        try {
                GML.setConnection(conn);
            	// The connection and the srs namespace are set on GML itself rather than passed
            	// per call. Both are cleared again on the exit paths so they do not carry into a
            	// later parse.
            	if (jGeometryNamePrefix == null) {
            		if(!isGML3)
            			jGeometry = GML.fromNodeToGeometry(gmlNode);
            		else
            			jGeometry = GML3g.fromNodeToGeometry(gmlNode);
            	}
            	else {
            		// The namespace is set on GML even when GML3g parses the node.
            		GML.setsrsNameSpace(jGeometryNamePrefix);
            		if(!isGML3)
            			jGeometry = GML.fromNodeToGeometry(gmlNode);
            		else
            			jGeometry = GML3g.fromNodeToGeometry(gmlNode);
            		GML.setsrsNameSpace(null);
            	}
        } catch (Exception ee) {
                GML.setConnection(null);
                GML.setsrsNameSpace(null);
                throwCacheException("Cache-1007", null);
                return null;
        }
    GML.setConnection(null);
    return jGeometry;
}

}
