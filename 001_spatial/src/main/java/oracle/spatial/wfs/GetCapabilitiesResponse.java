package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The capabilities document of a GetCapabilities request.
 */
public class GetCapabilitiesResponse {
    /**
     * Null until the capabilities process sets the document.
     */
    XMLDocument doc;

    public void setXMLDocument(XMLDocument doc) {
        this.doc = doc;
    }

    public XMLDocument getXMLDocument() {
        return doc;
    }
}
