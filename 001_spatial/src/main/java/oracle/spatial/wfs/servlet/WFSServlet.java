/*
 * Answers WFS requests over HTTP against an Oracle database. GET reads key-value parameters and
 * checks SERVICE, REQUEST and VERSION. It then sends the request to one of five paths:
 * GetCapabilities, DescribeFeatureType 1.1.0, GetFeature 1.1.0, an XMLType wrapper schema chosen
 * by XMLTYPEWRAPPERID, or a feature type XSD chosen by FEATURETYPEID. POST parses an XML body and
 * removes a SOAP envelope if there is one. It passes the request element to WFSProcessor and wraps
 * the answer again. Both handlers build their base URL with getURL, open a connection through
 * DBUtil and close it in a finally block. Stored schemas are reused unless timestamps in MDSYS
 * tables show they are older than the data, in which case they are rebuilt and written back.
 */
package oracle.spatial.wfs.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleConnection;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.InvalidUpdateSequenceException;
import oracle.spatial.ows.exception.MissingParameterValueException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.wfs.Config;
import oracle.spatial.wfs.DescribeFeatureTypeProcess;
import oracle.spatial.wfs.DescribeFeatureTypeProcess11;
import oracle.spatial.wfs.GetCapabilitiesProcess;
import oracle.spatial.wfs.GetCapabilitiesRequest;
import oracle.spatial.wfs.GetFeatureProcess11;
import oracle.spatial.wfs.VersionNegotiation;
import oracle.spatial.wfs.WFSAdmin;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.wfs.WFSRequest;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.common.Util;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * WFSServlet serves WFS requests over Oracle Database.
 * 
 */
public class WFSServlet extends HttpServlet {

    private static final long serialVersionUID = 2950031136757529250L;
    private static final Logger LOG = Logger.getLogger(WFSServlet.class.getName()); 
    /**
     * One factory shared by every instance and thread; createXMLStreamWriter draws its writers
     * from it.
     */
    private static XMLOutputFactory xof = XMLOutputFactory.newInstance();

    /**
     * SOAP 1.1 envelope namespace: doPost compares the request root against it and uses it for the
     * Envelope and Body it adds, and processResponse uses it for the Fault.
     */
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    // Initializes writer for stax
    private static XMLStreamWriter createXMLStreamWriter(OutputStream stream) throws XMLStreamException {
        // Each writer encodes its output as UTF-8.
        return xof.createXMLStreamWriter(stream, "UTF-8");
    }
    
    // Create URL base
    private static String getURL(HttpServletRequest req) {
        
        // First look up the properties file
        String protocol = Config.getProtocol();  
        String host = Config.getHost();
        String port = Config.getPort();
        String contextRoot = Config.getContextRoot();
        String serviceName = Config.getServiceName();
        
        String secureString = "://";
        String colonString = ":";
        String slashString = "/";
        // Service path used when Config gives no service name.
        String Sservice="/wfs";
            
        StringBuilder b = new StringBuilder(100);
        
        // Without a configured protocol, the request scheme ("http" or "https") is used.
        // An explicit port is always appended, even when it is the scheme default.
        b.append( ((protocol!=null)?protocol:req.getScheme()) )
                      .append(secureString)
                      .append(((host!=null)?host:req.getServerName()))
                      .append(colonString)                     
                      .append(((port!=null)?port:req.getLocalPort()))
                      .append(((contextRoot!=null)?contextRoot:req.getContextPath()))
                      .append(((serviceName!=null)?serviceName:Sservice))
                      .append((!WFSUtil.isEmpty(req.getPathInfo())?req.getPathInfo():""));

        return b.toString();
    }
    
    /**
     * Needed for the raw Enumeration from getParameterNames and the raw Hashtable values read from
     * DBUtil maps.
     */
    @SuppressWarnings("unchecked")
    public void doGet(HttpServletRequest req, HttpServletResponse res) 
                      throws ServletException, IOException {
        // Opened inside the try and closed in the finally on every path, including errors and the
        // early return of the OWSException handler.
        OracleConnection conn = null;
        // When this is non-null at the finally, it is printed to the client as the error response.
        XMLElement serviceExceptionReportE = null;
        // Obtained once, before any branch runs; every branch and the error report write to this
        // stream.
        ServletOutputStream out = res.getOutputStream();
        
        // -1 means no single FEATURETYPEID was given. A comma-separated value fills featureTypeIds
        // instead, so one parameter fills only one of the two.
        int featureTypeId = -1;
        List<Integer> featureTypeIds = new ArrayList<Integer>();
        String xmlTypeWrapperId = null;
        String request = null;
        String version = null;        
        String service = null;
        // Starts as "" so an absent UPDATESEQUENCE and an empty one are treated the same by the
        // check further down.
        String updatesequence = "";
        ArrayList<String> acceptversions = new ArrayList<String>();
        List<String> sections = null;
              
        // Only read by serviceExceptionReporting to choose an error code.
        List<String> typeNames = new ArrayList<String>();
        
        // Set response's encoding as UTF-8
        res.setCharacterEncoding("UTF-8");
        
        try {
            // The connection is opened before the parameters are parsed, so if it cannot be
            // obtained every request type fails into the generic catch.
            conn = DBUtil.getOracleConnection();
            // Default content type; the DescribeFeatureType and GetFeature 1.1.0 branches may set
            // a different one.
            res.setContentType("text/xml");
            
            String paramName;
            String reqName;
            Enumeration paramNames = req.getParameterNames();
            while (paramNames.hasMoreElements()) {
                paramName = (String) paramNames.nextElement();
                if (paramName == null) {
                    continue;
                }
                // parameter names are matched case-insensitively
                reqName = paramName.toUpperCase();              
                if (reqName.equals("REQUEST")) {
                    request = req.getParameter(paramName);
                }
                else if (reqName.equals("SERVICE")) {
                    service = req.getParameter(paramName);
                }
                else if (reqName.equals("VERSION")) {
                    // VERSION is passed through DataValidator.sanitize; REQUEST, SERVICE and
                    // UPDATESEQUENCE are kept as sent.
                    version = DataValidator.sanitize(req.getParameter(paramName), true);
                }                
                else if (reqName.equals("UPDATESEQUENCE")) {
                    updatesequence = req.getParameter(paramName);
                }                
                else if (reqName.equals("TYPENAME")) {
                    String typeNameValue = req.getParameter(paramName);                    
                    LOG.log(Level.FINEST, "typeName: {0}", typeNameValue);                     
                    if (typeNameValue.indexOf(",") > -1) {
                        // "a,b" adds the two names "a" and "b"; a value with no comma is added
                        // whole.
                        typeNames.addAll(Arrays.asList(Util.commaPattern.split(typeNameValue)));
                    }
                    else {
                        typeNames.add(typeNameValue);
                    }
                }
                else if (reqName.equals("FEATURETYPEID")) {
                    String featureTypeIDStr = req.getParameter(paramName);
                    LOG.log(Level.FINEST, "featureTypeId: {0}", featureTypeIDStr);                                         
                    if (featureTypeIDStr != null) {
                        // "3,7" puts 3 and 7 in featureTypeIds and leaves featureTypeId at -1,
                        // while "3" sets featureTypeId to 3. A value that is not a number throws
                        // NumberFormatException, which ends in the generic catch and its error
                        // report.
                        if (featureTypeIDStr.indexOf(",") > -1) {
                            String [] featureTypeIds1 = Util.commaPattern.split(featureTypeIDStr);
                            for (String f : featureTypeIds1) {
                            featureTypeIds.add(Integer.valueOf(f));   
                            }
                        } else {                     
                            featureTypeId = Integer.parseInt(featureTypeIDStr);
                        
                        }
                    }
                } 
                else if (reqName.equals("SECTIONS")) {
                    String sectionsStr = req.getParameter(paramName);
                    LOG.log(Level.FINEST, "sections: {0}", sectionsStr);
                    if (sectionsStr != null) {
                        // Arrays.asList gives a fixed-size view backed by the split array; this
                        // list is only read afterwards.
                        sections = Arrays.asList(Util.commaPattern.split(sectionsStr));
                    } 
                }                
                else if (reqName.equals("XMLTYPEID")) {
                    // accepted, but not used
                }
                else if (reqName.equals("XMLTYPEWRAPPERID")) {
                    //to generate a wrapper schema for an XMLType column. 
                    xmlTypeWrapperId = req.getParameter(paramName);
                }
                else if (reqName.equals("ACCEPTVERSIONS")) {
                    String VTemp = DataValidator.sanitize(req.getParameter(paramName), true);                                  
                    LOG.log(Level.FINEST, "acceptversions: {0}", VTemp);
                    // "1.1.0,1.0.0" becomes two entries, in the order sent, for the version
                    // negotiation.
                    acceptversions.addAll(Arrays.asList(Util.commaPattern.split(VTemp)));             
                }                
            }
            // SERVICE must equal "WFS" exactly, case included, and is checked before REQUEST. Both
            // exceptions are OWSExceptions, so the client gets a WFS 1.1 exception report.
            if (service == null) {   
                LOG.log(Level.FINEST, "NULL SERVICE PARAM");
                throw new MissingParameterValueException("SERVICE parameter value is missing", "Service", "WFSServlet.doGet", null);
            } else if (!service.equals("WFS")) {
                LOG.log(Level.FINEST, "INVALID SERVICE PARAM");
                throw new InvalidParameterValueException("SERVICE parameter value is invalid", "Service", "WFSServlet.doGet", null);
            } else {
                LOG.log(Level.FINEST, "SERVICE PARAM OK");
            }
            if (request == null) {
                LOG.log(Level.FINEST, "NULL REQUEST PARAM");
                throw new MissingParameterValueException("REQUEST parameter value is missing", "Request", "WFSServlet.doGet", null);
            }
            
            // Computed once and passed to every branch, so all URLs in the responses share the
            // same base.
            String urlBase = getURL(req);    
            
            // GetCapabilities is handled before any VERSION check. It is therefore the only
            // request that may leave VERSION out, and it then defaults to 1.1.0.
            if (request.equals("GetCapabilities")) {
                if (version == null) {
                    version = "1.1.0"; // default
                }
           // Checked only for versions other than 1.0.0 and for a value that is not empty. The
           // value must be all digits and must not be above the server's sequence. With a server
           // value of 5, a request value of 6 raises InvalidUpdateSequenceException, while 5 or 3
           // pass.
           if (!version.equals("1.0.0") && updatesequence !=null && !updatesequence.equals("")) {    
               //updatesequence is a positive integer value
                    if (!WFSUtil.containingOnlyNumbers(updatesequence)) {
                        throw new InvalidParameterValueException("UPDATESEQUENCE parameter must be a long number", "updatesequence", "WFSServlet.doGet", null);
                    
                    }else if (Long.valueOf(updatesequence) > GetCapabilitiesProcess.getUpdateSequenceFromServer()){
                        LOG.log(Level.FINEST, "INVALID UPDATESEQUENCE PARAM");
                        throw new InvalidUpdateSequenceException("UPDATESEQUENCE parameter (long) value in the request is greater than the one in the service metadata", "updatesequence", "WFSServlet.doGet", null);
                    }
            }               
                GetCapabilitiesRequest gcR = new GetCapabilitiesRequest(); 
                
                // If GetCapabilities v1.0.0 but AcceptVersions parameter is specified then its value be ignored.                 
                if (version.equals("1.0.0") && (!acceptversions.isEmpty())) {
                    acceptversions.clear();
                }
                gcR.setAcceptVersions(acceptversions);                
                gcR.setVersion(version);
                
                // Capabilities are built for the negotiated version, which may differ from the
                // requested one.
                String negotiatedVersion = VersionNegotiation.negotiateVersion(gcR, null, null);
                       
                WFSRequest wfsReq = new WFSRequest();
                // GET and POST endpoints are given the same base URL in the capabilities document.
                wfsReq.setGetBaseURI(urlBase);   
                wfsReq.setPostBaseURI(urlBase);                    
                // sections is null when SECTIONS was not sent.
                XMLDocument resxd = GetCapabilitiesProcess.computeWFSCapabilities(wfsReq, negotiatedVersion, updatesequence, sections);
                resxd.setEncoding("UTF-8");
                resxd.getDocument().print(out);
            } 
            else if (WFSUtil.isEmpty(version)) {
                LOG.log(Level.FINEST, "MISSING VERSION PARAM");
                throw new MissingParameterValueException("VERSION parameter value is missing", "Version", "WFSServlet.doGet", null);     
            }        
            else if (!(version.equals("1.0.0") || version.equals("1.1.0"))) {
                LOG.log(Level.FINEST, "INVALID VERSION PARAM");
                throw new InvalidParameterValueException("VERSION parameter value is invalid", "Version", "WFSServlet.doGet", null);    
            }        
            else if (version.equals("1.1.0") && request.equals("DescribeFeatureType")) {
                LOG.finest("GET KVP request for DescribeFeatureType operation for WFS 1.1.0");
                // Receives the whole raw parameter map rather than the values parsed above, and
                // sets the response content type itself.
                XMLDocument resxd = DescribeFeatureTypeProcess11.doGetDescribeFeatureType11(req.getParameterMap(), urlBase);
                DescribeFeatureTypeProcess11.setResponseContentType(req, res, version);
                resxd.setEncoding("UTF-8");
                resxd.getDocument().print(out);
            } 
            else if (request.equals("GetFeature") && version.equals("1.1.0")) {  
             
                // The callback lets the process set the content type on this response, using the
                // format it resolves from the parameters.
                XMLDocument resxd = GetFeatureProcess11.doGetGetFeature11(conn, req.getParameterMap(),
                                    new GetFeatureProcess11.ServerResponseInterface() {
                        @Override
                        public void setContentType(String contentType) {
                            res.setContentType(contentType);
                        }
                    }, 
                    urlBase,  
                    version);
                    
                // The document is printed into a buffer first and copied to the client only after
                // printing succeeds. An error while printing therefore writes nothing to out
                // before the error report.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                resxd.setEncoding("UTF-8");
                resxd.getDocument().print(outputStream);
                outputStream.close();   
                outputStream.writeTo(out);        
            } 
            else if (xmlTypeWrapperId != null) { 
                String wrapperSchema; 
                String colName;                
                Timestamp lastWrapperGenerateTS = null;
                Timestamp lastUpdateTS = null;
                XMLSchema logicalSchema;
                String xmlTypeNamespaceURL;
                int featureTypeIdValueInHashTable;
                List<String> objPathInfo;
                String rootElemName;
                ByteArrayOutputStream outputStream;
                PreparedStatement pstmt1 = null;
                PreparedStatement pstmt2 = null;
                ResultSet rset = null;
                XMLDocument wrapperSchemaXML = null;
                SQLXML wrapperSchemaSQLXMLType;                   
                // The map is keyed by the numeric wrapper id. A value that is not a number fails
                // here with NumberFormatException.
                Map<Integer, Hashtable> objectMap = DBUtil.getXMLColInfo(Integer.parseInt(xmlTypeWrapperId));
                Hashtable hashTableValuesContainer;                
                
                // Use the cached wrapper schema, if there is one.
                if (objectMap.get(Integer.valueOf(xmlTypeWrapperId)) != null) {
                    wrapperSchemaXML = 
                        (XMLDocument)((Hashtable)objectMap.get(Integer.valueOf(xmlTypeWrapperId))).get("xmlTypeWrapperXsd");
                }
                
                try {
                    // Read the timestamps from MDSYS.WFS_FeatureTypeXMLCOLINFO$; a stale wrapper schema is discarded
                    String updateTS1 =  
                       " select lastUpdateTS, lastWrapperGenerateTS from " +
                       "MDSYS.WFS_FeatureTypeXMLCOLINFO$" + 
                       " where  id = ? ";
    
                    pstmt1 =  conn.prepareStatement(updateTS1);
                    pstmt1.setInt(1, Integer.parseInt(xmlTypeWrapperId));
                    LOG.log(Level.FINEST, "DB Command : {0}", updateTS1);
                    LOG.log(Level.FINEST, "Parameter 1 : {0}", xmlTypeWrapperId);
                    
                    rset = pstmt1.executeQuery();
                    // The stored wrapper is thrown away when it was never generated or when the
                    // column info changed after it was generated. For example, an update at 10:05
                    // with generation at 10:00 forces a rebuild. If there is no row, whatever the
                    // map held is used.
                    if (rset.next()) {
                        lastUpdateTS = rset.getTimestamp(1);
                        lastWrapperGenerateTS = rset.getTimestamp(2); 
                        if (lastWrapperGenerateTS == null || lastUpdateTS.after(lastWrapperGenerateTS)) {
                            wrapperSchemaXML = null;
                        }
                    } 
                } finally {
                    // Result set and statement are closed even when the query fails.
                    DBUtil.close(rset, pstmt1, null);                    
                }
                
                if (wrapperSchemaXML == null) {
                    // Rebuilding needs a map entry for this id. Without one, the container is null
                    // and the request ends in the generic error report.
                    hashTableValuesContainer = objectMap.get(Integer.valueOf(xmlTypeWrapperId));
                    XMLDocument logicalSchemaXML = (XMLDocument) hashTableValuesContainer.
                                                       get("xmlTypeXsd"); 
                    // Builds a schema object from the stored logical XSD, with Config.getXsdLocURL
                    // as the base URL for resolving referenced schemas.
                    XMLSchema schemaElement = new XSDBuilder().build(logicalSchemaXML, 
                                                                     new URL(Config.getXsdLocURL()));
                    logicalSchema = schemaElement;
                    
                    xmlTypeNamespaceURL = (String) hashTableValuesContainer.get(CacheConstants.NAMESPACEURL);
                    featureTypeIdValueInHashTable = (Integer) hashTableValuesContainer.            
                                                              get(CacheConstants.FEATURETYPEID);
                    colName = (String) hashTableValuesContainer.get(CacheConstants.COLUMNNAME);
                    LOG.log(Level.FINER, "colName : {0}", colName);
                    objPathInfo = (List) hashTableValuesContainer.get(CacheConstants.OBJPATHINFO);    
                    // Replaces the raw column name with the wrapper name, for example
                    // "ft_12_DOC_a_b"; see generateWrapperColName.
                    colName = generateWrapperColName(featureTypeIdValueInHashTable, colName, objPathInfo);
                    LOG.log(Level.FINER, "wrapperColName : {0}", colName);
                    rootElemName = getRootElemName(logicalSchema);
                    LOG.log(Level.FINER, "rootElemName : {0}", rootElemName);
                      
                    // Produces the wrapper XSD that is stored, returned and cached below.
                    wrapperSchemaXML = WFSAdmin.registerXMLTypeColumn(logicalSchema, rootElemName, 
                                           xmlTypeNamespaceURL, colName, xmlTypeWrapperId, urlBase);                          
                    
                    outputStream = new ByteArrayOutputStream();
                    wrapperSchemaXML.print(outputStream);
                    outputStream.close();
                    wrapperSchema = outputStream.toString();
                    
                    LOG.log(Level.FINEST, "wrapper XSD: {0}", wrapperSchema);
                    wrapperSchemaSQLXMLType = conn.createSQLXML();
                    wrapperSchemaSQLXMLType.setString(wrapperSchema);
                    
                    try {
                        String updateTS2 =  
                            " update MDSYS.WFS_FeatureTypeXMLCOLINFO$ set xsdWrapperDesc = ?, " +
                                "lastWrapperGenerateTS = sysdate where id = ? ";
                        pstmt2 =  conn.prepareStatement(updateTS2);
                        pstmt2.setSQLXML(1, wrapperSchemaSQLXMLType);
                        pstmt2.setInt(2, Integer.parseInt(xmlTypeWrapperId));                        
                        LOG.log(Level.FINEST, "DB Command : {0}", updateTS2);
                        LOG.log(Level.FINEST, "Parameter : 1 :{0}", wrapperSchema);
                        LOG.log(Level.FINEST, "Parameter : 2 :{0}", xmlTypeWrapperId);                    
                        pstmt2.executeUpdate();  
                    } finally {
                        // Closes the update statement whether or not the update succeeded.
                        DBUtil.close(null, pstmt2, null);
                    }
                    // The response is written only after the database row is updated, so a failed
                    // update sends the error report instead of the schema.
                    out.println(wrapperSchema);
                      
                    // Stored under the key read at the top of this branch, so a later lookup in
                    // the same map finds the rebuilt schema.
                    hashTableValuesContainer.put("xmlTypeWrapperXsd", wrapperSchemaXML);
                    
                } else {
                    // Stored wrapper is still current: it is printed without touching the database
                    // row.
                    outputStream = new ByteArrayOutputStream();
                    wrapperSchemaXML.print(outputStream);
                    outputStream.close();
                    out.println(outputStream.toString());
                }        
            } 
            else if (featureTypeId != -1 || featureTypeIds.size() >0) { 
            String fullyQualifiedFTName;
            ByteArrayOutputStream outputStream;

            // Here version is already known to be 1.0.0 or 1.1.0, so this rejects 1.1.0. The
            // generic Exception leads to the error report and not to an OWS report.
            if (!version.equals("1.0.0")) {
                throw new Exception("Invalid version");
            }
            // For several ids, all local names are collected, but only the first non-null
            // reference XSD is kept. With ids [3,7], the schema of 3 is used, and
            // removeRedundantXSDElements trims it to the elements named by 3 and 7.
            if (featureTypeIds.size() > 0) {
                ArrayList<String> localNames = new ArrayList<String>();
                Document schemaXML = null;
                for (int i=0; i< featureTypeIds.size(); i++) {
                    String fullQualifiedFTName1 =  DBUtil.getFullQualifiedFT(featureTypeIds.get(i));
                    localNames.add(WFSUtil.getNameSegment(fullQualifiedFTName1));
                    
                    if (schemaXML == null) {
                        schemaXML = DBUtil.getftRefXSD(featureTypeIds.get(i));  
                    }
                }  
                DescribeFeatureTypeProcess.removeRedundantXSDElements(schemaXML, localNames);
                outputStream = new ByteArrayOutputStream();
                ((XMLDocument)schemaXML).print(outputStream);
                outputStream.close();
                out.println(outputStream.toString());
            } else {
                                 
                // A null full name means the id is unknown, and the request fails into the generic
                // error report.
                fullyQualifiedFTName = DBUtil.getFullQualifiedFT(featureTypeId);
                if (fullyQualifiedFTName == null) {
                    throw new Exception("Invalid feature type id provided.");
                }
         
                // The full name carries both the namespace URL and the local name, and
                // generateFeatureTypeXSD needs them separately.
                String nsUrl = WFSUtil.getNsUrlSegment(fullyQualifiedFTName);
                String featureTypeName = WFSUtil.getNameSegment(fullyQualifiedFTName);   
                
                Map<String, Object> ftXMLs = null;
                Document schemaXML = null;
                
                // get the values stored in mdsys.wfs_featureType table 
                ftXMLs = DBUtil.getDescribeFeatureXML(featureTypeId);
                
                LOG.log(Level.FINEST, "fullQualifiedFtName  : {0}", fullyQualifiedFTName);
              
                if (ftXMLs == null) {
                    throw new Exception("Invalid feature type id provided.");
                } 
                XMLElement schemaElement = null;    
                
                // The stored XSD is reused when it exists and either has no generation time or was
                // not generated before the last feature update. For example, generated at 10:00
                // with an update at 09:00, it is reused; with an update at 11:00, it is rebuilt.
                if (ftXMLs.get(CacheConstants.DESCRIBEFEATURETYPE) != null && 
              (ftXMLs.get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS) == null ||
               !((Timestamp)ftXMLs.get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS)).
                  before((Timestamp)ftXMLs.get(CacheConstants.LASTFEATUREUPDATETS)))) {                
                    schemaElement = (XMLElement)
                        ((XMLDocument)ftXMLs.get(CacheConstants.DESCRIBEFEATURETYPE)).
                                                               getDocumentElement();
                }
                else {
                    // Builds a fresh 1.0.0 XSD for the feature type using this request's base URL.
                    schemaXML = DescribeFeatureTypeProcess.generateFeatureTypeXSD(nsUrl, featureTypeName, 
                                                                            urlBase,"1.0.0");
                    schemaElement = (XMLElement)schemaXML.getDocumentElement();
                    CallableStatement cstmt = null;
                    // One PL/SQL call stores the XSD, stamps the generation time and reads both
                    // timestamps back. Binds: 1 is the XSD, 2 is the id for the update, 3 is the
                    // id for the select, and 4 and 5 are the output timestamps.
                    String updateTS =  
                        " declare t1 timestamp(6); t2 timestamp(6); " + 
                        "begin " +
                        "update mdsys.WFS_FeatureType$" + 
                            " set DESCRIBEFEATURETYPE = ?, " + 
                            "LASTDESCRIBEFEATURETYPEGENTS = sysdate " +  
                        "where featureTypeId = ?; " +
                        "select LASTDESCRIBEFEATURETYPEGENTS, " 
                            + "LASTFEATUREUPDATETS" + 
                        " into t1, t2 from " +
                          "mdsys.WFS_FeatureType$" +
                        " where featureTypeId = ?; "+ 
                        "? := t1; ?:= t2; " +
                        "end; ";
                    Timestamp lastDescribeFeatureTypeGenTS = null;
                    Timestamp lastFeatureUpdateTS = null;
                    try {
                        cstmt = conn.prepareCall(updateTS);
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        ((XMLDocument)schemaElement.getOwnerDocument()).print(pw);
                        
                        // The stored text goes through sanitizeXML. The response further down is
                        // printed from the DOM itself, not from this string.
                        String schemaStr = DataValidator.sanitizeXML(sw.toString());

                        SQLXML sqlxml = conn.createSQLXML();
                        sqlxml.setString(schemaStr);
                        cstmt.setSQLXML(1, sqlxml);
                        cstmt.setInt(2, featureTypeId);
                        cstmt.setInt(3, featureTypeId);  

                        cstmt.registerOutParameter(4, Types.TIMESTAMP);
                        cstmt.registerOutParameter(5, Types.TIMESTAMP);

                        LOG.log(Level.FINEST, "DB Command :{0}", updateTS);
                        LOG.log(Level.FINEST, "Parameter 1 :  {0}", schemaStr);
                        LOG.log(Level.FINEST, "Parameter 2 :  {0}", featureTypeId);
                        LOG.log(Level.FINEST, "Parameter 3 :  {0}", featureTypeId);
                        LOG.finest("Parameter 4 :  OUT Types.TIMESTAMP");
                        LOG.finest("Parameter 5 :  OUT Types.TIMESTAMP");
                        cstmt.execute();
            
                        lastDescribeFeatureTypeGenTS = cstmt.getTimestamp(4);
                        lastFeatureUpdateTS = cstmt.getTimestamp(5);
                        
                    } finally {
                        // Closes the call whether or not it succeeded. If it fails, the map is not
                        // updated and the error report is sent.
                        DBUtil.close(null, cstmt, null);
                    }
            
                    // The map takes the database's own timestamps, so the next check above
                    // compares values the database wrote, not local clock times.
                    if (lastDescribeFeatureTypeGenTS != null) {
                        ftXMLs.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS, 
                                   lastDescribeFeatureTypeGenTS);
                    }
                    if (lastFeatureUpdateTS != null) {
                        ftXMLs.put(CacheConstants.LASTFEATUREUPDATETS, 
                                   lastFeatureUpdateTS);
                    }  
                    ftXMLs.put(CacheConstants.DESCRIBEFEATURETYPE,
                               schemaElement.getOwnerDocument());
                }
                
                outputStream = new ByteArrayOutputStream();
                ((XMLDocument)schemaElement.getOwnerDocument()).print(outputStream);
                outputStream.close();
                out.println(outputStream.toString());
              }
            } else  {
                // Reached when neither a REQUEST value handled above nor an id parameter applies.
                throw new Exception("Invalid input provided.");
            }              
        }   
        // OWS Exception handler
        catch (OWSException owsException) {
            // Every OWSException is reported with the WFS 1.1 handler, whatever version was asked
            // for. The return still runs the finally, which prints this report and closes the
            // connection.
            serviceExceptionReportE = OWSExceptionHandlerFactory.getInstance().create(
                OWSExceptionHandlerType.WFS11ExceptionHandler).createExceptionReport(owsException);
            return;
        }

        // Catches Exceptions.          
        catch(Exception ex) { 
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
            // The error code is chosen from the parameters already parsed, not from the exception;
            // see serviceExceptionReporting.
            serviceExceptionReportE = 
            serviceExceptionReporting(service, version, typeNames, featureTypeId);
        }
        
        finally { 
            // The report is printed after whatever the failed branch already wrote to out.
            if (serviceExceptionReportE != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ((XMLDocument)serviceExceptionReportE.getOwnerDocument()).print(outputStream);
                outputStream.close();
                out.println(outputStream.toString());
            }
            try {  
                JDBCAdapter.closeOracleConnection(conn);                
            } catch (Exception ex) {
                // A failure while closing replaces the normal end of the request with a
                // ServletException that carries only the message.
                throw new ServletException(ex.getMessage());
            }            
        }
    }
  
    /**
     * Joins "ft", the feature type id, the column name and each path segment with "_". For
     * example, (12, "DOC", ["a","b"]) gives "ft_12_DOC_a_b". A null or empty path list gives
     * "ft_12_DOC".
     */
    public String generateWrapperColName(int featureTypeId, 
                                         String columnName, 
                                         List<String> objPathInfo) {
        String wrapperColName = "";  
               wrapperColName += "ft" + "_" + featureTypeId + "_"+ columnName;
        if (objPathInfo != null) {
            for (int i=0; i< objPathInfo.size(); i++) {
               wrapperColName += "_" + objPathInfo.get(i);
            }
        }
        return wrapperColName;
    }
    
    
    /**
     * Returns the name of the first element in the schema for the target namespace. With no
     * namespace (""), it uses the node table entry keyed by "". It returns null when the target
     * namespace is null. A schema with no elements makes the array access throw.
     */
    public String getRootElemName(XMLSchema logicalSchema) {
        String rootElemName;
        String ns = logicalSchema.getSchemaTargetNS();  
        
        if (ns != null && !ns.equals("")) {
            rootElemName = 
                ((XSDElement) logicalSchema.getSchemaByTargetNS(ns).
                    getElementSet()[0]).getName();
        }            
        else if ("".equals(ns)) {
            XMLSchemaNode namedElements = (XMLSchemaNode) logicalSchema.
                   getXMLSchemaNodeTable().get("");
            rootElemName = ((XSDElement) namedElements.getElementSet()[0]).getName();
        }
        else {
            rootElemName = null;
        }
        
        return rootElemName;            
    }
    
    /**
     * Builds an ogc:ServiceExceptionReport, version 1.2.0, with one ServiceException. The first
     * matching case in order picks its code, and when none matches the element has no code or
     * text. Because featureTypeId stays -1 unless one FEATURETYPEID was sent, most failures with
     * SERVICE=WFS, such as a failed GetCapabilities, are reported as InvalidParameterValue on
     * featureTypeId.
     */
    private static XMLElement serviceExceptionReporting(String service, String version,
                                     List<String> typeNames, int featureTypeId) {
        
        XMLDocument excDoc = new XMLDocument();
        XMLElement serviceExceptionReportE = 
          (XMLElement)excDoc.createElementNS(CacheConstants.OGC_URL, "ogc:ServiceExceptionReport"); 
        ((XMLDocument)serviceExceptionReportE.getOwnerDocument()).setEncoding("UTF-8"); 
        serviceExceptionReportE.setAttribute("version", "1.2.0");
        // Set the "xmlns:xsi" attribute 
        serviceExceptionReportE.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                                               "xmlns:xsi", 
                                               CacheConstants.XSI_URL);
        
        // Set the "xsi:schemaLocation" attribute 
        serviceExceptionReportE.setAttribute("xsi:schemaLocation", 
                    "http://www.opengis.net/ogc " + Config.getExXsdLocURL()
                                           + "OGC-exception.xsd");           
        
        excDoc.appendChild(serviceExceptionReportE);
        
        XMLElement serviceException =
            (XMLElement)excDoc.createElementNS(CacheConstants.OGC_URL, "ogc:ServiceException");    
          serviceExceptionReportE.appendChild(serviceException);
        
        // Also covers a SERVICE present but not equal to "WFS", which is still reported as a
        // missing value.
        if (service == null || !service.equals("WFS")) {
            serviceException.setAttribute("code", "MissingParameterValue");
            serviceException.setAttribute("locator", "service");
            serviceException.appendChild(
                excDoc.createTextNode("Operation request does not include a parameter value"));
                
        } else if (featureTypeId == -1) {
            serviceException.setAttribute("code", "InvalidParameterValue");
            serviceException.setAttribute("locator", "featureTypeId");
            serviceException.appendChild(
                excDoc.createTextNode("Operation request contains an invalid parameter value"));
        } else if (typeNames.size()== 0) {    
            serviceException.setAttribute("code", "MissingParameterValue");
            serviceException.setAttribute("locator", "featureType");
            serviceException.appendChild(
                excDoc.createTextNode("Operation request does not include a parameter value"));
        } else if (!version.equals("1.0.0") && !version.equals("1.1.0")) {
            serviceException.setAttribute("code", "VersionNegotiationFailed");
            serviceException.appendChild(
                excDoc.createTextNode("List of versions in AcceptVersions parameter value, GetCapabilities operation request, " +
                                                                    "did not include any version supported by this server"));            
        }         
        return serviceExceptionReportE;
    } 
    
    /**
     *
     * Override HttpServlet.doPost(), to allow SOAP over HTTP POST.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) 
            throws ServletException, IOException {
        
        // Holds, in turn, the request root, the element inside the SOAP Body, and finally the
        // element that is serialized back to the client.
        Element rElem = null;
        
        try {
            DOMParser parser = new DOMParser();
            // External entities in the request are not resolved
            parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            OracleConnection conn = null;
            try 
            {
                // Parses request messages
                parser.parse(req.getInputStream());
                // Skips comments and processing instructions before the root, so rElem is the
                // document element.
                rElem = (Element)getFirstRealChildNode(parser.getDocument());
                conn = DBUtil.getOracleConnection();
                // Auto-commit is off while the request runs and is set back to true in the
                // finally, before the connection is closed.
                conn.setAutoCommit(false);
                
                boolean isSoap = false;
                // Process the SOAP wrapped WFS request, and return 
                // the SOAP wrapped response as well.
                if (rElem.getNamespaceURI().equals(SOAP_NAMESPACE)) {
                    isSoap = true;
                    rElem = (Element)getElement(rElem.getElementsByTagNameNS(
                        SOAP_NAMESPACE, "Body").item(0).getFirstChild());
                }
                
                // The same base URL as GET is used, so URLs in POST responses match the
                // capabilities document.
                XMLElement resp = WFSProcessor.processWFSRequest((XMLElement)rElem, conn,  getURL(req));
                // The Envelope and Body are made in the response's own document so the response
                // node can be appended without importing it. processResponse turns an exception
                // report into a Fault first.
                if (isSoap) {
                    Document d = resp.getOwnerDocument();
                    Element e1 = d.createElementNS(SOAP_NAMESPACE, "S:Envelope");
                    Element e2 = d.createElementNS(SOAP_NAMESPACE, "S:Body");
                    e1.appendChild(e2);
                    e2.appendChild(processResponse(resp));
                    resp = (XMLElement)e1;
                }
                rElem = resp;
            }
            catch (Exception ex) {
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
                // Any failure, including a parse error, becomes a WFS-1052 error element. It is
                // sent through the same serialization path but is not SOAP-wrapped, even for a
                // SOAP request.
                WFSException e = new WFSException ("WFS-1052", "", "", ex);
                rElem = e.translateWFSErrorResponse(e);                         
            }
            finally {
                // conn stays null when parsing failed before the connection was obtained.
                if (conn != null) {
                    conn.setAutoCommit(true);                    
                    JDBCAdapter.closeOracleConnection(conn);                                                                        
                }
            }
            // Prepares the HTTP response ready for writing.
            res.setContentType("text/xml; charset=UTF-8");
            // Only a root tagged exactly "ows:ExceptionReport", in any letter case, gets status
            // 400. A SOAP fault has root S:Envelope and keeps the default status.
            if (rElem.getTagName().equalsIgnoreCase("ows:ExceptionReport")) {
                res.setStatus(400);
            }
            ServletOutputStream out = res.getOutputStream();
            // A Transformer with no stylesheet writes the DOM subtree as it is.
            Transformer transformer = 
                TransformerFactory.newInstance().newTransformer();
            javax.xml.transform.Source source = new DOMSource(rElem);
            javax.xml.transform.Result result = new StreamResult(out); 
            // The output encoding follows the request's declared character encoding, sanitized,
            // while the Content-Type header always says UTF-8. With no declared encoding, the
            // transformer's default applies.
            String encoding = req.getCharacterEncoding();
            if (encoding != null) {
                transformer.setOutputProperty(OutputKeys.ENCODING, 
                                              DataValidator.sanitize(encoding, true));
            }            
            transformer.transform(source, result);
        }
        catch(Exception ex) {
            LOG.log(Level.SEVERE, "", ex);
            // Failures while writing the response surface as a ServletException that carries only
            // the message.
            throw new ServletException(ex.getMessage());
        }        
    }

    
    /**
     * 
     * Process the soap response message; an exception report is wrapped in a SOAP fault.
     */
    public static Element processResponse(final Element el) 
                          {
        // A null response is treated as a broken processor result and not as an empty answer.
        if (el == null) {
            throw new IllegalStateException();
        }
        Element elm = el;
        Document document = elm.getOwnerDocument();
        if (elm.getNodeType() == Node.DOCUMENT_NODE) {
            elm = (Element)getElement(elm.getFirstChild());
        }
        // An ExceptionReport, matched by local name in any case, is moved into the detail of a
        // Fault whose faultcode is S:Server and whose faultstring is fixed. faultcode, faultstring
        // and detail are created with no namespace. Any other element is returned unchanged.
        if (elm.getLocalName().equalsIgnoreCase("ExceptionReport")) {
            Element fault = 
                document.createElementNS(SOAP_NAMESPACE, "S:Fault");
            Element faultCodeE = document.createElement("faultcode");
            faultCodeE.appendChild(document.createTextNode("S:Server"));
            fault.appendChild(faultCodeE);
            Element faultString = document.createElement("faultstring");
            faultString.appendChild(document.createTextNode("A server exception was encountered."));
            fault.appendChild(faultString);
            Element detail = document.createElement("detail");
            // appendChild takes elm out of its current parent, so the report now exists only
            // inside the fault.
            detail.appendChild(elm);
            fault.appendChild(detail);
            elm = fault;  
        }
        return elm;
    } 
    
  
    
    /**
     * Returns the first child of type ELEMENT_NODE, skipping text, comments and processing
     * instructions, or null when there is none. For a document that starts with a comment, it
     * returns the root element.
     */
    public static Node getFirstRealChildNode(final Node node) {
        if (!node.hasChildNodes()) {
            //No child nodes, so there is no element to return.
            return null;
        }    
        //Process child nodes
        NodeList nodeList = node.getChildNodes();
        for (int cc = 0; cc < nodeList.getLength(); cc++) {
            Node acurrent = nodeList.item(cc);
            if (acurrent.getNodeType() == Node.ELEMENT_NODE) {
                return  acurrent;   
            }
        }
        return null;
    }
    
    /**
     * Fixed description reported to the servlet container.
     */
    public String getServletInfo() {
            return
            "Supports HTTP GET interface for a) GetCapabilities Request for XML interface based WFS b) Feature type XSDs and c) XSDs related to XMLType column for relational-based feature types.";            
    }
  
    // Search for Element
    private static Node getElement(Node n) {
       // Starts with n itself, so an element passed in is returned as it is. Otherwise it walks
       // forward through later siblings and returns null when none is an element.
       while (n != null) {
          if (n.getNodeType() == Node.ELEMENT_NODE) {
             break;
          }
          n = n.getNextSibling();
       }
       return n;
    }

    /**
     * Fixed service name returned for every request.
     */
    public String getName() {
        return "WFS";
    }

    /**
     * Fixed value, separate from the WFS protocol versions handled in doGet.
     */
    public String getVersion() {
        return "1.0";
    }

    public DataSource getDatasource() {
        // Hands out the data source held by DBUtil, the same source the handlers' connections come
        // from.
        return DBUtil.getDataSource();
    }

}
