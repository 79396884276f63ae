package oracle.spatial.wfs;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.DateException;
import oracle.spatial.ws.cache.DateUtil;
import oracle.sql.NUMBER;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSUtil {

	private static final Logger logger = Logger.getLogger(WFSUtil.class.getName());	

	/**
	 * Walks a slash-separated property path one step at a time and returns true as soon as a step
	 * resolves to a column whose type contains ".XMLTYPE". A step that matches nothing is skipped,
	 * so a path that resolves nowhere returns false rather than failing.
	 */
	public static boolean isXmlColType(List nameSpaceDefnList, String fetureTypeName, String propertyName, Hashtable nsUriCache, Node operationNode)  throws CacheException {

		StringTokenizer st = new StringTokenizer(propertyName,"/");

		boolean first = true;
		String attrName = null;
		String attrType = null;
		String attrTypeNsUrl = null;
		String dataType = null;
		String gParentTypeName = null;
		String gParentNamespaceUrl = null;
		Object attTypeObject = null;

		// Entries are read below as String[] holding a prefix and then a namespace URI.
		ArrayList cacheNSDefnList = populateNameSpaceDefnList(nameSpaceDefnList);
		boolean first1 = true;
		// depth of the current token below the feature type
		int level = 0;
		logger.finest("propertyNamePath :" + propertyName);

		while (st.hasMoreTokens()) {

			String tok = st.nextToken();
			logger.finest("item : " +tok);

			String tokNsUri = tok;
			tokNsUri = getNsUrlSegment( getFullyQualifiedPropertyName(tokNsUri,cacheNSDefnList,nsUriCache,operationNode));

			logger.finest("itemNS : " + tokNsUri);

			// A step with no resolvable namespace is taken to be in the feature type's namespace.
			if ( tokNsUri == null) {
				tokNsUri = getNsUrlSegment(fetureTypeName);
			}

			String tokLocal = getNameSegment(getFullyQualifiedPropertyName(tok,cacheNSDefnList,nsUriCache,operationNode));
			

			// A leading step naming the feature type itself, with or without a prefix, is skipped.
			// It does not count as the first property step, because it continues before first is
			// cleared.
			if ( first1 && trimNS(tok).equals(getNameSegment(fetureTypeName)) ) {

				if ( tok.indexOf(":") > -1 ) {

					String nsAlias = tok.substring(0,tok.indexOf(":"));

					Object obj = null;
					if ( cacheNSDefnList != null ) {
						for ( int i = 0; i < cacheNSDefnList.size(); i++ ) {

							obj = (Object)cacheNSDefnList.get(i);
							String[] elem = (String[])obj;

							// A prefix on the feature type step is rejected only when the
							// namespace list binds the feature type's URI to a different prefix
							// and the request does not declare this one.
							if ( elem[1].equals(getNsUrlSegment(fetureTypeName)) && ! ( elem[0].equals("xmlns") ) ) {	

								if ( !(elem[0].equals(nsAlias)) ) {
									if ( WFSProcessor.resolveNSValue(nsUriCache,operationNode, "xmlns:" + nsAlias) == null ) {
										WFSUtil.throwCacheException("Cache-1001",null);
									}

								}

							}

						} //end-for loop nsDefnList
					}

				} // end if for namespace alias check
				first1 = false;
				continue;
			} //end-if root level fetureTypeName test condition

			if (first) {

				level = 1;

				if(isAttribute(tok)) { //Attr test

					// Strip the "@" so the name compares with the stored attribute names.
					String tok0 = tok.substring(1);
					List list = DBUtil.getFeatureAtts( DBUtil.getID( fetureTypeName ));
						
					for (int i = 0; i < list.size(); i++) {
						Map map = (Map)list.get(i);

						if(((String)map.get(CacheConstants.ATTRNAME)).equals(tok0)) {		
							String colType = (String)map.get(CacheConstants.COLUMN_DATA_TYPE);
							if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
								return true;
							}
							else {
								// A non-XML attribute must be the last step; an attribute has no
								// children to descend into.
								if(!st.hasMoreTokens()) {
									continue;
								}
								else {
									WFSUtil.throwCacheException("Cache-1001",null);
								}
							}

						}

					}

				}

				else { //simple prop test

					List list = DBUtil.getFeatureTypeTags( DBUtil.getID( fetureTypeName ), getNsUrlSegment(fetureTypeName) );
					

					for (int i = 0; i < list.size(); i++) {
						Map map = (Map)list.get(i);

						String attrName0 = (String)map.get(CacheConstants.ATTRNAME);
						String attrNsUrl0 = (String)map.get(CacheConstants.ATTRNAMENSURL);

						if( (attrName0.equals(tokLocal)) && (attrNsUrl0.equals(tokNsUri)) ) {
							// Keep the previous type as grandparent before overwriting it.
							// Attributes two or more levels down are looked up against that
							// grandparent.
							gParentTypeName = attrType;
							gParentNamespaceUrl = attrTypeNsUrl;

							attrType = (String)map.get(CacheConstants.ATTRTYPE);
							attrTypeNsUrl = (String)map.get(CacheConstants.ATTRTYPENSURL);
							dataType = (String)map.get(CacheConstants.COLUMN_DATA_TYPE);
							attrName = attrName0;				

							String colType = dataType;
							if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
								return true;
							}
						}

					}

				}
			}

			else {

				level++;

				if ( isAttribute(tok) ) { //for complex types cases

					// Level 2 is an attribute placed directly on a top-level property.
					if ( level == 2 ) { //attribute of a top level property

						// Attributes of a simple-typed property are stored under the feature type
						// and property name. Those of a complex property are stored under the
						// property's own type.
						if (WFSUtil.isSimple(dataType)) { 
							String tokAttName = tok.substring(1);
							List list = DBUtil.getFeatureTypeComplexTagsAttrs( getNsUrlSegment(fetureTypeName), getNameSegment(fetureTypeName),attrName);
							

							for (int i = 0; i < list.size(); i++) {
								Map map = (Map)list.get(i);

								if(((String)map.get(CacheConstants.ATTRNAME)).equals(tokAttName)) {
									String colType = (String)map.get(CacheConstants.COLUMN_DATA_TYPE);
									if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
										return true;
									}
									else {
										if(!st.hasMoreTokens()) {
											continue;
										}
										else {
											WFSUtil.throwCacheException("Cache-1001",null);
										}
									}	
								}

							}

						}
						else {

							String tokAttName = tok.substring(1);
							List list = DBUtil.getFeatureTypeComplexTagsAttrs( attrTypeNsUrl, attrType);
							

							for (int i = 0; i < list.size(); i++) {
								Map map = (Map)list.get(i);
								if(((String)map.get(CacheConstants.ATTRNAME)).equals(tokAttName)) {
									// At this level the type is read from DB_ATTRTYPE, not
									// COLUMN_DATA_TYPE.
									String colType = (String)map.get(CacheConstants.DB_ATTRTYPE);
									if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
										return true;
									}
									else {
										if(!st.hasMoreTokens()) {
											continue;
										}
										else {
											WFSUtil.throwCacheException("Cache-1001",null);
										}
									}

								}
							}
						}
					}
					else {

						if (WFSUtil.isSimple(dataType)) { 
							String tokAttName = tok.substring(1);
							List list = DBUtil.getFeatureTypeComplexTagsAttrs( gParentNamespaceUrl, gParentTypeName,attrName);
							

							for (int i = 0; i < list.size(); i++) {
								Map map = (Map)list.get(i);
								if(((String)map.get(CacheConstants.ATTRNAME)).equals(tokAttName)) {
									String colType = (String)map.get(CacheConstants.DB_ATTRTYPE);
									if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
										return true;
									}
									else {
										if(!st.hasMoreTokens()) {
											continue;
										}
										else {
											WFSUtil.throwCacheException("Cache-1001",null);
										}
									}

								}
							}

						}
						else {
							String tokAttName = tok.substring(1);
							List list = DBUtil.getFeatureTypeComplexTagsAttrs( attrTypeNsUrl, attrType);
							

							for (int i = 0; i < list.size(); i++) {
								Map map = (Map)list.get(i);
								if(((String)map.get(CacheConstants.ATTRNAME)).equals(tokAttName)) {
									String colType = (String)map.get(CacheConstants.DB_ATTRTYPE);
									if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
										return true;
									}
									else {
										if(!st.hasMoreTokens()) {
											continue;
										}
										else {
											WFSUtil.throwCacheException("Cache-1001",null);
										}
									}

								}
							}
						}

					}
				}

				else if ( isCollectionRef(attrTypeNsUrl + CacheConstants.NS_SEP + attrType) ) {

					// A collection type has a single element entry, so one map is read rather than
					// a list.
					Map map = DBUtil.getFeatureTypeComplexTags(attrTypeNsUrl,attrType);
						
					String attTypeName = (String)map.get(CacheConstants.XML_TYPEATTRNAME);
					String attTypeNSUrl = (String)map.get(CacheConstants.XML_TYPEATTRNAMENSURL);

					if( (attTypeName.equals(tokLocal)) && (attTypeNSUrl.equals(tokNsUri)) ) {
						gParentTypeName = attrType;
						gParentNamespaceUrl = attrTypeNsUrl;

						attrType = (String)map.get(CacheConstants.XML_TYPEATTRTYPE);
						attrTypeNsUrl = (String)map.get(CacheConstants.XML_TYPEATTRTYPENSURL);
						dataType = (String)map.get(CacheConstants.DB_ATTRTYPE);

						attrName = attTypeName;				

						String colType = dataType;
						if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {
							return true;
						}					
					}

				}

				else {

					// Wrapped in a one-element list so the same match loop can be used. Name and
					// URI are null-checked because the entry may not carry them.
					List list = Collections.singletonList(DBUtil.getFeatureTypeComplexTags(attrTypeNsUrl,attrType));
						 
					for (int i = 0; i < list.size(); i++) {
						Map map = (Map)list.get(i);
						String attTypeName = (String)map.get(CacheConstants.XML_TYPEATTRNAME);
						String attTypeNSUrl = (String)map.get(CacheConstants.XML_TYPEATTRNAMENSURL);

						if( (  (attTypeName != null) &&  (attTypeName.equals(tokLocal) )  ) && ( (attTypeNSUrl != null) && (attTypeNSUrl.equals(tokNsUri)) ) ){
						
							gParentTypeName = attrType;
							gParentNamespaceUrl = attrTypeNsUrl;

							attrType = (String)map.get(CacheConstants.XML_TYPEATTRTYPE);
							attrTypeNsUrl = (String)map.get(CacheConstants.XML_TYPEATTRTYPENSURL);
							dataType = (String)map.get(CacheConstants.DB_ATTRTYPE);

							attrName = attTypeName;				

							String colType = dataType;
							if(colType.toUpperCase().indexOf(".XMLTYPE") > -1) {

								return true;
							}							

						}						 
					}
				}
			}
				// Cleared only after a real property step, so later steps take the nested branch.
				first = false;
			} //end while

			return false;
	}


		/**
		 * Consumes one token of paramValue per entry in Typelist, in order, and appends one
		 * CacheItem per type. StringTokenizer collapses adjacent separators, so an empty key part
		 * shifts every later value one type to the left. Fewer tokens than types makes nextToken
		 * throw. A type with no branch below still adds an item, but with no content.
		 */
		private static void getBindParamValue(String paramValue, List<Integer> Typelist, List<CacheItem> paramList) throws SQLException, CacheException {
			try {
			StringTokenizer st = new StringTokenizer(paramValue,CacheConstants.PK_SEPARATOR_VAL);
	
			for(int i =0; i < (Typelist.size()); i++) {
				int type = ((Integer)Typelist.get(i)).intValue();
			
				CacheItem item = new CacheItem();
				item.setType(type);
	
				if(type == Types.VARCHAR)	 {
					item.setContent(st.nextToken());
				}
				else if(type == Types.CHAR)	 {
					item.setContent(st.nextToken());
				}
				else if(type == Types.NUMERIC) {
					// For example, with types VARCHAR and INTEGER and the tokens "abc" and "42",
					// this yields the items "abc" and Integer 42.
					NUMBER num = new NUMBER(st.nextToken());
					item.setContent(num);
				}	
				else if(type == Types.INTEGER) {
					Integer n = Integer.valueOf(st.nextToken());
					item.setContent(n);
				}
				else if(type == Types.BIGINT) {
					BigInteger bigNum = new BigInteger(st.nextToken());
					item.setContent(bigNum);
				}
				else if(type == Types.FLOAT) {
					// FLOAT is bound as a Java float, so it keeps only single precision.
					float flt = Float.valueOf(st.nextToken()).floatValue();
					item.setContent(flt);
				}
				else if(type == Types.DOUBLE) {
					double dbl = Double.valueOf(st.nextToken()).doubleValue();
					item.setContent(dbl);
				}
				else if(type == Types.REAL) {
					// REAL is bound as a BigDecimal, not as a float.
					BigDecimal bigDecimal = new BigDecimal(st.nextToken());
					item.setContent(bigDecimal);
				}	
				else if(type == Types.DECIMAL) {
					BigDecimal bigDecimal = new BigDecimal(st.nextToken());
					item.setContent(bigDecimal);
				}				
				// -101 and -102 are Oracle's TIMESTAMP WITH TIME ZONE and WITH LOCAL TIME ZONE
				else if(type == Types.DATE || type == Types.TIMESTAMP || type == -101 || type == -102 || type == Types.TIME ) {
					// Every date and time type is parsed by DateUtil and bound as a Timestamp. A
					// parse failure is reported as Cache-1006.
					Date date = DateUtil.parse(st.nextToken());
					Timestamp timestamp = new Timestamp(date.getTime());
					item.setContent(timestamp);
				}
			
				paramList.add(item);
			}
		} catch(DateException de) {
					WFSUtil.throwCacheException("Cache-1006",de);
		}
	
	}


	private static boolean isAttribute(String tok) {

		if ( tok == null ) {
			return false;
		} else if (tok.startsWith("@")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when every significant child is an OGC FeatureId or GmlObjectId, including when there
	 * are no children. Any other element gives false. Mixing the two id kinds throws WFS-1056.
	 */
	private static boolean isFeatureIdList(Node node) throws WFSException{
		boolean gmlObjectId = false;
		boolean featureId = false;
		NodeList childNodes = node.getChildNodes();

		Node elemNode = null;
		for(int i = 0; i < childNodes.getLength(); i++) {
			elemNode = childNodes.item(i);
			if (isNotWSNode(elemNode)){
				if (!elemNode.getNamespaceURI().equals(CacheConstants.OGC_URL) || !(elemNode.getLocalName().equals(CacheConstants.FEATUREID_TAG)) ) {
					if (!elemNode.getNamespaceURI().equals(CacheConstants.OGC_URL) || !(elemNode.getLocalName().equals(CacheConstants.GMLOBJECTID_TAG)) ) {
						return false;
					}
				}
				if (elemNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && (elemNode.getLocalName().equals(CacheConstants.GMLOBJECTID_TAG)) )
					gmlObjectId = true;
				if (elemNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && (elemNode.getLocalName().equals(CacheConstants.FEATUREID_TAG)) )
				    featureId = true;
				if (gmlObjectId && featureId)
					throw new WFSException("WFS-1056", null, "All of the <_Id> elements in a <Filter> must be either GmlObjectIds or FeatureIds", null);
			}
		}
	return true;
	}


	/**
	 * Whitespace-only text and comments are ignored. Every other node type counts as content.
	 */
	private static boolean isNotWSNode(Node node) {

		int type = node.getNodeType(); 

		if ( type == Node.TEXT_NODE ) {
			String txt = node.getNodeValue();
			if ( ( txt == null ) || ( txt.trim().length() == 0 ) ) {
				return false;
			} else {
				return true;
			}
		}

		else if ( type == Node.COMMENT_NODE) {
			return false;
		}

		else {
			return true;
		}
	}


	/**
	 * Expects a non-null type name. The match ignores case.
	 */
	private static boolean isDBTypeChar(String dataType) {

		if ( dataType.equalsIgnoreCase("varchar2") ||
				dataType.equalsIgnoreCase("char") || 
				dataType.equalsIgnoreCase("nvarchar2") ) {
			return true;
		} else {
			return false;
		}

	}

	private static boolean isDBTypeNumber(String dataType) {

		if ( dataType.equalsIgnoreCase("number") ||
				dataType.equalsIgnoreCase("integer") ||
				dataType.equalsIgnoreCase("float") ) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isDBTypeTS(String dataType) {

		// Matches sized timestamps written in lower or upper case, for example "TIMESTAMP(6)". It
		// also matches DATE in any case.
		if ( dataType.indexOf("timestamp(") < 0 && dataType.indexOf("TIMESTAMP(") < 0 && !(dataType.equalsIgnoreCase("DATE"))) {
			return false;
		} else {
			return true;
		}

	}

	private static boolean isXMLTypeString(String dataType) {

		if (dataType.equals("string")) {
			return true;
		} else {
			return false;
		}

	}

	private static boolean isXMLTypeInteger(String dataType) {

		// Boolean is grouped with integer.
		if ( dataType.equals("integer") || dataType.equals("boolean") ){
			return true;
		} else {
			return false;
		}

	}

	private static boolean isXMLTypeDouble(String dataType) {

		if ( dataType.equals("double") ) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Messages looked up by throwCacheException. A key not listed here produces an exception with
	 * a null message.
	 */
	static private Map<String, String> exceptionMessageBundle = new HashMap<String, String>();
	static {
		
		exceptionMessageBundle.put("Cache-1001","Invalid propertyName in the filter condition");
		exceptionMessageBundle.put("Cache-1002","Invalid spatial operator name");
		exceptionMessageBundle.put("Cache-1003","Exception in WFS processor during insert");
		exceptionMessageBundle.put("Cache-1004","Exception in WFS processor during update");
		exceptionMessageBundle.put("Cache-1005","Exception in WFS processor during delete");
		exceptionMessageBundle.put("Cache-1006","Exception during date processing");
		exceptionMessageBundle.put("Cache-1007","Exception during gml processing");
		exceptionMessageBundle.put("Cache-1008","Exception during index processing");
		exceptionMessageBundle.put("Cache-1009","Unsupported expression type in filter condition");
		exceptionMessageBundle.put("Cache-1010","Exception raised during processing filter condition");
		exceptionMessageBundle.put("Cache-1011","The feature contains multiple spatial properties and the PropertyName must be specified in the WFS request");
	}



	/**
	 * Always throws. Because it is declared void, callers still need their own control flow after
	 * the call.
	 */
	private static void throwCacheException(String key, Exception e) throws CacheException {
		String value = (String)exceptionMessageBundle.get(key);
		throw new CacheException(key, value,e);
	}

}
