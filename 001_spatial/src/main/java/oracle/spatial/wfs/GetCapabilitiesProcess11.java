/*
 * Fills the WFS 1.1.0 capabilities template in the same steps as the 1.0.0 variant, but with
 * ows-namespace elements and xlink:href attributes. parsing_template first lower-cases the first
 * "HTTP" in each base URI. It stamps the server's updateSequence on the root, points the contact
 * OnlineResource and every ows DCP Get and Post at the URIs, and replaces the FeatureType entries
 * with imported rows from DBUtil. GetCapabilitiesProcess later trims sections from this filled
 * document.
 */
package oracle.spatial.wfs;

import java.sql.SQLException;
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

/**
 * Uses the inherited static getUpdateSequenceFromServer; its own statics hide the helpers of the
 * same names found elsewhere.
 */
public class GetCapabilitiesProcess11 extends GetCapabilitiesProcess {
	private static final Logger logger =
		Logger.getLogger(GetCapabilitiesProcess11.class.getName());

	/**
	 * Passes both objects to the parent constructor; none of the static template work below uses
	 * them.
	 */
	public GetCapabilitiesProcess11(WFSRequest input, WFSResult output) {
		super(input, output);
	}
	
	/*** 
	 * Parsing wfscapabilities11 template for WFS 1.1
	 * @param dom
	 * @param getbaseURI 
	 * @param postbaseURI 
	 */
	protected static synchronized XMLDocument parsing_template(XMLDocument dom, String getbaseURI, String postbaseURI) throws SQLException, XSLException {

			// replace the first "HTTP" with "http"
			int HTTP_idx = getbaseURI.indexOf("HTTP");
			logger.log(Level.FINEST,"getbaseURI: {0}",getbaseURI);
			logger.log(Level.FINEST,"HTTP_idx in getbaseURI: {0}",HTTP_idx);
			if (HTTP_idx >= 0) {
				getbaseURI = getbaseURI.substring(0, HTTP_idx) + "http" +
					getbaseURI.substring(HTTP_idx + 4);
				logger.log(Level.FINEST,"modified getbaseURI: {0}" ,getbaseURI);
			}

			// The same first-occurrence replacement as above, applied to the POST URI.
			HTTP_idx = postbaseURI.indexOf("HTTP");
			logger.log(Level.FINEST,"postbaseURI: {0}",postbaseURI);
			logger.log(Level.FINEST,"HTTP_idx in postbaseURI: {0}",HTTP_idx);
			if (HTTP_idx >= 0) {
				postbaseURI = postbaseURI.substring(0, HTTP_idx) + "http" +
					postbaseURI.substring(HTTP_idx + 4);
				logger.log(Level.FINEST,"modified postbaseURI: {0}",postbaseURI);
			}

			// A null document skips all DOM work, but the URI rewriting above has already run.
			if (dom != null) {
				logger.log(Level.FINEST,"generating Capabilities Info for WFS 1.1");
				XMLElement dom_root = (XMLElement) dom.getDocumentElement();
				// creating of wfsnsresdoc
				XMLDocument wfsnsresdoc = new XMLDocument();
				// resolving namespaces
				XMLElement wfsNSResolve =
					(XMLElement) wfsnsresdoc.createElement("wfsNSResolve");
			if (logger.isLoggable(Level.FINEST))
					logger.log(Level.FINEST,"Printing 2: {0}",
							WFSUtil.convertXMLToString(wfsNSResolve.getOwnerDocument()));
				// Binds wfs and ows for the XPath queries below; ogc is not needed here.
				wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs",
						CacheConstants.WFS_URL);
				wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows",
						"http://www.opengis.net/ows");
				// The template's updateSequence is overwritten with the server value, so it
				// matches what generateGetCapabilitiesRoot compared the client's value against.
				logger.log(Level.FINEST,
						"updateSequence in the template before modification: {0}",
						dom_root.getAttribute("updateSequence"));
				// Set updateSequence from the server's current value
				dom_root.setAttribute("updateSequence",
						Long.toString(oracle.spatial.wfs.GetCapabilitiesProcess
								.getUpdateSequenceFromServer()));
			if (logger.isLoggable(Level.FINEST))
					logger.log(Level.FINEST,"Printing 3: {0}",
							WFSUtil.convertXMLToString(wfsNSResolve.getOwnerDocument()));
				XMLElement elem = null;
				// Every matching contact OnlineResource gets the rewritten GET URI as xlink:href;
				// with no match the loop does nothing.
				String xpathExpr =
					"//ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:OnlineResource";
				NodeList nl_ows = dom_root.selectNodes(xpathExpr, wfsNSResolve);
				logger.log(Level.FINEST,"Printing 3.3: {0}", nl_ows.getLength());
				if (nl_ows.getLength() > 0) {
					for (int i = 0; i < nl_ows.getLength(); i++) {
						elem = (XMLElement) nl_ows.item(i);
						elem.setAttribute("xlink:href", getbaseURI);
					}
				}

				xpathExpr = "//wfs:FeatureTypeList";
				nl_ows = dom_root.selectNodes(xpathExpr, wfsNSResolve);
				logger.log(Level.FINEST,"Printing 3.35: {0}", nl_ows.getLength());
				// The template must contain wfs:FeatureTypeList; its first match is used without a
				// check.
				Node featuretype_list_node = nl_ows.item(0);
				if (logger.isLoggable(Level.FINEST))
					logger.log(Level.FINEST,"Printing 3.4: {0}", WFSUtil
							.convertXMLToString(((XMLElement) featuretype_list_node)
									.getOwnerDocument()));
				// Clears the template's placeholder FeatureType entries before the database rows
				// are appended.
				removeChildren(featuretype_list_node);
				if (logger.isLoggable(Level.FINEST))
					logger.log(Level.FINEST,"Printing 3.5: {0}", WFSUtil
							.convertXMLToString(((XMLElement) featuretype_list_node)
									.getOwnerDocument()));

		// Creating of featuretypelist for wfscapabilities
		for ( Object obj : DBUtil
				.getFeatureforCapabilities("1.1.0")) {
			// The same row layout as for 1.0.0: prefix at index 1, namespace URI at index 2,
			// FeatureType fragment at index 3.
			Object[] objArr = (Object[]) obj;
			Document wfsCapFeat = (Document) objArr[3];
			String prefix = (String) objArr[1];
			String namespace = (String) objArr[2];

			if (namespace != null && !namespace.equals(WFSConstants.NULL)
					&& prefix != null) {
				// Declares each feature prefix on the root so that qualified names in the imported
				// entry resolve.
				dom_root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix,
						namespace);
			}
			featuretype_list_node.appendChild(dom.importNode(
					(XMLElement) wfsCapFeat.getDocumentElement(), true));
		}
		logger.log(Level.FINEST,"final len : {0}",
				featuretype_list_node.getChildNodes().getLength());
		logger.log(Level.FINEST,
				"Placing getbaseURI and postbaseURI into WFS 1.1 GetCap output");
		// Unlike the 1.0.0 variant there is no null check on the URIs here.
		xpathExpr = "//ows:DCP/ows:HTTP/ows:Get";
		nl_ows = dom_root.selectNodes(xpathExpr, wfsNSResolve);
		Node temp = null;
		for (int i = 0; i < nl_ows.getLength(); i++) {
			temp = nl_ows.item(i);
			((XMLElement) temp).setAttribute("xlink:href", getbaseURI);
		}

		// Each POST DCP element receives the rewritten POST URI.
		xpathExpr = "//ows:DCP/ows:HTTP/ows:Post";
		nl_ows = dom_root.selectNodes(xpathExpr, wfsNSResolve);
		Node n = null;
		for (int i = 0; i < nl_ows.getLength(); i++) {
			n = nl_ows.item(i);
			((XMLElement) n).setAttribute("xlink:href", postbaseURI);
		}
			}
			return (dom);
	}

	/***
	 * Method takes the base node(FeatureTypeList) and removes its
	 * wfs:FeatureType child elements
	 */
	static void removeChildren(Node base_node) {
		// Collect first, then remove, because the live child list would shift during removal; only
		// wfs:FeatureType elements are taken.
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

	// Method represents a truth test used to determine if the node in
	// the DOM tree represents white space or is a Comment Node
	static boolean isNotWSNode(Node inNode) {
		// Blank or null-valued text and comments return false; any other node returns true.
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
