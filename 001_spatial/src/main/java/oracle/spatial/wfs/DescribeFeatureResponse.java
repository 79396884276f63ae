package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The schema document of a DescribeFeatureType request. The document exists from the start, so
 * the root can be created in it before it is set.
 */
public class DescribeFeatureResponse {
    /**
     * Created with the response, so the schema elements can be built in it before setRoot.
     */
    XMLDocument doc = new XMLDocument();
    XMLElement root;

    public XMLDocument getXMLDocument() {
        return doc;
    }

    /**
     * Appends the root to the document as well, so call it once per response.
     */
    public void setRoot(XMLElement root) {
        this.root = root;
        doc.appendChild(root);
    }

    public XMLElement getRoot() {
        return root;
    }
}
