/*
 * Builds WFS 1.1.0 DescribeFeatureType XML Schema responses from feature type rows in
 * MDSYS.WFS_FeatureType$. doGetDescribeFeatureType11 takes type names from the TYPENAME parameter,
 * or from every 1.1.0 row when none are given, and looks up each type's id and namespace. For each
 * type it reuses the schema document in the map from DBUtil.getDescribeFeatureXML, or regenerates
 * the schema and writes it back to the table, then folds it into one merged schema with
 * mergeDescribeFeatureTypeXMLDocuments. Unknown types produce an ogc:ServiceExceptionReport from
 * serviceExceptionReporting, which translateErrorResponse turns into a WFS 1.1 exception report
 * through the OWS handler factory. Separate helpers build a bare schema root with a GML import and
 * set the HTTP content type from OUTPUTFORMAT.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.InvalidUpdateSequenceException;
import oracle.spatial.ows.exception.MissingParameterValueException;
import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.ows.exception.OperationNotSupportedException;
import oracle.spatial.ows.exception.OptionNotSupportedException;
import oracle.spatial.ows.exception.VersionNegotiationFailedException;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.common.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DescribeFeatureTypeProcess11 {
    private static final Logger logger = Logger.getLogger(DescribeFeatureTypeProcess11.class.getName());

    /**
     * Creates an xsd:schema root in the response's document with both xsd and xs bound to the XML
     * Schema namespace, the request's first target namespace, the request's other namespace
     * declarations and a GML import. The root is returned without being appended to the document,
     * so the caller must attach it.
     */
    protected static XMLElement generateDescribeFeatureRoot(DescribeFeatureRequest request, DescribeFeatureResponse response, boolean returnRemoteSchema) {
        XMLDocument doc = response.getXMLDocument();
        XMLElement root = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:schema");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+"xsd", "http://www.w3.org/2001/XMLSchema");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+"xs", "http://www.w3.org/2001/XMLSchema");

        root.setAttribute("targetNamespace", request.getTargetNamespace(0));

        List nsList = request.getNSList();
        for ( int i = 0; i < nsList.size(); i++ )
        {
            // Each entry is used as a prefix at index 0 and a namespace URI at index 1.
            String[] nsItem = (String[])nsList.get(i);

            logger.log(Level.FINEST, "item[0]: {0}",nsItem[0]);
            logger.log(Level.FINEST, "item[1]: {0}",nsItem[1]);

            // The schemaLocation entry, the bare xmlns entry and anything bound to the XML Schema
            // or Schema-instance URIs are skipped, so the xsd and xs bindings declared above are
            // not declared a second time.
            if (!nsItem[0].equals(WFSConstants.SCHEMALOCATION)
                    && !nsItem[0].equals("xmlns")
                    && !nsItem[1].equals("http://www.w3.org/2001/XMLSchema")
                    && !nsItem[1].equals("http://www.w3.org/2001/XMLSchema-instance"))
            {
                root.setAttributeNS("http://www.w3.org/2000/xmlns/",CacheConstants.XMLNS+nsItem[0], nsItem[1]);
            }
        }

        root.setAttribute("elementFormDefault", "qualified");
        root.setAttribute("attributeFormDefault", "unqualified");
        root.setAttribute("version", "1.1.0");


        /* import base gml schema */
        XMLElement eleImport1 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:import" );
        eleImport1.setAttribute("namespace" , "http://www.opengis.net/gml");
        // The local location is Config.getXsdLocURL() with gml.xsd appended directly, so that
        // configured URL needs its own trailing separator.
        if (returnRemoteSchema)
        {
            eleImport1.setAttribute("schemaLocation", "http://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
        }
        else
        {
            eleImport1.setAttribute("schemaLocation", Config.getXsdLocURL() + "gml.xsd");
        }
        root.appendChild(eleImport1);
        return root;
    }

    /**
     * Same root as the request-based overload, but the target namespace is passed in and no
     * request namespace declarations are copied; the root is again returned detached from the
     * document.
     */
    static XMLElement generateDescribeFeatureRoot(XMLDocument doc,String namespaceName, boolean returnRemoteSchema) {
        XMLElement root = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:schema");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+"xsd", "http://www.w3.org/2001/XMLSchema");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+"xs", "http://www.w3.org/2001/XMLSchema");
        root.setAttribute("targetNamespace", namespaceName);

        root.setAttribute("elementFormDefault", "qualified");
        root.setAttribute("attributeFormDefault", "unqualified");
        root.setAttribute("version", "1.1.0");


        /* import base gml schema */
        XMLElement eleImport1 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:import" );
        eleImport1.setAttribute("namespace" , "http://www.opengis.net/gml");
        if (returnRemoteSchema)
        {
            eleImport1.setAttribute("schemaLocation", "http://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
        }
        else
        {
            eleImport1.setAttribute("schemaLocation", Config.getXsdLocURL() + "gml.xsd");
        }
        root.appendChild(eleImport1);
        return root;
    }


    /**
     * Sets the response content type from the OUTPUTFORMAT parameter when present, otherwise from
     * the version: 1.0.0 gives a GML 2.1.2 subtype and 1.1.0 a GML 3.1.1 subtype.
     */
    public static void setResponseContentType(HttpServletRequest request,
                                               HttpServletResponse response, String version)
    {
        String outputFormat = null;

        Enumeration paramNames = (Enumeration)request.getParameterNames();
        while (paramNames.hasMoreElements() )
        {
            String paraTmp = (String)paramNames.nextElement();
            // Upper-casing the name makes the match case-insensitive, so outputFormat or
            // OutputFormat also match; the break keeps the first matching name.
            if (paraTmp != null && paraTmp.toUpperCase().equals("OUTPUTFORMAT"))
            {
                outputFormat = DataValidator.sanitize(request.getParameter(paraTmp), true);
                
                break;
            }
        }

        // With no OUTPUTFORMAT and a version other than 1.0.0 or 1.1.0, the content type is left
        // unchanged.
        if (outputFormat == null)
        {
            if (version.equals("1.0.0"))
            {
                response.setContentType("text/xml; " + "subtype=gml/2.1.2");
            }
            else if (version.equals("1.1.0"))
            {
                response.setContentType("text/xml; " + "subtype=gml/3.1.1");
            }
        }
        else
        {
            response.setContentType(outputFormat);
        }
    }


    /**
     * Returns the merged schema for all requested types, or an exception report document as soon
     * as one type has no row or a null id. If the type list is still empty after the database
     * lookup, the loop never runs and null is returned.
     */
    public static XMLDocument doGetDescribeFeatureType11(Map<String,String[]> paraMap, String localEndpoint) throws IOException,
            SQLException,Exception
    {
        XMLDocument finaldoc = null;
        // The parameter list is copied into a new ArrayList so type names read from the database
        // can be added to it.
        List typesv = new ArrayList(Util.getParameterAsList(paraMap, "TYPENAME"));
        String nameSpace = Util.getValue(paraMap, "NAMESPACE");
        logger.finest("nameSpace: " + nameSpace);
        String namespaceName = null;
        String ns = null;
        String defaultVersion = "1.1.0";
        String describefeatureString = null;

        // With no TYPENAME, every 1.1.0 feature type is listed; the XQuery pulls the wfs:Name text
        // out of each FEATUREDESC document as the third column.
        if (typesv.size() == 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("select t.NAMESPACEURL, t.NAMESPACEPREFIX, ");
            sb.append("XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\"; for $i in /wfs:FeatureType return $i/wfs:Name/text()' ");
            sb.append("PASSING t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000)) ");
            sb.append("from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION='"+ defaultVersion +"'");

            PreparedStatement ps = null;
            ResultSet rSet = null;

            Connection con = null;
            try
            {
                describefeatureString = sb.toString();
                con = DBUtil.getConnection();
                ps = con.prepareStatement(describefeatureString);
                logger.finest("Get KVP DescribeFeatureType request does not have any featureTypes. DB Command: " + describefeatureString);
                rSet = ps.executeQuery();

                while (rSet.next())
                {
                    // When NAMESPACE was not given, each row overwrites it, so the last row's
                    // prefix and URL are the ones kept.
                    if (nameSpace == null)
                    {
                        ns = rSet.getString(2);
                        namespaceName = rSet.getString(1);
                        nameSpace = "xmlns(" + ns + "=" + namespaceName + ")";
                    }
                    typesv.add(rSet.getString(3));
                }
            }
            finally
            {
                // Closing in finally releases the result set, statement and connection even when
                // the query throws.
                Util.close(rSet,ps,con);
            }
        }

        Timestamp lastGenTS = null;
        Timestamp lastUpdateTS = null;
        for (int i= 0; i < typesv.size(); i++)
        {
            String featureName = (String) typesv.get(i);
            int featureTypeId = -1;
            // Drops any prefix: app:Roads becomes Roads; for a name without a colon indexOf
            // returns -1, so the substring starts at 0 and keeps the whole name.
            String featureTypeNameOnly = featureName.substring(featureName.indexOf(":") + 1);
            String devFeatureNameOnly = featureTypeNameOnly;
            // The row is chosen by bare type name only, so the request's prefix plays no part in
            // the lookup; if several rows match, the loop keeps the id and namespace of the last
            // one.
            describefeatureString = "SELECT featuretypeid, NAMESPACEURL, NAMESPACEPREFIX from MDSYS.WFS_FEATURETYPE$ where featuretypename = ?";

            PreparedStatement ps = null;
            OracleResultSet rSet = null;

            Connection con = null;
            try
            {
                con = DBUtil.getConnection();

                ps = con.prepareStatement(describefeatureString);
                ps.setString(1,featureTypeNameOnly);

                rSet = (OracleResultSet)ps.executeQuery();

                long count = 0;
                while (rSet.next())
                {
                    count++;
                    // A row with a null id ends the whole request with an InvalidParameterValue
                    // report located at featureTypeId, and any types already merged are dropped;
                    // the finally block still closes the resources.
                    if (rSet.getNUMBER(1) != null) // featuretypeid
                    {
                        featureTypeId = rSet.getNUMBER(1).intValue();
                        logger.finest("featureTypeId found: " + featureTypeId);
                    }
                    else
                    {
                        // translateErrorResponse returns an element, so its owner document is what
                        // goes back to the caller as the response.
                        return (XMLDocument)translateErrorResponse(serviceExceptionReporting(defaultVersion,typesv, -1)).getOwnerDocument();
                    }
                    ns = rSet.getString(3);
                    namespaceName = rSet.getString(2);
                    nameSpace = "xmlns(" + ns + "=" + namespaceName + ")";
                }

                // No matching row means the type is unknown, giving an InvalidParameterValue
                // report located at typeName.
                if (count == 0)
                {
                    return (XMLDocument)translateErrorResponse(serviceExceptionReporting(defaultVersion,typesv, -2)).getOwnerDocument();
                }
            }
            finally
            {
                Util.close(rSet,ps,con);
            }

            // nameSpace now holds this row's namespace, replacing any NAMESPACE parameter or value
            // from an earlier type.
            String featuretypenamespace = nameSpace;

            XMLElement eleFeatureType = null;

            // The map carries the stored schema document and its two timestamps under
            // CacheConstants keys; a null map aborts the request with a plain Exception.
            Map<String, Object> m = DBUtil.getDescribeFeatureXML(featureTypeId);
            if(m == null){
                throw(new Exception("Invalid feature type id provided."));
            }
            Timestamp lastGenDBTs = (Timestamp)m.get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS);
            Timestamp lastUpdateDBTs = (Timestamp)m.get(CacheConstants.LASTFEATUREUPDATETS);

            // regenerate when there is no cached schema or it is older than the last feature update
            if (m.get(CacheConstants.DESCRIBEFEATURETYPE) == null || lastGenDBTs == null ||
                        lastUpdateDBTs == null || lastGenDBTs.before(lastUpdateDBTs))
            {
                // The schema is generated from the bare type name and this row's namespace string,
                // always as version 1.1.0.
                XMLDocument doc =
                    DescribeFeatureTypeProcess.generateFeatureTypeXSD(featuretypenamespace, devFeatureNameOnly, localEndpoint, defaultVersion);


                eleFeatureType = (XMLElement)doc.getDocumentElement();
                CallableStatement proc = null;
                lastGenTS = null;
                lastUpdateTS = null;

                try
                {

                    // One PL/SQL block stores the new schema, stamps its generation time with
                    // sysdate and reads both timestamps back through OUT binds 4 and 5, which
                    // saves a second round trip; binds 2 and 3 both carry the same type id.
                    String sqlCommand = " declare t1 timestamp(6);" +
                        " t2 timestamp(6);" +
                        " begin" +
                        " update mdsys.WFS_FeatureType$" +
                        " set DESCRIBEFEATURETYPE = ?," +
                        " LASTDESCRIBEFEATURETYPEGENTS = sysdate" +
                        " where featureTypeId = ?;" +
                        " select LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS" +
                        " into t1, t2" +
                        " from mdsys.WFS_FeatureType$" +
                        " where featureTypeId = ?;" +
                        " ? := t1;" +
                        " ?:= t2;" +
                        " end; ";
                    con = DBUtil.getConnection();
                    proc = con.prepareCall(sqlCommand);


                    // The generated document is printed to a string because SQLXML is filled from
                    // text here.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ((XMLDocument)eleFeatureType.getOwnerDocument()).print(pw);
                    String xmlString = sw.toString();
                    SQLXML sqlxml = con.createSQLXML();
                    sqlxml.setString(xmlString);

                    proc.setObject(1, sqlxml);
                    proc.setInt(2, featureTypeId);
                    proc.setInt(3, featureTypeId);
                    proc.registerOutParameter(4, Types.TIMESTAMP);
                    proc.registerOutParameter(5, Types.TIMESTAMP);


                    logger.finest("DB Command :" + sqlCommand);
                    // Only a placeholder is logged for parameter 1, so the schema text does not go
                    // into the log.
                    logger.finest("Parameter 1 :  hidden");
                    logger.finest("Parameter 2 :  " + featureTypeId);
                    logger.finest("Parameter 3 :  " + featureTypeId);
                    logger.finest("Parameter 4 :  OUT Types.TIMESTAMP");
                    logger.finest("Parameter 5 :  OUT Types.TIMESTAMP");

                    proc.execute();
                    lastGenTS = proc.getTimestamp(4);
                    lastUpdateTS = proc.getTimestamp(5);                   
                }
                finally
                {
                    Util.close(null,proc,con);
                }

                // Only non-null timestamps from the database replace the map entries; storing the
                // new document as well means that, if this same map is consulted again, its
                // generation time is no longer before the update time and the stored schema would
                // be reused.
                if(lastGenTS != null){
                    m.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS, lastGenTS);                   
                }

                if(lastUpdateTS != null){
                    m.put(CacheConstants.LASTFEATUREUPDATETS, lastUpdateTS);                    
                }
                m.put(CacheConstants.DESCRIBEFEATURETYPE, eleFeatureType.getOwnerDocument());
            }else{
                // A stored schema that is at least as new as the last feature update is reused as
                // is, without touching the database.
                eleFeatureType =
                    (XMLElement)((XMLDocument)m.get(CacheConstants.DESCRIBEFEATURETYPE)).getDocumentElement();
            }

            // Merge this with finaldoc
            finaldoc =
                mergeDescribeFeatureTypeXMLDocuments(finaldoc, (XMLDocument)eleFeatureType.getOwnerDocument(), nameSpace);
        }

       return finaldoc;
    }


    /**
     * Builds an ogc:ServiceExceptionReport with a single ServiceException whose code and locator
     * come from the case: an empty list gives MissingParameterValue at featureType, id -1 gives
     * InvalidParameterValue at featureTypeId and id -2 gives InvalidParameterValue at typeName.
     * Any other id gives InvalidParameterValue at version only when the version is neither 1.0.0
     * nor 1.1.0, and otherwise no code or text at all.
     */
    private static XMLElement serviceExceptionReporting(String version,
                                                       List<String> featuretypesList,
                                                       int featureTypeId)
    {
        XMLDocument reportDoc = new XMLDocument();
        XMLElement topElement =
            (XMLElement)reportDoc.createElementNS(CacheConstants.OGC_URL,
                                                  "ogc:ServiceExceptionReport");
        ((XMLDocument)topElement.getOwnerDocument()).setEncoding("UTF-8");
        topElement.setAttribute("version", "1.2.0");

        topElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
                                  CacheConstants.XSI_URL);
        // The schemaLocation pairs the OGC namespace with OGC-exception.xsd under the configured
        // exception schema URL.
        topElement.setAttribute("xsi:schemaLocation", "http://www.opengis.net/ogc" +
                                " " + Config.getExXsdLocURL() + "OGC-exception.xsd");
        reportDoc.appendChild(topElement);

        XMLElement topElement1 =
            (XMLElement)reportDoc.createElementNS(CacheConstants.OGC_URL,
                                                  "ogc:ServiceException");
        topElement.appendChild(topElement1);

        if (featuretypesList.size() == 0)
        {
            topElement1.setAttribute("code", "MissingParameterValue");
            topElement1.setAttribute("locator", "featureType");

            topElement1.appendChild(reportDoc.createTextNode("Operation request does not include a parameter value"));
        }
        else
        {
            if (featureTypeId == -1)
            {
                topElement1.setAttribute("code", "InvalidParameterValue");
                topElement1.setAttribute("locator", "featureTypeId");

                topElement1.appendChild(reportDoc.createTextNode("Operation request contains an invalid parameter value"));
            }
            else if (featureTypeId == -2)
            {
                topElement1.setAttribute("code", "InvalidParameterValue");
                topElement1.setAttribute("locator", "typeName");

                topElement1.appendChild(reportDoc.createTextNode("Operation request contains an invalid parameter value"));
            }
            else
            {
                if ((!version.equals("1.0.0")) &&
                    (!version.equals("1.1.0")))
                {
                    topElement1.setAttribute("code", "InvalidParameterValue");
                    topElement1.setAttribute("locator", "version");

                    topElement1.appendChild(reportDoc.createTextNode("Operation request contains an invalid parameter value"));
                }
            }
        }

        return topElement;
    }


    /**
     * Reads the code and locator attributes, matched case-insensitively, and the trimmed text of
     * each child of the report root, with later children overriding earlier ones. It then maps the
     * code to an OWSException subclass and has the WFS 1.1 exception handler build the final
     * report element.
     */
    private static XMLElement translateErrorResponse(XMLElement errorResponse)
    {
        Node nd = errorResponse.getFirstChild();
        String locator = null;
        String code = null;
        String exText = null;

        while (nd != null)
        {
            if (nd.hasAttributes())
            {
                NamedNodeMap atts = nd.getAttributes();
                for (int i = 0; i < atts.getLength(); i++)
                {
                    Node att = (Node)atts.item(i);
                    if (att.getNodeName().equalsIgnoreCase("code"))
                    {
                        code = att.getNodeValue();
                    }
                    else if (att.getNodeName().equalsIgnoreCase("locator"))
                    {
                        locator = att.getNodeValue();
                    }
                }
            }

            // Only the first child node of each ServiceException is read as message text, and
            // blank text keeps any earlier message.
            Node nd1 = nd.getFirstChild();
            if (nd1.getNodeType() == Node.TEXT_NODE)
            {
                String temp = nd1.getNodeValue().trim();
                if (temp.length() > 0)
                {
                    exText = temp;
                }
            }
            nd = nd.getNextSibling();
        }
        logger.finest("locator: " + locator + " code: " + code + " text: " +
            exText);
        OWSException owsException = null;
        // Codes are compared exactly, so only MissingParameterValue and InvalidParameterValue, the
        // two codes serviceExceptionReporting produces, reach the first two branches; any
        // unmatched code ends in NoApplicableCodeException.
        if (code.equals("MissingParameterValue"))
        {
            owsException =
                    new MissingParameterValueException(exText, locator, null, null);
        }
        else if (code.equals("InvalidParameterValue"))
        {
            owsException =
                    new InvalidParameterValueException(exText, locator, null, null);
        }
        else if (code.equals("OptionNotSupportedException"))
        {
            owsException =
                    new OptionNotSupportedException(exText, locator, null, null);
        }
        else if (code.equals("OperationNotSupportedException"))
        {
            owsException =
                    new OperationNotSupportedException(exText, locator, null, null);
        }
        else if (code.equals("VersionNegotiationFailedException"))
        {
            owsException =
                    new VersionNegotiationFailedException(exText, locator, null, null);
        }
        else if (code.equals("InvalidUpdateSequenceException"))
        {
            owsException =
                    new InvalidUpdateSequenceException(exText, locator, null, null);
        }
        else // NoApplicableCodeException
        {
            owsException =
                    new NoApplicableCodeException(exText, locator, null, null);
        }


        // The handler from OWSExceptionHandlerFactory turns the exception into a report element;
        // callers use that element's owner document.
        return     OWSExceptionHandlerFactory.getInstance()
        .create(OWSExceptionHandlerType.WFS11ExceptionHandler)
        .createExceptionReport(owsException);
    }


    /**
     * Combines two schema documents into a new one, returning the other argument unchanged when
     * either is null. The new root takes its target namespace and prefix from the namespace string
     * of the type just added, so a merge of several types carries the last type's targetNamespace.
     */
    private static XMLDocument mergeDescribeFeatureTypeXMLDocuments(XMLDocument doc1, XMLDocument result, String namespace) throws XSLException
    {
        if (result == null)
        {
            return doc1;
        }
        if (doc1 == null)
        {
            return result;
        }
        NodeList importE1, elementE1, cmpTypeE1;
        NodeList importE2, elementE2, cmpTypeE2;
        Node nd;
        XMLDocument finalDoc = new XMLDocument();

        XMLElement topE =
            (XMLElement)finalDoc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                                 "xsd:schema");

        topE.setAttribute("targetNamespace", namespace.substring(namespace.indexOf("=") +
                                                                1, namespace.length() - 1));

        topE.setAttribute("elementFormDefault", "qualified");
        topE.setAttribute("version", "1.1.0");

        // The prefix is the text between '(' and '=', app in the example above, and is bound to
        // that same URI.
        topE.setAttributeNS("http://www.w3.org/2000/xmlns/",
                            CacheConstants.XMLNS + namespace.substring(namespace.indexOf("(") + 1,
                                                   namespace.indexOf("=")),
                            namespace.substring(namespace.indexOf("=") + 1,
                                                namespace.length() - 1));

        topE.setAttributeNS("http://www.w3.org/2000/xmlns/",
                            "xmlns:gml", CacheConstants.GML_URL);

        // This throwaway element only supplies the xsd prefix binding that selectNodes needs to
        // resolve the XPath expressions below.
        XMLElement nsResolver =
            (XMLElement)(new XMLDocument()).createElement("xsdNSResolve");
        nsResolver.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd",
                                  "http://www.w3.org/2001/XMLSchema");

        XMLElement docElement1 = (XMLElement)doc1.getDocumentElement();
        // Keep the prefix declarations of the earlier schema, so its qualified names still resolve.
        NamedNodeMap rootAtts1 = docElement1.getAttributes();
        for (int a = 0; a < rootAtts1.getLength(); a++)
        {
            Node att = rootAtts1.item(a);
            // Declarations already on the new root, the target prefix and gml, keep their values;
            // only the first document's other prefixes are copied, while the second document's own
            // prefix comes from the namespace argument.
            if (att.getNodeName().startsWith("xmlns:") && !topE.hasAttribute(att.getNodeName()))
            {
                topE.setAttributeNS("http://www.w3.org/2000/xmlns/", att.getNodeName(), att.getNodeValue());
            }
        }
        // The // path matches at any depth, so nested declarations are selected as well as
        // top-level ones.
        importE1 =
                docElement1.selectNodes("//xsd:import", nsResolver);
        elementE1 =
                docElement1.selectNodes("//xsd:element", nsResolver);        
        cmpTypeE1 =
                docElement1.selectNodes("//xsd:complexType",
                                        nsResolver);
        XMLElement docElement2 = (XMLElement)result.getDocumentElement();
        importE2 =
                docElement2.selectNodes("//xsd:import", nsResolver);
        elementE2 =
                docElement2.selectNodes("//xsd:element",
                                        nsResolver);
        cmpTypeE2 =
                docElement2.selectNodes("//xsd:complexType",
                                        nsResolver);

        // Imports are copied in document order, the earlier schema's before the new one's;
        // importNode with deep set copies each subtree into finalDoc and leaves both inputs
        // unchanged.
        for (int i = 0; i < importE1.getLength(); i++)
        {
            nd = (Node)importE1.item(i);
            nd = finalDoc.importNode(nd, true);
            topE.appendChild(nd);
        }

        for (int k = 0; k < importE2.getLength(); k++)
        {
            nd = (Node)importE2.item(k);
            nd = finalDoc.importNode(nd, true);
            topE.appendChild(nd);
        }

        // only elements with a substitutionGroup attribute are copied
        boolean substitionFound = false;
        // Element declarations without substitutionGroup, such as those nested inside a
        // complexType, are skipped here; nested ones still reach the result inside their
        // complexType, which is copied whole further down.
        for (int j = 0; j < elementE1.getLength(); j++)
        {
            nd = (Node)elementE1.item(j);
            nd = finalDoc.importNode(nd, true);
            NamedNodeMap nls = nd.getAttributes();
            for (int m = 0; m < nls.getLength(); m++)
            {
                Node att = (Node)nls.item(m);
                if ("substitutionGroup".equals(att.getNodeName()))
                {
                    substitionFound = true;
                    break;
                }
            }
            if (substitionFound)
            {
                topE.appendChild(nd);
            }
            // Resetting the flag for each element stops one match from letting the next element
            // through.
            substitionFound = false;
        }

        for (int p = 0; p < elementE2.getLength(); p++)
        {
            nd = (Node)elementE2.item(p);
            nd = finalDoc.importNode(nd, true);
            NamedNodeMap nls = nd.getAttributes();
            for (int q = 0; q < nls.getLength(); q++)
            {
                Node att =
                    (Node)nls.item(q);
                if ("substitutionGroup".equals(att.getNodeName()))
                {
                    substitionFound = true;
                    break;
                }
            }
            if (substitionFound)
            {
                topE.appendChild(nd);
            }
            substitionFound = false;
        }

        // Complex types are copied whole, with no filter, the earlier schema's first, so their
        // nested element declarations come along with them.
        for (int n = 0; n < cmpTypeE1.getLength(); n++)
        {
            nd = (Node)cmpTypeE1.item(n);
            nd = finalDoc.importNode(nd, true);
            topE.appendChild(nd);
        }

        for (int u = 0; u < cmpTypeE2.getLength(); u++)
        {
            nd = (Node)cmpTypeE2.item(u);
            nd = finalDoc.importNode(nd, true);
            topE.appendChild(nd);
        }

        // The root is attached only after all children are added; the returned document is new,
        // and neither input document is modified.
        finalDoc.appendChild(topE);

        return finalDoc;
    }
}
