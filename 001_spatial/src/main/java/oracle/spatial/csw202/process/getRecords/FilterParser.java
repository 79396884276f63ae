/*
 * Turns the ogc:Filter inside a GetRecords csw:Constraint into the text of an SQL WHERE clause. It
 * fills a caller-supplied list with the values to bind, in the same order as their placeholders
 * appear in the text. getWhereClauseFromFilter checks typeNames and the constraint version,
 * serializes each constraint child and rejects it if sanitizing changes it, then starts a
 * recursive descent in which parse tries logical, then comparison, then spatial operators.
 * Comparison operators become XMLEXISTS XQuery predicates over the XML column of alias x, using
 * $bindvarN names, while spatial operators become plain predicates on the spatial column of x. One
 * instance carries mutable state through the recursion (the profile, the bind-variable counters,
 * the matchCase flag and the ISO19139 queryable hand-off), and the profile must be set by
 * getWhereClauseFromFilter before any builder method runs.
 */
package oracle.spatial.csw202.process.getRecords;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.csw202.Config.Profile;
import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.util.Constants;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class will take a Filter XML node and will paser through it to convert 
 * the request to a SQLXML statement as a where clause
 * 
 */
public class FilterParser {
	private final static Logger logger = Logger.getLogger(FilterParser.class.getName());
	//whether GML document specified by ogc:Filter of csw:Constraint of GetRecords 
	//  requests is GML 3 or not - GML2
	private static boolean isGML3 = true;

	private boolean matchcase = false;
	/**
	 * Set from typeNames at the start of each getWhereClauseFromFilter call. In this class it
	 * serves only to reject typeNames outside the three known element names; the generated query
	 * text depends on profile instead.
	 */
	private QueryType queryType = null;
	/**
	 * Read from CSWMetadata.getProfile once each call passes its checks. It picks the namespace
	 * declarations and root element in getXMLDBQueryStart, the accepted property names, and
	 * whether ISO19139 path mapping applies. Every builder method reads it.
	 */
	private Profile profile;
	/**
	 * Number N for the next $bindvarN name. It is incremented each time a bound value's name is
	 * written and never reset here, so names stay distinct across all predicates of one filter.
	 * getXMLDBQueryEnd steps it back to repeat the latest names in the passing clause.
	 */
	private int bindVarCounter  = 0; 
	/**
	 * Count of $bindvar names used by the XMLEXISTS being built. It is normally 1, is set to the
	 * term count by a wildcard PropertyIsLike, and is put back to 1 by getXMLDBQueryEnd once those
	 * names are listed.
	 */
	private int bindVarTotal  = 1;
	/**
	 * Hand-off from processISO19139PathForXmlexists to processComparisonOps. Slot 0 holds an
	 * Integer flag (0, 1 or 2) telling how the mapped path ends, slot 1 the queryable name without
	 * prefix, and slot 2 the mapped path. The slots start as null and are filled the first time an
	 * ISO19139 path is mapped.
	 */
	private Object[] attributeQueryableInfo = new Object[3];
	
	//error messages
	private static final String CONSTRAINTLANGUAGEVERSION_ERROR = "ConstraintLanguageVersion Parameter Error";
	private static final String FILTERELEMENT_ERROR = "Invalid ogc:Filter Element";
	private static final String OGC_FILTER_ERROR = "ogc:Filter Element must have http://www.opengis.net/ogc namespace but it has incorrect namespace: ";
	
	protected static HashMap<String, String> isoQueryablesPaths4XmlExists = new HashMap<>();
	static {
		 isoQueryablesPaths4XmlExists.put("abstract", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:abstract/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("characterSet", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:characterSet/gmd:MD_CharacterSetCode[@codeListValue");
		 // creator, contributor and publisher share this responsible-party path.
		 // processComparisonOps tells them apart by appending a gmd:role code-list predicate after
		 // the comparison: originator, author and publisher respectively.
		 isoQueryablesPaths4XmlExists.put("creator", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty[gmd:organisationName ");
		 isoQueryablesPaths4XmlExists.put("contributor", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty[gmd:organisationName ");
		 isoQueryablesPaths4XmlExists.put("couplingType", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:couplingType/srv:SV_CouplingType[@codeListValue");
		 isoQueryablesPaths4XmlExists.put("BoundingBox", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:extent/gmd:EX_Extent/gmd:geographicElement");
		 isoQueryablesPaths4XmlExists.put("format", "gmd:distributionInfo/gmd:MD_Distribution/gmd:distributionFormat/gmd:MD_Format/gmd:name/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("formatVersion", "gmd:distributionInfo/gmd:MD_Distribution/gmd:distributionFormat/gmd:MD_Format/gmd:version/gco:CharacterString");		 
		 isoQueryablesPaths4XmlExists.put("graphicOverview", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:graphicOverview/gmd:MD_BrowseGraphic/gmd:fileName/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("hierarchyLevelName", "gmd:hierarchyLevelName/gco:CharacterString");		 
		 isoQueryablesPaths4XmlExists.put("fileIdentifier", "gmd:fileIdentifier/gco:CharacterString");		    		 
		 isoQueryablesPaths4XmlExists.put("identifier", "gmd:fileIdentifier/gco:CharacterString");		    		
		 isoQueryablesPaths4XmlExists.put("language", "gmd:language/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("lineage", "gmd:dataQualityInfo/gmd:DQ_DataQuality/gmd:lineage/gmd:LI_Lineage/gmd:statement/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("metadataCharacterSet", "gmd:characterSet/gmd:MD_CharacterSetCode[@codeListValue");		
		 isoQueryablesPaths4XmlExists.put("metadataStandardName", "gmd:metadataStandardName/gco:CharacterString");		    		 
		 isoQueryablesPaths4XmlExists.put("metadataStandardVersion", "gmd:metadataStandardVersion/gco:CharacterString");
		 // modified and date end in an xs:date cast of gco:Date, so comparisons run on dates.
		 // generateDocExprNode replaces this ending with xs:dateTime(gco:DateTime) when the
		 // compared value is judged a timestamp.
		 isoQueryablesPaths4XmlExists.put("modified", "gmd:dateStamp/xs:date(gco:Date)");		    		 		 
		 isoQueryablesPaths4XmlExists.put("onlineResource", "gmd:distributionInfo/gmd:MD_Distribution/gmd:transferOptions/gmd:MD_DigitalTransferOptions/gmd:onLine/gmd:CI_OnlineResource/gmd:linkage/gmd:URL");
		 isoQueryablesPaths4XmlExists.put("parentIdentifier", "gmd:parentIdentifier/gco:CharacterString");		    		 
		 isoQueryablesPaths4XmlExists.put("publisher", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty[gmd:organisationName ");
		 isoQueryablesPaths4XmlExists.put("resourceIdentifier", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:identifier/gmd:MD_Identifier/gmd:code/gco:CharacterString");		    		 		 
		 isoQueryablesPaths4XmlExists.put("resourceLanguage", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:language/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("referenceSystem", "gmd:referenceSystemInfo/gmd:MD_ReferenceSystem/gmd:referenceSystemIdentifier/gmd:RS_Identifier/gmd:code/gco:CharacterString");		 
		 isoQueryablesPaths4XmlExists.put("crs", "gmd:referenceSystemInfo/gmd:MD_ReferenceSystem/gmd:referenceSystemIdentifier/gmd:RS_Identifier/gmd:code/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("code", "gmd:referenceSystemInfo/gmd:MD_ReferenceSystem/gmd:referenceSystemIdentifier/gmd:RS_Identifier/gmd:code/gco:CharacterString");		 
		 isoQueryablesPaths4XmlExists.put("codeSpace", "gmd:referenceSystemInfo/gmd:MD_ReferenceSystem/gmd:referenceSystemIdentifier/gmd:RS_Identifier/gmd:codeSpace/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("version", "gmd:referenceSystemInfo/gmd:MD_ReferenceSystem/gmd:referenceSystemIdentifier/gmd:RS_Identifier/gmd:version/gco:CharacterString");		    		 		 
		 // revisionDate, creationDate and publicationDate share this open CI_Date predicate over a
		 // cast date. processComparisonOps adds the matching gmd:dateType code after the
		 // comparison (revision, creation or publication).
		 isoQueryablesPaths4XmlExists.put("revisionDate", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date/gmd:CI_Date[gmd:date/xs:date(gco:Date) ");
		 isoQueryablesPaths4XmlExists.put("rights", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:resourceConstraints/gmd:MD_LegalConstraints/gmd:accessConstraints/gmd:MD_RestrictionCode[@codeListValue");
		 isoQueryablesPaths4XmlExists.put("serviceOperation", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:containsOperations/srv:SV_OperationMetadata/srv:operationName/gco:CharacterString");		    		 		 		 		 
		 isoQueryablesPaths4XmlExists.put("operation", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:containsOperations/srv:SV_OperationMetadata/srv:operationName/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("DCP", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:containsOperations/srv:SV_OperationMetadata/srv:DCP/srv:DCPList[@codeListValue");		    		 		 		 		 
		 isoQueryablesPaths4XmlExists.put("linkage", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:containsOperations/srv:SV_OperationMetadata/srv:connectPoint/gmd:CI_OnlineResource/gmd:linkage/gmd:URL");
		 isoQueryablesPaths4XmlExists.put("serviceType", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:serviceType/gco:LocalName");		 		    		 
		 isoQueryablesPaths4XmlExists.put("serviceTypeVersion", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:serviceTypeVersion/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("spatialResolution", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialResolution/gmd:MD_Resolution/gmd:equivalentScale/gmd:MD_RepresentativeFraction/gmd:denominator");		    		 		 
		 isoQueryablesPaths4XmlExists.put("denominator", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialResolution/gmd:MD_Resolution/gmd:equivalentScale/gmd:MD_RepresentativeFraction/gmd:denominator");
		 
		 isoQueryablesPaths4XmlExists.put("distance", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialResolution/gmd:MD_Resolution/gmd:distance/gco:Distance");		    		 		 
		 isoQueryablesPaths4XmlExists.put("distanceUOM", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialResolution/gmd:MD_Resolution/gmd:distance/gco:Distance[@uom");
		 isoQueryablesPaths4XmlExists.put("spatialRepresentationType", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:spatialRepresentationType/gmd:MD_SpatialRepresentationTypeCode[@codeListValue");		    		 		 		 
		 isoQueryablesPaths4XmlExists.put("title", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:title/gco:CharacterString");
		 isoQueryablesPaths4XmlExists.put("topicCategory", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:topicCategory/gmd:MD_TopicCategoryCode");		 		    		 		 
		 isoQueryablesPaths4XmlExists.put("type", "gmd:hierarchyLevel/gmd:MD_ScopeCode[@codeListValue");
		 isoQueryablesPaths4XmlExists.put("date", "gmd:dateStamp/xs:date(gco:Date)");		    		 		 		 
		 isoQueryablesPaths4XmlExists.put("alternateTitle", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:alternateTitle/gco:CharacterString");		 		 		    		 		 
		 isoQueryablesPaths4XmlExists.put("creationDate", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date/gmd:CI_Date[gmd:date/xs:date(gco:Date) ");
		 isoQueryablesPaths4XmlExists.put("publicationDate", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:citation/gmd:CI_Citation/gmd:date/gmd:CI_Date[gmd:date/xs:date(gco:Date) ");		    		 
		 isoQueryablesPaths4XmlExists.put("organisationName", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:pointOfContact/gmd:CI_ResponsibleParty/gmd:organisationName/gco:CharacterString");		 
		 isoQueryablesPaths4XmlExists.put("keywordType", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:type/gmd:MD_KeywordTypeCode[@codeListValue");		 		    		 
		 isoQueryablesPaths4XmlExists.put("hasSecurityConstraints", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:resourceConstraints/gmd:MD_SecurityConstraints/gmd:classification/gmd:MD_ClassificationCode[@codeListValue");		 		 		    		 
		 isoQueryablesPaths4XmlExists.put("operatesOn", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:operatesOn[@uuidref");
		 isoQueryablesPaths4XmlExists.put("operatesOnIdentifier", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:coupledResource/srv:SV_CoupledResource/srv:identifier/gco:CharacterString");		    				 		 
		 isoQueryablesPaths4XmlExists.put("operatesOnName", "gmd:identificationInfo/srv:SV_ServiceIdentification/srv:coupledResource/srv:SV_CoupledResource/srv:operationName/gco:CharacterString");		    				 		 		 		 
		 isoQueryablesPaths4XmlExists.put("keyword", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:keyword/gco:CharacterString");	
		 isoQueryablesPaths4XmlExists.put("relation", "gmd:identificationInfo/gmd:MD_DataIdentification/gmd:aggregationInfo/gmd:MD_AggregateInformation/gmd:associationType/gmd:DS_AssociationTypeCode[@codeListValue");		 
	}

  /**
   * Record kinds a GetRecords typeNames value may name.
   */
  enum QueryType {
	    RECORD, ISO19139, INSPIRE;

	    /**
	     * Exact, case-sensitive match on three element names; any other string returns null, which
	     * the caller turns into InvalidParameterValue. A null argument makes the String switch
	     * itself throw NullPointerException.
	     */
	    public static QueryType getQueryType(String csw_request) {
	        switch (csw_request) {
	            case ("csw:Record"): {
	                return RECORD;
	            } 
	            case ("gmd:MD_Metadata"): {
	                return ISO19139;
	            } 
	            case ("gmi:MI_Metadata"): {
	                return INSPIRE;
	            }
	        }
	        return null;
	    }

	}
 
  /**
   * returns a where clause from the xml constraints
   * @param query
   * @return
   * @throws OWSException 
   */
	public String getWhereClauseFromFilter(GetRecordsRequestV202.Query query, List<Object> objectsInClause) throws OWSException {
		// The type is checked before the constraint is looked at, so a bad typeNames fails even
		// when the request has no constraint.
		queryType = QueryType.getQueryType(query.getTypeNames());

		if (queryType == null) {
			String msg = "Invalid typeNames parameter value";
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.InvalidParameterValue,
					"typeNames");
		}
		List<?> nl = null;

		try { //get the constraint node
			// No constraint returns an empty string, but a constraint that produces no predicate
			// text returns null at the end, so callers see two different "no filter" results.
			if (query.getConstraint() == null) {
				return "";
			} 
			nl = query.getConstraint().getElementList();
			
			String version = query.getConstraint().getVersion();
			// Only constraint language version 1.1.0 is accepted. The version value itself,
			// possibly null, is passed as the exception locator.
			if(!"1.1.0".equals(version)){
				throw ExceptionHandler.getOWSException(CONSTRAINTLANGUAGEVERSION_ERROR, 
						ExceptionHandler.Exception.InvalidParameterValue, version);
			}
		} catch(NullPointerException e) {
			logger.info("The GetRecords Request does not have any csw:Constraint Node: " + e.getMessage());
			return "";
		} catch(OWSException e) {
			// The version error is logged and rethrown unchanged.
			String msg = CONSTRAINTLANGUAGEVERSION_ERROR;
			logger.severe(msg);
			throw e;
		}
		/*
		 * Parse through the filter
		 */
		StringBuilder dbFilter = new StringBuilder();
		// Read before the loop because every builder below, down to getXMLDBQueryStart, switches
		// on it.
		profile = CSWMetadata.getProfile();
		
		Node nd;
		for (Object objNode : nl) {
			// Entries must be DOM nodes; anything else is an IllegalStateException, not an OWS
			// exception.
			if( !(objNode instanceof Node) ){
				throw new IllegalStateException();
			}
			nd = (Node) objNode;
			if( isWhiteSpaceNode(nd) ){
				continue;
			}
			// the constraint must come through sanitizing unchanged
			String expr = nodeToString(nd);
			String sanitizedStr = null;
			try {
				// Any exception from sanitizeXML, whatever its kind, becomes an
				// InvalidParameterValue carrying that exception's message.
				sanitizedStr = DataValidator.sanitizeXML(expr);				
				// nodeToString omits the XML declaration, so a declaration at the start of the
				// sanitized text is cut up to its first '>'. Without this cut, the comparison
				// below would always fail whenever sanitizing adds a declaration.
				if(sanitizedStr.startsWith("<?xml")) {
					sanitizedStr = sanitizedStr.substring((sanitizedStr.indexOf('>') + 1));
				}	
			} catch (Exception  badState) {
				logger.info(badState.getMessage() + " due to bad chars in Constraint element of the request");
				throw ExceptionHandler.getOWSException(badState.getMessage() + " due to bad chars in Constraint element of the request", ExceptionHandler.Exception.InvalidParameterValue, "");
			}
			// An empty serialization, which nodeToString also returns after a transformer error,
			// is reported before the sanitized text is checked.
			if(Util.isEmpty(expr)) {
				throw ExceptionHandler.getOWSException("Cannot fetch Constraint element of the request to sanitize it", ExceptionHandler.Exception.InvalidParameterValue, "");
			} else if(Util.isEmpty(sanitizedStr)) {
				throw ExceptionHandler.getOWSException("Cannot fetch Constraint element of the request after sanitizing it", ExceptionHandler.Exception.InvalidParameterValue, "");
			} else {
				// The test trims both texts and ignores letter case, so only changes beyond edge
				// whitespace and case reject the request. For example, a character that sanitizing
				// escapes or strips inside the filter makes the texts differ.
				if(!expr.trim().equalsIgnoreCase(sanitizedStr.trim())) {
					logger.log(Level.SEVERE, "sanitazion validation failed\noriginal {0}\n sanitized {1}", new Object[]{expr, sanitizedStr});
					throw ExceptionHandler.getOWSException("Bad chars in Constraint element of the request", ExceptionHandler.Exception.InvalidParameterValue, "");
				}
			}
			// Each remaining node is parsed into the shared builder and bind list, so text and
			// bind values build up in step.
			getOgcFilter(nd, dbFilter, objectsInClause);
		}
		String where = dbFilter.toString();
		// Non-empty predicate text gets the " where " prefix, and empty text becomes null.
		if (!Util.isEmpty(where)) {
			where = " where " + where;
		} else {
			where = null;
		}
		logger.finest("The Where Clause (ogc:Filter) :" + where);
		return where;
	}

  /**
   * The first non-whitespace node must be an ogc:Filter in the OGC namespace. Its first
   * non-whitespace child is parsed, and any later element sibling raises IllegalStateException, so
   * a Filter holds exactly one top-level operator.
   */
  private void getOgcFilter(Node nd, StringBuilder dbFilter, List<Object> objectsInClause) throws OWSException {
		Node filterNode = getNextNode(nd);
		if( !checkFilterNode(filterNode) ){ 
			// The message and locator carry the namespace URI actually found.
			String msg = OGC_FILTER_ERROR;
			msg += (filterNode.getNamespaceURI());
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.InvalidParameterValue,
					filterNode.getNamespaceURI());
		}
		nd = filterNode.getFirstChild();
		nd = getNextNode(nd);
		//process logic operands if not, process other operands
		parse(nd, dbFilter, objectsInClause); 
		exceptionIfExtraNode(nd);
	}
  
  /**
   * Operator families are tried in a fixed order: logical, comparison, spatial. Each returns false
   * before writing anything when the node is not one of its operators, so only the matching family
   * writes. A null node or an unknown element fails all three and raises "Invalid ogc:Filter
   * Element".
   */
  private void parse(Node logicNode, StringBuilder dbFilter, List<Object> objectsInClause)  throws OWSException {
		//process logic operands first
		if( !processLogicOps(logicNode, dbFilter, objectsInClause) ){
			//if not, process other operands
			if( !processComparisonOps(logicNode, dbFilter, objectsInClause) ){
				if( !processSpatialOps(logicNode, dbFilter, objectsInClause) ){
					String msg = FILTERELEMENT_ERROR;
					throw ExceptionHandler.getOWSException(msg, 
							ExceptionHandler.Exception.InvalidParameterValue,
							"");
				}
			}
		}
	}
  	// CHECKSTYLE: STOP_METHODLENGTH
  	// CHECKSTYLE: STOP_NEST_DEPTH
	private boolean processLogicOps(Node node, StringBuilder dbFilter, List<Object> objectsInClause)  throws OWSException {
		// Whitespace and comments before the operator are skipped, so callers may pass a raw first
		// child.
		node  = getNextNode(node);
		if( node == null || !checkLogicOpNode(node) ){
			return false;
		}
		if( !"http://www.opengis.net/ogc".equals(node.getNamespaceURI()) ){
			return false;
		}
		String logic = node.getLocalName();
		Node argNode;
		// Not wraps only its first non-whitespace child as " Not ( ... ) "; later children are not
		// examined here.
		if("Not".equals(logic)){
			node = node.getFirstChild();
			argNode = getNextNode(node);
			dbFilter.append(" ").append("Not").append(" ( ");
			//recursive calling
			parse(argNode, dbFilter, objectsInClause);
			dbFilter.append(" ) "); 
		}else if( "And".equals(logic) ){
			node = node.getFirstChild();
			argNode = getNextNode(node);
			dbFilter.append(" ( ");
			//recursive calling
			parse(argNode, dbFilter, objectsInClause);
			// The do-while writes " AND " before testing the next operand, so And needs at least
			// two operands; with only one, parse receives null and throws. For example, And over
			// A, B and C gives " ( A AND B AND C ) ".
			argNode = getNextNode(argNode.getNextSibling());
			do{
				dbFilter.append(" AND ");
				parse(argNode, dbFilter, objectsInClause);
				argNode = getNextNode(argNode.getNextSibling());
			}while(argNode != null);
			dbFilter.append(" ) "); 
		}else if( "Or".equals(logic) ){
			node = node.getFirstChild();
			argNode = getNextNode(node);
			//recursive calling
			dbFilter.append(" ( ");
			parse(argNode, dbFilter, objectsInClause);
			// Same shape as And: Or over A and B gives " ( A OR B ) ", and a single operand also
			// ends in the Invalid ogc:Filter Element exception.
			argNode = getNextNode(argNode.getNextSibling());
			do{
				dbFilter.append(" OR ");
				parse(argNode, dbFilter, objectsInClause);
				argNode = getNextNode(argNode.getNextSibling());
			}while(argNode != null);
			dbFilter.append(" ) "); 
		}else{
			return false;
		}
		return true;
	}
	// CHECKSTYLE: RESUME_NEST_DEPTH
	// CHECKSTYLE: RESUME_METHODLENGTH

	private Node getNextNode(Node node) {
		// Returns the node itself unless it is an empty text node or a comment; otherwise returns
		// the first later sibling that is neither, or null when the run ends. Every tree walk here
		// goes through this method, so blank text and comments between elements are ignored.
		if( node == null ){
			return null;
		}
		while( isWhiteSpaceNode(node) ){
			node = node.getNextSibling();
			if( node == null ){
				return null;
			}
		}
		return node;
	}
	
	private void exceptionIfExtraNode(Node node) {
		// Only whitespace and comments may follow the node. Any later element or non-empty text
		// throws IllegalStateException, not an OWSException.
		if( getNextNode(node.getNextSibling()) != null ){
			// not expecting any more
			throw new IllegalStateException("unexpected element");
		}
	}

 private void getXMLDBQueryStart(StringBuilder dbFilter) throws OWSException {
	 switch(profile) {
	 case DCMI: 
		 dbFilter
				 .append(" XMLEXISTS( ")
				 .append("'declare namespace csw=\"http://www.opengis.net/cat/csw/2.0.2\"; ")
				 .append("declare namespace dc=\"http://purl.org/dc/elements/1.1/\"; ")
				 .append("declare namespace dct=\"http://purl.org/dc/terms/\"; ")
				 .append("declare namespace ows=\"http://www.opengis.net/ows\"; ")
				 .append("(#ora:use_xmltext_idx#){") 
				 .append("(#ora:no_schema#){/")
				 .append(profile.toString());
		 break;
	 case ISO19139: 
		 dbFilter
				 .append(" XMLEXISTS( ")
				 .append("'declare namespace gmd=\"http://www.isotc211.org/2005/gmd\"; ")
				 .append("declare namespace srv=\"http://www.isotc211.org/2005/srv\"; ")
				 .append("declare namespace gco=\"http://www.isotc211.org/2005/gco\"; ")
				 .append("declare namespace apiso=\"http://www.opengis.net/cat/csw/apiso/1.0\"; ")
				 .append("(#ora:use_xmltext_idx#){") 
				 .append("(#ora:no_schema#){/")
				 .append(profile.toString());
		 break;
	 case INSPIRE: 
		 dbFilter
				 .append(" XMLEXISTS( ")
				 .append("'declare namespace gmi=\"http://www.isotc211.org/2005/gmi\"; ")
				 .append("declare namespace srv=\"http://www.isotc211.org/2005/srv\"; ")
				 .append("declare namespace gco=\"http://www.isotc211.org/2005/gco\"; ")
				 .append("(#ora:use_xmltext_idx#){") 
				 .append("(#ora:no_schema#){/")
				 .append(profile.toString());
		 break;
	 // A profile value outside the three handled here is rejected as InvalidParameterValue.
	 default:
		 throw ExceptionHandler.getOWSException("Wrong Profile: DCMI, ISO19139, INSPIRE Only", 
				 ExceptionHandler.Exception.InvalidParameterValue,
				 "");
	 }		 
 }
 
 private void getXMLDBQueryEnd(StringBuilder dbFilter, String logic) throws OWSException {
	 // Single-name case. The counter is stepped back to the name just written, then forward again.
	 // Example: a predicate wrote $bindvar5, leaving the counter at 6; this writes `? as
	 // "bindvar5"` and the counter is 6 again.
	 if(bindVarTotal == 1) {
		 // PropertyIsNull predicates bind no value, so only the column is passed.
		 if(!"PropertyIsNull".equals(logic)) {
			 bindVarCounter--;
			 try {
				 dbFilter
				 .append("}}' passing x.")
				 .append(oracle.spatial.util.Util.checkSQLName(CSWMetadata.getXmlTypeColumnName(), CacheConstants.ObjNameMaxLen))						
				 .append(", ? as \"bindvar")
				 .append(Integer.toString(bindVarCounter++)).append("\") ");
			 } catch (SQLException sqlExc) {
				 throw ExceptionHandler.getOWSException("SQL Exception occurred Table Name/Column Name check", 
						 ExceptionHandler.Exception.InvalidParameterValue,
						 "");
			 }
		 } else {
			 try {
				 dbFilter
				 .append("}}' passing x.")
				 .append(oracle.spatial.util.Util.checkSQLName(CSWMetadata.getXmlTypeColumnName(), CacheConstants.ObjNameMaxLen))						
				 .append(") ");
			 } catch (SQLException sqlExc) {
				 throw ExceptionHandler.getOWSException("SQL Exception occurred Table Name/Column Name check", 
						 ExceptionHandler.Exception.InvalidParameterValue,
						 "");				 
			 }
		 }
	 } else { // handle multiple bind vars
		 // Multi-name case from a wildcard PropertyIsLike. Example: terms used $bindvar3 and
		 // $bindvar4 with total 2, leaving the counter at 5. It is rewound to 3, `? as "bindvar3",
		 // ? as "bindvar4"` is written, the counter ends at 5 and the total drops back to 1. The
		 // column name is appended here without checkSQLName.
		 bindVarCounter = bindVarCounter - bindVarTotal;
		 dbFilter.append("}}' passing x.").append(CSWMetadata.getXmlTypeColumnName()); //to add , ? as "bindvarX" 
		 for(int i=1; i <= bindVarTotal; i++) {
			 dbFilter.append(", ? as \"bindvar")
			 	.append(Integer.toString(bindVarCounter++)).append("\"");
		 }
		 dbFilter.append(") ");	
		 bindVarTotal = 1;
	 }	 
 } 
 
 // CHECKSTYLE: STOP_NEST_DEPTH
 private boolean processComparisonOps(Node node, StringBuilder dbFilter, List<Object> objectsInClause) throws OWSException  {
		node = getNextNode(node);
		//checkstyle: stop 
		if( node == null || !checkComparisonOpNode(node) ){
			return false;
		}
		String logic = node.getLocalName();
		
		NamedNodeMap nodeAttrMap = node.getAttributes();
		// matchCase is removed from the DOM node, so PropertyIsLike's attribute-count test below
		// sees only its three attributes. A value other than "true" in any case leaves the flag
		// unchanged.
		if( nodeAttrMap.getNamedItem("matchCase")!= null ){
			Node matchNode = nodeAttrMap.removeNamedItem("matchCase");
			String matchStr = matchNode.getNodeValue();
			if (matchStr.equalsIgnoreCase("true")) {
				matchcase = true;
			}
		}
		if("PropertyIsNull".equals(logic)) {
			// The negation makes this match records where the element is absent; no "[" is opened
			// because no predicate follows the path.
			dbFilter.append(" NOT ");
			getXMLDBQueryStart(dbFilter);
		} else { 
			getXMLDBQueryStart(dbFilter);
			dbFilter.append("[");
		}

		if( "PropertyIsBetween".equals(logic) ){
			// Between only checks that exactly three operands are present and writes the IsBetween
			// keyword; no boundary value is read or bound.
			Node expr = node.getFirstChild();
			// skip 2 nodes: for PropertyName and LowerBoundary
			expr = getNextNode(expr).getNextSibling();
			expr = getNextNode(expr).getNextSibling();
			//UpperBoundary node
			Node right = getNextNode(expr);
			dbFilter.append(" IsBetween ");
			exceptionIfExtraNode(right);
		}else if("PropertyIsEqualTo".equals(logic)){
			processComparisonExpr(" = ", node, dbFilter, objectsInClause);
		}else if( "PropertyIsGreaterThan".equals(logic) ){
			processComparisonExpr(" > ", node, dbFilter, objectsInClause);
		}else if( "PropertyIsGreaterThanOrEqualTo".equals(logic) ){
			processComparisonExpr(" >= ", node, dbFilter, objectsInClause);
		}else if( "PropertyIsLessThan".equals(logic) ){
			processComparisonExpr(" < ", node, dbFilter, objectsInClause);
		}else if( "PropertyIsLessThanOrEqualTo".equals(logic) ){
			processComparisonExpr(" <= ", node, dbFilter, objectsInClause);
		}else if( "PropertyIsLike".equals(logic) ){
			/* no matter we are using LIKE or CONTAINS,
			 * we assume the operands to LIKE or MATCHES are always simple property 
			 */
			NamedNodeMap nameMap = node.getAttributes();
			// The three attributes are read unconditionally, so all three must be present on the
			// element.
			String wildCardEscape = nameMap.getNamedItem("wildCard").getNodeValue();
			String singleCharEscape = nameMap.getNamedItem("singleChar").getNodeValue();
			String escapeCharEscape = nameMap.getNamedItem("escapeChar").getNodeValue();
			// Counted after the matchCase removal above, so exactly the three pattern attributes
			// may remain.
			if(nameMap.getLength() > 3){
				throw new IllegalStateException("invalid attribute");
			}
			final int percentCode = 0x25; 
			final int underscoreCode = 0x5F;
			final int backslashCode = 0x5C;
			char wildCard;
			char singleChar;
			char escapeChar;
			// Each pattern character must be exactly one character; otherwise
			// InvalidParameterValue is thrown.
			if(wildCardEscape == null || wildCardEscape.length() != 1
					|| singleCharEscape == null || singleCharEscape.length() != 1
					|| escapeCharEscape == null || escapeCharEscape.length() != 1) {
				
				String msg = "Wrong PropertyIsLike Char(s): please make sure each is 1 char and not null and not empty";
				throw ExceptionHandler.getOWSException(msg, 
						ExceptionHandler.Exception.InvalidParameterValue,
						"");
			}
			wildCard = wildCardEscape.charAt(0);
			singleChar = singleCharEscape.charAt(0);
			escapeChar = escapeCharEscape.charAt(0);
			// The first operand is the PropertyName and the second a Literal holding the pattern;
			// a Literal with no child gives the empty pattern.
			Node nd = node.getFirstChild();
			nd = getNextNode(nd);
			
			Node expr = nd;
			nd = getNextNode(nd.getNextSibling());
			String pattern;
			pattern = (nd.getFirstChild() != null) ? nd.getFirstChild().getNodeValue() : "";
			// getXDBPattern converts the filter's own wildcard, single and escape characters. A
			// '%' in its result marks a pattern that needs term splitting.
			pattern = GetRecordsQueryParser.getXDBPattern(pattern, wildCard, singleChar, escapeChar);
			if (pattern.indexOf("%") > -1) {				
				// parseSearch's result is split on " ftand ", and each term gets its own bind
				// name. bindVarTotal is set to the term count so getXMLDBQueryEnd lists every
				// name. Example: "river ftand lake" gives two terms and a total of 2.
				pattern = ProcessDB.parseSearch(pattern);
				String[] sArr = pattern.split(" ftand ");
				bindVarTotal = sArr.length;
				propertyIsLikeWildCardContainsText(dbFilter, sArr, expr, objectsInClause);
			} else {
				// Without wildcards, the whole pattern is bound as one string (code 12) and
				// matched with the XQuery Full Text "contains text" form against the path.
				// csw:AnyText becomes "*" so any element is searched. Both branches of the test
				// below write the same text.
				CacheItem content = new CacheItem();
				content.setContent(pattern);
				content.setType(12);
				objectsInClause.add(content);
				String nodePath = generateExprWhereClause(expr, objectsInClause);
				String searchString = " contains text  ";
				if (nodePath.equalsIgnoreCase("csw:AnyText")) {
					nodePath = "*";
				}
				if (isAttributeAliasedPath(nodePath)) {
					dbFilter.append(nodePath).append(searchString).append("{$bindvar").append(Integer.toString(bindVarCounter++)).append("} ");					
				} else {
					dbFilter.append(nodePath).append(searchString).append("{$bindvar").append(Integer.toString(bindVarCounter++)).append("} ");
				}
			} 
		}else if( "PropertyIsNotEqualTo".equals(logic) ){
			processComparisonExpr(" != ", node, dbFilter, objectsInClause);
		}else if( "PropertyIsNull".equals(logic) ){
			Node nd = node.getFirstChild();
			// The first child is used without skipping whitespace, so the PropertyName must come
			// first, and nothing but whitespace may follow it.
			exceptionIfExtraNode(nd);
			String fieldName = nd.getFirstChild().getNodeValue().trim();
			// The name is validated for the profile; for ISO profiles the array is passed to
			// mapFromRealName2ISOQueryables. Its first entry is then appended after "//", so the
			// element is matched at any depth.
			String[] valNames  = GetRecordsQueryParser.validateElementNames(profile, new String[]{fieldName});
			if(profile == Profile.ISO19139 || profile == Profile.INSPIRE) { 
				GetRecordsQueryParser.mapFromRealName2ISOQueryables(valNames);
			}
			dbFilter.append("//" + valNames[0]);
		}else{
			return false;
		}
		if("PropertyIsNull".equals(logic)) {
			getXMLDBQueryEnd(dbFilter, logic);
		} else {
			if(profile == Profile.ISO19139) {
				// For ISO19139, the flag and name come from processISO19139PathForXmlexists, which
				// ran for this comparison's PropertyName.
				int skipAttribute = (Integer)attributeQueryableInfo[0];
				String queryableName = (String)attributeQueryableInfo[1]; //name
				// Flag 1: the mapped path opened an element predicate such as creator's
				// "[gmd:organisationName ". When the text ends with ") " (a comparison), the " )"
				// is cut and "] ) " written, giving "( ...CI_ResponsibleParty[gmd:organisationName
				// = $bindvar0 ] ) ". After a LIKE ending "} ", a plain "]" closes it.
				// queryableName was read before the reset, so the role predicate below still
				// applies.
				if(skipAttribute == 1) {
					// no attribute - delete the last []
					String tStr = dbFilter.toString();
					// The substring is the second-last character, the one before the trailing
					// space.
					String reducedStr = tStr.substring(tStr.length() - 2, tStr.length() - 1);
					if(")".equalsIgnoreCase(reducedStr)) {
						dbFilter.delete(dbFilter.length() - 3, dbFilter.length() - 1);
						dbFilter.append("] ) ");
					} else {
						dbFilter.append("]");
					}
					attributeQueryableInfo[0]=0;	
					attributeQueryableInfo[1]=""; //name
					attributeQueryableInfo[2]=""; //path		
				}
				// Flag 2: the path ended in "[@codeListValue". After a comparison, the second-last
				// character is ")", so the same cut and close applies and the info is reset. After
				// a LIKE ending "{$bindvarN} ", only "]" is added and the info is kept.
				if(skipAttribute == 2) {
					// exists attribute - keep the last []
					String tStr = dbFilter.toString();
					String reducedStr = tStr.substring(tStr.length() - 2, tStr.length() - 1);
					if(!"}".equalsIgnoreCase(reducedStr)) {
						// delete [ as not start }
						dbFilter.delete(dbFilter.length() - 3, dbFilter.length() - 1);
						dbFilter.append("] ) ");
						attributeQueryableInfo[0]=0;	
						attributeQueryableInfo[1]=""; //name
						attributeQueryableInfo[2]=""; //path						
					} else {
						dbFilter.append("]");				
					}
				} 
				// Queryables that share a path are narrowed by a code-list predicate written after
				// the closed comparison, filtering the matched parent nodes. Example for creator:
				// "( ...CI_ResponsibleParty[gmd:organisationName = $bindvar0 ] )
				// [gmd:role/gmd:CI_RoleCode/@codeListValue="originator"]".
				if("contributor".equalsIgnoreCase(queryableName)) {
					//<gmd:role><gmd:CI_RoleCode codeList=\"http://www.isotc211.org/2005/resources/codeList.xml#CI_RoleCode\" codeListValue=\"author\">author</gmd:CI_RoleCode></gmd:role>
					dbFilter.append("[gmd:role/gmd:CI_RoleCode/@codeListValue=\"author\"]");
				} else if("creator".equalsIgnoreCase(queryableName)) {
					//<gmd:role><gmd:CI_RoleCode codeList=\"http://www.isotc211.org/2005/resources/codeList.xml#CI_RoleCode\" 
					//codeListValue=\"originator\">originator</gmd:CI_RoleCode></gmd:role>
					dbFilter.append("[gmd:role/gmd:CI_RoleCode/@codeListValue=\"originator\"]");					
				} else if("publisher".equalsIgnoreCase(queryableName)) {
					//<gmd:role><gmd:CI_RoleCode codeList=\"http://www.isotc211.org/2005/resources/codeList.xml#CI_RoleCode\" 
					//codeListValue=\"publisher\">publisher</gmd:CI_RoleCode></gmd:role>
					dbFilter.append("[gmd:role/gmd:CI_RoleCode/@codeListValue=\"publisher\"]");					
				} else if("revisionDate".equalsIgnoreCase(queryableName)) {
					//<gmd:dateType><gmd:CI_DateTypeCode codeList=\"http://www.isotc211.org/2005/resources/codeList.xml#CI_DateTypeCode\" 
					//codeListValue=\"revision\">revision</gmd:CI_DateTypeCode></gmd:dateType>					
					dbFilter.append("[gmd:dateType/gmd:CI_DateTypeCode/@codeListValue=\"revision\"]");					
				} else if("creationDate".equalsIgnoreCase(queryableName)) {
					//<gmd:dateType><gmd:CI_DateTypeCode codeList=\"http://www.isotc211.org/2005/resources/codeList.xml#CI_DateTypeCode\" 
					//codeListValue=\"creation\">creation</gmd:CI_DateTypeCode></gmd:dateType>
					dbFilter.append("[gmd:dateType/gmd:CI_DateTypeCode/@codeListValue=\"creation\"]");										
				} else if("publicationDate".equalsIgnoreCase(queryableName)) {
					//<gmd:dateType><gmd:CI_DateTypeCode codeList=\"http://www.isotc211.org/2005/resources/codeList.xml#CI_DateTypeCode\" 
					//codeListValue=\"publication\">publication</gmd:CI_DateTypeCode></gmd:dateType>
					dbFilter.append("[gmd:dateType/gmd:CI_DateTypeCode/@codeListValue=\"publication\"]");															
				}
			}
			// Closes the "[" opened right after getXMLDBQueryStart.
			dbFilter.append("]");
			getXMLDBQueryEnd(dbFilter, logic);
		}	
		if(matchcase && !"PropertyIsNotEqualTo".equals(logic)) {
			String tStr = dbFilter.toString();
			String redStr = tStr.substring(tStr.lastIndexOf("XMLEXISTS"));
			redStr = redStr.replace("(#ora:use_xmltext_idx#){", "");
			int lastBrace = redStr.lastIndexOf('}');
			String tempStr = redStr.substring(0, lastBrace) + redStr.substring(lastBrace+1);
			dbFilter
				.append(" AND ")
				.append(tempStr);
			// The copy has its own ?, so the last bind value is added once more to keep the list
			// aligned with the text.
			objectsInClause.add(objectsInClause.get(objectsInClause.size() - 1));
		}
		//checkstyle: resume 
		return true;
	}

	/**
	 * Writes " ( left op right ) " inside the open predicate for an operator with exactly two
	 * operands. Any Literal operand adds its value to objectsInClause, left before right, as it is
	 * written.
	 */
	private void processComparisonExpr(String op, Node node, StringBuilder dbFilter, List<Object> objectsInClause) throws OWSException {
		String logic = node.getLocalName();
		Node nd, left, right;
		nd = node.getFirstChild();
		left = getNextNode(nd);
		nd = getNextNode(left.getNextSibling());
		right = nd;
		exceptionIfExtraNode(right);
		// The data type decides both the casts applied to Literals and whether the two-literal
		// path below is taken.
		int dataType = findComparisonDataType(logic, left, right);
		// When both operands are literals, both are bound: as NUMBERs if both parse, otherwise as
		// strings, left first. The text is "( ? op ? )" with the op passed in.
		if(dataType == CacheConstants.ET_ALLLITERAL) {
			String literalText = "";
			
			/* Both operands are literals: they are bound as NUMBERs when 
			 * both parse as numbers, otherwise as strings, left operand first.
			 */
			String literalStr = left.getFirstChild().getNodeValue().trim();
			// propName holds the right Literal's text, not a property name.
			String propName = right.getFirstChild().getNodeValue().trim();
			NUMBER[] objnum = new NUMBER[1];
			objnum[0] = null;
			NUMBER[] literalNum = new NUMBER[1];
			literalNum[0] = null;
			// Both texts must parse as oracle.sql.NUMBER: "5" and "7.2" are bound as numbers (code
			// 2), while "5" and "abc" are both bound as strings (code 12).
			if(isNUMBER(literalStr, literalNum) && (isNUMBER(propName, objnum))) {
				CacheItem content = new CacheItem();
				content.setContent(literalNum[0]);
				content.setType(2);
				objectsInClause.add(content);
				CacheItem content2 = new CacheItem();
				content2.setContent(objnum[0]);
				content2.setType(2);
				objectsInClause.add(content2);
				dbFilter.append("( ?").append(op).append("? )");
			} else {				
				CacheItem content = new CacheItem();
				content.setContent(literalStr);
				content.setType(12);
				objectsInClause.add(content);			
				CacheItem content2 = new CacheItem();
				content2.setContent(propName);
				content2.setType(12);
				objectsInClause.add(content2);
				dbFilter.append("( ?").append(op).append("? )");
			}
			return;
		}else if( dataType != CacheConstants.ET_NUMBER && dataType != CacheConstants.ET_DATE && dataType != CacheConstants.ET_TS
				&& dataType != CacheConstants.ET_TS_TZ && dataType != CacheConstants.ET_GDAY
				&& dataType != CacheConstants.ET_GMONTH && dataType != CacheConstants.ET_GYEAR
				&& dataType != CacheConstants.ET_GYEARMONTH && dataType != CacheConstants.ET_GMONTHDAY
				&& dataType != CacheConstants.ET_STRING && dataType != CacheConstants.ET_TIME && dataType != CacheConstants.ET_UNKNOWN) {
			String msg = "Incorrect Comparison Expression in ogc:Filter";
			throw ExceptionHandler.getOWSException(msg, ExceptionHandler.Exception.InvalidParameterValue, "");
		}
		
		// Case is ignored only for string != without matchCase: both sides are wrapped in
		// fn:lower-case. Every other operator compares the values as given.
		if(dataType == CacheConstants.ET_STRING && !matchcase && op.equalsIgnoreCase(" != ")) {
			dbFilter
				.append(" ( ").append("fn:lower-case(")
				.append(generateDocExprNode(left, dataType, objectsInClause))
				.append(")")
				.append(op)
				.append("fn:lower-case(")
				.append(generateDocExprNode(right, dataType, objectsInClause))
				.append(")")
				.append(" ) ");			
		} else {
			dbFilter
				.append(" ( ")
				.append(generateDocExprNode(left, dataType, objectsInClause))
				.append(op)
				.append(generateDocExprNode(right, dataType, objectsInClause))
				.append(" ) ");	
		}
	}
	
 	/*
	 * Builds the XQuery expression for an operand of a comparison;
	 * functions are mapped to their XQuery fn: counterparts
	 */	
	private String generateDocExprNode(Node node, int dataType, List<Object> objectsInClause) throws OWSException{
		String namespaceURI = node.getNamespaceURI();
		String localName = node.getLocalName();
		// Add, Sub, Mul and Div take two operands and are parenthesised. Example under ET_NUMBER:
		// Add(Literal 2, PropertyName p) gives " (  xs:integer($bindvar0)  + p ) ".
		if( isArithmeticNode(node) ){
			Node leftNode = getNextNode(node.getFirstChild());
			Node rightNode = getNextNode(leftNode.getNextSibling());
			
			String op;
			if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Add".equals(localName) ){
				op = "+";
				return " ( " +
					generateDocExprNode(leftNode, dataType, objectsInClause) + " "
					+ op + " " + generateDocExprNode(rightNode, dataType, objectsInClause) + " ) ";
			}else if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Sub".equals(localName) ){
				op = "-";
				return " ( " +
					generateDocExprNode(leftNode, dataType, objectsInClause) + " "
					+ op + " " + generateDocExprNode(rightNode, dataType, objectsInClause) + " ) ";
			}else if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Div".equals(localName) ){
				op = "/";
				return " ( " +
					generateDocExprNode(leftNode, dataType, objectsInClause) + " "
					+ op + " " + generateDocExprNode(rightNode, dataType, objectsInClause) + " ) ";
			}else if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Mul".equals(localName) ){
				op = "*";
				return " ( " +
					generateDocExprNode(leftNode, dataType, objectsInClause) + " "
					+ op + " " + generateDocExprNode(rightNode, dataType, objectsInClause) + " ) ";
			}else{
				// not reachable
				return "";
			}
		}else if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Function".equals(localName) ){
			Node nd = node;
			NamedNodeMap nodeMap = nd.getAttributes();
			// The name attribute is taken off the DOM node; a Function without one makes
			// removeNamedItem throw a DOMException.
			Node attrNd = nodeMap.removeNamedItem("name");
			String name = attrNd.getNodeValue();
			List<String> functionList = new ArrayList<>();
			
			functionList.add("upper-case");
			functionList.add("lower-case");
			functionList.add("abs");
			functionList.add("ceiling");
			functionList.add("floor");
			functionList.add("round");
			functionList.add("round-half-to-even");
			functionList.add("max");
			functionList.add("min");
			
			// Names are matched without regard to case and then lower-cased, so "Upper-Case"
			// becomes fn:upper-case(...).
			if(!isInArray(functionList, name)) {
				String msg = "Incorrect Function Name in ogc:Filter";
				throw ExceptionHandler.getOWSException(msg, 
						ExceptionHandler.Exception.InvalidParameterValue, "");
			}			
			nd = getNextNode(nd.getFirstChild());
			// Only the text of the first child element is used as the argument, and it goes into
			// the query text only after checkPropertyName accepts it.
			String pStr = nd.getFirstChild().getNodeValue().trim(); //property name
			checkPropertyName(pStr);
			// The argument is cast to match the comparison type: xs:date for ET_DATE, xs:dateTime
			// for ET_TS, and no cast otherwise.
			if(dataType == CacheConstants.ET_DATE) {
				return "fn:" + name.toLowerCase() + "(xs:date(" + pStr + "))";
			} else if(dataType == CacheConstants.ET_TS) {
				return "fn:" + name.toLowerCase() + "(xs:dateTime(" + pStr + "))";
			} else { 
				return "fn:" + name.toLowerCase()	+ "(" + pStr + ")";
			}			
		}else if( isPropertyNode(node) ){
			Node child = node.getFirstChild();
			child = getNextNode(child);
			// can be LocalName or HTTP://www.g.....
			String xmlPath = child.getNodeValue();
			// Other profiles validate the path and use it verbatim; ISO19139 maps it through
			// isoQueryablesPaths4XmlExists, which also records the attribute info.
			if(profile != Profile.ISO19139) {
				checkPropertyName(xmlPath);
			}
			if(profile == Profile.ISO19139) {
				xmlPath = processISO19139PathForXmlexists(xmlPath);
				if(dataType == CacheConstants.ET_TS) { //Assuming gco:Date is without time component
					// Only the date-cast ending is replaced, and the rest of the path after it is
					// dropped. For example, "gmd:dateStamp/xs:date(gco:Date)" becomes
					// "gmd:dateStamp/xs:dateTime(gco:DateTime)", and revisionDate's trailing space
					// also goes.
					int sPos = xmlPath.indexOf("xs:date(gco:Date)");
					if(sPos > -1 ) {
						String substr = xmlPath.substring(0, sPos);
						xmlPath = substr + "xs:dateTime(gco:DateTime)";
					}
				}
			}			
			return xmlPath;
		}else if( isLiteralNode(node) ) {
			/* the Literal is bound as a string and cast in the 
			 * XQuery expression according to the data type
			 */
			Node text = node.getFirstChild();
			// Examples: "3.5" under ET_NUMBER gives " xs:double($bindvar4) ", "3" gives "
			// xs:integer($bindvar4) ", and any string type gives " $bindvar4 ". Each case advances
			// the counter by one.
			text = getNextNode(text);
			String str = text.getNodeValue().trim();	
			CacheItem content = new CacheItem();
			content.setContent(str);
			content.setType(12);
			objectsInClause.add(content);
			if(dataType == CacheConstants.ET_NUMBER) {
				if(str.indexOf(".") > -1) {
					return " xs:double($bindvar" + Integer.toString(bindVarCounter++) + ") ";					
				} else {
					return " xs:integer($bindvar" + Integer.toString(bindVarCounter++) + ") ";
				}
			} else if(dataType == CacheConstants.ET_DATE) {
				return " xs:date($bindvar" + Integer.toString(bindVarCounter++) + ") ";
			} else if(dataType == CacheConstants.ET_TS) {
				return " xs:dateTime($bindvar" + Integer.toString(bindVarCounter++) + ") ";
			} else { 
				return " $bindvar" + Integer.toString(bindVarCounter++) + " ";
			}
		}else{
			String msg = "Incorrect Expression in ogc:Filter";
			throw ExceptionHandler.getOWSException(msg, ExceptionHandler.Exception.InvalidParameterValue, "");							
		}		
	}
	
	/**
	 * Trims the name, drops one leading '/', and lets validateElementNames throw for names the
	 * profile does not allow; its return value is not used here.
	 */
	private void checkPropertyName(String name) throws OWSException {
		String propName = name.trim();
		if (propName.startsWith("/")) {
			propName = propName.substring(1);
		}
		GetRecordsQueryParser.validateElementNames(profile, new String[]{propName});
	}

	private String processISO19139PathForXmlexists(String path) {
		String attrPart = null;
		String elemPart = null;
		int skipAttribute;
		String xPath; 
		skipAttribute=0;
		attributeQueryableInfo[0]= new Integer(0);
		attributeQueryableInfo[1]= new String("");
		attributeQueryableInfo[2]= new String("");
		if(path.indexOf(":")>= 0) {
			path = path.substring(path.indexOf(":") + 1);
		}
		xPath = isoQueryablesPaths4XmlExists.get(path);
		if(xPath.indexOf("[") > -1 || xPath.indexOf("@") > -1) { 
			if(xPath.indexOf("[") > -1) {
				skipAttribute=1;
			} 
			if(xPath.indexOf("[") > -1 && xPath.indexOf("@") > -1) {
				skipAttribute=2;
			}
			attributeQueryableInfo[0]= skipAttribute;
			attributeQueryableInfo[1]= path;
			attributeQueryableInfo[2]= xPath;
		}		
		return xPath;
	}

	/**
	 * Case-insensitive membership test.
	 */
	private boolean isInArray(List<String> functionArr, String name) {
		for (String sPos : functionArr) {
			if (sPos.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private boolean isNUMBER(String str, NUMBER[] retNum){
		// The parsed value is returned through the one-element array. An SQLException from the
		// NUMBER constructor means "not a number" and leaves the slot null.
		try {
			retNum[0] = new NUMBER(str);
			return true;
		} catch (SQLException sqlExc) {
			retNum[0] = null;
			return false;
		}
	}
	
	/**
	 * Between is always a string comparison, and any arithmetic operand makes it ET_NUMBER.
	 * Otherwise the type of a PropertyName operand is used, left first, and any code ranked above
	 * ET_STRING wins. Two Literals give ET_ALLLITERAL, and everything else is ET_STRING.
	 */
	private int findComparisonDataType(String logic, Node left, Node right) throws OWSException {
		int returnVal = CacheConstants.ET_STRING;
		if( "PropertyIsBetween".equals(logic) ){
			returnVal = CacheConstants.ET_STRING;
		}else if("PropertyIsEqualTo".equals(logic) || "PropertyIsNotEqualTo".equals(logic)
				|| "PropertyIsGreaterThan".equals(logic) || "PropertyIsGreaterThanOrEqualTo".equals(logic)
				|| "PropertyIsLessThan".equals(logic) || "PropertyIsLessThanOrEqualTo".equals(logic)){
			if( isArithmeticNode(left) || isArithmeticNode(right) ) {
				return CacheConstants.ET_NUMBER;
			}
			
			/* the type is taken from a PropertyName operand, the left one first;
			 * a date compared with a date-time literal is treated as a timestamp
			 */
			int type1, type2;
			if( isPropertyNode(left) ){
				type1 = getPropertyNodeExprType(left);
				String sTemp;
				try {
					// When the right operand's first child is an element, its value is null and
					// trim throws, so the text of that element's own first child is used instead.
					sTemp = right.getFirstChild().getNodeValue().trim();
				} catch (NullPointerException nPExc) {
					sTemp = right.getFirstChild().getFirstChild().getNodeValue().trim();
				}
				// Example: "2010-05-01T10:00:00" has 'T' at 10, ':' at 13 and '-' at 4, all beyond
				// index 0, so a date property becomes ET_TS. "2010-05-01" has no 'T' and stays
				// ET_DATE.
				if (type1 == CacheConstants.ET_DATE && sTemp.indexOf("T") > 0 && sTemp.indexOf(":") > 0 && sTemp.indexOf("-") > 0) {
					type1 = CacheConstants.ET_TS;
				}
			}else{
				type1 = CacheConstants.ET_STRING;
			}
			// The test depends on the numeric order of the CacheConstants codes: any code above
			// ET_STRING is returned as it is.
			if( type1 > CacheConstants.ET_STRING ){
				return type1;
			}
			if( isPropertyNode(right) ){
				type2 = getPropertyNodeExprType(right);
			}else{
				type2 = CacheConstants.ET_STRING;
			}
			if( type2 > CacheConstants.ET_STRING ){
				// number/date type is more like "special" string
				return type2;
			}
			returnVal = CacheConstants.ET_STRING;;
			// Only two Literals give ET_ALLLITERAL; a Literal paired with a Function stays
			// ET_STRING.
			if ( isLiteralNode(left) && isLiteralNode(right) ) {
				return CacheConstants.ET_ALLLITERAL;
				//can be STRING or NUMBER or ...
			}
		}
		return returnVal;
	}

	private boolean isArithmeticNode(Node node){
		// Null is allowed and gives false, so callers may pass a sibling that was not found.
		if( node == null ){
			return false;
		}
		String namespaceURI = node.getNamespaceURI();
		String localName = node.getLocalName();
		if( "http://www.opengis.net/ogc".equals(namespaceURI) ){
			if("Add".equals(localName) || "Sub".equals(localName)
					|| "Mul".equals(localName) || "Div".equals(localName)){
				return true;
			}
		}
		return false;
	}

	private boolean isPropertyNode(Node node){
		if(node != null 
				&& "http://www.opengis.net/ogc".equals(node.getNamespaceURI())
				&& Constants.PROPERTYNAME_TAG.equals(node.getLocalName())){
			return true;
		}
		return false;
	}
	
	private boolean isLiteralNode(Node node){
		if(node != null 
				&& "http://www.opengis.net/ogc".equals(node.getNamespaceURI())
				&& "Literal".equals(node.getLocalName())){
			return true;
		}
		return false;
	}

  /**
   * Takes the text of the first non-whitespace child. If that child is an element, its value is
   * null and MissingParameterValue is thrown. A leading '/' is dropped before the type lookup.
   */
  private int getPropertyNodeExprType(Node node) throws OWSException {
		Node text = node.getFirstChild();
		text = getNextNode(text);
		String exprStr = text.getNodeValue();
		if( exprStr == null ){
			String msg = "There should be queryable here in PropertyName (as expr)";
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.MissingParameterValue, "");
		}
		if(exprStr.indexOf("/") == 0) {
			exprStr = exprStr.substring(1);
		}
		return Constants.getPropertyNodeExprTypeInComparisonOp(exprStr);
	}
	
	/**
	 * Spatial operators write plain SQL predicates on the spatial column of alias x, outside any
	 * XMLEXISTS.
	 */
	private boolean processSpatialOps(Node node, StringBuilder dbFilter, List<Object> objectsInClause) throws OWSException {
		node = getNextNode(node);
		if( node == null || !checkSpatialOpNode(node) ){
			return false;
		}
		String logic = node.getLocalName();
		if("BBOX".equals(logic) || "Equals".equals(logic) 
				|| "Contains".equals(logic) || "Crosses".equals(logic)
				|| "Disjoint".equals(logic) || "Intersects".equals(logic)
				|| "Overlaps".equals(logic) || "Touches".equals(logic)
				|| "Within".equals(logic)) {
			// The nine two-operand operators take a property and a geometry; Beyond and DWithin
			// also take a distance.
			parseBinarySpatialOpQueries(dbFilter, node, logic, objectsInClause);
		}else if("Beyond".equals(logic) || "DWithin".equals(logic)){
			parseDistanceBufferQueries(dbFilter, node, logic, objectsInClause);
		}else{
			return false;
		}
		return true;
	}
	
	private boolean checkFilterNode(Node node){
		return "http://www.opengis.net/ogc".equals(node.getNamespaceURI()) 
				&& Constants.FILTER_TAG.equals(node.getLocalName());
	}

	private boolean checkLogicOpNode(Node node){
		String localName = node.getLocalName();
		return "http://www.opengis.net/ogc".equals(node.getNamespaceURI()) && ("And".equals(localName)
				|| "Or".equals(localName) || "Not".equals(localName))
				;
	}

	private boolean checkComparisonOpNode(Node node){
		String localName = node.getLocalName();
		return "http://www.opengis.net/ogc".equals(node.getNamespaceURI()) && ("PropertyIsBetween".equals(localName)
				|| "PropertyIsEqualTo".equals(localName) 
				|| "PropertyIsGreaterThan".equals(localName) || "PropertyIsGreaterThanOrEqualTo".equals(localName)
				|| "PropertyIsLessThan".equals(localName) || "PropertyIsLessThanOrEqualTo".equals(localName)
				|| "PropertyIsLike".equals(localName)
				|| "PropertyIsNotEqualTo".equals(localName)
				|| "PropertyIsNull".equals(localName)
		);
	}

	private boolean checkSpatialOpNode(Node node){
		String localName = node.getLocalName();
		// Because && binds tighter than ||, the namespace test applies only to BBOX; the other
		// operator names match in any namespace.
		return "http://www.opengis.net/ogc".equals(node.getNamespaceURI()) && "BBOX".equals(localName)
				|| "Beyond".equals(localName) || "Contains".equals(localName)
				|| "Crosses".equals(localName) || "DWithin".equals(localName)
				|| "Disjoint".equals(localName) || "Equals".equals(localName)
				|| "Intersects".equals(localName) || "Overlaps".equals(localName)
				|| "Touches".equals(localName) || "Within".equals(localName);
	}

	private boolean isWhiteSpaceNode(Node node){
		// Text nodes that Util.isEmpty accepts and comment nodes count as whitespace; all other
		// node types, including CDATA and processing instructions, do not.
		short nodeType = node.getNodeType();
		if( (nodeType == Node.TEXT_NODE && Util.isEmpty(node.getNodeValue()))
				|| nodeType == Node.COMMENT_NODE){
			return true;
		}
		return false;
	}
	
	private boolean isAttributeAliasedPath(String str) {
		// indexOf searching from the last slash returns that index or later, so the result is 0
		// only when the string starts with '@' and has no '/'. For example, "@id" gives true and
		// "a/@id" gives false (2).
		int posLastSlash = str.lastIndexOf('/');
		if(str.indexOf('@', posLastSlash) == 0) { // it is attribute
			return true;			
		}
		return false;
	}

	/**
	 * Builds the PropertyIsLike operand. It differs from generateDocExprNode in three ways:
	 * Function casts are chosen by property name, a Literal is typed through getNumber and written
	 * as the "'||:1||'" placeholder, and any other node kind yields "".
	 */
	private String generateExprWhereClause(Node node, List<Object> objectsInClause) throws OWSException {
		String namespaceURI = node.getNamespaceURI();
		String localName = node.getLocalName();
		Node nd;

		if( isArithmeticNode(node) ){
			Node leftNode = getNextNode(node.getFirstChild());
			Node rightNode = getNextNode(leftNode.getNextSibling());

			String op;
			if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Add".equals(localName) ){
				op = "+";
				return " ( " +
						generateExprWhereClause(leftNode, objectsInClause) + " "
								+ op + " " + generateExprWhereClause(rightNode, objectsInClause) + " ) ";
			}else if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Sub".equals(localName) ){
				op = "-";
				return " ( " +
						generateExprWhereClause(leftNode, objectsInClause) + " "
								+ op + " " +  generateExprWhereClause(rightNode, objectsInClause) + " ) ";
			}else if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Div".equals(localName) ){
				op = "/";
				return " ( " +
						generateExprWhereClause(leftNode, objectsInClause) + " "
								+ op + " " +  generateExprWhereClause(rightNode, objectsInClause) + " ) ";
			}else if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Mul".equals(localName) ){
				op = "*";
				return " ( " +
						generateExprWhereClause(leftNode, objectsInClause) + " "
								+ op + " " +  generateExprWhereClause(rightNode, objectsInClause) + " ) ";
			}else{
				// not reachable
				return "";
			}
		}else if( "http://www.opengis.net/ogc".equals(namespaceURI) && "Function".equals(localName) ){
			nd = node;
			NamedNodeMap nodeMap = nd.getAttributes();
			Node attrNd = nodeMap.removeNamedItem("name");
			String name = attrNd.getNodeValue();
			List<String> functionList = new ArrayList<>();
			
			functionList.add("upper-case");
			functionList.add("lower-case");
			functionList.add("abs");
			functionList.add("ceiling");
			functionList.add("floor");
			functionList.add("round");
			functionList.add("round-half-to-even");
			functionList.add("max");
			functionList.add("min");
			
			if(!isInArray(functionList, name)) {
				String msg = "Incorrect Function Name in ogc:Filter";
				throw ExceptionHandler.getOWSException(msg, 
						ExceptionHandler.Exception.InvalidParameterValue, "");
			}			
			nd = getNextNode(nd.getFirstChild());
			String pStr = nd.getFirstChild().getNodeValue().trim(); //property name
			checkPropertyName(pStr);
			// The cast is chosen by the property name itself: dc:date or gco:Date gives xs:date,
			// and gco:DateTime gives xs:dateTime.
			if("dc:date".equalsIgnoreCase(pStr) || "gco:Date".equalsIgnoreCase(pStr)) {
				return "fn:" + name.toLowerCase() + "(xs:date(" + pStr + "))";
			} else if("gco:DateTime".equalsIgnoreCase(pStr)) {
				return "fn:" + name.toLowerCase() + "(xs:dateTime(" + pStr + "))";
			} else { 
				return "fn:" + name.toLowerCase()	+ "(" + pStr + ")";
			}
		}else if( isPropertyNode(node) ){
			Node child = node.getFirstChild();
			child = getNextNode(child);
			// can be LocalName or HTTP://www.g.....
			String xmlPath = child.getNodeValue();
			if(profile != Profile.ISO19139) {
				checkPropertyName(xmlPath);
			}
			if(profile == Profile.ISO19139) {
				xmlPath = processISO19139PathForXmlexists(xmlPath);
			}
			return xmlPath;
		}else if( isLiteralNode(node) ) {
			/* a Literal is bound as a number when it parses as one,
			 * otherwise as a string
			 */
			Node text = node.getFirstChild();
			text = getNextNode(text);
			String str = text.getNodeValue().trim();	
			// Numeric literals are bound with a code for their Java type, for example "42" as
			// Integer with code 4 and "2.5" as Float with code 6. Other text is bound as a string
			// with code 12 and written in double quotes.
			Number num = getNumber(str);
			if(num != null) {
				CacheItem content = new CacheItem();
				content.setContent(num);
				if (num instanceof Float) {
					content.setType(6);
				} else if (num instanceof Double) {
					content.setType(8);
				} else if (num instanceof Long) {
					content.setType(7);
				} else if (num instanceof Integer) {
					content.setType(4);
				}
				objectsInClause.add(content);
				return " " + "'||:1||'" + " ";								
			} 
			CacheItem content = new CacheItem();
			content.setContent(str);
			content.setType(12);
			objectsInClause.add(content);
			return " \"" + "'||:1||'" + "\" ";
		}
		return "";		
	}
	
	/**
	 * Tries the narrowest type first: "42" gives Integer, "3000000000" overflows int and gives
	 * Long, "1.5" gives Float, and non-numeric text gives null.
	 */
	private Number getNumber(String num) {
		Number retVal = null;
		try {
			retVal = Integer.valueOf(num);
		} catch(NumberFormatException nfExc) {
			try {
				retVal = Long.valueOf(num);
			} catch(NumberFormatException nfExc1) {
				try {
					retVal = Float.valueOf(num);							
				} catch(NumberFormatException nfExc2) {
					try {
						retVal = Double.valueOf(num);
					} catch(NumberFormatException nfExc3) {  }
				}
			}
		}
		return retVal;
	} 
		
	/**
	 * Drops one leading '/' and then accepts only the profile's bounding-box property names,
	 * ignoring case. For example, "/ows:BoundingBox" passes under DCMI; any other name raises
	 * InvalidParameterValue with the name as locator.
	 */
	private void checkPropertyNamePathForSpatialOps(String nameValue) throws OWSException {
		if (nameValue.startsWith("/")) {
			nameValue = nameValue.substring(1);
		}
		if(profile == Profile.DCMI) {
			if (!"ows:BoundingBox".equalsIgnoreCase(nameValue)) {
				throw ExceptionHandler.getOWSException("Invalid ogc:PropertyName for DCMI Spatial filter", 
						ExceptionHandler.Exception.InvalidParameterValue, nameValue);
			}
		} else if (profile == Profile.ISO19139) {
			if (!"gmd:EX_GeographicBoundingBox".equalsIgnoreCase(nameValue) && !"ows:BoundingBox".equalsIgnoreCase(nameValue)) {
				throw ExceptionHandler.getOWSException("Invalid ogc:PropertyName for ISO19139 Spatial filter", 
						ExceptionHandler.Exception.InvalidParameterValue, nameValue);
			}			
		} else if (profile == Profile.INSPIRE) {
			if (!"gmi:EX_GeographicBoundingBox".equalsIgnoreCase(nameValue)) {
				throw ExceptionHandler.getOWSException("Invalid ogc:PropertyName for INSPIRE Spatial filter", 
						ExceptionHandler.Exception.InvalidParameterValue, nameValue);
			}						
		}
	}
	
	/**
	 * Writes "path contains text" followed by one bind name per term, joined with ftand, and adds
	 * each term as a string. Example: terms river and lake with the counter at 2 give "{$bindvar2}
	 * ftand {$bindvar3} " and leave the counter at 4.
	 */
	private void propertyIsLikeWildCardContainsText(StringBuilder dbFilter, String[] sArr, 
			Node expr, List<Object> objectsInClause) throws OWSException {	
		String nodePath = generateExprWhereClause(expr, objectsInClause);
		String searchString = " contains text  ";
		if (nodePath.equalsIgnoreCase("csw:AnyText")) {
			nodePath = "*";
		}
		dbFilter.append(nodePath).append(searchString);
		for(int i = 0; i < sArr.length; i++) {
			logger.log(Level.FINEST, "sArr:{0}", sArr[i]);
			CacheItem content = new CacheItem();
			content.setContent(sArr[i]);
			content.setType(12);
			objectsInClause.add(content);
			dbFilter.append("{$bindvar").append(Integer.toString(bindVarCounter++)).append("} ");
			if(i < (sArr.length - 1) ) {
				dbFilter.append(" ftand ");
			}
		}		
	}
	
	/**
	 * Expects a PropertyName, then a geometry, then nothing else. The geometry is built by
	 * Util.generateGeometry and added to the list with type Integer.MIN_VALUE before any mask,
	 * matching the order of the ? placeholders written.
	 */
	private void parseBinarySpatialOpQueries(StringBuilder dbFilter, Node node, String logic, List<Object> objectsInClause) throws OWSException {
		Node nd = node;
		nd = nd.getFirstChild();
		nd = getNextNode(nd);
		Node nameNode = nd;
		if( nd == null && !"BBOX".equals(logic)){
			String msg = "PropertyName Node is expected for ogc:" + logic 
					+ " in the GetRecord Requests";
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.MissingParameterValue, "");
		}
		nd = nd.getNextSibling();
		nd = getNextNode(nd);
		Node geometryNode = nd;
		if(geometryNode == null) {
			String msg = "Geometry Node is expected for ogc:" + logic 
					+ " in the GetRecord Requests";
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.MissingParameterValue, "");
		}
		String geomLocalName = geometryNode.getLocalName();
		if("BBOX".equals(logic)) {
			// BBOX accepts only an Envelope or BBOX geometry element, ignoring case.
			if (!geomLocalName.equalsIgnoreCase("Envelope") && !geomLocalName.equalsIgnoreCase("BBOX")) {
				String msg = "Envelope or BBOX is expected for BBOX Spatial Operator";
				throw ExceptionHandler.getOWSException(msg, 
						ExceptionHandler.Exception.InvalidParameterValue, "");
			}
		}
		exceptionIfExtraNode(geometryNode);
		final String nameValue = nameNode.getFirstChild().getNodeValue().trim();
		checkPropertyNamePathForSpatialOps(nameValue);
		JGeometry mdsysGeometry = Util.generateGeometry(geometryNode, isGML3);
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Geometry:" + mdsysGeometry.toStringFull());
		}				
		CacheItem content = new CacheItem();
		content.setContent(mdsysGeometry);
		content.setType(Integer.MIN_VALUE);
		objectsInClause.add(content);
		// Disjoint is written as the negation of the operator ProcessDB returns for it; the single
		// ? binds the geometry.
		if("Disjoint".equals(logic)){
			dbFilter.append("  NOT ( "
					+ ProcessDB.getSpatialDBOp(logic) + "( x.")
				.append(CSWMetadata.getSpatialColumnName())
				.append(", ?) = 'TRUE' ) ");
		}else{
			//Contains and Within take an extra mask parameter
			String spatialMask = null;
			// Contains and Within add a mask string as a second ? after the geometry.
			if("Contains".equals(logic)){
				spatialMask = "mask=contains+covers+equal";
			}else if("Within".equals(logic)){
				spatialMask = "mask=inside+coveredby+equal";
			}
			
			if (spatialMask != null) {
				CacheItem mask = new CacheItem();
				mask.setContent(spatialMask);
				mask.setType(12);
				objectsInClause.add(mask);				
			} 
			if(spatialMask == null) {
				dbFilter.append(" "
						+ ProcessDB.getSpatialDBOp(logic) + "( x.")
					.append(CSWMetadata.getSpatialColumnName())
					.append(", ?) = 'TRUE' ");				
			} else {
				dbFilter.append(" "
						+ ProcessDB.getSpatialDBOp(logic) + "( x.")
					.append(CSWMetadata.getSpatialColumnName())
					.append(", ?, ?) = 'TRUE' ");				
			}
		}
	}

	/**
	 * Expects a PropertyName, a geometry and a distance element, in that order, with nothing after
	 * them. The geometry is bound first, then a parameter string built from the distance.
	 */
	private void parseDistanceBufferQueries(StringBuilder dbFilter, Node node, String logic, List<Object> objectsInClause) throws OWSException {
		Node nd;
		Node nameNode;
		Node geometryNode;
		JGeometry mdsysGeometry;
		Node distanceNode;
		
		nd = node;
		nd = nd.getFirstChild();
		nd = getNextNode(nd);
		nameNode = nd;
		if(nd == null) {
			String msg = "PropertyName Node is expected for ogc:" + logic 
					+ " in the GetRecord Requests";
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.MissingParameterValue, "");
		}
		nd = nd.getNextSibling();
		nd = getNextNode(nd);
		geometryNode = nd;
		if(geometryNode == null) {
			String msg = "Geometry Node is expected for ogc:" + logic 
					+ " in the GetRecord Requests";
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.MissingParameterValue, "");
		}
		nd = nd.getNextSibling();
		nd = getNextNode(nd);
		distanceNode = nd;
		if(distanceNode == null) {
			String msg = "Distance Node is expected for ogc:" + logic 
					+ " in the GetRecord Requests";
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.MissingParameterValue, "");
		}
		exceptionIfExtraNode(distanceNode);
		final String nameValue = nameNode.getFirstChild().getNodeValue().trim();
		checkPropertyNamePathForSpatialOps(nameValue);
		mdsysGeometry = Util.generateGeometry(geometryNode, isGML3);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Geometry:" + mdsysGeometry.toStringFull());
		}				
		CacheItem content = new CacheItem();
		content.setContent(mdsysGeometry);
		content.setType(Integer.MIN_VALUE);
		objectsInClause.add(content);
		
		final String distance = distanceNode.getFirstChild().getNodeValue().trim();
		NamedNodeMap nodeMap = distanceNode.getAttributes();
		// The units attribute is read unconditionally, so it must be present on the distance
		// element.
		final String units = nodeMap.getNamedItem("units").getNodeValue();
		if( distance == null || distance.isEmpty() 
				|| units == null || units.isEmpty() ){
			String msg = "Distance and Unit parameters are required for ogc:" + logic 
					+ " in the GetRecord Requests";
			throw ExceptionHandler.getOWSException(msg, 
					ExceptionHandler.Exception.InvalidParameterValue, "");					
		} else {
			// Example: a distance of "10" with units "km" is bound as the string "distance=10
			// unit=km" for the second ?.
			final String distanceParams = "distance=" + distance + " unit=" + units;
			CacheItem distanceParmameters = new CacheItem();
			distanceParmameters.setContent(distanceParams);
			distanceParmameters.setType(12);
			objectsInClause.add(distanceParmameters);				
			// Beyond is written as the negation of the same within-distance predicate that DWithin
			// uses.
			if(logic.equalsIgnoreCase("Beyond")) {
				dbFilter.append(" NOT ("
						+ ProcessDB.getSpatialDBOp(logic) + "( x.")
					.append(CSWMetadata.getSpatialColumnName())
					.append(", ?, ?) = 'TRUE' ) ");
			} else if(logic.equalsIgnoreCase("DWithin")) {
				dbFilter.append(" "
						+ ProcessDB.getSpatialDBOp(logic) + "( x.")
					.append(CSWMetadata.getSpatialColumnName())
					.append(", ?, ?) = 'TRUE' ");
			}
		}			
	}

	/**
	 * Serializes the node without an XML declaration, indented, in UTF-8. On a
	 * TransformerException it logs the error and returns whatever was written, possibly nothing,
	 * which the caller then checks with Util.isEmpty.
	 */
	private static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			logger.log(Level.SEVERE, "The nodeToString Transformer Exception", te);
		}
		return sw.toString();
	}
	
}
