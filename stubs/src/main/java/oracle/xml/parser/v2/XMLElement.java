/*
 * Stand-in for the XML parser library's oracle.xml.parser.v2.XMLElement, built on Xerces'
 * ElementNSImpl: XPath selection, text content, child elements by tag name, printing.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements XMLNode {
    private static final long serialVersionUID = 1L;

    /** An element without namespace (createElement). */
    XMLElement(XMLDocument owner, String tagName) {
        super(owner, tagName);
    }

    XMLElement(XMLDocument owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    XMLElement(XMLDocument owner, String namespaceURI, String qualifiedName, String localName) {
        super(owner, namespaceURI, qualifiedName, localName);
    }

    /**
     * The nodes xpath selects with this element as context node; its prefixes are bound by the
     * xmlns attributes of nsResolver, or of this element and its ancestors when it is null.
     */
    public NodeList selectNodes(String xpath, XMLElement nsResolver) throws XSLException {
        return XMLDocument.select(this, xpath, nsResolver != null ? nsResolver : this);
    }

    public NodeList selectNodes(String xpath) throws XSLException {
        return selectNodes(xpath, null);
    }

    public Node selectSingleNode(String xpath) throws XSLException {
        return XMLDocument.first(selectNodes(xpath));
    }

    public String getText() {
        return getTextContent();
    }

    public XMLDocument getDocument() {
        return (XMLDocument) getOwnerDocument();
    }

    /** The child elements (not deeper descendants) named name. */
    public NodeList getChildrenByTagName(String name) {
        List<Node> children = new ArrayList<>();
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == ELEMENT_NODE && child.getNodeName().equals(name)) {
                children.add(child);
            }
        }
        return XMLDocument.nodeList(children);
    }

    /** The attribute's value, or null when the element has no such attribute. */
    @Override
    public String getAttribute(String name) {
        return hasAttribute(name) ? super.getAttribute(name) : null;
    }

    /** Writes this element alone (no XML declaration) in the document's encoding. */
    public void print(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, getDocument().getEncoding());
        XMLDocument.write(this, writer, null);
        writer.flush();
    }
}
