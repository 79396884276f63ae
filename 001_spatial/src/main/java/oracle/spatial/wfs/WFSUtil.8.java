package oracle.spatial.wfs;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import org.w3c.dom.Node;

/**
 * Static helpers that turn WFS property paths into SQL fragments: column chains and updateXML
 * assignments, ORDER BY clauses and XMLTable column lists. It also logs bind parameters.
 */
public class WFSUtil
{
    private static final Logger logger = Logger.getLogger(WFSUtil.class.getName());

    /**
     * Generate the Update string for feature Fragments
     * @param ns - List of Namespace definitions
     * @param typeName - qualified feature type name
     * @param propertyNamePath - '/' seprated element names
     * @return The Update string corresponding to the given propertyNamePath
     * @throws CacheException - if the path does not fit the feature type
     */
    public static String generateUpdateStr(List ns, String typeName, String propertyNamePath,
        ArrayList contentItems, ArrayList pathItems, Hashtable nsTable, Node node, Node extraNode) throws CacheException {
        // Each token is one step of the path. StringTokenizer drops empty steps, so doubled
        // slashes are ignored.
        StringTokenizer st = new StringTokenizer(propertyNamePath, "/");
        logger.finest("propertyNamePath : " + propertyNamePath);

        // Starts with the table alias t. Each matched step appends "." plus its column, giving for
        // example "t.ADDR.CITY".
        StringBuffer updateStr = new StringBuffer("t");
        boolean firstTokenFound = true;
        String tagType = null;
        String tagTypeNS = null;
        String colDataType = null;
        String attrName = null;
        String lastTagType = null;
        String lastTagTypeNS = null;
        String propertyNamePathSegment = "";
        boolean firstTagFound = true;

        ArrayList<String[]> nList = populateNameSpaceDefnList(ns);
        boolean foundRoot = false;
        int pathDepth = 0;
        while(st.hasMoreTokens()) {
            String pathElem = st.nextToken();
            if(firstTagFound == true) {
                // Holds the steps read so far, root included, joined by "/".
                propertyNamePathSegment = propertyNamePathSegment + pathElem;
                firstTagFound = false;
            } else {
                propertyNamePathSegment = propertyNamePathSegment + "/" + pathElem;
            }
            String pathElemNS = getNsUrlSegment(getFullyQualifiedPropertyName(pathElem, nList, nsTable, node));
            // An unprefixed step that resolves to no namespace takes the feature type's namespace.
            if (pathElemNS == null) {
                pathElemNS = getNsUrlSegment(typeName);
            }
            String pathElemName = getNameSegment(getFullyQualifiedPropertyName(pathElem, nList, nsTable, node));
            // Until it is seen, a step whose local name equals the feature type name is taken as
            // the root and skipped. The prefix check below runs only for prefixed root steps.
            if(foundRoot != true) {
                String RootName = getNameSegment(typeName);
                String RootNameNS = getNsUrlSegment(typeName);
                if(trimNS(pathElem).equals(RootName)) {
                    if(pathElem.indexOf(":") > -1) {
                        String pathElemPrefix = pathElem.substring(0, pathElem.indexOf(":"));
                        //check for conflict
                        if(nList != null) {
                            for(int count1 = 0; count1 < nList.size(); count1++) {
                                String[] nAttr = (String[])nList.get(count1);
                                // Throws when another declared prefix, other than the default
                                // xmlns, is bound to the type's namespace and the prefix used on
                                // the root step cannot be resolved from nsTable or the node.
                                if(nAttr[1].equals(RootNameNS) && (!nAttr[0].equals("xmlns")) && (!nAttr[0].equals(pathElemPrefix))) {
                                    if(WFSProcessor.resolveNSValue(nsTable, node, "xmlns:" + pathElemPrefix) == null)
                                        throwCacheException("Cache-1001", null);
                                }
                            }
                        }
                    }
                    foundRoot = true;
                    // The root step adds no column. Because continue skips the reset at the end of
                    // the loop, the next step is still handled as the first segment at depth 1.
                    continue;
                }
            }
            if(firstTokenFound == true) {
                logger.finest("First Path Segment: " + pathElem);
                pathDepth = 1;
                if(isAttribute(pathElem)) {
                    String attrName1 = pathElem.substring(1);
                    List rList = DBUtil.getFeatureAtts(typeName);
                    for(int count1 = 0; count1<rList.size(); count1++) {
                        Map returnMap = (Map)rList.get(count1);
                        String ATTRNAMETemp = (String)returnMap.get(CacheConstants.ATTRNAME);
                        if(ATTRNAMETemp.equals(attrName1)) {
                            String COLUMNNAME = (String)returnMap.get(CacheConstants.COLUMNNAME);
                            updateStr.append("." + COLUMNNAME);
                            // An attribute has no children, so any token after it is rejected.
                            if(st.hasMoreTokens()) {
                                throwCacheException("Cache-1001", null);
                            }

                        }
                    }
                } else {
                    logger.finest("typeName : " + typeName);
                    logger.finest("itemName : " + pathElemName);
                    logger.finest("itemNameNs : " + pathElemNS);

                    List templ = DBUtil.getFeatureTypeTags(typeName);
                    for(int count1 = 0; count1<templ.size(); count1++) {
                        Map tempm = (Map)templ.get(count1);
                        String currType = (String)tempm.get(CacheConstants.ATTRNAME);
                        String currTypeNS = (String)tempm.get(CacheConstants.ATTRNAMENSURL);
                        logger.finest("attrName : " + currType);
                        logger.finest("attrNameNs : " + currTypeNS);
                        if(currType.equals(pathElemName) && currTypeNS.equals(pathElemNS)) {
                            // The previous tag type is kept because, at deeper levels, a
                            // simple-typed element's attributes are looked up on its parent type.
                            lastTagType = tagType;
                            lastTagTypeNS = tagTypeNS;
                            tagType = (String)tempm.get(CacheConstants.ATTRTYPE);
                            tagTypeNS = (String)tempm.get(CacheConstants.ATTRTYPENSURL);
                            colDataType = (String)tempm.get(CacheConstants.COLUMN_DATA_TYPE);
                            attrName = currType;
                            String COLUMNNAME = (String)tempm.get(CacheConstants.COLUMNNAME);
                            updateStr.append("." + COLUMNNAME);

                            // An XMLType column ends the walk. The path below this segment goes
                            // into contentItems, the namespace list goes into pathItems, and an
                            // updateXML assignment is returned at once, ignoring any remaining
                            // tokens. With extraNode there are three bind placeholders; without
                            // it, null takes the middle one's place.
                            if(colDataType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                                CacheItem cit = new CacheItem();
                                cit.setType(12);
                                cit.setContent(getSuffix(propertyNamePath, propertyNamePathSegment) + "/text()");
                                contentItems.add(cit);
                                
                                CacheItem pit = new CacheItem();
                                pit.setType(12);
                                pit.setContent(getPathNS(ns));
                                pathItems.add(pit);
                                if(extraNode != null){
                                    return updateStr.toString() + " =  updateXML(" + updateStr.toString() + ", ?, ?, ?) ";
                                } else {
                                    return updateStr.toString() + " =  updateXML(" + updateStr.toString() + ", ?, null, ?) ";
                                }                                
                            }
                            logger.finest("lastTagTypeNS : " + tagTypeNS);
                            logger.finest("lastTagType : " + tagType);
                        }
                    }
                }
            }

            else {
                pathDepth++;

                if(isAttribute(pathElem)) {
                    // Depth 2 means the attribute belongs to the first element below the feature.
                    if(pathDepth == 2) {

                        if(isSimple(colDataType)) {
                            String attrName1 = pathElem.substring(1);
                            // A match needs the step's name, without the @, to equal the ATTRNAME
                            // of the tag looked up for the current element.
                            List l = Collections.singletonList(DBUtil.getFeatureTypeTag(typeName, attrName));
                            for(int count1 = 0; count1<l.size(); count1++) {
                                Map returnMap = (Map)l.get(count1);
                                String ATTRNAMETemp = (String)returnMap.get(CacheConstants.ATTRNAME);
                                if(ATTRNAMETemp.equals(attrName1)) {
                                    String COLUMNNAME = (String)returnMap.get(CacheConstants.COLUMNNAME);
                                    // The attributes of a simple-typed element map to their own
                                    // table column. So everything from the first dot on is cut and
                                    // replaced: "t.NAME" becomes "t" plus "." and the attribute's
                                    // column, and any earlier column chain is discarded.
                                    updateStr = updateStr.delete(updateStr.toString().indexOf("."), updateStr.length());

                                    updateStr.append("." + COLUMNNAME);
                                    if(st.hasMoreTokens()) {
                                        throwCacheException("Cache-1001", null);
                                    }
                                }
                            }
                        } else {
                            // attribute of a complex element
                            String attrName1 = pathElem.substring(1);
                            List l = DBUtil.getFeatureTypeComplexTagsAttrs(tagTypeNS, tagType);
                            for(int count1 = 0; count1<l.size(); count1++) {
                                Map returnMap = (Map)l.get(count1);
                                String ATTRNAMETemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAME);
                                if(ATTRNAMETemp.equals(attrName1)) {
                                    String COLUMNNAME = (String)returnMap.get(CacheConstants.DB_ATTRNAME);
                                    updateStr.append("." + COLUMNNAME);
                                    if(st.hasMoreTokens()) {
                                        throwCacheException("Cache-1001", null);
                                    }

                                }
                            }


                        }
                    }
                    // attribute deeper in the path
                    else {
                        if(isSimple(colDataType)) {
                            String attrName1 = pathElem.substring(1);
                            // A simple-typed element carries its attributes on the parent type, so
                            // the lookup uses lastTagType together with the element name attrName.
                            List l1 = DBUtil.getFeatureTypeComplexTagsAttrs(lastTagTypeNS, lastTagType, attrName);
                            for(int count1 = 0; count1<l1.size(); count1++) {
                                Map returnMap = (Map)l1.get(count1);
                                String ATTRNAMETemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAME);
                                if(ATTRNAMETemp.equals(attrName1)) {
                                    String COLUMNNAME = (String)returnMap.get(CacheConstants.DB_ATTRNAME);
                                    updateStr.append("." + COLUMNNAME);
                                    if(st.hasMoreTokens()) {
                                        throwCacheException("Cache-1001", null);
                                    }
                                }
                            }
                        } else {
                            String attrName1 = pathElem.substring(1);
                            List l1 = DBUtil.getFeatureTypeComplexTagsAttrs(tagTypeNS, tagType);
                            for(int count1 = 0; count1<l1.size(); count1++) {
                                Map returnMap = (Map)l1.get(count1);
                                String ATTRNAMETemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAME);
                                if(ATTRNAMETemp.equals(attrName1)) {
                                    String COLUMNNAME = (String)returnMap.get(CacheConstants.DB_ATTRNAME);
                                    updateStr.append("." + COLUMNNAME);
                                    if(st.hasMoreTokens()) {
                                        throwCacheException("Cache-1001", null);
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // The key is the current tag type's namespace and name joined with NS_SEP.
                    if(isCollectionRef(tagTypeNS + CacheConstants.NS_SEP + tagType)) {
                        int index = getCollectionIndex(pathElem);
                        // collection element: wrap the path in the array package's getItem call
                        Map tv = (Map)DBUtil.getFeatureTypeComplexTags(tagTypeNS, tagType);
                        String itemName = (String)tv.get(CacheConstants.XML_TYPEATTRNAME);
                        String itemNameNs = (String)tv.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                        if(itemName.equals(pathElemName) && itemNameNs.equals(pathElemNS)) {
                            lastTagType = tagType;
                            lastTagTypeNS = tagTypeNS;
                            tagType = (String)tv.get(CacheConstants.XML_TYPEATTRTYPE);
                            tagTypeNS = (String)tv.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                            String colType = (String)tv.get(CacheConstants.DBARRTYPE);
                            attrName = itemName;
                            // Dots are replaced with underscores because the package lookup below
                            // is keyed by that form of the array type name.
                            colDataType = colType.replace('.', '_');
                            String pkgName =
                                (String)DBUtil.getARRtypeNamePackageName().get(colDataType);
                            // The collection step appends no column; instead the expression built
                            // so far becomes the first argument. With package P, "t.ITEMS" and
                            // index 2, the result is "P.getItem(t.ITEMS,2)".
                            updateStr = new StringBuffer(pkgName + ".getItem(" + updateStr.toString() + "," + index + ")");
                        }
                    } else {
                        List l = Collections.singletonList(DBUtil.getFeatureTypeComplexTags(tagTypeNS, tagType));
                        logger.finest(tagTypeNS + " : " + tagType);
                        for(int count1 = 0; count1<l.size(); count1++) {

                            Map returnMap = (Map)l.get(count1);
                            String ATTRNAMETemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAME);
                            String ATTRNAMENSURLTemp = (String)returnMap.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                            if(ATTRNAMETemp.equals(pathElemName) && ATTRNAMENSURLTemp.equals(pathElemNS)) {
                                lastTagType = tagType;
                                lastTagTypeNS = tagTypeNS;
                                tagType = (String)returnMap.get(CacheConstants.XML_TYPEATTRTYPE);
                                tagTypeNS = (String)returnMap.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                colDataType = (String)returnMap.get(CacheConstants.DB_ATTRTYPE);
                                attrName = ATTRNAMETemp;
                                String COLUMNNAME = (String)returnMap.get(CacheConstants.DB_ATTRNAME);
                                updateStr.append("." + COLUMNNAME);
                                // Same early return as for a first-level XMLType column, at any
                                // depth.
                                if(colDataType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                                    CacheItem cit = new CacheItem();
                                    cit.setType(12);
                                    cit.setContent(getSuffix(propertyNamePath, propertyNamePathSegment) + "/text()");
                                    contentItems.add(cit);
                                    
                                    CacheItem pit = new CacheItem();
                                    pit.setType(12);
                                    pit.setContent(getPathNS(ns));
                                    pathItems.add(pit);
                                    if(extraNode != null){
                                        return updateStr.toString() + " =  updateXML(" + updateStr.toString() + ", ?, ?, ?) ";
                                    } else {
                                        return updateStr.toString() + " =  updateXML(" + updateStr.toString() + ", ?, null, ?) ";
                                    }
                                }
                            }
                        }
                    }

                }
            }
            firstTokenFound = false;

        }

        // Reached when no XMLType column was met. The result is the plain column chain, and steps
        // that matched no tag added nothing.
        return updateStr.toString();
    }

    /**
     * Builds the ORDER BY clause from the query's sort paths. XMLType paths use the XML column
     * alias form.
     */
    public static String generateOrderClause(Query qry, String typeName, List ns, Hashtable nsTable) throws CacheException {
        // Without order paths there is no ORDER BY, and the caller gets null rather than an empty
        // string.
        if(qry.getOrderPaths() == null)
            return null;

        StringBuilder oBuf = new StringBuilder(" order by  ");
        // Order paths, order values and path nodes are parallel lists read at the same index, so
        // the latter two need at least as many entries.
        for(int i = 0; i < qry.getOrderPaths().size(); i++) {
            String orderElem = (String)qry.getOrderPaths().get(i);
            String orderDir = sortDirection((String)qry.getOrderVals().get(i));
            Node propNode = (Node)qry.getOrderPathNodes().get(i);

            // Two keys give " order by   A ASC ,  B DESC".
            if(i > 0)
                oBuf.append(" , ");
            // xmltype paths get their own alias form
            boolean xmltypePath = isXmlColType(ns, typeName, orderElem, nsTable, propNode);
            if(xmltypePath) {
                oBuf.append(" ").append(generateXmlTypeColumnAlias(ns, typeName, orderElem, nsTable, propNode)).append(" ").append(orderDir);

            } else
                oBuf.append(" ").append(generateColumnAlias(ns, typeName, orderElem, nsTable, propNode)).append(" ").append(orderDir);
        }
        return oBuf.toString();
    }

    private static String sortDirection(String dir) throws CacheException {
        // A missing or blank direction yields an empty string, so the database's default ascending
        // order applies.
        if(dir == null || dir.trim().length() == 0)
            return "";
        String d = dir.trim();
        // Only ASC or DESC in any case passes, trimmed but with its case kept. Any other text is
        // rejected, so it never reaches the SQL.
        if(d.equalsIgnoreCase("ASC") || d.equalsIgnoreCase("DESC"))
            return d;
        throwCacheException("Cache-1001", null);
        // Needed only for the compiler, which cannot tell that the call above ends the method.
        return "";
    }

    /**
     * 
     * @param spatialPath the qualified name of the element the XMLTable is built on.
     * @param pathLists array of arraylist. First array of list contains all the path expressions captured from request.
     *        Second array list contains datatype and length.
     * @return the XMLTable clause
     */
    public static String generateXMLTableClause(String spatialPath, ArrayList pathLists) {
        // Maps each distinct namespace URL to xtns0, xtns1 and so on, in order of first
        // appearance. Steps without a namespace get no alias.
        Hashtable aliasbilityHT = new Hashtable();
        int count = 0;
        ArrayList colsTemp = (ArrayList)pathLists.get(0);
        ArrayList typeinfoCol = (ArrayList)pathLists.get(1);
        if(colsTemp != null) {
            for(int i = 0; i < colsTemp.size(); i++) {
                StringTokenizer st = new StringTokenizer((String)colsTemp.get(i), CacheConstants.SPATIALPATHELEMSEP);
                while(st.hasMoreElements()) {
                    String elem = (String)st.nextElement();
                    String nsUrl = getNsUrlSegment(elem);
                    if(nsUrl != null && !nsUrl.equals(WFSConstants.NULL)) {
                        String aliasedCtr = (String)aliasbilityHT.get(nsUrl);
                        if(aliasedCtr == null) {
                            aliasbilityHT.put(nsUrl, "xtns" + count);
                            count++;
                        }
                    }
                }
            }
        }
        List aliasedColList = getAliasedColList(aliasbilityHT, colsTemp);
        StringBuilder xmlTable = new StringBuilder("XMLTable( ");

        // The XMLNamespaces clause is written only if some real namespace URL is present.
        if(aliasbilityHT.size() > 0 && isNotNullNSHt(aliasbilityHT)) {
            xmlTable.append(" XMLNamespaces (");
            // Hashtable order is unspecified, so declarations may come out in any order; each
            // still pairs a URL with its own alias.
            for(Enumeration e = aliasbilityHT.keys(); e.hasMoreElements(); ) {
                String nsUrl = (String)e.nextElement();
                String alias = (String)aliasbilityHT.get(nsUrl);
                if(!nsUrl.equals(WFSConstants.NULL)) {
                    xmlTable.append("'").append(nsUrl).append("' as \"").append(alias).append("\" ");
                    if(e.hasMoreElements())
                        xmlTable.append(",");
                }
            }
            xmlTable.append("), ");
        }
        String spatialPathNsUrl = getNsUrlSegment(spatialPath);
        String spatialPathName = getNameSegment(spatialPath);
        // The row path is qualified with its namespace's alias, taken from the same table built
        // from the column paths.
        if((!spatialPathNsUrl.equals(WFSConstants.NULL))) {
            String qualifier = (String)aliasbilityHT.get(spatialPathNsUrl);
            xmlTable.append("'").append(qualifier).append(":").append(spatialPathName).append("' PASSING t.datacol COLUMNS ");
        } else
            xmlTable.append("'").append(spatialPathName).append("' PASSING t.datacol COLUMNS ");

        for(int i = 0; i < aliasedColList.size(); i++) {
            // Continuing the example, "xtns0:root/xtns0:Name/@xtns0:id" becomes
            // "xtns0:Name/@xtns0:id", relative to the row element named in the XMLTable path.
            String ColTemp = removeRoot((String)aliasedColList.get(i));
            // Runs of whitespace are collapsed so multi-word types such as TIMESTAMP WITH TIME
            // ZONE match the exact names below.
            String type = ((String[])typeinfoCol.get(i))[0].replaceAll("\\s+", " ");
            String length = ((String[])typeinfoCol.get(i))[1];
            // Columns are named indexcol plus their position. The i-th typeinfoCol entry holds
            // {type, length} for the i-th path.
            if(isTypeVarChar(type)) {
                xmlTable.append("indexcol").append(i).append(" varchar2(").append(length).append(") PATH ");
                // Attribute paths select the attribute node directly; element paths add /text().
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else if(isTypeChar(type)) {
                xmlTable.append("indexcol").append(i).append(" char(").append(length).append(") PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else if(isTypeTs(type)) {
                // Timestamps always get precision 6, and the given length is ignored.
                xmlTable.append("indexcol").append(i).append(" timestamp").append("(6)").append(" PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else if(isTypeTsTz(type)) {
                xmlTable.append("indexcol").append(i).append("  timestamp with time zone").append(" PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else if(isTypeDate(type)) {
                xmlTable.append("indexcol").append(i).append(" ").append("DATE").append(" PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            } else {
                // Other types take the length only when one is given, e.g. NUMBER(10) versus plain
                // NUMBER.
                if((length != null) && (!length.equals("")))
                    xmlTable.append("indexcol").append(i).append(" ").append(type).append("(" + length).append(")").append("  PATH ");
                else
                    xmlTable.append("indexcol").append(i).append(" ").append(type).append("  PATH ");
                if(isAttributeAliasedPath(ColTemp)) {
                    xmlTable.append("'").append(ColTemp).append("'");
                } else {
                    xmlTable.append("'").append(ColTemp).append("/text()'");
                }
                if(i < (aliasedColList.size() - 1))
                    xmlTable.append(",");
            }

        }
        xmlTable.append(")");
        return xmlTable.toString();
    }

    /**
     * Drops one leading slash and then the first step, so "/a/b/c" and "a/b/c" both give "b/c". A
     * path with no slash after that comes back unchanged, since indexOf gives -1 and substring(0)
     * is the whole string.
     */
    static String removeRoot(String pathStr) {
        String pathTemp = pathStr;
        if (pathStr == null)
        return null;
        if(pathStr.indexOf("/") == 0)
        pathTemp = pathStr.substring(1);
        return pathTemp.substring(pathTemp.indexOf("/") + 1);
    }

    /**
     * Exact, case-insensitive match on the bare name, so a name with precision such as NUMBER(10)
     * does not match. Null input throws.
     */
    public static boolean isTypeNumber(String name) {
        if(name.toUpperCase().equals("NUMBER") ||
                        name.toUpperCase().equals("NUMERIC") ||
                        name.toUpperCase().equals("FLOAT") ||
                        name.toUpperCase().equals("DOUBLE PRECISION") ||
                        name.toUpperCase().equals("INTEGER") ||
                        name.toUpperCase().equals("INT") ||
                        name.toUpperCase().equals("DECIMAL") ||
                        name.toUpperCase().equals("DEC") ||
                        name.toUpperCase().equals("REAL") ||
                        name.toUpperCase().equals("SMALLINT"))
            return true;
        else
            return false;
    }

    public static boolean isTypeTsTz(String name) {
        if(name.toUpperCase().equals("TIMESTAMP WITH TIME ZONE"))
            return true;
        else
            return false;
    }

    public static boolean isTypeTs(String name) {
        if(name.toUpperCase().equals("TIMESTAMP"))
            return true;
        else
            return false;
    }

    public static boolean isTypeDate(String name) {
        if(name.toUpperCase().equals("DATE"))
            return true;
        else
            return false;
    }

    public static boolean isTypeChar(String name) {
        if(name.toUpperCase().equals("CHAR"))
            return true;
        else
            return false;
    }

    public static boolean isTypeVarChar(String name) {
        if(name.toUpperCase().equals("VARCHAR2"))
            return true;
        else
            return false;
    }

    /**
     * True if any key other than the NULL marker is present; false for an empty table.
     */
    static boolean isNotNullNSHt(Hashtable ht) {
        boolean anyUrlFound = false;
        for(Enumeration e = ht.keys(); e.hasMoreElements(); ) {

            String nsUrl = (String)e.nextElement();
            if(!nsUrl.equals(WFSConstants.NULL)) {
                anyUrlFound = true;
            }
        }
        return anyUrlFound;
    }

    static List<String> getAliasedColList(Hashtable aliasbilityHT, ArrayList colsList) {
        List aliasedColList = new ArrayList();
        // Returns null when colsList is null; otherwise there is one aliased path per column, in
        // the same order.
        if(colsList != null) {
            for(int i = 0; i < colsList.size(); i++) {
                StringTokenizer st = new StringTokenizer((String)colsList.get(i), CacheConstants.SPATIALPATHELEMSEP);
                boolean isRoot = true;

                // With one namespace aliased as xtns0, the path root/Name/@id becomes
                // "xtns0:root/xtns0:Name/@xtns0:id". Steps without a namespace stay bare.
                String aliasedCol = "";
                while(st.hasMoreElements()) {
                    // This pass only clears the flag and consumes no token. So the root step is
                    // still aliased, and removeRoot strips it later.
                    if(isRoot) {
                        isRoot = false;
                        continue;
                    }
                    String elem = (String)st.nextElement();
                    String nsUrl = getNsUrlSegment(elem);
                    String pathElemName = getNameSegment(elem);
                    if(nsUrl != null && !nsUrl.equals(WFSConstants.NULL)) {
                        String aliasedCtr = (String)aliasbilityHT.get(nsUrl);
                        // For attributes the alias goes after the @, giving "@xtns0:id", not
                        // "xtns0:@id".
                        if((pathElemName.indexOf("@") == 0)) {
                            aliasedCol = aliasedCol + "@" + aliasedCtr + ":" + pathElemName.substring(1);
                        } else
                            aliasedCol = aliasedCol + aliasedCtr + ":" + pathElemName;
                        if(st.hasMoreElements())
                            aliasedCol = aliasedCol + "/";
                    } else {
                        aliasedCol = aliasedCol + pathElemName;
                        if(st.hasMoreElements())
                            aliasedCol = aliasedCol + "/";
                    }

                }
                aliasedColList.add(aliasedCol);
            }
        } else
            return null;

        return aliasedColList;
    }


    static boolean isAttributeAliasedPath(String aliasedPath) {
        int idx = aliasedPath.lastIndexOf("/");
        int idx1 = aliasedPath.indexOf("@", idx);
        if(idx1 == (idx + 1))
            return true;

        return false;
    }

    /**
    * Log the parameters that would be used to execute the prepared statement.
    * This should never print password.
    * 
    * @param logger the Logger instance with the appropriate logging level.
    * @param params the List of parameters that would be used to execute the prepared statement.  
    *    If null (i.e. no parameters), this method does nothing.
    */
    public static void logBindParams(Logger logger, List params)
    {
        // Returns before building any strings unless FINEST is enabled.
        if (!logger.isLoggable(Level.FINEST) || params == null || params.size() == 0)
            return;

        CacheItem cItem;
        for(int idx=0; idx < params.size(); idx ++)
        {
            // Type codes follow java.sql.Types: 12 VARCHAR, 6 FLOAT, 8 DOUBLE, 2 NUMERIC, 4
            // INTEGER, 93 TIMESTAMP, 91 DATE, -8 ROWID. Integer.MIN_VALUE marks a geometry, and
            // Integer.MIN_VALUE + 1 marks content that must not be logged. Content must be of the
            // class cast for its code, e.g. a Timestamp for 91, -101 and -102.
            cItem = (CacheItem)params.get(idx);
            Object[] logParams =  new Object[2];
            // Positions are 1-based, matching JDBC parameter indexes.
            logParams[0] = idx+1;
            //string
            if(cItem.getType() == 12)
                logParams[1] = (cItem).strVal();
            //float
            else if(cItem.getType() == 6)
                logParams[1] = ((Float)cItem.getContent()).toString();
            //double
            else if(cItem.getType() == 8)
                logParams[1] = ((Double)cItem.getContent()).toString();
            //BigDecimal
            else if(cItem.getType() == 7) {
                // Content with code 7 must be a BigDecimal.
                logParams[1] = ((BigDecimal)cItem.getContent()).toString();
            }
            // numeric or integer
            else if(cItem.getType() == 2 || cItem.getType() == 4 ) {
                // A numeric or integer value of any other class leaves the value slot null.
                if (cItem.getContent().getClass().getName().equals("java.lang.Integer")) {
                    logParams[1] = cItem.getContent();
                } else if (cItem.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
                    logParams[1] = ((NUMBER)cItem.getContent()).stringValue();
                } else if (cItem.getContent().getClass().getName().equals("java.lang.Double")) {
                    logParams[1] = ((Double)cItem.getContent()).toString();
                }
            }
            //geometry
            else if(cItem.getType() == Integer.MIN_VALUE)
                logParams[1] = ((JGeometry)cItem.getContent()).toStringFull();
            //hidden content
            else if(cItem.getType() == -2147483647) {
                // The value is replaced so that nothing hidden is written to the log.
                logParams[1] = "content hidden";
            } else if (cItem.getType() == 93 || cItem.getType() == 91 ||
                       cItem.getType() == -101 || cItem.getType() == -102){
                logParams[1] = ((Timestamp)cItem.getContent()).toString();
            } else if (cItem.getType() == -8) {
                    logParams[1] = ((ROWID)cItem.getContent()).stringValue();
                }
            else
                logParams[1] = cItem.getContent().toString();

            logger.log(Level.FINEST, "Parameter : {0} : {1}", logParams);
        }
    }

    /**
     * Whitespace-only strings count as empty.
     */
    public final static boolean isEmpty(String token) {
        return token == null || token.trim().length() == 0;
    }

}
