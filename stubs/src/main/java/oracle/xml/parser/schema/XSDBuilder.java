/*
 * Stand-in for the XML parser library's oracle.xml.parser.schema.XSDBuilder: reads a schema
 * document's target namespace and global element declarations (imports and includes are not
 * followed).
 */
package oracle.xml.parser.schema;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import oracle.xml.parser.v2.XMLDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSDBuilder {
    public XMLSchema build(XMLDocument schemaDoc, URL base) throws Exception {
        Element schema = schemaDoc.getDocumentElement();
        if (schema == null || !isXsd(schema, "schema")) {
            throw new IllegalArgumentException("not a schema document: " + base);
        }
        String targetNS = schema.hasAttribute("targetNamespace") ? schema.getAttribute("targetNamespace") : "";
        List<XSDElement> elements = new ArrayList<>();
        for (Node child = schema.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && isXsd(child, "element")) {
                // Only the name is kept in this stub; the library's XSDElement also gives the
                // declaration's type and occurrence bounds.
                elements.add(new XSDElement(((Element) child).getAttribute("name")));
            }
        }
        return new XMLSchema(targetNS, new XMLSchemaNode(elements.toArray(new XSDElement[0])));
    }

    private static boolean isXsd(Node node, String localName) {
        return XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(node.getNamespaceURI())
                && localName.equals(node.getLocalName());
    }
}
