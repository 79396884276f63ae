/*
 * Stand-in for the XML parser library's oracle.xml.parser.schema.XMLSchemaNode: the global
 * element declarations of one target namespace, in document order.
 */
package oracle.xml.parser.schema;

public class XMLSchemaNode {
    private final XSDElement[] elements;

    XMLSchemaNode(XSDElement[] elements) {
        this.elements = elements;
    }

    public XSDElement[] getElementSet() {
        return elements;
    }
}
