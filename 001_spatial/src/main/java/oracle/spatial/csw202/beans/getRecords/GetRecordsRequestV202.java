package oracle.spatial.csw202.beans.getRecords;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getRecords.GetRecordsProcessorV202;

/**
 * CSW : GetRecords request
 * CSW: The GetRecords operation runs a search against a queryable dataset (as defined by the schema of the default CSW broker) 
 * for all records instances that match the provided search arguments. An HTTP/GET request must be encoded in the KVP binding 
 * with each KVP following the standard <KeyWord>=<Value> format, with each KVP pair separated by the ampersand (&) character. 
 * The base URL does not require a trailing ampersand (&). 
 * 
 * the exact structure of the response depends on the GetRecords request and whether there is a broker within the network.
 * Search results are returned in blocks of records representing major subgroupings or result subsets, as defined by the startPosition 
 * and maxRecords parameters which specify how the list of all possible candidates records should be cached and returned over multiple
 * requests.
 * 
 * Collectively these results represent a logical set of records do not guarantee
 * to be a consistent snapshot of a virtual result set, although implementors are encouraged to use best efforts to 
 * avoid creating inconsistent sets of result pages (e.g. use of database views/stored procedures).
 * 
 * If there is a broker within the network, a CSW shall forward the GetRecords request to an appropriate CSW to process the 
 * request.
 */


@XmlRootElement(name = "GetRecords", namespace = GetRecordsRequestV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = GetRecordsRequestV202.CSW_2_0_2)
public class GetRecordsRequestV202 implements CSWRequest
{
	@Override
	public Processor getRequestProcessor() {
		return GetRecordsProcessorV202.getInstance();
	}
	
	/**
	 * Constraint, GetRecordsResponseAck and the annotations here all refer to this package-private
	 * constant.
	 */
	static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";
	private static final String CONSTRAINT_LANGAUAGE_VERSION = "1.1.0";
	
	
	@XmlAttribute
	private String version;
	
	@XmlAttribute 
	private String service;
	
	
	/**
	 * Each repeated typeNames element becomes one array entry.
	 */
	@XmlElement(required = true, namespace = CSW_2_0_2)
	private String[] typeNames;	
	
	
	@XmlAttribute(required = false)
	private String[] NAMESPACE;
	@XmlAttribute(required = false)
	private String resultType;
	@XmlAttribute(required = false)
	private String requestId;
	@XmlAttribute(required = false)
	private String outputFormat;
	@XmlAttribute(required = false)
	private String outputSchema;
	
	/**
	 * startPosition, maxRecords, distributedSearch and hopCount are boxed so an absent attribute
	 * stays null and is not mistaken for zero or false. The getters below supply the defaults.
	 */
	@XmlAttribute(required = false)
	private Integer startPosition;
	@XmlAttribute(required = false)
	private Integer maxRecords;
	
	@XmlAttribute(required = false)
	private String ConstraintLanguage;
	@XmlAttribute(required = true)
	private String constraintLanguageVersion;
	
	
	/**
	 * These two fields have no annotation. With FIELD access they still bind as elements named
	 * exactly after the fields, "Query" and "constraint", with case kept.
	 */
	private Query Query;
	private Constraint constraint;
	
	@XmlAttribute(required = false)
	private String[] sortBy; 
	@XmlAttribute(required = false)
	private Boolean distributedSearch;
	@XmlAttribute(required = false)
	private Integer hopCount;
	@XmlAttribute(required = false)
	private String responseHandler; // URI
	
	
	
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(namespace = CSW_2_0_2)
	public static class Query {

		@XmlAttribute
		private String typeNames;
		@XmlElement(name = "ElementSetName")
		private String ElementSetName;
		@XmlElement(name = "ElementName")
		private String[] elementName;
		private Constraint Constraint;
		/**
		 * SortBy is written in the OGC filter namespace. The other Query elements take the package
		 * default.
		 */
		@XmlElement(name = "SortBy", namespace="http://www.opengis.net/ogc")
		private SortBy sortBy;
		
		public Query() {}
		/**
		 * Here typeNames is a single attribute string, unlike the array element on the outer
		 * request.
		 */
		public Query(String typeNames, String elementSetName, String[] elementName, Constraint c, SortBy sortBy) {
			this.typeNames = typeNames;
			this.ElementSetName = elementSetName;
			this.elementName = elementName;
			this.Constraint = c;
			this.sortBy = sortBy;			
		}
		
		public String getElementSetName() { return this.ElementSetName; }
		public oracle.spatial.csw202.beans.getRecords.Constraint getConstraint() { return this.Constraint;}
		public String[] getElementName(){ return this.elementName; }
		public SortBy getSortBy() { return this.sortBy; }
		public String getTypeNames(){ return this.typeNames; }
		
	}
	
	public Query getQuery() { return this.Query;}
	public void setQuery(Query q) { this.Query = q; }

	
	public GetRecordsRequestV202(){}
	public GetRecordsRequestV202(String[] typeNames){
		this.typeNames = typeNames;
	}
	
	/**
	 * Constructor for HTTP GET KVP parsing
	 * @param typeNames
	 * @param NAMESPACE
	 * @param resultType
	 * @param requestId
	 * @param outputFormat
	 * @param outputSchema
	 * @param startPosition
	 * @param maxRecords
	 * @param Constraint
	 * @param elementName
	 * @param ConstraintLanguage
	 * @param constraintLanguageVersion
	 * @param where
	 * @param sortBy
	 * @param distributedSearch
	 * @param hopCount
	 * @param responseHandler
	 */
	public GetRecordsRequestV202(String[] typeNames, String[] NAMESPACE, String resultType, String requestId, String outputFormat, String outputSchema, int startPosition, int maxRecords,
			String Constraint, String[] elementName, String ConstraintLanguage, String constraintLanguageVersion, String where, String[] sortBy,
			boolean distributedSearch, int hopCount, String responseHandler) {
		this.typeNames = typeNames;
		this.NAMESPACE = NAMESPACE;
		this.resultType = resultType;
		this.requestId = requestId;
		this.outputFormat = outputFormat;
		this.outputSchema = outputSchema;
		
		// Primitive arguments are boxed, so after this constructor the getters never fall back to
		// defaults. For example, maxRecords 0 stays 0 and does not become 10.
		this.startPosition = startPosition;
		this.maxRecords = new Integer(maxRecords);
		
		this.ConstraintLanguage = ConstraintLanguage;
		this.constraintLanguageVersion = constraintLanguageVersion;
		this.sortBy = sortBy;
		this.distributedSearch = distributedSearch;
		this.hopCount = hopCount;
		this.responseHandler = responseHandler;
		
	}

	
	public String getVersion() { return this.version; }
	public String[] getTypeNames(){	return this.typeNames; }
	public String getResultType() { return this.resultType; }
	public String getReuqestId() { return this.requestId; }
	public String getOutputFormat() { return this.outputFormat; }
	public String getOutputSchema() { return this.outputSchema; }
	
	
	/**
	 * A missing startPosition reads as 0.
	 */
	public int getStartPosition() {
		if(this.startPosition==null) return 0;
		return this.startPosition; 
	}
	/**
	 * A missing maxRecords reads as 10. setMaxRecords(null) brings that default back.
	 */
	public int getMaxRecords() {
		if(this.maxRecords==null) return 10;
		return this.maxRecords;
	}
	public void setMaxRecords(Integer maxRecords){
		this.maxRecords = maxRecords;
	}
	
	public String getConstraintLangauage() { return this.ConstraintLanguage;}
	public String getConstraintLanguageVersion() { return this.constraintLanguageVersion; }
	
	public String[] getSortBy() { return this.sortBy; }
	
	/**
	 * A missing distributedSearch reads as false.
	 */
	public boolean getDistributedSearch() { 
		if(this.distributedSearch==null) return false;
		return this.distributedSearch;
	}
	/**
	 * A missing hopCount reads as 0.
	 */
	public int getHopCount() {
		if(this.hopCount==null) return 0;
		return this.hopCount;
	}
	public String getResponseHandler() { return this.responseHandler; }
	
	
	
	/**
	 * The constant names are lower case so that each name matches its XML value, for example
	 * "brief". Query itself keeps ElementSetName as a plain String.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(namespace = CSW_2_0_2)
	public static enum ElementSetName {
		brief, summary, comprehensive, full;
	}
}
