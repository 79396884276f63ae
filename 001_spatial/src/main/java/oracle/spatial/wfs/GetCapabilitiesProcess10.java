/*
 * Fills the WFS 1.0.0 capabilities template for the request's endpoints and the published feature
 * types. parsing_template first writes the GET base URI into the Service OnlineResource text. It
 * then clears the template's wfs:FeatureType entries and appends one imported entry per row from
 * DBUtil. Finally it sets the onlineResource attribute of every HTTP Get and Post DCP element.
 * removeChildren, removeTextChildren and isNotWSNode are the node-removal helpers it relies on.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetCapabilitiesProcess10 {
	private static final Logger logger =
		Logger.getLogger(GetCapabilitiesProcess10.class.getName());

	public GetCapabilitiesProcess10() throws WFSException {
	}

	/***
	 * Parsing wfscapabilities10 template for WFS 1.0
	 * @param dom
	 * @param getbaseURI 
	 * @param postbaseURI 
	 */
	protected static synchronized XMLDocument 
		parsing_template(XMLDocument dom, String getbaseURI, String postbaseURI) throws XSLException {
		// A null document is returned as null without any changes.
		if (dom != null) {
			logger.finest("generating Capabilities Info for WFS 1.0");
			XMLElement dom_root = (XMLElement) dom.getDocumentElement();
			XMLDocument wfsnsresdoc = new XMLDocument();
			XMLElement wfsNSResolve =
				(XMLElement) wfsnsresdoc.createElement("wfsNSResolve");
			// Only the wfs prefix is bound, since every XPath below uses wfs: alone.
			wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs",
					CacheConstants.WFS_URL);
			NodeList nl = null;
			String xpathExpr = "";

			nl = dom_root.selectNodes("//wfs:Service/wfs:OnlineResource", wfsNSResolve);

			// Only the first OnlineResource match is rewritten, and a null getbaseURI leaves the
			// template's text in place.
			if (nl != null && nl.getLength() > 0) {
				Node onlineResource = nl.item(0);
				if (onlineResource != null && getbaseURI != null) {
					// Old non-blank text is removed before the new URI is appended, otherwise the
					// two would run together as one value.
					removeTextChildren(onlineResource);
					onlineResource.appendChild(dom_root.getDocument().createTextNode(
							getbaseURI));
				}
			}

			xpathExpr = "//wfs:FeatureTypeList";
			nl = dom_root.selectNodes(xpathExpr, wfsNSResolve);
			// The template must contain wfs:FeatureTypeList, since the first match is used without
			// a null check.
			Node featuretype_list_node = nl.item(0);
			removeChildren(featuretype_list_node);

			// add a FeatureType entry for each published feature type
			for (Object obj : DBUtil.getFeatureforCapabilities("1.0.0")) {
				 	// Each row carries the prefix at index 1, the namespace URI at index 2 and the
				 	// FeatureType fragment as a DOM Document at index 3.
				 	Object[] objArr = (Object[])obj;
				 	
					Document featuretype_doc_o_temp =
						(Document) objArr[3];
					String prefix_o = (String) objArr[1];
					String namespace_o = (String) objArr[2];
					if (namespace_o != null
							&& !namespace_o.equals(WFSConstants.NULL)
							&& prefix_o != null) {
						// Declares the feature type's prefix on the root so that prefixed names
						// inside the imported entry resolve in the output.
						dom_root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"
								+ prefix_o, namespace_o);
					}
					// importNode makes a deep copy owned by dom; a node from another document
					// cannot be appended directly.
					featuretype_list_node.appendChild(dom.importNode(
							(XMLElement) featuretype_doc_o_temp
									.getDocumentElement(), true));	
			}
			logger.log(Level.FINEST, "final len : {0}",
					featuretype_list_node.getChildNodes().getLength());
			logger.finest("Placing getbaseURI and postbaseURI into output");
			xpathExpr = "//wfs:DCPType/wfs:HTTP/wfs:Get";
			nl = dom_root.selectNodes(xpathExpr, wfsNSResolve);
			// Every Get endpoint is set here, and every Post endpoint is set in the loop
			// below.
			Node temp = null;
			// A null base URI leaves the template's onlineResource attributes unchanged.
			for (int i = 0; i < nl.getLength(); i++) {
				temp = nl.item(i);
				if (getbaseURI != null) {
					((XMLElement) temp).setAttribute("onlineResource", getbaseURI);
				}
			}

			xpathExpr = "//wfs:DCPType/wfs:HTTP/wfs:Post";
			nl = dom_root.selectNodes(xpathExpr, wfsNSResolve);
			Node n = null;
			for (int i = 0; i < nl.getLength(); i++) {
				n = nl.item(i);
				if (postbaseURI != null) {
					((XMLElement) n).setAttribute("onlineResource", postbaseURI);
				}
			}
		}
		return (dom);
	}

	/***
	 * Method takes the base node(FeatureTypeList) and removes its
	 * wfs:FeatureType child elements
	 */
	static void removeChildren(Node base_node) {
		// Matches are collected first and removed afterwards, because getChildNodes is live and
		// removing during the scan would skip nodes.
		NodeList nl = base_node.getChildNodes();
		List<Node> remove = new ArrayList<Node>();
		Node n, temp;
		for (int i = 0; i < nl.getLength(); i++) {
			temp = nl.item(i);
			if (isNotWSNode(temp)
					&& temp.getNamespaceURI().equals(CacheConstants.WFS_URL)
					&& temp.getLocalName().equals("FeatureType")) {
				remove.add(temp);
			}
		}

		for (int i = 0; i < remove.size(); i++) {
			n = base_node.removeChild(remove.get(i));
		}
	}

	/**
	 * Removes every child except blank text and comments, so non-blank text and elements go while
	 * indentation stays.
	 */
	static void removeTextChildren(Node base_node) {
		NodeList nl = base_node.getChildNodes();
		List<Node> remove = new ArrayList<Node>();
		Node n, temp;
		for (int i = 0; i < nl.getLength(); i++) {
			temp = nl.item(i);
			if (isNotWSNode(temp)) {
				remove.add(temp);
			}
		}

		for (int i = 0; i < remove.size(); i++) {
			n = base_node.removeChild(remove.get(i));
		}
	}

	// Method represents a truth test used to determine if the node in
	// the DOM tree represents white space or is a Comment Node
	static boolean isNotWSNode(Node inNode) {
		// Returns false for comments and for text nodes that are null or only whitespace, and true
		// for everything else, elements included.
		boolean truth = true;
		if (inNode.getNodeName().equals("#text")) {
			if ((inNode.getNodeValue() == null)
					|| inNode.getNodeValue().trim().equals("")) {
				truth = false;
			}
		}

		if (inNode.getNodeType() == Node.COMMENT_NODE) {
			truth = false;
		}

		return truth;
	}
}
