/*
 * Builds XML Schema answers to WFS DescribeFeatureType requests from feature-type metadata that
 * DBUtil looks up. execute drops repeated type names and then takes one of two paths. With several
 * target namespaces it writes a wrapper schema of include and import elements that point back at
 * the service. With one target namespace it asks the version-specific helper for a root, and
 * generateFeatureTypeXSD writes each type into that root. That method turns each column into an
 * element, then drains two work queues, one of user-defined types and one of XMLType columns, and
 * records every emitted name in a hashtable shared across calls. A static overload builds a
 * standalone schema for one type and invents namespace prefixes in a table of its own.
 */
package oracle.spatial.wfs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances only carry the request and the result holder for execute; every helper is static and
 * works on the DOM document owned by the response or created locally.
 */
public class DescribeFeatureTypeProcess {

    /**
     * XML Schema namespace. Every xsd: element created here is placed in it, and the
     * multi-namespace root also uses it as its default namespace.
     */
    private static final String SCHEMA_URL = "http://www.w3.org/2001/XMLSchema";

    /**
     * Request wrapper. execute casts its inner request to DescribeFeatureRequest, so any other
     * request kind fails there with a ClassCastException.
     */
    protected WFSRequest input;

    /**
     * Receives the response object and its result kind once execute completes without throwing.
     */
    protected WFSResult wfsResult;

    /**
     * Finest-level messages trace the names being resolved; severe-level messages record failures
     * just before they are rethrown or swallowed.
     */
    private static final Logger logger =
        Logger.getLogger(DescribeFeatureTypeProcess.class.getName());

    /**
     * Keeps references only; nothing is read or validated until execute runs.
     */
    public DescribeFeatureTypeProcess (WFSRequest input, WFSResult wfsResult)
    {
        super();

        this.input = input;
        this.wfsResult = wfsResult;
    }

    /**
     * Executes a WFS DescribeFeatureType Request.
     * 
     * @throws Exception when version is not in the range of {1.0.0, 1.1.0}.
     *  
     * @see WFSRequest
     * @see WFSResult
     * @see DBUtil
     */
    public void execute()
        throws SQLException, XSLException,
            RuntimeException, WFSException, Exception
    {
        // The cast assumes the dispatcher routed a DescribeFeatureType request here.
        DescribeFeatureRequest request =
        	(DescribeFeatureRequest)input.getRequest();
        String version = request.version;
        // Request namespace declarations as prefix/URL pairs, later used by WFSUtil.getNSAlias to
        // pick prefixes for type references.
        List nsList = request.getNSList();

        // Names are fully qualified strings that carry a namespace segment and a name segment, as
        // split later by WFSUtil.getNsUrlSegment and getNameSegment.
        List featureTypes = request.getTypeNames();
        List featureTypeNodes = request.getTypeNameNodes();
        
        // Duplicates are dropped only when the request also carries the parsed nodes, because
        // removeDuplicates walks both lists in step. Only slot 0, the first-seen names in their
        // original order, is kept; for example [a, b, a] becomes [a, b].
        if (featureTypeNodes!=null)
        	featureTypes = (ArrayList)removeDuplicates(featureTypes, featureTypeNodes)[0];

        // The size of this list chooses the output shape: more than one namespace gives a wrapper
        // of imports, exactly one gives inline definitions, and zero writes nothing under the
        // root.
        List targetNSList = request.getTargetNSList();

        DescribeFeatureResponse response =
        	new DescribeFeatureResponse();

        XMLElement root = null;

        // With no type names nothing is generated, yet the result kind and the root-less response
        // are still handed to wfsResult below.
        if (featureTypes != null)
        {	
        	if (targetNSList.size() > 1)
            {
            	//include all the schema's which match the list of ft's requested
            	root = generateMultiDescribeFeatureRoot(response);
            	response.setRoot(root);
            	// Each type adds one include or import. An unknown type stops the whole request
            	// with WFS-1021, leaving the includes added so far in the unsent response.
            	for (int index=0; index < featureTypes.size(); index++)
            		generateDescribeFeatureTypeImport((String) featureTypes.get(index), response, input);
            }
            else if (targetNSList.size() == 1)
            {
                
                // One root serves all types, so a single GML3 type among them switches the whole
                // schema to the GML3 form; for example [roads (GML2), rivers (GML3)] gives true.
                boolean isGML3 = false;
                for (int i = 0; i < featureTypes.size(); i++)
                {
                    String fElementTypeStr =
                        (String)featureTypes.get(i);

                    if (DBUtil.isGML3(fElementTypeStr))
                    {
                        isGML3 = true;
                        break;
                    }
                }
                root = null;
                // Version strings are compared exactly, so only "1.0.0" and "1.1.0" pass; anything
                // else throws before any element is written.
                if (version.equals("1.0.0"))
                {
                    root =
                        DescribeFeatureTypeProcess10.generateDescribeFeatureRoot(request,
                                                                                response,
                                                                                isGML3);
                }
                else if (version.equals("1.1.0"))
                {
                    root =
                            DescribeFeatureTypeProcess11.generateDescribeFeatureRoot(request,
                                                                                     response,
                                                                                     isGML3);
                }
                else
                {
                    throw new Exception("Version not understood properly");   
                }
                // The root has to be registered first, because generateFeatureTypeXSD appends
                // every element to response.getRoot().
                response.setRoot(root); 

                // Shared by every feature type in this request, so a nested user-defined or
                // XMLType schema that several types use is emitted only once in the response.
                Hashtable importHashTable = new Hashtable();
                
                for (int i = 0; i < featureTypes.size(); i++)
                {
                    String fElementTypeStr =
                        (String)featureTypes.get(i);
                    Node featureTypeNode = null;
                    // The node at the same index gives the prefix context for this type's
                    // namespace lookups in getNSAlias; without nodes, null is passed.
                    if (request.getTypeNameNodes() != null)
                    	featureTypeNode = (Node)request.getTypeNameNodes().get(i);

                    // The qualified name is split into its namespace URL and local name; the
                    // namespace decides the alias, and the local name becomes the element name.
                    String fTypeNS = fElementTypeStr;
                    String ftNS = WFSUtil.getNsUrlSegment(fTypeNS);
                    logger.finest("fullyQualifiedTypeName: " + fTypeNS);
                    logger.finest("ftNS : " + ftNS);
                    String ftName = WFSUtil.getNameSegment(fTypeNS);
                    logger.finest("ftName : " + ftName);
                    // Looks up the type's database pointer; both parts are only logged here and
                    // passed through to generateFeatureTypeXSD.
                    WFSUtil.Pair schemaNameTableName = getSchemaName_TableName(fTypeNS);
                    String schemaName = (String)schemaNameTableName.getA();
                    logger.finest("schemaName: " + schemaName);
                    String tableName = (String)schemaNameTableName.getB();
                    logger.finest("tableName: " + tableName);
                    
                    // Appends the element, complex type and any nested types for this feature type
                    // to the shared root, updating importHashTable as it goes.
                    generateFeatureTypeXSD(featureTypeNode, schemaName, tableName, ftNS, ftName, nsList, response, input, importHashTable);
                } // end for i
            } // end else if

        }
        // Set on every path that reaches here, including the case with no type names, so the
        // caller always sees a result kind and a response object.
        this.wfsResult.setType(4);
        this.wfsResult.setResult(response);
		}
     
    /**
     * Keeps the first occurrence of each name and its matching node, preserving request order.
     * Index i is used in both lists, so featureTypeNodes must be at least as long as featureTypes.
     * The scan of kept names makes this quadratic in the number of names. Returns a two-slot
     * array: slot 0 holds the names, slot 1 the paired nodes.
     */
    protected static Object[] removeDuplicates(List<String> featureTypes, List<Node> featureTypeNodes)
    {
    	Object[] retObjectArray = new Object[2];
    	List ftNew = new ArrayList();
    	List ftNodesNew = new ArrayList();
    	for (int i=0; i < featureTypes.size(); i++)
    	{
    		String fs=(String)featureTypes.get(i);
    		Node fNode=(Node)featureTypeNodes.get(i);
    		// Tests the name against the names kept so far, so a later repeat and its node are
    		// both skipped; for example [x, y, x] with nodes [n1, n2, n3] yields [x, y] and [n1,
    		// n2].
    		if (WFSUtil.isNotIn(fs, ftNew))
    		{
	    		ftNew.add(fs);
    			ftNodesNew.add(fNode);
    		}	
    	}
		retObjectArray[0]=ftNew;
		retObjectArray[1]=ftNodesNew;
		
		return retObjectArray;
    }
    
    /**
     * Creates the xsd:schema element in the response document but does not attach it; the caller
     * passes it to response.setRoot. Elements are qualified and attributes unqualified, so
     * instance documents must prefix element names only.
     */
    protected static XMLElement generateMultiDescribeFeatureRoot(DescribeFeatureResponse response)
    {
    	XMLDocument responseDoc = (XMLDocument) response.getXMLDocument();
    	XMLElement rootNode = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:schema");
    	
        rootNode.setAttribute("xmlns", SCHEMA_URL);
        rootNode.setAttribute("elementFormDefault", "qualified");
        rootNode.setAttribute("attributeFormDefault", "unqualified");
    	
    	return rootNode;
    }

    /**
     * Adds one xsd:include or xsd:import to the response root for a type, with schemaLocation
     * pointing back at this service by numeric type id. For example, with base URI B and id 7,
     * schemaLocation becomes B?featureTypeId=7. The root must already be set on the response.
     */
    protected static void generateDescribeFeatureTypeImport(String fElementTypeStr,
                                               DescribeFeatureResponse response,
                                               WFSRequest request) throws WFSException
    {
        XMLDocument responseDoc = response.getXMLDocument();
        XMLElement root = response.getRoot();

        XMLElement importNode = null;
        int fElementTypeId = -1;

        try
        {
            // A lookup failure and an id of -1 are both reported as WFS-1021, so callers see one
            // error code for an unknown type.
            fElementTypeId =  DBUtil.getID(fElementTypeStr);
        }
        catch (Exception e) 
        {
        	// The catch leaves the id at -1, so the check below would also report WFS-1021 if
        	// control came back here.
        	WFSProcessor.throwWFSException(request, "WFS-1021", null);
        }

        if (fElementTypeId==-1) 
        {
        	WFSProcessor.throwWFSException(request, "WFS-1021", null);
        }
        
        String ftNS = WFSUtil.getNsUrlSegment(fElementTypeStr);
        
        // Without a namespace the referenced schema has no target namespace, which XML Schema
        // allows only through xsd:include. A namespaced type needs xsd:import with its namespace
        // named, so validators can resolve the prefixed references.
        if (ftNS==null || ftNS.equals(WFSConstants.NULL))
        {
            importNode = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:include");
            // Attributes are set after appending; DOM attribute order has no effect on the
            // serialized meaning.
            root.appendChild(importNode);
            importNode.setAttribute("schemaLocation", request.getGetBaseURI() + "?featureTypeId=" + fElementTypeId);
        }
        else
        {
            importNode = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:import");
            root.appendChild(importNode);
            importNode.setAttribute("namespace", ftNS);
            importNode.setAttribute("schemaLocation", request.getGetBaseURI() + "?featureTypeId=" + fElementTypeId);
        }
        
    }
    
    public static void removeRedundantXSDElements(Document xsDoc,
                                                  ArrayList schemaElements) throws XSLException
    {
        XMLElement xXSD = null;

        xXSD = (XMLElement)((XMLDocument)xsDoc).getDocumentElement() ;
        // A throwaway element whose xmlns:xsd declaration lets the XPath engine resolve the xsd
        // prefix used in the expression.
        XMLElement wfsNSContext = (XMLElement)new XMLDocument().createElement("wfsNSResolve");
        wfsNSContext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", SCHEMA_URL);

        NodeList nl = null;
        String xpath = "";
        for (int i=0; i<schemaElements.size(); i++)
        {
           // Conditions are joined with "and", so an element survives if its name equals any
           // listed name.
           if (i > 0) xpath = xpath + " and ";
           xpath = xpath + "@name != \"" + (String) schemaElements.get(i) + "\"";
        }
        // The path starts at /xsd:schema, so matches are direct children of the document element,
        // which is what removeChild on xXSD needs. A document whose root is not xsd:schema matches
        // nothing.
        nl = ((XMLElement)xXSD).selectNodes("/xsd:schema/xsd:element[" + xpath + "]", wfsNSContext);
        for (int i=0; i<nl.getLength(); i++)
        {
           // Nodes are collected by one selection before any removal, and each removal takes out
           // only the matched declaration.
           xXSD.removeChild(nl.item(i)); 
        }

    }


    /**
     * Splits the type's database pointer into owner and table name at the first WFSConstants.DOT.
     * For a pointer S<DOT>T the pair is (S, T). If the pointer is missing, the pair is (null,
     * null). A non-null pointer must contain the separator; with none, indexOf gives -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    public static WFSUtil.Pair<String, String> getSchemaName_TableName(String fullyQualifiedTypeName)
    {
        String dataPointer = DBUtil.getDatapointer(fullyQualifiedTypeName);

        if (dataPointer == null )
        {
            return WFSUtil.Pair.of((String)null, (String)null);
        }
        
        // The split uses the first separator only, so any further separators stay inside the table
        // part.
        int i = dataPointer.indexOf(WFSConstants.DOT);
        String schemaName = dataPointer.substring(0, i);
        String tableName = dataPointer.substring(i+1);
        
        return WFSUtil.Pair.of(schemaName, tableName);    
    }
    
    /**
     * Appends to the response root the element, complex type and helper types for one feature
     * type. Nested user-defined types are walked from a work queue, and XMLType columns get
     * includes. Every exception is logged and passed on to the caller, a WFSException as it is and
     * any other as an unchecked exception, so a failure is not reported as success.
     */
    protected static void generateFeatureTypeXSD (Node featureTypeNode, String schemaName, String tableName, String ftNS, String ftName, List<String[]> namespaceList, DescribeFeatureResponse response, WFSRequest request, Hashtable importHashTable) throws WFSException
    {
    	try
    	{
	        // The id is looked up with the same namespace + NS_SEP + name key form used for every
	        // DBUtil feature-type lookup, and it later keys the column list and the XMLType
	        // wrapper lookup.
	        int fElementTypeId =  DBUtil.getID(ftNS + CacheConstants.NS_SEP + ftName);
	        XMLDocument responseDoc = (XMLDocument)response.getXMLDocument();
	
	        XMLElement root = (XMLElement)response.getRoot();
	
	        // The feature element is named by the trimmed local name and typed as
	        // <alias>:<name>Type; for example, local name Roads with alias app gives type
	        // app:RoadsType. With no alias the type reference is unprefixed.
	        XMLElement elementNode =
	                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
	
	        String fElementName = ftName;
	        String fComplexTypeName = ftName + "Type";
	
	        elementNode.setAttribute("name", WFSUtil.trimNS(ftName));
	        String fElementTypeNsAlias = WFSUtil.getNSAlias(ftNS,
	                                                        namespaceList, request, featureTypeNode);
	        if (fElementTypeNsAlias != null)
	        {
	            elementNode.setAttribute("type", fElementTypeNsAlias + ":" + fComplexTypeName);
	 
	        }
	        else
	        {
	            elementNode.setAttribute("type", fComplexTypeName);
	        }
	
	        // Joining the gml:_Feature substitution group lets instances appear wherever GML
	        // feature members are allowed.
	        elementNode.setAttribute("substitutionGroup", "gml:_Feature");
	
	        root.appendChild(elementNode);
	
	        // Nesting is complexType, complexContent, extension of gml:AbstractFeatureType, then
	        // sequence, so the type inherits the standard GML feature properties before its own
	        // columns.
	        XMLElement complexTypeNode =
	            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");
	        complexTypeNode.setAttribute("name", WFSUtil.trimNS(fComplexTypeName));
	        root.appendChild(complexTypeNode);
	        XMLElement complexContentNode =
	            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexContent");
	        complexTypeNode.appendChild(complexContentNode);
	        XMLElement extensionNode =
	            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:extension");
	        extensionNode.setAttribute("base", "gml:AbstractFeatureType");
	        complexContentNode.appendChild(extensionNode);
	        XMLElement sequenceElementNode =
	            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:sequence");
	        extensionNode.appendChild(sequenceElementNode);
	
            // Feature-level xsd:attribute entries go on the extension after the sequence, the
            // position XML Schema requires for attributes following the content model.
            generateFeatureTypeAttributeInfo(featureTypeNode, ftNS, fElementName, 
                                             extensionNode, namespaceList, request);
	
            // One map per column; the list order becomes the element order inside the sequence.
            List columnInfoList = DBUtil.getFeatureTypeTags(fElementTypeId, ftNS);
            
            // Both queues hold namespace + NS_SEP + name keys, the same form importHashTable uses,
            // so membership checks compare like with like.
            List userDefinedTypes = new ArrayList();
            List xmlTypes = new ArrayList();
	        for (Iterator iColumnInfoList = columnInfoList.iterator(); iColumnInfoList.hasNext();)
	        {
	            Map columnInfoMap = (Map)iColumnInfoList.next();
	            String attributeName = (String)columnInfoMap.get(CacheConstants.ATTRNAME);
	            String attributeType = (String)columnInfoMap.get(CacheConstants.ATTRTYPE);
	            String attributeTypeNs = (String)columnInfoMap.get(CacheConstants.ATTRTYPENSURL);
	            String attributeTypeNsAlias =
	                WFSUtil.getNSAlias((String)columnInfoMap.get(CacheConstants.ATTRTYPENSURL),
	                                    namespaceList, request, featureTypeNode);
	            // DATALENGTH may be absent; it then stays 0, and no maxLength restriction is
	            // written for the column.
	            int dataLength = 0;
	            if (columnInfoMap.get(CacheConstants.DATALENGTH)!=null)
	            	dataLength = ((Integer)columnInfoMap.get(CacheConstants.DATALENGTH)).intValue();
	            String type = (String)columnInfoMap.get(CacheConstants.COLUMN_DATA_TYPE);
	            String isNullable = (String)columnInfoMap.get(CacheConstants.ISNULLABLE);
	            String isMandatory = (String)columnInfoMap.get(CacheConstants.ISMANDATORY);
                            
                // The type test is case-insensitive on the ".XMLTYPE" substring. XMLType columns
                // are queued for includes; other user-defined types are queued for inline
                // definition. Types already in importHashTable from an earlier feature type are
                // not queued again. Plain scalar columns enter neither queue.
                if (type.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                    WFSUtil.isNotIn(attributeTypeNs + CacheConstants.NS_SEP + attributeType, importHashTable))
                {
                      xmlTypes.add(attributeTypeNs + CacheConstants.NS_SEP + attributeType);
                }
                else if (WFSUtil.isUserDefinedType(type) &&
                         WFSUtil.isNotIn(attributeTypeNs + CacheConstants.NS_SEP + attributeType, importHashTable))
                {
                      userDefinedTypes.add(attributeTypeNs + CacheConstants.NS_SEP + attributeType);
                }
	
	            boolean hasLength = false;
	            // Any positive length selects the restricted string form below; for example
	            // dataLength 40 becomes maxLength 40.
	            if (dataLength > 0 ) hasLength = true;
	            List propertyAttrs = null;
	            try
	            {
	            	// Property attributes mean the column element must carry XML attributes, which
	            	// forces a complex type around its value. A lookup failure is logged and
	            	// reported as WFS-1038.
	            	propertyAttrs = GetFeatureProcess.findPropertyAttrs(ftNS, ftName,
		                                       attributeName);

	            }
	            catch (Exception e)
	            {
	                logger.log(Level.SEVERE, "", e);
                    WFSProcessor.throwWFSException(request, "WFS-1038", e);
	            }
	            XMLElement element = null;
	           
	            // The attribute type here is a '|'-separated list of geometry names, each becoming
	            // a ref inside an xsd:choice; for example "Point|Polygon" yields refs to
	            // <gml>:Point and <gml>:Polygon.
	            if (WFSProcessor.isChoiceSpatialElemRefs(attributeType))
	            {
                    // choice of spatial element refs with property attributes
	          	    if ((propertyAttrs != null) && (propertyAttrs.size() > 0))
	                {
                        element =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
                        element.setAttribute("name", WFSUtil.trimNS(attributeName));
                        // ISNULLABLE "Y" adds nillable and ISMANDATORY "N" adds minOccurs 0. Both
                        // are compared with equals on the map value, so each column map must
                        // supply them.
                        if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
                        if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0");

                        XMLElement choiceComplexTypeNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                    "xsd:complexType");
                        element.appendChild(choiceComplexTypeNode);
                        XMLElement choiceNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:choice");
                        choiceComplexTypeNode.appendChild(choiceNode);

                        // The GML prefix comes from the request's root attributes, so refs use
                        // whatever prefix the client bound to GML; the branch without property
                        // attributes uses the literal "gml" instead.
                        StringTokenizer strTokenizer =
                            new StringTokenizer(attributeType, "|");
                        String gmlNSAlias = WFSUtil.getGMLAlias(request.getRootAttrs());
	                    String typeNode = null;
                        while (strTokenizer.hasMoreTokens())
                        {
			                typeNode = strTokenizer.nextToken();
                            XMLElement refElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                       "xsd:element");            
			                refElement.setAttribute("ref", gmlNSAlias + ":" + typeNode);
                            choiceNode.appendChild(refElement);
                        }
    
                        // Attributes are appended to the anonymous complex type after its choice,
                        // the position XML Schema requires.
                        WFSProcessor.generateFeatureTypeTagAttributeInfo(featureTypeNode, ftNS, ftName, attributeName,
                                                        choiceComplexTypeNode, namespaceList, request);
                    } 
                    //
                    // choice of spatial element refs without property attributes
                    //
                    else 
                    {
                        element = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
                        element.setAttribute("name", WFSUtil.trimNS(attributeName));
                        if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
                        if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0");

                        XMLElement choiceComplexTypeNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                    "xsd:complexType");
                        element.appendChild(choiceComplexTypeNode);
                        XMLElement choiceNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:choice");
                        choiceComplexTypeNode.appendChild(choiceNode);

                        StringTokenizer strTokenizer =
                            new StringTokenizer(attributeType, "|");
                        String gmlNSAlias = "gml";

                        while (strTokenizer.hasMoreTokens())
                        {
                            String geomNode = strTokenizer.nextToken();
                            XMLElement refElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                        "xsd:element");
                            refElement.setAttribute("ref", gmlNSAlias + ":" + geomNode);
                            choiceNode.appendChild(refElement);
                        }

                    }
	            }
                else if (propertyAttrs!=null &&  propertyAttrs.size() > 0 )
                {
                    element = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
                    element.setAttribute("name", WFSUtil.trimNS(attributeName));
                    if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
                    if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0");

                    XMLElement propComplexTypeNode =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");
                    element.appendChild(propComplexTypeNode);
                    XMLElement simpleContentNode =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:simpleContent");
                    propComplexTypeNode.appendChild(simpleContentNode);
                    XMLElement propExtensionNode =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:extension");
                    if (attributeTypeNsAlias != null)
                    {
                    	propExtensionNode.setAttribute("base", attributeTypeNsAlias + ":" + attributeType);
                    }
                    else
                    {
                        propExtensionNode.setAttribute("base", attributeType); 
                    }
                    
                    simpleContentNode.appendChild(propExtensionNode);
	
                    WFSProcessor.generateFeatureTypeTagAttributeInfo(featureTypeNode, ftNS, ftName, attributeName,
                                                    propExtensionNode, namespaceList, request);
        
                }
                // non-property attributes
	            else
	            {
                    // non-property attributes with no string size constraints
	                element = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
	                // Without a length the element references the type directly; with one, an
	                // anonymous simpleType restricts the same base type by maxLength.
	                if (!hasLength)
	                {
                        element.setAttribute("name", WFSUtil.trimNS(attributeName));
                        if (attributeTypeNsAlias != null)
	                    {
	                        element.setAttribute("type", attributeTypeNsAlias + ":" + attributeType);
	                    }
	                    else
	                    {
	                        element.setAttribute("type", attributeType);
	                    }
	                    if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
	                    if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0"); 
	                }
                    // non-property attributes with str-size-constraints
                    else
	                {
	                    element.setAttribute("name", WFSUtil.trimNS(attributeName));
	                    if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
	                    if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0");
	                    XMLElement simpleTypeNode =
	                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:simpleType");
	                    element.appendChild(simpleTypeNode);
	                    XMLElement restrictionNode =
	                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
	                                                                "xsd:restriction");
                        if (attributeTypeNsAlias != null)
	                    {
	                        restrictionNode.setAttribute("base", attributeTypeNsAlias + ":" +
	                                                     attributeType);
                        }
	                    else
	                    {
                            restrictionNode.setAttribute("base", attributeType);
                        }
	                    simpleTypeNode.appendChild(restrictionNode);
	                    XMLElement maxLengthNode =
	                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
	                                                                "xsd:maxLength");
	                    // The restriction's base is the column type and the facet value is the
	                    // column length in characters, as DATALENGTH reports it.
	                    maxLengthNode.setAttribute("value", dataLength + "");
	                    restrictionNode.appendChild(maxLengthNode);
	                } // end else non-property str-size-constraints
                } // end else non-property attributes

                // Exactly one element per column is appended, whichever branch built it.
                sequenceElementNode.appendChild(element);
	        } // end for

            // A first-in, first-out queue. Processing a type can append its member type to the end
            // of either queue, so nested types are written breadth-first. The loop ends because
            // each processed key goes into importHashTable and a key found there is dropped at the
            // top of the loop.
            while (userDefinedTypes.size() != 0)
            {
                String userDefinedType = (String)userDefinedTypes.get(0);
                // Entries can repeat, for example two columns of the same type, or one already
                // written for an earlier feature type; those are removed without output.
                if (!WFSUtil.isNotIn(userDefinedType, importHashTable)) 
                {
                    userDefinedTypes.remove(0);
                    continue;
                }

                String duaObjectNS = WFSUtil.getNsUrlSegment(userDefinedType);
                String duaObjectName = WFSUtil.getNameSegment(userDefinedType);
                // Types in the GML namespace are defined by the GML schema the root already
                // references, so no local definition is written.
                if (WFSProcessor.isNSGML(userDefinedType))
                {
                    userDefinedTypes.remove(0);
                    continue;
                }
        
                // A collection becomes a named complex type holding one repeated element for its
                // member type.
                if (WFSProcessor.isCollectionType(duaObjectNS, duaObjectName))
                {
                    XMLElement udtComplexType =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");
                    udtComplexType.setAttribute("name", duaObjectName);
                    root.appendChild(udtComplexType);
                    XMLElement udtSequence =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:sequence");
                    udtComplexType.appendChild(udtSequence);
                    
                    // A null map leaves the collection's complex type with an empty sequence, and
                    // the type is still marked as done.
                    Map complexTagMap = DBUtil.getFeatureTypeComplexTags(duaObjectNS,
                                                                         duaObjectName);
            
                    if (complexTagMap != null)
                    {
                        String xsdTypeAttrName =
                            (String)complexTagMap.get(CacheConstants.XML_TYPEATTRNAME);
                        String xsdTypeAttrType =
                            (String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPE);
                        String xsdTypeAttrNsUrl =
                                (String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                        String xsdTypeAttrNsAlias =
                                WFSUtil.getNSAlias((String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL),
                                                    namespaceList, request, featureTypeNode);
                                
                        // an XDB XMLType attribute is included from its wrapper schema,
                        // other user-defined types are described inline
                        String dbAttrTypeStr = (String)complexTagMap.get(CacheConstants.DB_ATTRTYPE);
                        // The member type may itself be XMLType or user-defined; it is queued so
                        // its definition or include follows later in this call.
                        if (dbAttrTypeStr.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                          WFSUtil.isNotIn(xsdTypeAttrNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType, importHashTable))
                        {
                                xmlTypes.add(xsdTypeAttrNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType);
                        }
                        else if (WFSUtil.isUserDefinedType(dbAttrTypeStr) &&
                                 WFSUtil.isNotIn(xsdTypeAttrNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType, importHashTable))
                        {
                                userDefinedTypes.add(xsdTypeAttrNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType);
                        }

                        // DATALENGTH and ARRAYLENGTH are unboxed directly, so collection metadata
                        // must supply both; computeIsSizeRestrictionNeeded decides from the length
                        // whether a maxLength facet is written.
                        int dataLength = ((Integer)complexTagMap.get(CacheConstants.DATALENGTH)).intValue();
                        int arrayLength = ((Integer)complexTagMap.get(CacheConstants.ARRAYLENGTH)).intValue();
                        String isNullable = (String)(complexTagMap.get(CacheConstants.ISNULLABLE));    
                        boolean isRestrictionNeeded = WFSProcessor.computeIsSizeRestrictionNeeded(dataLength);  

                        List udtPropertyAttrs = null;
                        udtPropertyAttrs = GetFeatureProcess.findComplexTypePropertyAttrs(duaObjectNS, duaObjectName);

                        if ((udtPropertyAttrs != null) && (udtPropertyAttrs.size() > 0))
                        {
                            XMLElement udtElement = 
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");

                            udtSequence.appendChild(udtElement);

                            udtElement.setAttribute("name", xsdTypeAttrName);
                            if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true");
                            // Any value above -1, including 0, is written as an explicit bound; -1
                            // means unbounded. For example, arrayLength 10 gives maxOccurs="10",
                            // and -1 gives maxOccurs="unbounded".
                            if (arrayLength > -1) 
                            {
                            	udtElement.setAttribute("maxOccurs", "" + arrayLength);
                            }
                            else
                            {
                            	udtElement.setAttribute("maxOccurs", "unbounded");
                            }
                    
                  	        XMLElement complexTypeElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");	
                  	        udtElement.appendChild(complexTypeElement);
                  	        XMLElement simpleContentElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:simpleContent");
                  	        complexTypeElement.appendChild(simpleContentElement);
                  	        XMLElement extensionElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:extension");
                            // The alias comes from the member type's namespace; with no alias, the
                            // base stays unprefixed.
                            if (xsdTypeAttrNsAlias != null)
                            {
                            	extensionElement.setAttribute("base", xsdTypeAttrNsAlias + ":" + xsdTypeAttrType);
                            }
                            else
                            {
                                extensionElement.setAttribute("base", xsdTypeAttrType);
                            }
                            simpleContentElement.appendChild(extensionElement);
                    
                            // Member-level attributes go on the extension so they sit alongside
                            // the simple content value.
                            WFSProcessor.generateComplexTypeTagAttributeInfo(featureTypeNode, duaObjectNS,
                                                                             xsdTypeAttrName, 
                                                                             extensionElement, namespaceList, request);
                    
                        }
                        // if the user-defined object is not a property attribute
                        else
                        {
                        	// for non-property attributes: these can be there in collections
                        	XMLElement udtElement =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                    "xsd:element");
                	
                        	udtSequence.appendChild(udtElement);
                	
                            // Without a restriction the element names its type directly; otherwise
                            // an anonymous simpleType carries the maxLength facet, and maxOccurs
                            // is set in both forms.
                            if (!isRestrictionNeeded)
                            {
                                udtElement.setAttribute("name", xsdTypeAttrName);
                                if (xsdTypeAttrNsAlias != null)
                                {
                                	udtElement.setAttribute("type", xsdTypeAttrNsAlias + ":" +
                                	                        xsdTypeAttrType);
                                }
                                else
                                {
                                    udtElement.setAttribute("type", xsdTypeAttrType);
                                }
                                if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true");                      
                                if (arrayLength > -1) 
                                {
                                 	udtElement.setAttribute("maxOccurs", "" + arrayLength);
                                }
                                else
                                {
                                 	udtElement.setAttribute("maxOccurs", "unbounded");
                                }
                            }
                            else // string length needs restriction
                            {
                            	udtElement.setAttribute("name", xsdTypeAttrName);
                                if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true");
                    
                                XMLElement simpleTypeElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                            "xsd:simpleType");
                                udtElement.appendChild(simpleTypeElement);
                    
                                XMLElement restrictionElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                            "xsd:restriction");
                                simpleTypeElement.appendChild(restrictionElement);
                                if (xsdTypeAttrNsAlias != null)
                                {
                                	restrictionElement.setAttribute("base",
                                                                 xsdTypeAttrNsAlias + ":" + 
                                                                 xsdTypeAttrType);
                                }
                                else
                                {
                                    restrictionElement.setAttribute("base",
                                            xsdTypeAttrType);	
                                }
                                XMLElement maxLengthElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:maxLength");
                                restrictionElement.appendChild(maxLengthElement);
                                maxLengthElement.setAttribute("value", dataLength + "");
                                if (arrayLength > -1) 
                                {
                                	udtElement.setAttribute("maxOccurs", "" + arrayLength);
                                }
                                else
                                {
                                	udtElement.setAttribute("maxOccurs", "unbounded");
                                }	
                            }
                        }
                    }
                    // Marks the type done, using the trimmed key, before dequeuing, so later
                    // duplicates in this queue and later feature types sharing the table skip it.
                    importHashTable.put(((String)userDefinedTypes.get(0)).trim(), "1");

                    userDefinedTypes.remove(0);
                }
                else // not a collection type 
                {
                    // An object type becomes a named complex type whose sequence describes its
                    // attribute. Its XML attributes are added by generateComplexTypeAttributeInfo
                    // onto the complex type after the sequence.
                    Map complexTagMap = DBUtil.getFeatureTypeComplexTags(duaObjectNS,
                                                                         duaObjectName);
                    //
                    // code for new schema creation
                    // for complex objects
                    //
                    XMLElement udtComplexType =
                                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");
                    udtComplexType.setAttribute("name", duaObjectName);
                    root.appendChild(udtComplexType);
                    XMLElement udtSequence =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:sequence");
                    udtComplexType.appendChild(udtSequence);
                    // attributes of the complex type
                    WFSProcessor.generateComplexTypeAttributeInfo(featureTypeNode, duaObjectNS, duaObjectName,
                                                                  udtComplexType, namespaceList, request);
                    // A null map leaves only the sequence and any attributes; the type is still
                    // marked as done below.
                    if (complexTagMap != null)
                    {
                        String xsdTypeAttrName =
                            (String)complexTagMap.get(CacheConstants.XML_TYPEATTRNAME);
                        String xsdTypeAttrNameNsUrl =
                            (String)complexTagMap.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                        String xsdTypeAttrType =
                            (String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPE);
                        String xsdTypeAttrTypeNsUrl =
                                (String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                        String xsdTypeAttrNsAlias =
                                WFSUtil.getNSAlias((String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL),
                                                    namespaceList, request, featureTypeNode);  
                        String dbAttrTypeStr = (String)complexTagMap.get(CacheConstants.DB_ATTRTYPE);
                        if (dbAttrTypeStr.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                          WFSUtil.isNotIn(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType, importHashTable))
                        {
                                xmlTypes.add(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType);
                        }
                        else if (WFSUtil.isUserDefinedType(dbAttrTypeStr) &&
                                 WFSUtil.isNotIn(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType, importHashTable))
                        {
                                userDefinedTypes.add(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType);
                        }
                
                
                        // DATALENGTH is unboxed twice here, once for the value and once for the
                        // log line, so it must be present.
                        int dataLength =
                            ((Integer)complexTagMap.get(CacheConstants.DATALENGTH)).intValue();
                        logger.finest(" CacheConstants.DATALENGTH  : " + ((Integer)complexTagMap.get(CacheConstants.DATALENGTH)).intValue());
                        String isNullable = (String)(complexTagMap.get(CacheConstants.ISNULLABLE));    
                        boolean isRestrictionNeeded =  WFSProcessor.computeIsSizeRestrictionNeeded(dataLength);  
                
                        List udtPropertyAttrs = null;
                        // Property attributes for a member of an object type are looked up by a
                        // key built from the type key, FIELD_SEP and the member's name namespace,
                        // together with the member name.
                        udtPropertyAttrs = GetFeatureProcess.findComplexTypePropertyAttrs(userDefinedType + CacheConstants.FIELD_SEP + xsdTypeAttrNameNsUrl, xsdTypeAttrName);
                
                        if ((udtPropertyAttrs != null) && (udtPropertyAttrs.size() > 0))
                        {
                            XMLElement udtElement = 
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                            "xsd:element");
                            udtSequence.appendChild(udtElement);

    						// The element has no maxOccurs here, unlike the collection branch, so
    						// the member appears once by XML Schema default.
    						udtElement.setAttribute("name", xsdTypeAttrName);
    						if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true");
						
    						XMLElement complexTypeElement =
    						        (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
    						                                                "xsd:complexType");
    						udtElement.appendChild(complexTypeElement);
    						XMLElement simpleContentElement =
    						        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:simpleContent");
    						complexTypeElement.appendChild(simpleContentElement);
    						XMLElement extensionElement =
    						        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:extension");
    						if (xsdTypeAttrNsAlias != null)
    						{
    						    extensionElement.setAttribute("base",
    						                                         xsdTypeAttrNsAlias + ":" +
    						                                         xsdTypeAttrType);
    						}
    						else
    						{
    						    extensionElement.setAttribute("base",
    						                                xsdTypeAttrType);	
    						}
    						simpleContentElement.appendChild(extensionElement);
						
    						// Member attributes are attached to the extension, keyed by the object
    						// namespace and the member name.
    						WFSProcessor.generateComplexTypeTagAttributeInfo(featureTypeNode, duaObjectNS, 
    						                                    xsdTypeAttrName, 
    						                                    extensionElement, namespaceList, request);
                        }
                        // for non-property attributes: these can be there in collections
                        else 
                        {
    						XMLElement udtElement =
    						    (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");			                                                                	
    						udtSequence.appendChild(udtElement);
						
    						// Same two shapes as for plain columns: a direct type reference, or an
    						// anonymous simpleType with a maxLength facet when a length
    						// restriction applies.
    						if (!isRestrictionNeeded)
    						{
    						    udtElement.setAttribute("name", xsdTypeAttrName);
    						    if (xsdTypeAttrNsAlias != null)
    						    {
    						    	udtElement.setAttribute("type", xsdTypeAttrNsAlias + ":" +
    						    	                        xsdTypeAttrType);
    						    }
    						    else
    						    {
    						        udtElement.setAttribute("type",
    						                                        xsdTypeAttrType);	
    						    }
    						    if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true"); 
    						}
    						else // string length needs restriction
    						{
    							udtElement.setAttribute("name", xsdTypeAttrName);
    						    if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true"); 							
						    
    						    XMLElement simpleTypeElement =
    						        (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
    						                                                "xsd:simpleType");
    						    udtElement.appendChild(simpleTypeElement);
						    
    						    XMLElement restrictionElement =
    						        (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
    						                                                "xsd:restriction");
    						    simpleTypeElement.appendChild(restrictionElement);
    						    if (xsdTypeAttrNsAlias != null)
    						    {
    						    	restrictionElement.setAttribute("base",
    						                                     xsdTypeAttrNsAlias + ":" + 
    						                                     xsdTypeAttrType);
    						    }
    						    else
    						    {
    						        restrictionElement.setAttribute("base",
    						                                xsdTypeAttrType);	
    						    }
    						    XMLElement maxLengthElement =
    						        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:maxLength");
    						    restrictionElement.appendChild(maxLengthElement);
    						    maxLengthElement.setAttribute("value", dataLength + "");
                            }
                        }
                    }
                    // Recorded as processed only after its definition is complete, then removed
                    // from the front of the queue.
                    importHashTable.put(((String)userDefinedTypes.get(0)).trim(), "1");

                    userDefinedTypes.remove(0);
                } // end else not a collection type
            } // end while (userDefinedTypes.size() != 0)

            // XMLType attributes are included from their wrapper schemas
            while (xmlTypes.size() != 0)
            {
                String objectName = (String)xmlTypes.get(0); 
                String objectNS =
                    WFSUtil.getNsUrlSegment((String)xmlTypes.get(0));
                // Skips names already included for this response, whether queued twice or included
                // for an earlier feature type.
                if (!WFSUtil.isNotIn(objectName, importHashTable)) 
                {
                    xmlTypes.remove(0);
                    continue;
                }
                // The wrapper id is looked up from the feature type id and the XMLType key; the
                // includes are appended after the type definitions already on the root.
                String xmlTypeId = WFSProcessor.getSrcXMLDocInfo(fElementTypeId, objectName);
                logger.finest("xmlTypeId : " + xmlTypeId);
                logger.finest("xmlTypeNS : " + objectNS);
                logger.finest("WFSConstants.SERVLET_DIR: " + request.getGetBaseURI());
                XMLElement jdbcImport =
                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:include");
                jdbcImport.setAttribute("namespace", objectNS);
                jdbcImport.setAttribute("schemaLocation", request.getGetBaseURI()
                                     + "?xmlTypeWrapperId=" + xmlTypeId);
                root.appendChild(jdbcImport);
                // Marked in the shared table so no later feature type in the same response
                // includes the same wrapper again.
                importHashTable.put(((String)xmlTypes.get(0)).trim(), "1");

                xmlTypes.remove(0);
            }
    	}
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "", e);
            if (e instanceof WFSException)
                throw (WFSException)e;
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            throw new RuntimeException(e);
        }	
    }
    /**
     * Generates a XML Schema document defining the feature type 
     * <code>fTypeName</code> in the namespace <code>fTypeNS</code>.
     * 
     * @param fTypeNS namespace of the feature type; for version 1.1.0 it may
     * also be given in the form xmlns(prefix=namespace)
     * @param fTypeName name of the feature type
     * @param baseUri base URI used in the schema locations of included XMLType schemas
     * @param version WFS version, "1.0.0" or "1.1.0"
     * 
     * @return XML Schema document defining the feature type. Errors are
     * logged and the document built so far is returned.
     *  
     * @see DBUtil
     * @see WFSUtil
     * @see XMLDocument
     * @see XMLElement
     */
    public static XMLDocument generateFeatureTypeXSD(String fTypeNS,
                                                     String fTypeName, 
                                                     String baseUri,
                                                     String version) throws Exception
    {
        // A fresh table per call, so each standalone schema defines or includes all nested types
        // it needs, regardless of earlier calls.
        Hashtable importHashTable = new Hashtable();

        XMLDocument responseDoc = null;
        // Maps prefix to namespace URL. Prefixes generated below are added here and declared on
        // the root at the end, so every prefixed reference in the schema resolves.
        Hashtable nsList = new Hashtable();
        int i = -1;
        XMLElement root = null;

        try
        {
            // namespace given as xmlns(prefix=namespace)
            if ((version.equals("1.1.0")) && (fTypeNS != null) && (fTypeNS.indexOf("(") > -1 ) && (fTypeNS.indexOf("=") > -1))
            {
            	nsList.put(fTypeNS.substring(fTypeNS.indexOf("(") + 1, fTypeNS.indexOf("=")), fTypeNS.substring(fTypeNS.indexOf("=") + 1, fTypeNS.length() - 1));
                logger.finest("fTypeNS from the request: " + fTypeNS);
                fTypeNS = fTypeNS.substring(fTypeNS.indexOf("=") + 1, fTypeNS.length() - 1);
                logger.finest("fTypeNS : " + fTypeNS);
            }
            // The id is read before the document exists; a lookup failure lands in the catch below
            // and null is returned.
            int fTypeNSId =  DBUtil.getID(fTypeNS + CacheConstants.NS_SEP + fTypeName);
            boolean isGML3 = false;
        
            if (DBUtil.isGML3(fTypeNS + CacheConstants.NS_SEP + fTypeName))
            {
                isGML3 = true;
            }

            responseDoc = new XMLDocument();
            // The xsd and gml prefixes are registered up front, so refs written with the literal
            // "gml" prefix resolve once setRootAttrs declares them.
            nsList.put("xsd", "http://www.w3.org/2001/XMLSchema");
            nsList.put("gml", CacheConstants.GML_URL);

            root = null;
            if (version.equals("1.0.0"))
            {
                // These overloads build the root into the new document from the namespace alone,
                // rather than from a request and response.
                root = DescribeFeatureTypeProcess10.generateDescribeFeatureRoot(responseDoc, fTypeNS, isGML3);
            }
            else if(version.equals("1.1.0"))
            {
                root = DescribeFeatureTypeProcess11.generateDescribeFeatureRoot(responseDoc, fTypeNS, isGML3);
            }
            else
            {
            	throw new Exception("Version not understood properly");
            }
            
            XMLElement elementNode =
                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");

            String fElementName = fTypeName;
            String fComplexTypeName = fTypeName + "Type";

            elementNode.setAttribute("name", WFSUtil.trimNS(fTypeName));
            String fElementTypeNsAlias = WFSUtil.getNSAlias(fTypeNS,
                                                            nsList);
            logger.finest("nsList HashTable contents : " + nsList.toString());
            logger.finest("fElementTypeNsAlias : " + fElementTypeNsAlias + " ; fTypeNS : " + fTypeNS + " ; fTypeName : "  + fTypeName + " ; ");
            
            // An unknown namespace gets a generated prefix, stored at once, so the same namespace
            // reuses it later and the root declares it.
            if (fElementTypeNsAlias == null)
            {
                fElementTypeNsAlias =
                        WFSProcessor.generateAlias(nsList);
                nsList.put(fElementTypeNsAlias, fTypeNS);
            }
            
            // After the step above, an alias is absent only if generateAlias returned null; the
            // unprefixed form covers that case.
            if (fElementTypeNsAlias != null)
            {
                elementNode.setAttribute("type", fElementTypeNsAlias + ":" + fComplexTypeName);
 
            }
            else
            {
                elementNode.setAttribute("type", fComplexTypeName);
            }

            elementNode.setAttribute("substitutionGroup", "gml:_Feature");

            // The root is not yet the document element; elements are attached to it and it is
            // added to the document only at the end.
            root.appendChild(elementNode);

            XMLElement complexTypeNode =
                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");
            complexTypeNode.setAttribute("name", WFSUtil.trimNS(fComplexTypeName));
            root.appendChild(complexTypeNode);
            XMLElement complexContentNode =
                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexContent");
            complexTypeNode.appendChild(complexContentNode);
            XMLElement extensionNode =
                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:extension");
            extensionNode.setAttribute("base", "gml:AbstractFeatureType");
            complexContentNode.appendChild(extensionNode);
            XMLElement sequenceElementNode =
                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:sequence");
            extensionNode.appendChild(sequenceElementNode);

            // This overload also generates and registers prefixes for attribute type namespaces it
            // has not seen.
            generateFeatureTypeAttributeInfo(fTypeNS, fElementName,
                                             extensionNode, nsList, version);

            // The column list is keyed by the numeric id read above, with the namespace string
            // passed along.
            List columnInfoList = DBUtil.getFeatureTypeTags(fTypeNSId, fTypeNS);
            
            // A LinkedList here, so removing the head of the queue needs no shifting of the
            // remaining entries.
            List userDefinedTypes = new LinkedList();
            List xmlTypes = new ArrayList();
            for (Iterator iColumnInfoList = columnInfoList.iterator(); iColumnInfoList.hasNext();)
            {
                Map columnInfoMap = (Map)iColumnInfoList.next();
                String attributeName = (String)columnInfoMap.get(CacheConstants.ATTRNAME);
                // Registers a prefix for the namespace of each column name, so the root declares
                // it even though elements are named by their trimmed local names.
                if (WFSUtil.getNSAlias((String)columnInfoMap.get(CacheConstants.ATTRNAMENSURL), nsList) == null)
                {
                    nsList.put(WFSProcessor.generateAlias(nsList),
                                   columnInfoMap.get(CacheConstants.ATTRNAMENSURL));
                }
                String attributeType = (String)columnInfoMap.get(CacheConstants.ATTRTYPE);
                String attributeTypeNs = (String)columnInfoMap.get(CacheConstants.ATTRTYPENSURL);
                String attributeTypeNsAlias =
                    WFSUtil.getNSAlias((String)columnInfoMap.get(CacheConstants.ATTRTYPENSURL),
                                        nsList);
                // Generating an alias for the column type's namespace here means the prefixed type
                // forms below are the ones normally taken.
                if (attributeTypeNsAlias == null)
                {
                    attributeTypeNsAlias =
                            WFSProcessor.generateAlias(nsList);
                    nsList.put(attributeTypeNsAlias,
                                   columnInfoMap.get(CacheConstants.ATTRTYPENSURL));
                }
                
                int dataLength = 0;
                
                if (columnInfoMap.get(CacheConstants.DATALENGTH)!=null)
                	dataLength = ((Integer)columnInfoMap.get(CacheConstants.DATALENGTH)).intValue();
                String type = (String)columnInfoMap.get(CacheConstants.COLUMN_DATA_TYPE);
                String isNullable = (String)columnInfoMap.get(CacheConstants.ISNULLABLE);
                String isMandatory = (String)columnInfoMap.get(CacheConstants.ISMANDATORY);
                
                if (type.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                    WFSUtil.isNotIn(attributeTypeNs + CacheConstants.NS_SEP + attributeType, importHashTable))
                {
                      xmlTypes.add(attributeTypeNs + CacheConstants.NS_SEP + attributeType);
                }
                else if (WFSUtil.isUserDefinedType(type) &&
                         WFSUtil.isNotIn(attributeTypeNs + CacheConstants.NS_SEP + attributeType, importHashTable))
                {
                      userDefinedTypes.add(attributeTypeNs + CacheConstants.NS_SEP + attributeType);
                }
                
                boolean hasLength = false;
                if (dataLength > 0 ) hasLength = true;
                List propertyAttrs = null;
                try
                {
                    // Failures are logged and rethrown; the outer catch then logs again and
                    // returns the unfinished document, so this method does not throw for them.
                    propertyAttrs =
                        GetFeatureProcess.findPropertyAttrs(fTypeNS, fTypeNSId,
                                                           attributeName);

                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "", e);
                    throw e;
                }
                XMLElement element = null;
               
                // Both geometry branches use the literal "gml" prefix, which matches the gml entry
                // added to nsList earlier.
                if (WFSProcessor.isChoiceSpatialElemRefs(attributeType))
                {
                    // choice of spatial element refs with property attributes
                    if ((propertyAttrs != null) && (propertyAttrs.size() > 0))
                    {
                        element =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
                        element.setAttribute("name", WFSUtil.trimNS(attributeName));
                        if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
                        if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0");

                        XMLElement choiceComplexTypeNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                    "xsd:complexType");
                        element.appendChild(choiceComplexTypeNode);
                        XMLElement choiceNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:choice");
                        choiceComplexTypeNode.appendChild(choiceNode);

                        StringTokenizer strTokenizer =
                            new StringTokenizer(attributeType, "|");
                        String gmlNSAlias = "gml";
	                    String typeNode = null;
                        while (strTokenizer.hasMoreTokens())
                        {
			                typeNode = strTokenizer.nextToken();
                            XMLElement refElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                       "xsd:element");            
			                refElement.setAttribute("ref", gmlNSAlias + ":" + typeNode);
                            choiceNode.appendChild(refElement);
                        }
    
                        // Tag attributes are looked up by namespace and numeric type id, and any
                        // new prefixes go into nsList.
                        WFSProcessor.generateFeatureTypeTagAttributeInfo(fTypeNS,
                                                        fTypeNSId, attributeName,
                                                        choiceComplexTypeNode, nsList);
                    } 
                    //
                    // choice of spatial element refs without property attributes
                    //
                    else 
                    {
                        element = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
                        element.setAttribute("name", WFSUtil.trimNS(attributeName));
                        if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
                        if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0");

                        XMLElement choiceComplexTypeNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                    "xsd:complexType");
                        element.appendChild(choiceComplexTypeNode);
                        XMLElement choiceNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:choice");
                        choiceComplexTypeNode.appendChild(choiceNode);

                        StringTokenizer strTokenizer =
                            new StringTokenizer(attributeType, "|");
                        String gmlNSAlias = "gml";

                        while (strTokenizer.hasMoreTokens())
                        {
                            String geomNode = strTokenizer.nextToken();
                            XMLElement refElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                        "xsd:element");
                            refElement.setAttribute("ref", gmlNSAlias + ":" + geomNode);
                            choiceNode.appendChild(refElement);
                        }

                    }
                }
                else if (propertyAttrs!=null &&  propertyAttrs.size() > 0 )
                {
                    element = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
                    element.setAttribute("name", WFSUtil.trimNS(attributeName));
                    if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
                    if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0");

                    XMLElement propComplexTypeNode =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");
                    element.appendChild(propComplexTypeNode);
                    XMLElement simpleContentNode =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:simpleContent");
                    propComplexTypeNode.appendChild(simpleContentNode);
                    XMLElement propExtensionNode =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:extension");
                    if (attributeTypeNsAlias != null)
                    {
                        propExtensionNode.setAttribute("base", attributeTypeNsAlias + ":" + attributeType);
                    }
                    else
                    {
                        propExtensionNode.setAttribute("base", attributeType); 
                    }
                    simpleContentNode.appendChild(propExtensionNode);
                    
                    // The extension receives the column's property attributes, after the simple
                    // content base type.
                    WFSProcessor.generateFeatureTypeTagAttributeInfo(fTypeNS, fTypeNSId, attributeName,
                                                    propExtensionNode, nsList);
                
                    
                }
                // non-property attributes
                else
                {
                    // non-property attributes with no string size constraints
                    element = (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
                    if (!hasLength)
                    {
                        element.setAttribute("name", WFSUtil.trimNS(attributeName));
                        if (attributeTypeNsAlias != null)
                        {
                            element.setAttribute("type", attributeTypeNsAlias + ":" + attributeType);
                        }
                        else
                        {
                            element.setAttribute("type", attributeType);
                        }
                        if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
                        if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0"); 
                    }
                    // non-property attributes with str-size-constraints
                    else
                    {
                        element.setAttribute("name", WFSUtil.trimNS(attributeName));
                        if (isNullable.equals("Y")) element.setAttribute("nillable", "true");
                        if (isMandatory.equals("N")) element.setAttribute("minOccurs", "0");
                        XMLElement simpleTypeNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:simpleType");
                        element.appendChild(simpleTypeNode);
                        XMLElement restrictionNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                    "xsd:restriction");
                        if (attributeTypeNsAlias != null)
                        {
                            restrictionNode.setAttribute("base", attributeTypeNsAlias + ":" +
                                                         attributeType);
                        }
                        else
                        {
                            restrictionNode.setAttribute("base", attributeType);
                        }
                        simpleTypeNode.appendChild(restrictionNode);
                        XMLElement maxLengthNode =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                    "xsd:maxLength");
                        maxLengthNode.setAttribute("value", dataLength + "");
                        restrictionNode.appendChild(maxLengthNode);
                    } // end else non-property str-size-constraints
                } // end else non-property attributes

                // Column elements keep the order returned by getFeatureTypeTags.
                sequenceElementNode.appendChild(element);
            } // end for

            // Same breadth-first queue as the request-bound version, except that every namespace
            // met along the way is given a prefix in nsList.
            while (userDefinedTypes.size() != 0)
            {
                String userDefinedType = (String)userDefinedTypes.get(0);
                if (!WFSUtil.isNotIn(userDefinedType, importHashTable)) 
                {
                    userDefinedTypes.remove(0);
                    continue;
                }

                String duaObjectNS = WFSUtil.getNsUrlSegment(userDefinedType);
                // The object type's own namespace is registered before its name is used, so nested
                // references to it can be prefixed.
                if (WFSUtil.getNSAlias(duaObjectNS, nsList) == null)
                {
                    nsList.put(WFSProcessor.generateAlias(nsList),
                                       duaObjectNS);
                }
                String duaObjectName = WFSUtil.getNameSegment(userDefinedType);
            
                // GML types are skipped after their namespace has already been registered above.
                if (WFSProcessor.isNSGML(userDefinedType))
                {
                    userDefinedTypes.remove(0);
                    continue;
                }
            
                if (WFSProcessor.isCollectionType(duaObjectNS, duaObjectName))
                {
                    XMLElement udtComplexType =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");
                    udtComplexType.setAttribute("name", duaObjectName);
                    root.appendChild(udtComplexType);
                    XMLElement udtSequence =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:sequence");
                    udtComplexType.appendChild(udtSequence);
                        
                    // This collection branch reads the map's entries without a null check; any
                    // failure is caught by the outer catch and the unfinished document is
                    // returned.
                    Map complexTagMap = DBUtil.getFeatureTypeComplexTags(duaObjectNS,
                                                                         duaObjectName);
                
                
                    String xsdTypeAttrName =
                        (String)complexTagMap.get(CacheConstants.XML_TYPEATTRNAME);
                    String xsdTypeAttrNameNsUrl =
                        (String)complexTagMap.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                    // Registers a prefix for the member name's namespace as well as for its type's
                    // namespace.
                    if (WFSUtil.getNSAlias((String)complexTagMap.get(CacheConstants.XML_TYPEATTRNAMENSURL), nsList) == null)
                    {
                        nsList.put(WFSProcessor.generateAlias(nsList),
                                           complexTagMap.get(CacheConstants.XML_TYPEATTRNAMENSURL));
                    }
                    String xsdTypeAttrType =
                        (String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPE);
                    String xsdTypeAttrTypeNsUrl =
                            (String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                    String xsdTypeAttrTypeNsAlias =
                            WFSUtil.getNSAlias((String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL),
                                                nsList);
                    if (xsdTypeAttrTypeNsAlias == null)
                    {
                        xsdTypeAttrTypeNsAlias =
                                WFSProcessor.generateAlias(nsList);
                        nsList.put(xsdTypeAttrTypeNsAlias,
                                           complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL));
                    }        
                    String dbAttrTypeStr = (String)complexTagMap.get(CacheConstants.DB_ATTRTYPE);
                    if (dbAttrTypeStr.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                          WFSUtil.isNotIn(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType, importHashTable))
                    {
                            xmlTypes.add(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType);
                    }
                    else if (WFSUtil.isUserDefinedType(dbAttrTypeStr) &&
                                 WFSUtil.isNotIn(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType, importHashTable))
                    {
                            userDefinedTypes.add(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType);
                    }


                    int dataLength =
                        ((Integer)complexTagMap.get(CacheConstants.DATALENGTH)).intValue();
                    int arrayLength = 0;  
                    arrayLength =
                        ((Integer)complexTagMap.get(CacheConstants.ARRAYLENGTH)).intValue();
                
                    String isNullable = (String)(complexTagMap.get(CacheConstants.ISNULLABLE));    
                    boolean isRestrictionNeeded = WFSProcessor.computeIsSizeRestrictionNeeded(dataLength);  
                
                    List udtPropertyAttrs = null;
                    // Property attributes for the collection member are looked up by the member
                    // name's namespace and the member name.
                    udtPropertyAttrs = GetFeatureProcess.findComplexTypePropertyAttrs(xsdTypeAttrNameNsUrl, xsdTypeAttrName);

                    if ((udtPropertyAttrs != null) && (udtPropertyAttrs.size() > 0))
                    {
                        XMLElement udtElement = 
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");

                        udtSequence.appendChild(udtElement);

                        udtElement.setAttribute("name", xsdTypeAttrName);
                        if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true");
                        // Any value above -1, including 0, becomes an explicit maxOccurs; -1 gives
                        // unbounded.
                        if (arrayLength > -1) udtElement.setAttribute("maxOccurs", "" + arrayLength);
                        else udtElement.setAttribute("maxOccurs", "unbounded");
                        XMLElement complexTypeElement =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");	
                        udtElement.appendChild(complexTypeElement);
                        XMLElement simpleContentElement =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:simpleContent");
                        complexTypeElement.appendChild(simpleContentElement);
                        XMLElement extensionElement =
                              (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:extension");
                        if (xsdTypeAttrTypeNsAlias != null)
                        {
                            extensionElement.setAttribute("base",
                                                          xsdTypeAttrTypeNsAlias + ":" + 
                                                          xsdTypeAttrType);
                        }
                        else
                        {
                            extensionElement.setAttribute("base",
                                                          xsdTypeAttrType);	
                        }
                        simpleContentElement.appendChild(extensionElement);
                    
                        // Member attributes for the collection element go on its extension, keyed
                        // by the member name's namespace and name.
                        WFSProcessor.generateComplexTypeTagAttributeInfo(xsdTypeAttrNameNsUrl, xsdTypeAttrName, 
                                                                         extensionElement, nsList);
                    
                    }
                    // if the user-defined object is not a property attribute
                    else
                    {
                        // for non-property attributes: these can be there in collections
                        XMLElement udtElement =
                            (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");
                        udtSequence.appendChild(udtElement);
                    
                        if (!isRestrictionNeeded)
                        {
                            udtElement.setAttribute("name", xsdTypeAttrName);
                            if (xsdTypeAttrTypeNsAlias != null)
                            {
                                udtElement.setAttribute("type",
                                                        xsdTypeAttrTypeNsAlias + ":" + 
                                                        xsdTypeAttrType);
                            }
                            else
                            {
                                udtElement.setAttribute("type",
                                                        xsdTypeAttrType);	
                            }
                            if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true");
                            if (arrayLength > -1) udtElement.setAttribute("maxOccurs", "" + arrayLength);
                            else udtElement.setAttribute("maxOccurs", "unbounded");
                        }
                        else // string length needs restriction
                        {
                            udtElement.setAttribute("name", xsdTypeAttrName);
                            if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true");
                        
                            XMLElement simpleTypeElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                        "xsd:simpleType");
                            udtElement.appendChild(simpleTypeElement);
                        
                            XMLElement restrictionElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                        "xsd:restriction");
                            simpleTypeElement.appendChild(restrictionElement);
                            if (xsdTypeAttrTypeNsAlias != null)
                            {
                                restrictionElement.setAttribute("base",
                                                             xsdTypeAttrTypeNsAlias + ":" + 
                                                             xsdTypeAttrType);
                            }
                            else
                            {
                                restrictionElement.setAttribute("base",
                                        xsdTypeAttrType);	
                            }
                            XMLElement maxLengthElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:maxLength");
                            restrictionElement.appendChild(maxLengthElement);
                            maxLengthElement.setAttribute("value", dataLength + "");
                            if (arrayLength > -1) udtElement.setAttribute("maxOccurs", "" + arrayLength);
                            else udtElement.setAttribute("maxOccurs", "unbounded");
                        }
                    }
                    // Marked as done and dequeued only after its definition is complete.
                    importHashTable.put(((String)userDefinedTypes.get(0)).trim(), "1");

                    userDefinedTypes.remove(0);
                }
                else // not a collection type 
                {
                    // The object type is written the same way as in the request-bound method, but
                    // its attribute info and prefixes come from nsList.
                    Map complexTagMap = DBUtil.getFeatureTypeComplexTags(duaObjectNS,
                                                                         duaObjectName);
                    //
                    // code for new schema creation
                    // for complex objects
                    //
                    XMLElement udtComplexType =
                                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:complexType");
                    udtComplexType.setAttribute("name", duaObjectName);
                    root.appendChild(udtComplexType);
                    XMLElement udtSequence =
                        (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:sequence");
                    udtComplexType.appendChild(udtSequence);
                    // attributes of the complex type
                    WFSProcessor.generateComplexTypeAttributeInfo(duaObjectNS, duaObjectName,
                    										      udtComplexType, nsList);
                    if (complexTagMap != null)
                    {
                        String xsdTypeAttrName =
                            (String)complexTagMap.get(CacheConstants.XML_TYPEATTRNAME);
                        if (WFSUtil.getNSAlias((String)complexTagMap.get(CacheConstants.XML_TYPEATTRNAMENSURL), nsList) == null)
                        {
                            nsList.put(WFSProcessor.generateAlias(nsList),
                                               complexTagMap.get(CacheConstants.XML_TYPEATTRNAMENSURL));
                        }
                        String xsdTypeAttrType =
                            (String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPE);
                        String xsdTypeAttrTypeNsUrl =
                                (String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                        String xsdTypeAttrTypeNsAlias =
                                WFSUtil.getNSAlias((String)complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL),
                                                    nsList);  
                        if (xsdTypeAttrTypeNsAlias == null)
                        {
                            xsdTypeAttrTypeNsAlias =
                                    WFSProcessor.generateAlias(nsList);
                            nsList.put(xsdTypeAttrTypeNsAlias,
                                               complexTagMap.get(CacheConstants.XML_TYPEATTRTYPENSURL));
                        }        
                        String dbAttrTypeStr = (String)complexTagMap.get(CacheConstants.DB_ATTRTYPE);
                        if (dbAttrTypeStr.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                              WFSUtil.isNotIn(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType, importHashTable))
                        {
                                xmlTypes.add(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType);
                        }
                        else if (WFSUtil.isUserDefinedType(dbAttrTypeStr) &&
                                     WFSUtil.isNotIn(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType, importHashTable))
                        {
                                userDefinedTypes.add(xsdTypeAttrTypeNsUrl + CacheConstants.NS_SEP + xsdTypeAttrType);
                        }
                    
                    
                        int dataLength =
                            ((Integer)complexTagMap.get(CacheConstants.DATALENGTH)).intValue();
                        logger.finest(" CacheConstants.DATALENGTH  : " + ((Integer)complexTagMap.get(CacheConstants.DATALENGTH)).intValue());
                        String isNullable = (String)(complexTagMap.get(CacheConstants.ISNULLABLE));    
                        boolean isRestrictionNeeded =  WFSProcessor.computeIsSizeRestrictionNeeded(dataLength);  
                    
                        List udtPropertyAttrs = null;
                        // Property attributes here are looked up by the object type's namespace
                        // and name.
                        udtPropertyAttrs = GetFeatureProcess.findComplexTypePropertyAttrs(duaObjectNS, duaObjectName);
                    
                        if ((udtPropertyAttrs != null) && (udtPropertyAttrs.size() > 0))
                        {
                            XMLElement udtElement = 
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                            "xsd:element");
                            udtSequence.appendChild(udtElement);

                            udtElement.setAttribute("name", xsdTypeAttrName);
                            if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true");
                            
                            XMLElement complexTypeElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                            "xsd:complexType");
                            udtElement.appendChild(complexTypeElement);
                            XMLElement simpleContentElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:simpleContent");
                            complexTypeElement.appendChild(simpleContentElement);
                            XMLElement extensionElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:extension");
	                        if (xsdTypeAttrTypeNsAlias != null)
                            {
                                extensionElement.setAttribute("base",
                                		                      xsdTypeAttrTypeNsAlias + ":" + 
                                		                      xsdTypeAttrType);
                            }
                            else
                            {
                                extensionElement.setAttribute("base",
		                                                      xsdTypeAttrType);	
                            }
                            simpleContentElement.appendChild(extensionElement);
                            
                            // Attributes are attached to the member's extension, keyed by the
                            // object namespace and name.
                            WFSProcessor.generateComplexTypeTagAttributeInfo(duaObjectNS, duaObjectName, 
                                                                             extensionElement, nsList);
                        }
                        // for non-property attributes: these can be there in collections
                        else 
                        {
                            XMLElement udtElement =
                                (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:element");			                                                                	
                            udtSequence.appendChild(udtElement);
                        
                            if (!isRestrictionNeeded)
                            {
                                udtElement.setAttribute("name", xsdTypeAttrName);
                                if (xsdTypeAttrTypeNsAlias != null)
                                {
                                    udtElement.setAttribute("type", xsdTypeAttrTypeNsAlias + ":" +
                                                            xsdTypeAttrType);
                                }
                                else
                                {
                                    udtElement.setAttribute("type",
                                                                    xsdTypeAttrType);	
                                }
                                if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true"); 
                            }
                            else // string length needs restriction
                            {
                                udtElement.setAttribute("name", xsdTypeAttrName);
                                if (isNullable.equals("Y")) udtElement.setAttribute("nillable", "true"); 							
                            
                                XMLElement simpleTypeElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                            "xsd:simpleType");
                                udtElement.appendChild(simpleTypeElement);
                            
                                XMLElement restrictionElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL,
                                                                            "xsd:restriction");
                                simpleTypeElement.appendChild(restrictionElement);
                                if (xsdTypeAttrTypeNsAlias != null)
                                {
                                    restrictionElement.setAttribute("base",
                                                                 xsdTypeAttrTypeNsAlias + ":" + 
                                                                 xsdTypeAttrType);
                                }
                                else
                                {
                                    restrictionElement.setAttribute("base",
                                            xsdTypeAttrType);	
                                }
                                XMLElement maxLengthElement =
                                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:maxLength");
                                restrictionElement.appendChild(maxLengthElement);
                                maxLengthElement.setAttribute("value", dataLength + "");
                            }
                        }
                    }
                    // Recorded in this call's table so repeats later in the queue are skipped.
                    importHashTable.put(((String)userDefinedTypes.get(0)).trim(), "1");

                    userDefinedTypes.remove(0);
                } // end else not a collection type
            } // end while (userDefinedTypes.size() != 0)

            // XMLType attributes are included from their wrapper schemas
            while (xmlTypes.size() != 0)
            {
                String objectName = (String)xmlTypes.get(0); 
                String objectNS =
                    WFSUtil.getNsUrlSegment((String)xmlTypes.get(0));
                if (!WFSUtil.isNotIn(objectName, importHashTable)) 
                {
                    xmlTypes.remove(0);
                    continue;
                }
				String xmlTypeId = WFSProcessor.getSrcXMLDocInfo(fTypeNSId, objectName);
                XMLElement jdbcImport =
                    (XMLElement)responseDoc.createElementNS(SCHEMA_URL, "xsd:include");
				jdbcImport.setAttribute("namespace", objectNS);
				jdbcImport.setAttribute("schemaLocation",
                                        baseUri + "?xmlTypeWrapperId=" + xmlTypeId);
                root.appendChild(jdbcImport);
                importHashTable.put(((String)xmlTypes.get(0)).trim(), "1");

                xmlTypes.remove(0);
            }
            // Must run after every prefix has been generated; a prefix added later would be used
            // in type references without a declaration on the root.
            WFSProcessor.setRootAttrs(root, nsList);
            // The root becomes the document element only here. An exception anywhere earlier
            // leaves the returned document without a document element, or null if it occurs before
            // the document is created.
            responseDoc.appendChild(root);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "", e);
        }
        return responseDoc;
    }
        
    /**
     * Adds one xsd:attribute per stored feature-level attribute to the given parent, using
     * prefixes resolved from the request's namespaces. For 1.1.0, gml:id is skipped because GML 3
     * base types already declare it. A type with a compound key also gets an optional string
     * attribute, named fid only for version 1.0.0.
     */
    protected static void generateFeatureTypeAttributeInfo(Node featureTypeNode, String fTypeNS,
                                                         String fTypeName,
                                                           XMLElement parentNode,
                                                           List<String[]> namespaceList,
                                                           WFSRequest request)
    {
        XMLDocument xsdDoc = (XMLDocument)parentNode.getOwnerDocument();
        XMLElement attributeNode;
        // Uses the same namespace + NS_SEP + name key as the other lookups; a null attribute list
        // adds nothing but still allows the compound-key step.
        int fIdNum =  DBUtil.getID(fTypeNS+ CacheConstants.NS_SEP + fTypeName);

        List attributeInfoList = DBUtil.getFeatureAtts(fIdNum);
        if (attributeInfoList!=null)
        {
          for (Iterator iAttributeInfoList = attributeInfoList.iterator();
               iAttributeInfoList.hasNext(); )
          {
              
            Map attributeInfoMap = (Map)iAttributeInfoList.next();
            String attrName =
                (String)attributeInfoMap.get(CacheConstants.ATTRNAME);
            // The version is compared case-insensitively, and only the exact name gml:id is
            // dropped.
            if (request.getVersion().equalsIgnoreCase("1.1.0"))
            {
                if(attrName.equals("gml:id"))
                {
                    continue;
                }
            }
            String attrType =
                (String)attributeInfoMap.get(CacheConstants.ATTRTYPE);
            String attrNS =
                WFSUtil.getNSAlias((String)attributeInfoMap.get(CacheConstants.ATTRTYPENSURL),
                                                namespaceList, request, featureTypeNode);
            attributeNode =
                (XMLElement)xsdDoc.createElementNS(SCHEMA_URL, "xsd:attribute");
            attributeNode.setAttribute("name", attrName);
            if (attrNS != null)
            {
                attributeNode.setAttribute("type", attrNS + ":" + attrType);
            }
            else
            {
                attributeNode.setAttribute("type", attrType);
            }
            parentNode.appendChild(attributeNode);
          }
        }
        // A multi-column key cannot be represented by a single column's value, so instances
        // receive a separate optional string identifier attribute.
        if (hasCompoundKey(fTypeNS+ CacheConstants.NS_SEP + fTypeName))
        {
            attributeNode =
                (XMLElement)xsdDoc.createElementNS(SCHEMA_URL, "xsd:attribute");
            if (request.getVersion().equalsIgnoreCase("1.0.0"))
            {
                attributeNode.setAttribute("name", "fid");
            }
            attributeNode.setAttribute("type", "xsd:string");
            attributeNode.setAttribute("use", "optional");
            parentNode.appendChild(attributeNode);
        }

    }

    /**
     * True when the stored key column list contains PK_SEPARATOR, meaning more than one key
     * column; a missing key list gives false. The list is upper-cased before the search, so the
     * separator is matched in upper case.
     */
    static boolean hasCompoundKey(String ftQualName)
    {
        String keyCols = DBUtil.getKeyCols(ftQualName);
        if (keyCols!=null && keyCols.toUpperCase().indexOf(CacheConstants.PK_SEPARATOR) > -1)
            return true;
        else return false;
    }
    
    /**
     * Same attribute output as the request-bound overload, but prefixes come from a prefix-to-URL
     * Hashtable. An unseen type namespace is given a generated prefix that is also stored in the
     * table.
     */
    protected static void generateFeatureTypeAttributeInfo(String fTypeNS,
                                                         String fTypeName,
                                                           XMLElement parentNode,
                                                           Hashtable namespaceList,
                                                           String version)
    {
        XMLDocument xsdDoc = (XMLDocument)parentNode.getOwnerDocument();
        XMLElement attributeNode;
        int fIdNum =  DBUtil.getID(fTypeNS+ CacheConstants.NS_SEP + fTypeName);

        List attributeInfoList = DBUtil.getFeatureAtts(fIdNum);
        if (attributeInfoList!=null)
        {
          for (Iterator iAttributeInfoList = attributeInfoList.iterator();
               iAttributeInfoList.hasNext(); )
          {
              
            Map attributeInfoMap = (Map)iAttributeInfoList.next();
            String attrName =
                (String)attributeInfoMap.get(CacheConstants.ATTRNAME);
            if (version.equalsIgnoreCase("1.1.0"))
            {
                if(attrName.equals("gml:id"))
                {
                    continue;
                }
            }
            String attrType =
                (String)attributeInfoMap.get(CacheConstants.ATTRTYPE);
            String attrNS =
                WFSUtil.getNSAlias((String)attributeInfoMap.get(CacheConstants.ATTRTYPENSURL),
                                                namespaceList);
            // Storing the new prefix means later attributes in the same namespace reuse it, and
            // setRootAttrs declares it on the root.
            if (attrNS == null)
            {
                attrNS = WFSProcessor.generateAlias(namespaceList);
                namespaceList.put(attrNS,
                               attributeInfoMap.get(CacheConstants.ATTRTYPENSURL));
            }
            attributeNode =
                (XMLElement)xsdDoc.createElementNS(SCHEMA_URL, "xsd:attribute");
            attributeNode.setAttribute("name", attrName);
            if (attrNS != null)
            {
                attributeNode.setAttribute("type", attrNS + ":" + attrType);
            }
            else
            {
                attributeNode.setAttribute("type", attrType);
            }
            parentNode.appendChild(attributeNode);
          }
        }
        if (hasCompoundKey(fTypeNS+ CacheConstants.NS_SEP + fTypeName))
        {
            attributeNode =
                (XMLElement)xsdDoc.createElementNS(SCHEMA_URL, "xsd:attribute");
            // As in the other overload, only version 1.0.0 gives the compound-key attribute the
            // name fid.
            if (version.equalsIgnoreCase("1.0.0"))
            {
                attributeNode.setAttribute("name", "fid");
            }
            attributeNode.setAttribute("type", "xsd:string");
            attributeNode.setAttribute("use", "optional");
            parentNode.appendChild(attributeNode);
        }

    }
}
