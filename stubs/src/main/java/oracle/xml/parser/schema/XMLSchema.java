/*
 * Stand-in for the XML parser library's oracle.xml.parser.schema.XMLSchema: a built schema,
 * its schema nodes keyed by target namespace ("" for none).
 */
package oracle.xml.parser.schema;

import java.util.Hashtable;

public class XMLSchema {
    private final String targetNS;
    private final Hashtable<String, XMLSchemaNode> nodes = new Hashtable<>();

    XMLSchema(String targetNS, XMLSchemaNode node) {
        this.targetNS = targetNS;
        nodes.put(targetNS, node);
    }

    public String getSchemaTargetNS() {
        return targetNS;
    }

    public XMLSchemaNode getSchemaByTargetNS(String namespace) {
        return namespace == null ? null : nodes.get(namespace);
    }

    public Hashtable getXMLSchemaNodeTable() {
        return nodes;
    }
}
