/*
 * Stand-in for the network engine's XML helper used by the plug-ins' init methods.
 */
package oracle.spatial.network.lod.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtility {
    /**
     * The text of the first child element with the given local name (in namespace ns, or in any
     * namespace when ns is null); null when there is none.
     */
    public static String getFirstChildElementValue(Element parent, String ns, String name) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
            if (name.equals(local) && (ns == null || ns.equals(n.getNamespaceURI())))
                return n.getTextContent();
        }
        return null;
    }
}
