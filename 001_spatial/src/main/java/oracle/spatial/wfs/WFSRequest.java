/*
 * Holds one parsed WFS request of a given kind, together with its protocol binding, version, base
 * URIs and GetCapabilities options. The int type code decides which concrete request class the
 * stored Object is cast to, so namespace and root-attribute queries are passed on to that object.
 * getTypedColVal turns a string into a CacheItem according to a java.sql.Types code. analysePath
 * walks a slash-separated property path against feature-type metadata from DBUtil and reports the
 * type of its last step. It fills caller-supplied arrays rather than returning a value.
 */
package oracle.spatial.wfs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.DateException;
import oracle.spatial.ws.cache.DateUtil;

import org.w3c.dom.Node;

/**
 * Base class to store specific WFS requests like: getFeatureRequest,
 * DescribeFeatureRequest, TransactionRequest, LockFeatureRequest,
 * GetCapabilitiesRequest
 * 
 */

public class WFSRequest {

  /**
   * Shared with subclasses; analysePath logs its resolved types here at FINEST.
   */
  public static final Logger logger = Logger.getLogger(WFSRequest.class.getName());
	// constants represents each Request type

	public static final int GET_FEATURE = 1;
	/**
	 * These codes are the only values the dispatch methods recognise; any other code makes them
	 * return null.
	 */
	public static final int GET_FEATUREWITHLOCK = 2;
	public static final int GET_CAPABILITIES = 3;
	public static final int DESCRIBE_FEATURE = 4;
	public static final int LOCK_FEATURE = 5;
	public static final int TRANSACTION = 6;

	/**
	 * Binding codes for BindingType; setBindingType accepts any short without checking it against
	 * these.
	 */
	public static final short GET_KVP = 1;
	public static final short POST_SOAP = 2;
	public static final short POST_XML = 3;

	/**
	 * Must match the class of request: a GET_FEATURE or GET_FEATUREWITHLOCK code with a
	 * non-GetFeatureRequest object makes the casts below throw ClassCastException.
	 */
	int type;

	Object request;

	String getbaseURI = null;
	String postbaseURI = null;
	String version = null;

	short BindingType;

	// for GetCapabilities
	String updatesequence;

	List<String> sections;

	/**
	 * Kept as a string flag rather than a boolean, starting as "TRUE" until a setter replaces it.
	 */
	String is_srsName_in_urn_form = "TRUE";

	public WFSRequest() {

	}

	public void setType(int pType) {
		type = pType;

	}

	public int getType() {
		return type;
	}

	public void setRequest(Object pRequest) {
		request = pRequest;
	}

	public Object getRequest() {
		return request;
	}

        public void setVersion(String pVersion) {
                version = pVersion;

        }

        public String getVersion() {
                return version;
        }
	/**
	 * Retrieves the Namespace mappings defined on the request
	 * 
	 * @return the scoped namespace mappings, or null
	 */
	@SuppressWarnings("unchecked")
	public Hashtable getScopedNSList() {

		// A missing request object yields null whatever the type code is.
		if (request == null)
			return null;

		// Both GetFeature variants share GetFeatureRequest, so a locking GetFeature answers
		// exactly like a plain one.
		if (type == GET_FEATURE || type == GET_FEATUREWITHLOCK) {

			return ((GetFeatureRequest) request).getScopedNSList();

		} else if (type == GET_CAPABILITIES) {
			return ((GetCapabilitiesRequest) request).getScopedNSList();

		} else if (type == DESCRIBE_FEATURE) {

			return ((DescribeFeatureRequest) request).getScopedNSList();

		} else if (type == LOCK_FEATURE) {

			return ((LockFeatureRequest) request).getScopedNSList();

		} else if (type == TRANSACTION) {

			return ((TransactionRequest) request).getScopedNSList();

		} else {
			return null;
		}
	}

	/**
	 * Returns the attributes associated with the root element of the request
	 * document/request
	 * 
	 * @return the root attributes, or null
	 */
	public List getRootAttrs() {

		if (request == null)
			return null;

		if (type == GET_FEATURE || type == GET_FEATUREWITHLOCK) {

			return ((GetFeatureRequest) request).getRootAttrs();

		} else if (type == GET_CAPABILITIES) {

			return ((GetCapabilitiesRequest) request).getRootAttrs();

		} else if (type == DESCRIBE_FEATURE) {

			// DescribeFeature requests give no root attributes here, so callers get null even when
			// a request object is present.
			return null;

		} else if (type == LOCK_FEATURE) {

			return ((LockFeatureRequest) request).getRootAttrs();

		} else if (type == TRANSACTION) {

			return ((TransactionRequest) request).getRootAttrs();

		} else {
			return null;
		}
	}

	/**
	 * Returns the mapping of Namespace prefix to Namespace value defined on
	 * the request
	 * 
	 * @return list of {prefix, namespace} pairs, or null
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getNSList() {

		if (request == null)
			return null;

		if (type == GET_FEATURE || type == GET_FEATUREWITHLOCK) {

			return ((GetFeatureRequest) request).getNSList();

		} else if (type == GET_CAPABILITIES) {

			// GetCapabilities and DescribeFeature expose no prefix list, so callers must handle
			// null for these kinds.
			return null;

		} else if (type == DESCRIBE_FEATURE) {

			return null;

		} else if (type == LOCK_FEATURE) {

			return ((LockFeatureRequest) request).getNSList();

		} else if (type == TRANSACTION) {

			return ((TransactionRequest) request).getNSList();

		} else {
			return null;
		}
	}

	public void setGetBaseURI(String pBaseURI) {
		getbaseURI = pBaseURI;
	}

	public String getGetBaseURI() {
		return getbaseURI;
	}

	public void setPostBaseURI(String pBaseURI) {
		postbaseURI = pBaseURI;
	}

	public String getPostBaseURI() {
		return postbaseURI;
	}
	
	/**
	 * Builds a CacheItem whose type is atttype and whose content is value parsed to the Java class
	 * for that SQL type. For example, INTEGER with "42" gives Integer 42, and DECIMAL with "1.50"
	 * gives BigDecimal 1.50. A NumberFormatException from a numeric parse is not caught here and
	 * reaches the caller.
	 */
	protected CacheItem getTypedColVal(String value, int atttype) throws WFSException {

		CacheItem ci = new CacheItem();
		try {

			ci.setType(atttype);
			if (atttype == Types.INTEGER) {
				ci.setContent(Integer.valueOf(value));
			} else if (atttype == Types.BIGINT) {
				ci.setContent(new BigInteger(value));
			} else if (atttype == Types.FLOAT) {
				ci.setContent(Float.valueOf(value));
			} else if (atttype == Types.REAL) {
				ci.setContent(new BigDecimal(value));
			} else if (atttype == Types.DOUBLE) {
				ci.setContent(Double.valueOf(value));
			} else if (atttype == Types.NUMERIC || atttype == Types.NUMERIC) {
				// For NUMERIC the checks run in order, so a value that isFloat accepts is stored
				// as Float even if isDouble or isInt would also accept it.
				if (WFSUtil.isFloat(value)) {
					ci.setContent(Float.valueOf(value));
				} else if (WFSUtil.isDouble(value)) {
					ci.setContent(Double.valueOf(value));
				} else if (WFSUtil.isInt(value)) {
					ci.setContent(Integer.valueOf(value));
				}

			} else if (atttype == Types.DECIMAL) {
				ci.setContent(new BigDecimal(value));
			} else if (atttype == Types.CHAR) {
				ci.setContent(value);
			} else if (atttype == Types.VARCHAR) {
				ci.setContent(value);
			} else if (atttype == Types.LONGVARCHAR) {
				ci.setContent(value);
			} else if (atttype == Types.DATE) {
				ci.setContent(DateUtil.parse(value));
			} else if (atttype == Types.TIME) {
				ci.setContent(DateUtil.parse(value));
			} else if (atttype == Types.TIMESTAMP) {
				ci.setContent(DateUtil.parse(value));
			} else if (atttype == -101) {
				// Oracle TIMESTAMP WITH TIME ZONE
				ci.setContent(DateUtil.parse(value));
			} else if (atttype == -102) {
				// Oracle TIMESTAMP WITH LOCAL TIME ZONE
				ci.setContent(DateUtil.parse(value));
			} else if (atttype == Types.ROWID) {
				ci.setContent(value);
			}
			// A type code with no branch above, or a NUMERIC string that none of the three checks
			// accepts, leaves the content unset. If it then reads back as null, the error is
			// reported with code WFS-1025.
			if (ci.getContent() == null) {
				WFSProcessor.throwWFSException(this,
						"WFS-1025", null);
			}
		} catch (DateException e) {
			 // Date, time and timestamp strings that DateUtil cannot parse are reported with code
			 // WFS-1026 instead.
			 WFSProcessor.throwWFSException(this,
					 "WFS-1026", null);
		}
		
		return ci;
	}
	
	/**
	 * Preconditions: pathTypes has at least one slot and typeInfo at least four. Both are
	 * overwritten, and the method may return early once a column whose db type contains ".XMLTYPE"
	 * is reached. prefix is a qualified feature-type name that WFSUtil splits into namespace and
	 * local name, and DBUtil.getID also uses it as the lookup key.
	 */
	protected void analysePath(String prefix, String path, String[] pathTypes, String[] typeInfo, Node root)
			throws WFSException {
		/*
		 * Walks the property path and resolves the type information of its
		 * last step. pathTypes[0] is "1" for a collection (array) type, "2"
		 * for a complex (object) type and "3" otherwise. typeInfo receives
		 * the db type, the xml type, the xml type namespace and the array
		 * flag.
		 */
		pathTypes[0] = "3";

		StringTokenizer st = new StringTokenizer(path, "/");
		boolean isRoot = true;
		boolean isElement = false;
		String dbattrType = null;
		String attrType = null;
		String attrTypeNsURL = null;
		String spatialType = null;
		String childName = null;
		String prevAttrType = null;
		String prevAttrTypeNsURL = null;
		String sisArray = null;
		String attypedbType = null;
		String attypeattrType = null;
		String attypeattrTypeNsURL = null;
		List nsList = null;
                // Only GetFeature and Transaction requests carry a prefix list here. For other
                // kinds nsList stays null and the prefix validation below is skipped.
                if(type == GET_FEATURE || type == GET_FEATUREWITHLOCK) {
                  nsList = ((GetFeatureRequest) this.getRequest()).getNSList();
                } 
                else if(type == TRANSACTION) {
                  nsList = ((TransactionRequest) this.getRequest()).getNSList();
                }
		int elementCounter = 0;
		while (st.hasMoreTokens()) {
			String attrL = st.nextToken();
			String attrLTransNS = WFSUtil.getNsUrlSegment(WFSProcessor
					.getFullyQualifiedPropertyName(attrL, this, root));
            // An unprefixed step that cannot be qualified takes the feature type's own namespace.
            if(attrLTransNS == null){
              attrLTransNS = WFSUtil.getNsUrlSegment(prefix);
            }
			String attrLTransAttr = WFSUtil
					.getNameSegment(WFSProcessor.getFullyQualifiedPropertyName(attrL,
							this, root));
			// Until a step's local name equals the feature type's local name, each step is tested
			// as the root. The first match is consumed by the continue below and never looked up
			// as a property. For a feature type Road, "app:Road/app:lanes" resolves only
			// "app:lanes".
			if (isRoot == true) {
				String rootElement = WFSUtil.getNameSegment(prefix);
                String rootElementNsURL = WFSUtil.getNsUrlSegment(prefix);
				// compare localnames
				if (WFSUtil.trimNS(attrL).equals(rootElement)) {
                  int colPos = attrL.indexOf(":");
                  if (colPos > -1){ // prefix specified
                    String featurePropertyNSPrefix = attrL.substring(0, colPos);
                    
                    if(type == GET_FEATURE || type == GET_FEATUREWITHLOCK) {
                      nsList = ((GetFeatureRequest) this.getRequest()).getNSList();
                    }
                    // if nsprefix is a tns prefix then no further validation needed.
                    if(nsList != null) {
                      // A mapping fails validation only if it binds the root namespace to a
                      // different, non-"xmlns" prefix and the step's own prefix does not resolve
                      // in scope. In that case the error is reported with code WFS-1007.
                      for(int i=0;i<nsList.size();i++) {
                        String[] nsMap = (String[])nsList.get(i);
                        // if prefix of e/p corresponds to 'nsMap' only then 
                        // look for a valid prefix for nsMap[1], if not found
                        // throw exception that prefix is invalid.
                        if(nsMap[1].equals(rootElementNsURL) && !nsMap[0].equals("xmlns") && !nsMap[0].equals(featurePropertyNSPrefix)) {
                          // the current one is not default namespace prefix.
                          // there may be a need for validation.
                          if(WFSProcessor.resolveNSValue(this.getScopedNSList(), root, "xmlns:"+featurePropertyNSPrefix) == null){
                            // the prefix could not be resolved, hence throw exception
                            WFSProcessor.throwWFSException(this, "WFS-1007", null);
                          }
                        }
                      }
                    }
                  }
                  
                  isRoot = false;
                  continue;
                }
			}
			// The first non-root step is looked up directly on the feature type. Later steps go
			// through the complex-type tables of the type found so far.
			if (isElement == false) {
				isElement = true;
				elementCounter = 1;
				// For an attribute step the first character is dropped before comparing, so "@gid"
				// is matched as "gid". Only the db and xml attribute types are recorded; the array
				// flag stays unset.
				if (WFSProcessor.isAttribute(attrL) == true) {
					String dbTabName = prefix;
					int fid = DBUtil.getID(dbTabName);
					List attrs = DBUtil.getFeatureAtts(fid);
					for (int k = 0; k < attrs.size(); k++) {
						Map attsMap = (Map) attrs.get(k);
						String attribute = (String) attsMap
								.get(CacheConstants.ATTRNAME);
						if (attribute.equals(attrL.substring(1))) {

					attypedbType = (String) attsMap
									.get(CacheConstants.COLUMN_DATA_TYPE);
							attypeattrType = (String) attsMap
									.get(CacheConstants.ATTRTYPE);
							attypeattrTypeNsURL = (String) attsMap
									.get(CacheConstants.ATTRTYPENSURL);
						}
					}
				} else {
					String dbTabName = prefix;
					int fid = DBUtil.getID(dbTabName);
					List attrs = DBUtil.getFeatureTypeTags(fid, WFSUtil
							.getNsUrlSegment(prefix));
					for (int i = 0; i < attrs.size(); i++) {
						Map map = (Map) attrs.get(i);
						String attrName = (String) map
								.get(CacheConstants.ATTRNAME);
						String attrNameNsUrl = (String) map
								.get(CacheConstants.ATTRNAMENSURL);
						// A property matches only when both local name and namespace agree, so
						// equal names in another namespace are not taken.
						if (attrName.equals(attrLTransAttr)
								&& attrNameNsUrl.equals(attrLTransNS)) {
							// The previous type is kept so that an attribute two or more levels
							// down can be looked up on its parent type.
							prevAttrType = attrType;
							prevAttrTypeNsURL = attrTypeNsURL;
							attrType = (String) map
									.get(CacheConstants.ATTRTYPE);
							attrTypeNsURL = (String) map
									.get(CacheConstants.ATTRTYPENSURL);
							String dbAttrType = (String) map
									.get(CacheConstants.COLUMN_DATA_TYPE);
							dbattrType = dbAttrType;
							String isArray = WFSProcessor.isArrayType(
									attrTypeNsURL, attrType);
							childName = attrName;
							spatialType = isArray;

							sisArray = isArray;
							if (spatialType != null
									&& spatialType.equals("Y")) {
								pathTypes[0] = "1";
							}
                            attypedbType = dbattrType;
                            attypeattrType = attrType;
                            attypeattrTypeNsURL = attrTypeNsURL;
                            // The test is case-insensitive, and an XMLTYPE column ends the walk.
                            // Deeper steps are not resolved because the column content is not
                            // described in these tables.
                            if (attypedbType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                                typeInfo[0] = attypedbType;
                                typeInfo[1] = attypeattrType;
                                typeInfo[2] = attypeattrTypeNsURL;
                                typeInfo[3] = sisArray;
                                return;
                            }
						}
					}
				}
			} else {
				// child elements.
				elementCounter++;
				if (WFSProcessor.isAttribute(attrL) == true) {
					// is an attribute
					if (elementCounter == 2) {
						if (WFSUtil.isSimple(dbattrType)) {
							String attribute = attrL.substring(1);
							Map map = DBUtil.getFeatureTypeTag(prefix,
									childName);
							String attname = (String) map
									.get(CacheConstants.ATTRNAME);
							if (attname.equals(attribute)) {
								attypedbType = (String) map
										.get(CacheConstants.COLUMN_DATA_TYPE);
								attypeattrType = (String) map
										.get(CacheConstants.ATTRTYPE);
								attypeattrTypeNsURL = (String) map
										.get(CacheConstants.ATTRTYPENSURL);
							}
						} else {
							String attribute = attrL.substring(1);
							List attrs = DBUtil
									.getFeatureTypeComplexTagsAttrs(
											attrTypeNsURL, attrType);
							for (int i = 0; i < attrs.size(); i++) {
								Map map = (Map) attrs.get(i);
								String attname = (String) map
										.get(CacheConstants.ATTRNAME);
								if (attname.equals(attribute)) {
									attypedbType = (String) map
											.get(CacheConstants.DB_ATTRTYPE);
									attypeattrType = (String) map
											.get(CacheConstants.XML_TYPEATTRTYPE);
									attypeattrTypeNsURL = (String) map
											.get(CacheConstants.XML_TYPEATTRTYPENSURL);
								}
							}
						}
					} else {
						// Deeper attributes use the parent type saved in prevAttrType. When the db
						// type is simple, childName narrows the lookup.
						if (WFSUtil.isSimple(dbattrType)) {
							String attribute = attrL.substring(1);
							List attrs = DBUtil
									.getFeatureTypeComplexTagsAttrs(
											prevAttrTypeNsURL, prevAttrType,
											childName);
							for (int i = 0; i < attrs.size(); i++) {
								Map map = (Map) attrs.get(i);
								String attname = (String) map
										.get(CacheConstants.ATTRNAME);
								if (attname.equals(attribute)) {
									attypedbType = (String) map
											.get(CacheConstants.DB_ATTRTYPE);
									attypeattrType = (String) map
											.get(CacheConstants.XML_TYPEATTRTYPE);
									attypeattrTypeNsURL = (String) map
											.get(CacheConstants.XML_TYPEATTRTYPENSURL);
								}
							}
						} else {
							String attribute = attrL.substring(1);
							List attrs = DBUtil
									.getFeatureTypeComplexTagsAttrs(
											prevAttrTypeNsURL, prevAttrType);
							for (int i = 0; i < attrs.size(); i++) {
								Map map = (Map) attrs.get(i);
								String attname = (String) map
										.get(CacheConstants.ATTRNAME);
								if (attname.equals(attribute)) {
									attypedbType = (String) map
											.get(CacheConstants.DB_ATTRTYPE);
									attypeattrType = (String) map
											.get(CacheConstants.XML_TYPEATTRTYPE);
									attypeattrTypeNsURL = (String) map
											.get(CacheConstants.XML_TYPEATTRTYPENSURL);
								}
							}
						}
					}
				} else {
					// is an element.
					// attrType datatype is same as the dbattrtype for complex
					// attrs.
					Map map = DBUtil.getFeatureTypeComplexTags(
							attrTypeNsURL, attrType);
					String attrName = (String) map
							.get(CacheConstants.XML_TYPEATTRNAME);
					String attrNameNsUrl = (String) map
							.get(CacheConstants.XML_TYPEATTRNAMENSURL);
					if (attrName.equals(attrLTransAttr)
							&& attrNameNsUrl.equals(attrLTransNS)) {
						prevAttrType = attrType;
						prevAttrTypeNsURL = attrTypeNsURL;
						String isArray = null;
						isArray = (String) map
								.get(CacheConstants.ISARRAYTYPE);
						// Any array-typed element along the path makes pathTypes[0] "1", and later
						// steps do not reset it.
						if (isArray != null && isArray.equals("Y")) {
							pathTypes[0] = "1";
						}
						attrType = (String) map
								.get(CacheConstants.XML_TYPEATTRTYPE);
						attrTypeNsURL = (String) map
								.get(CacheConstants.XML_TYPEATTRTYPENSURL);
						String dbAttrType = (String) map
								.get(CacheConstants.DB_ATTRTYPE);
						dbattrType = dbAttrType;
						childName = attrName;
						spatialType = isArray;
						attypedbType = dbattrType;
						attypeattrType = attrType;
						attypeattrTypeNsURL = attrTypeNsURL;
						sisArray = isArray;
						if (attypedbType.toUpperCase().indexOf(".XMLTYPE") > -1) {
							typeInfo[0] = attypedbType;
							typeInfo[1] = attypeattrType;
							typeInfo[2] = attypeattrTypeNsURL;
							typeInfo[3] = sisArray;
							return;
						}
					}
				}
			}
		}
		// no xmltype column has been found.
		logger.log(Level.FINEST, "db attr type : {0}", attypedbType);
		logger.log(Level.FINEST, "xml attr type : {0}", attypeattrType);
		logger.log(Level.FINEST, "pathType : {0}", pathTypes[0]);
		logger.log(Level.FINEST, "isdbTypeArr   : {0}", spatialType);

		// typeInfo[3] holds the array flag of the last matched element, not of a trailing
		// attribute step.
		typeInfo[0] = attypedbType;
		typeInfo[1] = attypeattrType;
		typeInfo[2] = attypeattrTypeNsURL;
		typeInfo[3] = spatialType;

		// A dot in the db type marks an owner-qualified object type, such as "OWNER.TYPE". It is
		// then classified as a collection ("1") or an object ("2"). If no complex-tag map exists,
		// pathTypes[0] keeps the value set during the walk.
		if (attypedbType.indexOf(".") > -1) {
			Map map = DBUtil.getFeatureTypeComplexTags(typeInfo[2],
					typeInfo[1]);
			if (map != null) {
				String col_dbattrType = (String) map
						.get(CacheConstants.ISARRAYTYPE);

				if (col_dbattrType != null && col_dbattrType.equals("Y")) {
					pathTypes[0] = "1";
				} else {
					pathTypes[0] = "2";
				}
			}
		}
	}
    
  public void setBindingType(short pBindingType) {
    this.BindingType = pBindingType;
  }
  public short getBindingType() {
    return this.BindingType;
  }
  
  public void setUpdatesequence(String updatesequence) {
    this.updatesequence = updatesequence;
  }
  
  public String getUpdatesequence() {
    return this.updatesequence;
  }
  
  public void setSections(List<String> pSections){
    this.sections =pSections;
  }
  
  public List<String> getSections(){
    return this.sections;
  }
  
  /**
   * The value is stored exactly as given; it is not checked against "TRUE" or any other text.
   */
  public void setIs_srsname_in_urn_form(String is_srsname_in_urn_form) {
	    this.is_srsName_in_urn_form = is_srsname_in_urn_form;
	  }
	  
	  public String getIs_srsname_in_urn_form() {
	    return this.is_srsName_in_urn_form;
	  }

}
