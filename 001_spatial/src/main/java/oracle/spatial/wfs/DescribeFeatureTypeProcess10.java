/*
 * Builds the xsd:schema root element for a DescribeFeatureType response. The root carries the
 * target namespace, elementFormDefault qualified, version 1.0.0 and an xsd:import of the GML
 * namespace. The request-based variant also copies the request's namespace and schema location
 * pairs onto the root. The other variant takes only a document and a target namespace. Both pick
 * the GML feature.xsd location from Config by the isVer3 flag. Both return the element as created
 * by createElementNS, not yet inserted into the document.
 */
package oracle.spatial.wfs;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class DescribeFeatureTypeProcess10 {

    private final static Logger logger = Logger.getLogger(DescribeFeatureTypeProcess10.class.getName());

    public DescribeFeatureTypeProcess10() throws WFSException {
        
    }
    
    protected static XMLElement generateDescribeFeatureRoot(DescribeFeatureRequest describeFeatureRequest, DescribeFeatureResponse describeFeatureResponse, boolean isVer3) {
        
        XMLElement schemaElement;
        XMLDocument xmlDoc;
                
        xmlDoc = describeFeatureResponse.getXMLDocument();
        schemaElement =
                (XMLElement)xmlDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
        // Only the first target namespace is used. The request needs at least one target namespace
        // and a non-null NS list, or these calls throw.
        schemaElement.setAttribute("targetNamespace", describeFeatureRequest.getTargetNamespace(0));
        
        // set namespace declarations
        List<String[]> xmlns = describeFeatureRequest.getNSList();
        for(int i=0;i<xmlns.size();i++){
           String[] item = xmlns.get(i);                                
           logger.log(Level.FINEST, "item[0]: {0}", item[0]);
           logger.log(Level.FINEST, "item[1]: {0}", item[1]);           
           // Each pair other than schema location becomes an xmlns declaration under the
           // CacheConstants.XMLNS prefix. The default "xmlns" entry is skipped, and so is any
           // binding to the XML Schema namespace, which the xsd prefix already covers. A schema
           // location pair is instead written in the XML Schema instance namespace with the
           // CacheConstants.XSI prefix.
           if (!item[0].equals(WFSConstants.SCHEMALOCATION)) {
               // do not repeat the namespace for the element <schema> which has been
               // declared with default namespace; xmlns:xsd="http://www.w3.org/2001/XMLSchema"
               if (!item[0].equals("xmlns")) {                     
                   if (!item[1].equals("http://www.w3.org/2001/XMLSchema"))
                       schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                                    CacheConstants.XMLNS+item[0], item[1]);
               }
           }
           else
               if (item[0].equals(WFSConstants.SCHEMALOCATION))
                    schemaElement.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                                                CacheConstants.XSI+item[0], item[1]);
        }

        schemaElement.setAttribute("elementFormDefault", "qualified");
        schemaElement.setAttribute("version", "1.0.0");
        
        //import
        XMLElement importElement =
                (XMLElement)xmlDoc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                                    "xsd:import");
            importElement.setAttribute("namespace",
                                                    "http://www.opengis.net/gml");

            // With isVer3 the GML 3 schema base from Config is used, otherwise the general XSD
            // base; "feature.xsd" is appended directly to either.
            if (isVer3)
                importElement.setAttribute("schemaLocation", Config.getGML3_XSD_loc_url()+"feature.xsd");
            else
                importElement.setAttribute("schemaLocation",                                        
                                          Config.getXsdLocURL()+"feature.xsd");
            
        // add <import> as first child of <schema>        
        schemaElement.appendChild(importElement);

        return schemaElement;
    
    }

    /**
     * Unlike the request-based variant, no namespace or schema location attributes are added here,
     * and targetNS is written exactly as given.
     */
    static XMLElement generateDescribeFeatureRoot(XMLDocument xmlDoc,
                                                  String targetNS, boolean isVer3) {
        
        XMLElement schemaElement;
                
        schemaElement =
                (XMLElement)xmlDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
        schemaElement.setAttribute("targetNamespace", targetNS);
        schemaElement.setAttribute("elementFormDefault", "qualified");
        schemaElement.setAttribute("version", "1.0.0");
                                
                    
        //import
        XMLElement importElement =
                (XMLElement)xmlDoc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                                    "xsd:import");
            importElement.setAttribute("namespace",
                                                    "http://www.opengis.net/gml");

            if (isVer3)
                importElement.setAttribute("schemaLocation", Config.getGML3_XSD_loc_url()+"feature.xsd");
            else
                importElement.setAttribute("schemaLocation",                                        
                                          Config.getXsdLocURL()+"feature.xsd");
            
        // add <import> as first child of <schema>        
        schemaElement.appendChild(importElement);

        return schemaElement;
    
    }

}
