/*
 * Stand-in for the XML parser library's oracle.xml.parser.v2.XMLNode: the node type that
 * XMLDocument and XMLElement share, with XPath selection and printing.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An interface here, not the library's class.
 */
public interface XMLNode extends Node {
    /** The first node the expression selects from this node, or null. */
    Node selectSingleNode(String xpath) throws XSLException;

    /** The nodes the expression selects from this node; prefixes resolve on this node. */
    NodeList selectNodes(String xpath) throws XSLException;

    /** Writes this node as XML; every namespace a node uses is declared in the output. */
    void print(OutputStream out) throws IOException;
}
