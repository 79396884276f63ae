/*
 * Reads values from DOM nodes: attributes by case-insensitive name, trimmed and replaced by a
 * default when blank, and the first text child of the first named node that has one.
 */
package oracle.spatial.csw202.util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {
  private static Node getAttribute(Node node, String attribute,
                                     boolean ignorecase) {
      NamedNodeMap attributes;
      if (node == null || attribute == null || attribute.length() == 0)
          return null;
      attributes = node.getAttributes();
      if (ignorecase) {
          // Compares the full node name, so a prefixed attribute such as xml:lang matches only
          // when the prefix is given too.
          for (int i = 0; i < attributes.getLength(); i++) {
              Node r = attributes.item(i);
              if (attribute.equalsIgnoreCase(r.getNodeName()))
                  return r;
          }
          return null;
      }
      return attributes.getNamedItem(attribute);
  }
  
  public static final String getAttributeOrDefault(Node node, String name, String def) {
    Node namedItem = null;
    String attr = null;
    if (null !=
        (namedItem = XMLUtil.getAttribute(node, name, true))) {
      attr = namedItem.getNodeValue().trim();
    }
    // A whitespace-only value trims to length zero, so it also yields the default.
    if (attr == null || attr.length() == 0) {
      attr = def;
    }
    return attr;
  }
  
  public static final String getNodeValue(String nodeName, NodeList srsNodes) {
          for (int x = 0; x < srsNodes.getLength(); x++) {
              Node srsNode = srsNodes.item(x);
              if (srsNode.getNodeName().equalsIgnoreCase(nodeName)) {
                  NodeList children = srsNode.getChildNodes();
                  // Only the first text child is returned; a matching node without one lets the
                  // search continue, and no match gives an empty string.
                  for (int y = 0; y < children.getLength(); y++) {
                      Node childNode = children.item(y);
                      if (childNode.getNodeType() == Node.TEXT_NODE) {
                          return childNode.getNodeValue();
                      }
                  }
              }
          }
          return "";
      }
}
