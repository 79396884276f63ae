/*
 * Builds OWS ExceptionReport XML for WFS 1.1 errors through one shared instance reached by
 * getInstance. Both createExceptionReport calls end in the two-argument form. That form makes a
 * root ows:ExceptionReport element, declares the ows and xsi namespaces, sets the schema location
 * and version, and appends the element the exception itself produces. Logging does nothing.
 */
package oracle.spatial.wfs;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandler;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Methods and information associated with handling exceptions for
 * WFS 1.1 requests.
 * 
 *
 */
public class WFS11ExceptionHandler implements OWSExceptionHandler {

    private static final WFS11ExceptionHandler INSTANCE =
        new WFS11ExceptionHandler();
    
    private WFS11ExceptionHandler() {
        super();
    }
    

    /**
     * Get the WFS11ExceptionHandler instance.
     * @return the (only) WFS11ExceptionHandler object
     */
    public static WFS11ExceptionHandler getInstance() {
        return INSTANCE;
    }


    /* @see oracle.spatial.ows.exception.OWSExceptionHandler#logException */
    public void logException(String Method, String extraMsg, 
                             oracle.spatial.ows.exception.OWSException ex) {
        // does nothing
    }


    /* @see oracle.spatial.ows.exception.OWSExceptionHandler#createExceptionReport */
    public XMLElement createExceptionReport(OWSException wfsex) {
        // Supplies a fresh XMLDocument, so the report becomes that document's root.
        return createExceptionReport(wfsex, new XMLDocument());
    }

    /* @see oracle.spatial.ows.exception.OWSExceptionHandler#createExceptionReport */
    public XMLElement createExceptionReport(OWSException wfsex, XMLDocument doc) {
        doc.setEncoding("UTF-8");
        XMLElement root =
            (XMLElement)doc.createElementNS("http://www.opengis.net/ows", "ows:ExceptionReport");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows",
                            "http://www.opengis.net/ows");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
                            CacheConstants.XSI_URL);
        root.setAttribute("xsi:schemaLocation",
                          "http://www.opengis.net/ows http://schemas.opengis.net/ows/1.0.0/owsExceptionReport.xsd");
        // Always the fixed DEFAULT_VERSION, whatever version was negotiated for the request.
        root.setAttribute("version", WFSConstants.DEFAULT_VERSION);
        // doc must not already have a document element, because DOM allows only one and appending
        // this root to such a document fails.
        doc.appendChild(root);
        root.appendChild(wfsex.createExceptionReportElement(doc, "http://www.opengis.net/ows", "ows:Exception"));
        return root;
    }
}
