/*
 * Stand-in for the XML parser library's oracle.xml.parser.v2.XMLDocument, built on Xerces'
 * DocumentImpl: its elements are XMLElements, it selects nodes by XPath (the JDK's
 * javax.xml.xpath) and prints itself with an XML declaration naming its encoding.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XMLDocument extends DocumentImpl implements XMLNode {
    private static final long serialVersionUID = 1L;

    public XMLDocument() {
        super();
    }

    @Override
    public Element createElement(String tagName) throws DOMException {
        if (errorChecking && !isXMLName(tagName, "1.1".equals(getXmlVersion()))) {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid element name: " + tagName);
        }
        return new XMLElement(this, tagName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName);
    }

    /** Called by Xerces' parser. */
    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
            throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName, localName);
    }

    public XMLDocument getDocument() {
        return this;
    }

    /** The encoding set or parsed; UTF-8 when there is none. */
    @Override
    public String getEncoding() {
        String encoding = super.getEncoding();
        return encoding != null ? encoding : "UTF-8";
    }

    public Node selectSingleNode(String xpath) throws XSLException {
        return first(selectNodes(xpath));
    }

    public NodeList selectNodes(String xpath) throws XSLException {
        return select(this, xpath, getDocumentElement());
    }

    /** Writes the XML declaration and the document, in the document's encoding. */
    public void print(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, getEncoding());
        write(this, writer, getEncoding());
        writer.flush();
    }

    public void print(PrintWriter out) throws IOException {
        write(this, out, getEncoding());
        out.flush();
    }

    static Node first(NodeList list) {
        return list.getLength() > 0 ? list.item(0) : null;
    }

    /**
     * Evaluates xpath with context as context node; the prefixes in it are those declared on
     * resolver (or its ancestors). The result is a snapshot, so callers may change the tree.
     */
    static NodeList select(Node context, String xpath, Node resolver) throws XSLException {
        XPath engine = XPathFactory.newDefaultInstance().newXPath();
        engine.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = resolver == null ? null : resolver.lookupNamespaceURI(prefix);
                return uri != null ? uri : XMLConstants.NULL_NS_URI;
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                return null;
            }
        });
        NodeList found;
        try {
            found = (NodeList) engine.evaluate(xpath, context, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new XSLException("XPath expression failed: " + xpath, e);
        }
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < found.getLength(); i++) {
            nodes.add(found.item(i));
        }
        return nodeList(nodes);
    }

    static NodeList nodeList(List<Node> nodes) {
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
            }

            public int getLength() {
                return nodes.size();
            }
        };
    }

    /**
     * Writes node to out, with an XML declaration naming encoding when encoding is not null.
     * Namespaces the nodes use but do not declare get their declarations in the output.
     */
    static void write(Node node, Writer out, String encoding) throws IOException {
        DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationImpl.getDOMImplementation();
        LSSerializer serializer = ls.createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", encoding != null);
        LSOutput output = ls.createLSOutput();
        output.setCharacterStream(out);
        output.setEncoding(encoding);
        if (!serializer.write(node, output)) {
            throw new IOException("cannot print node " + node.getNodeName());
        }
    }
}
