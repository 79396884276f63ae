package oracle.spatial.wfs;
import java.math.BigDecimal;
import java.sql.Types;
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
import oracle.spatial.ws.cache.CacheItem;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSUtil
{
  private static final Logger logger =
    Logger.getLogger(WFSUtil.class.getName());

  /**
   * Returns the first child that isNotWSNode accepts, or null when the node has none. Callers read
   * getNodeValue on the result, so the first such child is expected to be the text.
   */
  private static Node getFirstNonWSChildNode(Node node)
  {
    NodeList nl = node.getChildNodes();
    Node child = null;
    for(int i = 0; i < nl.getLength(); i++)
    {
      child = (Node)nl.item(i);
      if(isNotWSNode(child)) return child;
    }
    return null;
  }

  /**
   * Generates where clause for filters containing expressions
   * with arithmetic operations.
   */
  private static String generateExprWhereClause(Node node, List nsDefns,
                                                String featureType,
                                                List bindItems, Hashtable nsCtx)
    throws CacheException, WFSException
  {
    /**
         *  Handle the "add" expression
         */
    if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
       node.getLocalName().equals(CacheConstants.ADD_TAG))
    {
      // Only the first two children that isNotWSNode accepts are used as operands. Any further
      // children are ignored.
      NodeList nl = node.getChildNodes();
      Node arg1 = null;
      Node arg2 = null;
      int noOfArgs = 0;
      for(int i = 0; i < nl.getLength(); i++)
      {
        Node n = (Node)nl.item(i);
        if(isNotWSNode(n)){
        ++noOfArgs;
        if(noOfArgs == 1)
          arg1 = n;
        else if(noOfArgs == 2)
          arg2 = n;
        }
      }
      // Java builds this string left to right, so arg1's bind items go into bindItems before
      // arg2's. That keeps the list in the same order as the " ? " placeholders. Add(Mul(a,b),c)
      // gives " (  ( a * b )  + c ) ", which keeps the tree's nesting.
      return " ( " + generateExprWhereClause(arg1, nsDefns, featureType,
                                             bindItems, nsCtx) + " + " +
             generateExprWhereClause(arg2, nsDefns, featureType, bindItems,
                                     nsCtx) + " ) ";
              
    }
    /**
         *  Handle the "sub" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.SUB_TAG))
    {
      // Same two-operand rule as for add; operand order matters for subtraction.
      NodeList nl = node.getChildNodes();
      Node arg1 = null;
      Node arg2 = null;
      int noOfArgs = 0;
      for(int i = 0; i < nl.getLength(); i++)
      {
        Node n = (Node)nl.item(i);
         if(isNotWSNode(n)){
        ++noOfArgs;
        if(noOfArgs == 1)
          arg1 = n;
        else if(noOfArgs == 2)
          arg2 = n;
        }
      }
      return " ( " + generateExprWhereClause(arg1, nsDefns, featureType,
                                             bindItems, nsCtx) + " - " +
             generateExprWhereClause(arg2, nsDefns, featureType, bindItems,
                                     nsCtx) + " ) ";
    }
    /**
         *  Handle the "div" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.DIV_TAG))
    {
      // Same two-operand rule as for add; arg1 is the dividend and arg2 the divisor.
      NodeList nl = node.getChildNodes();
      Node arg1 = null;
      Node arg2 = null;
      int noOfArgs = 0;
      for(int i = 0; i < nl.getLength(); i++)
      {
        Node n = (Node)nl.item(i);
        if(isNotWSNode(n)){
        ++noOfArgs;
        if(noOfArgs == 1)
          arg1 = n;
        else if(noOfArgs == 2)
          arg2 = n;
        }
      }
      return " ( " + generateExprWhereClause(arg1, nsDefns, featureType,
                                             bindItems, nsCtx) + " / " +
             generateExprWhereClause(arg2, nsDefns, featureType, bindItems,
                                     nsCtx) + " ) ";
    }
    /**
         *  Handle the "mul" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.MUL_TAG))
    {
      NodeList nl = node.getChildNodes();
      Node arg1 = null;
      Node arg2 = null;
      int noOfArgs = 0;
      for(int i = 0; i < nl.getLength(); i++)
      {
        Node n = (Node)nl.item(i);
        if(isNotWSNode(n)){
        ++noOfArgs;
        if(noOfArgs == 1)
          arg1 = n;
        else if(noOfArgs == 2)
          arg2 = n;
        }
      }
      return " ( " + generateExprWhereClause(arg1, nsDefns, featureType,
                                             bindItems, nsCtx) + " * " +
             generateExprWhereClause(arg2, nsDefns, featureType, bindItems,
                                     nsCtx) + " ) ";
    }
    /**
         *  Handle the "Function" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.FUNCTION_TAG))
    {
      /*------------------------------------------------
       * Functions are not parsed; all of them
       * return "".
       *--------------------------------------------------
       */
      return "";
    }
    /**
         *  Handle the "PropertyName" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))
    {
      // The path text picks one of two aliases: an XML-typed column alias or a plain column alias.
      String pathName =
          getFirstNonWSChildNode(node).getNodeValue();
      if (isXmlColType(nsDefns, featureType, pathName, nsCtx, node)) 
        return generateXmlTypeColumnAlias(nsDefns, featureType, pathName,
                                          nsCtx, node);
      else
        return generateColumnAlias(nsDefns, featureType, pathName, nsCtx, node);
    }
    /**
         *  Handle the "Literal" expression
         */
    else if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            node.getLocalName().equals(CacheConstants.LITERAL_TAG))
    {
      // Set to 1 once a comparison-operator ancestor supplies a non-XML property that types this
      // literal. While it is 0, the literal is typed from its own text further down.
      int handledInWFS = 0;
      if (node.getParentNode().getNamespaceURI().equals(
          CacheConstants.OGC_URL) &&
          node.getParentNode().getLocalName().equals(CacheConstants.
          PROPERTYISNULL_TAG)) 
      {
        String valStr =
            getFirstNonWSChildNode(node).getNodeValue().trim();
        // An empty literal becomes SQL NULL and adds no bind item, so placeholders and bind items
        // stay in step.
        if (valStr == null || valStr.equals(""))
          return " NULL ";

        else 
        {
          if (!isNumeric(valStr))
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(valStr);
            bindItem.setType(Types.VARCHAR);
            bindItems.add(bindItem);
            return " ? ";          
          }
          else
          { 
            // The checks run in order and the first match picks the Java and SQL bind type.
            // Reordering them changes how the same text is bound. Numeric text that none of the
            // four accepts returns nothing here and falls through to the ancestor search below.
            if (isFloat(valStr))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(Float.valueOf(valStr));
              bindItem.setType(Types.FLOAT);
              bindItems.add(bindItem);
              return " ? ";
            } // float
            else if (isDouble(valStr))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(Double.valueOf(valStr));
              bindItem.setType(Types.DOUBLE);
              bindItems.add(bindItem);
              return " ? ";
            }//double
            else if (isLong(valStr))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(new BigDecimal(valStr));
              bindItem.setType(Types.REAL);
              bindItems.add(bindItem);
              return " ? ";
            }
            else if(isInt(valStr))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(Integer.valueOf(valStr));
              bindItem.setType(Types.INTEGER);
              bindItems.add(bindItem);
              return " ? ";     
            }                      
          }
          // else of numeric processing      
        } // else of valStr==null  
      } // if PropertyIsNull 

      /* get the nearest ancestor comparison op node and get its child
                 * that is a propertyname.
                 */

      Node n = getNearestComparisonOpParent(node, nsDefns);
      // Climbs from one comparison-operator ancestor to the next until one has a PropertyName
      // descendant. If that property maps to an XML-typed column, the loop breaks without binding
      // and the text-based fallback applies.
      while (handledInWFS == 0 && n != null) 
      {
        Node propNameNode = findNearestPropertyNameChildNode(n, nsDefns);
        if (propNameNode == null) 
          n = getNearestComparisonOpParent(n, nsDefns);
        else 
        {
          // This child is either the literal's text or an element such as wfs:Native.
          Node litNode = getFirstNonWSChildNode(node);
          String propName =
              getFirstNonWSChildNode(propNameNode).getNodeValue();
          if (!isXmlColType(nsDefns, featureType, propName, nsCtx, propNameNode)) 
          {
            handledInWFS = 1;
            // colInfo holds the database type, the XML type and the XML type namespace, in that
            // order.
            String[] colInfo =
                generateColumnType(nsDefns, featureType, propName, nsCtx,
                                   propNameNode);
            logger.finest("******************************************************");
            logger.finest("propertyNamePath: " + propName);
            logger.finest("dbType : " + colInfo[0]);
            logger.finest("xmlType : " + colInfo[1]);
            logger.finest("xmlTypeNS : " + colInfo[2]);
            logger.finest("******************************************************");
            if (isDBTypeChar(colInfo[0])
                && isXMLTypeString(colInfo[1])) 
            {
              CacheItem bindItem = new CacheItem();
              // The result depends only on safeToIgnore. "True" (any case) binds null. Any other
              // value raises Cache-1009, whatever vendorId holds.
              if (litNode.getNodeName().equalsIgnoreCase("wfs:Native")) 
              {
                NamedNodeMap attrMap = litNode.getAttributes();
                String VendorId = attrMap.getNamedItem("vendorId").getNodeValue();
                String safeToIgnore = attrMap.getNamedItem("safeToIgnore").getNodeValue();

                if ((! VendorId.equalsIgnoreCase("Oracle")) && (safeToIgnore.equalsIgnoreCase("True")))
                  bindItem.setContent(null);               
                else if ((! VendorId.equalsIgnoreCase("Oracle")) && (safeToIgnore.equalsIgnoreCase("False")))
                    throwCacheException("Cache-1009", null); 
                else if ((VendorId.equalsIgnoreCase("Oracle")) && (safeToIgnore.equalsIgnoreCase("True")))
                      bindItem.setContent(null); 
                else if ((VendorId.equalsIgnoreCase("Oracle")) && (safeToIgnore.equalsIgnoreCase("False")))       
                        throwCacheException("Cache-1009", null);
                else
                 throwCacheException("Cache-1009", null);
                }                          
              else
                bindItem.setContent(litNode.getNodeValue().trim());              
              // Both the wfs:Native branch and the text branch bind as VARCHAR.
              bindItem.setType(Types.VARCHAR);
              bindItems.add(bindItem);
            } // if char processing
            else if (isDBTypeNumber(colInfo[0]) && isXMLTypeInteger(colInfo[1]))
            {
              CacheItem bindItem = new CacheItem();
              // Integer-typed XML over a number column is still bound as a Double with NUMERIC
              // type. Text that Double cannot parse throws NumberFormatException.
              bindItem.setContent(new Double(litNode.getNodeValue().trim()));
              bindItem.setType(Types.NUMERIC);
              bindItems.add(bindItem);
            } 
            else if (isDBTypeNumber(colInfo[0]) && isXMLTypeDouble(colInfo[1]))
            {
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(new Double(litNode.getNodeValue().trim()));
              bindItem.setType(Types.NUMERIC);
              bindItems.add(bindItem);
            }
            else if (isDBTypeTS(colInfo[0])) 
            { 
              // The value is bound before the SQL wrapper is chosen. Every wrapper below has
              // exactly one placeholder, so one bind item matches it.
              CacheItem bindItem = new CacheItem();
              bindItem.setContent(litNode.getNodeValue().trim());
              bindItem.setType(Types.VARCHAR);
              bindItems.add(bindItem);
              
              // These branches are tested in order. First a TIMESTAMP( column whose value has a Z.
              // Then one whose value is longer than 11 characters and has no T. Then any other
              // TIMESTAMP( column. DATE columns come last. translate turns Z and T into spaces.
              if(colInfo[0].indexOf("TIMESTAMP(") >= 0 &&
                 bindItem.strVal().indexOf("Z") >= 0) 
              {
                
               return "to_timestamp_tz(translate(?, '0123456789-:ZT"+
                      "','0123456789-:  '), 'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM') ";
              }
              else if(colInfo[0].indexOf("TIMESTAMP(") >= 0 &&
                      bindItem.strVal().length() > 11 && bindItem.strVal().indexOf("T") < 0) 
              {
                
                return "to_timestamp_tz(?, 'YYYY-MM-DD"+
                       " HH24:MI:SS.FFTZH:TZM') ";
              }
              else if(colInfo[0].indexOf("TIMESTAMP(") >= 0) 
              {
                
              return "to_timestamp_tz(?, 'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM') ";
              }
              else if(colInfo[0].indexOf("DATE") >= 0) 
              {   
              return "to_date(translate(?, '0123456789-:ZT"+
                     "','0123456789-:  '),'YYYY-MM-DD')";
              }
                                        
            }
            // Reached by char, number and other timestamp-type columns that no wrapper above
            // returned for. Their single bind item, if any, was already added.
            return " ? ";               
          } // if not an xml type.
          else
            /*
                             * A literal compared with a property defined in terms
                             * of a complex type is not bound here.
                             */
            break;
        }
      } //while is there an ancestor operator node

      // No property typed the literal, so its type is guessed from the text. The order is the
      // numeric checks, then isDateTS, then VARCHAR.
      if (handledInWFS == 0) 
      {
        /*
                         * Propertyname is not present and check for type.
                         * Defaults to not a numeric.
                         */

        String valStr =
            getFirstNonWSChildNode(node).getNodeValue().trim();
        if (valStr == null || valStr.equals(""))
          return " NULL ";
        else if (isNumeric(valStr))
        {
          if (isFloat(valStr)) 
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(new Float(valStr));
            bindItem.setType(Types.FLOAT);
            bindItems.add(bindItem);
            return " ? ";
          } // float
          else if (isDouble(valStr)) 
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(new Double(valStr));
            bindItem.setType(Types.DOUBLE);
            bindItems.add(bindItem);
            return " ? ";
          }//double
          else if (isLong(valStr)) 
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(new Long(valStr));
            bindItem.setType(Types.REAL);
            bindItems.add(bindItem);
            return " ? ";
          }
          else if(isInt(valStr))
          {
            CacheItem bindItem = new CacheItem();
            bindItem.setContent(new Integer(valStr));
            bindItem.setType(Types.INTEGER);
            bindItems.add(bindItem);
            return " ? ";  
          }          
        }
        else if (isDateTS(valStr)) 
        {
          CacheItem bindItem = new CacheItem();
          bindItem.setContent(valStr);
          bindItem.setType(Types.VARCHAR);
          bindItems.add(bindItem);
          return "to_timestamp_tz(?, 'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM') ";
        }
        else 
        {
          CacheItem bindItem = new CacheItem();
          bindItem.setContent(valStr);
          bindItem.setType(Types.VARCHAR);
          bindItems.add(bindItem);
          return " ? ";
        }
      }
    } 
    // Unrecognised elements and unmatched literals return an empty fragment and add no bind item.
    return "";

  }
  
    
  /**
   * Walks a slash-separated property path through the feature type's tag and attribute metadata,
   * one step per token. Returns the database type, XML type and XML type namespace of the last
   * step that matched. Throws WFS-1007 when no database type was found.
   */
  private static String[] generateColumnType(List nsDefns, String 
                                             featureType, 
                                             String propertyNamePath,
                                             Hashtable nsCtx, Node node)
      throws CacheException, WFSException 
      {
   
    // "p:Feature/p:prop/@a" gives three tokens: "p:Feature", "p:prop" and "@a".
    StringTokenizer st = new StringTokenizer(propertyNamePath, "/");
    boolean firstRound = true;
    String prevXmlType = null, prevXmlTypeNS = null;
    String currAttrType = null, currAttrTypeNS = null, currAttrDataType = null;
    String myXmlType = null, myXmlTypeNS = null, myDataType = null;
    String attrName = null;
    ArrayList nsDefnList = populateNameSpaceDefnList(nsDefns);
    int tokenCount = 0;
    int tokenLevel = 0;
    while (st.hasMoreTokens()) 
    {
      String name = st.nextToken();
      String nsUrl =
          getNsUrlSegment(getFullyQualifiedPropertyName(name, nsDefnList,
                                                        nsCtx,node));
      // A token whose namespace does not resolve takes the feature type's namespace.
      if (nsUrl == null)
        nsUrl = getNsUrlSegment(featureType);
      String tagName =
          getNameSegment(getFullyQualifiedPropertyName(name,nsDefnList, nsCtx, node));

      //check the first property name tokens to make sure it is a namespace prefixed feature type
      if (tokenCount == 0) 
      {
        // A leading token naming the feature type itself is skipped. Its prefix must not conflict
        // with a filter namespace declaration bound to the feature type's URL; a conflict raises
        // Cache-1001.
        String ftName = getNameSegment(featureType);
        String ftNsUrl = getNsUrlSegment(featureType);
        if (trimNS(name).equals(ftName)) 
        {
          if(name.indexOf(":") > -1)
          {
            String ldNsPrefix = name.substring(0,name.indexOf(":"));
            if(nsDefnList != null)
            {
              for(int p=0;p < nsDefnList.size(); p++)
              {
                String[] filterNSContext = (String[])nsDefnList.get(p);
                if(filterNSContext[1].equals(ftNsUrl) && 
                   !filterNSContext[0].equals("xmlns")  &&
                   !filterNSContext[0].equals(ldNsPrefix) && 
                   (WFSProcessor.resolveNSValue(nsCtx, node, "xmlns:" +
                                                ldNsPrefix) == null)) 
                 { 
                  throwCacheException("Cache-1001", null);
                } 
              }
            }
          }
          // tokenCount grows only when a token matches the feature type name. If the first token
          // does not match, later tokens are tested against the name as well.
          tokenCount = tokenCount +1;
          // Skips the firstRound reset, so the next token is still treated as the first property
          // level.
          continue;
        }
      }

      if (firstRound) 
      {
        // Level 1 is a property directly under the feature.
        tokenLevel = 1;
        if (isAttribute(name)) 
        {
          // The first character is dropped to get the attribute name. None of these lookup loops
          // break, so the last matching entry wins.
          String attName = name.substring(1);
          List attrs = DBUtil.getFeatureAtts(featureType);
          for (int j = 0; j < attrs.size(); j++) 
          {
            Map m = (Map)attrs.get(j);
            if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
            {
              myDataType = (String)m.get(CacheConstants.COLUMN_DATA_TYPE);
              myXmlType = (String)m.get(CacheConstants.ATTRTYPE);
              myXmlTypeNS = (String)m.get(CacheConstants.ATTRTYPENSURL);

            }
          }
        }
        else 
        {
          List l = DBUtil.getFeatureTypeTags(featureType);
          for (int i = 0; i < l.size(); i++) 
          {
            Map m = (Map)l.get(i);
            String ptName = (String)m.get(CacheConstants.ATTRNAME);
            String ptNameNS =
                (String)m.get(CacheConstants.ATTRNAMENSURL);

            // Both the local name and the namespace must match. prev* keeps the enclosing level's
            // type for attributes looked up further down.
            if (ptName.equals(tagName) && ptNameNS.equals(nsUrl)) 
            {
              prevXmlType = currAttrType;
              prevXmlTypeNS = currAttrTypeNS;
              currAttrType = (String)m.get(CacheConstants.ATTRTYPE);
              currAttrTypeNS = (String)m.get(CacheConstants.ATTRTYPENSURL);
              currAttrDataType = (String)m.get(CacheConstants.COLUMN_DATA_TYPE);
              attrName = ptName;
              myDataType = currAttrDataType;
              myXmlType = currAttrType;
              myXmlTypeNS = currAttrTypeNS;
            }
          }
        }
      }
      else 
      {
        tokenLevel = tokenLevel + 1;
        if (isAttribute(name)) 
        {
          // An attribute at level 2 belongs to the top-level property. A simple property is looked
          // up by attrName; a complex one through its complex type.
          if (tokenLevel == 2) 
          {
            //case when parent node is the binding type.
            if (isSimple(currAttrDataType)) 
            {
              String attName = name.substring(1);
              List attrs =
                  DBUtil.getFeatureTypeSingleTagsAttrs(featureType, attrName);
              for (int j = 0; j < attrs.size(); j++) 
              {
                Map m = (Map)attrs.get(j);
                if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
                {
                  myDataType = (String)m.get(CacheConstants.COLUMN_DATA_TYPE);
                  myXmlType = (String)m.get(CacheConstants.ATTRTYPE);
                  myXmlTypeNS = (String)m.get(CacheConstants.ATTRTYPENSURL);
                }
              }
            }
            else 
            {
              String attName = name.substring(1);
              List attrs = DBUtil.getFeatureTypeComplexTagsAttrs(currAttrTypeNS, currAttrType);
              for (int j = 0; j < attrs.size(); j++) 
              {
                Map m = (Map)attrs.get(j);
                if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
                {
                  myDataType = (String)m.get(CacheConstants.DB_ATTRTYPE);
                  myXmlType =  (String)m.get(CacheConstants.XML_TYPEATTRTYPE);
                  myXmlTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                }
              }
            }
          }
          else 
          {
            // Deeper attribute under a simple element: it is looked up on the enclosing type
            // (prev*) together with attrName.
            if (isSimple(currAttrDataType)) 
            {
              String attName = name.substring(1);
              List attrs = DBUtil.getFeatureTypeComplexTagsAttrs(prevXmlTypeNS, prevXmlType, attrName);
              for (int j = 0; j < attrs.size(); j++) 
              {
                Map m = (Map)attrs.get(j);
                if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
                {
                  myDataType = (String)m.get(CacheConstants.DB_ATTRTYPE);
                  myXmlType =  (String)m.get(CacheConstants.XML_TYPEATTRTYPE);
                  myXmlTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                }
              }
            }
            else 
            {
              String attName = name.substring(1);
              List attrs = DBUtil.getFeatureTypeComplexTagsAttrs(currAttrTypeNS, currAttrType);
              for (int j = 0; j < attrs.size(); j++) 
              {
                Map m = (Map)attrs.get(j);
                if (((String)m.get(CacheConstants.ATTRNAME)).equals(attName)) 
                {
                  myDataType = (String)m.get(CacheConstants.DB_ATTRTYPE);
                  myXmlType = (String)m.get(CacheConstants.XML_TYPEATTRTYPE);
                  myXmlTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                }
              }
            }
          } //non first level attribute
        }
        else if(isCollectionRef(currAttrTypeNS + CacheConstants.NS_SEP + currAttrType))
        {
          // A collection reference descends only when its element name and namespace match this
          // token. Otherwise the current type stands.
          Map complexTagAttrMap = DBUtil.getFeatureTypeComplexTags(currAttrTypeNS, currAttrType);
          String attrType = (String)complexTagAttrMap.get(CacheConstants.XML_TYPEATTRNAME);
          String attrTypeNS = (String)complexTagAttrMap.get(CacheConstants.XML_TYPEATTRNAMENSURL);
          if (attrType.equals(tagName) && attrTypeNS.equals(nsUrl)) 
          {
            prevXmlType = currAttrType;
            prevXmlTypeNS = currAttrTypeNS;
            currAttrType = (String)complexTagAttrMap.get(CacheConstants.XML_TYPEATTRTYPE);
            currAttrTypeNS = (String)complexTagAttrMap.get(CacheConstants.XML_TYPEATTRTYPENSURL);
            currAttrDataType = (String)complexTagAttrMap.get(CacheConstants.DB_ATTRTYPE);
            attrName = attrType;
            myDataType = currAttrDataType;
            myXmlType = currAttrType;
            myXmlTypeNS = currAttrTypeNS;
          }
        }
        else 
        {
          // Wrapped as a one-element list so it uses the same loop shape. If nothing matches, the
          // current types are kept for the next token.
          List l = Collections.singletonList(DBUtil.getFeatureTypeComplexTags(currAttrTypeNS, currAttrType));
          for (int i = 0; i < l.size(); i++) 
          {
            Map m = (Map)l.get(i);
            String attrType = (String)m.get(CacheConstants.XML_TYPEATTRNAME);
            String attrTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if (attrType.equals(tagName) && attrTypeNS.equals(nsUrl)) 
            {
              prevXmlType = currAttrType;
              prevXmlTypeNS = currAttrTypeNS;
              currAttrType = (String)m.get(CacheConstants.XML_TYPEATTRTYPE);
              currAttrTypeNS = (String)m.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              currAttrDataType = (String)m.get(CacheConstants.DB_ATTRTYPE);
              attrName = attrType;
              myDataType = currAttrDataType;
              myXmlType = currAttrType;
              myXmlTypeNS = currAttrTypeNS;
            }
          }
        }
      }
      // Only reached after a token is processed. A skipped feature-type token leaves firstRound
      // true.
      firstRound = false;
    }

    logger.finest("db attr type : " + myDataType);
    logger.finest("xml attr type : " + myXmlType);
    if (myDataType == null) 
    {
      throw new WFSException("WFS-1007", "", "", null);
    }
    String[] retArray = new String[3];
    retArray[0] = myDataType;
    retArray[1] = myXmlType;
    retArray[2] = myXmlTypeNS;
    return retArray;
  }
  
  /**
   * Finds, depth first, the first descendant of n
   * that has tag 'PropertyName'.
   */
  private static Node findNearestPropertyNameChildNode(Node n, 
                                                       List nsDefns) 
  {
    if (n == null)
      return null;
    else 
    {
      NodeList nl = n.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) 
      {
        Node child = (Node)nl.item(i);
        if(isNotWSNode(child))
        {
        // Children are tested in document order, and each child's subtree is searched before its
        // next sibling. A PropertyName nested in an earlier sibling therefore wins over a later
        // direct child. A null n or no match returns null, and nsDefns is only passed along.
        if (child.getNamespaceURI().equals(CacheConstants.OGC_URL) 
             && child.getLocalName().
             equals(CacheConstants.PROPERTYNAME_TAG))
          return child;
        else {
          Node c = findNearestPropertyNameChildNode(child, nsDefns);
          if (c != null)
          return c;
        }
        }
      }
      return null;
    }
  }

  
}
