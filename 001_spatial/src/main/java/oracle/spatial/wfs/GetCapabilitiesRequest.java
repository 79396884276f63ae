package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GetCapabilitiesRequest {
	private static final Logger logger =
		Logger.getLogger(GetCapabilitiesRequest.class.getName());

	String version;// optional
	List<String> acceptversions; // optional
	// Updatesequence: in V110
	// Sections: in V110
	// AcceptFormats: in V110
	String service;// required
	// Namespace List
	List<String[]> nsList;
	ArrayList rootAttrs;

	/**
	 * Required by encapsulating object to redirect the namespace references to
	 * the internal lower level processes for correct cross-namespace-aware XPath
	 * evaluation
	 */
	Hashtable scopedNSList;

	public void setScopedNSList(Hashtable scopedNSList) {
		this.scopedNSList = scopedNSList;
	}

	public Hashtable getScopedNSList() {
		return scopedNSList;
	}

	public void setVersion(String varg) {
		version = varg;
	}

	public String getVersion() {
		return version;
	}
	
	public void setAcceptVersions(List<String> varg){
		acceptversions = varg;
	}
	public List<String> getAcceptVersions(){
		return acceptversions;
	}

	public void setService(String varg) {
		service = varg;
	}

	public String getService() {
		return service;
	}

	public void setNSList(List<String[]> varg) {
		nsList = varg;
	}

	public List<String[]> getNSList() {
		return nsList;
	}

	public void setRootAttrs(ArrayList varg) {
		rootAttrs = varg;
	}

	public ArrayList getRootAttrs() {
		return rootAttrs;
	}

	/**
	 * processRootAttrs() processes the root attributes of the XML document and
	 * adds them as elements into an ArrayList which is returned
	 * 
	 * @param rootNode
	 *            the node object taken from the XMLDocument containing the
	 *            incoming GetCapabilities request
	 * @return an ArrayList containing ordered String[] pairs
	 */

	public static ArrayList processRootAttrs(XMLElement rootNode) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		NamedNodeMap nnm = rootNode.getAttributes();
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST,
					"Root (i.e., request): {0}",
					WFSUtil.convertXMLToString((XMLDocument) rootNode
							.getOwnerDocument())
							+ "\n");
		Node n;
		for (int i = 0; i < nnm.getLength(); i++) {
			n = nnm.item(i);
			// Attribute names are kept with any prefix, for example "xmlns:wfs", and each pair is
			// in the form {name, value}.
			String[] pair1 = { n.getNodeName(), n.getNodeValue() };
			list.add(pair1);
		}

		return list;
	}

	// <AcceptVersions>
	// <Version>1.0</Version>
	// <Version>1.1</Version>
	// </AcceptVersions>

	public static List<String> getAcceptVersions(XMLElement child) {
		List<Node> list = getAll(child, new String[]{"AcceptVersions", "Version"});
		// The 1.6 factor only sizes the initial capacity; it does not affect the contents of the
		// list.
		List<String> acceptVer = new ArrayList<String>((int) (list.size()*1.6));
		for (int i = 0; i < list.size(); i++) {
			// Each Version element is expected to have a text child. An empty <Version/> has no
			// first child and throws a NullPointerException.
			acceptVer.add(list.get(i).getFirstChild().getNodeValue());
			logger.log(Level.FINEST,"<AcceptVersions>:{0}",
							list.get(i).getFirstChild().getNodeValue() + "\n");
		}
		return acceptVer;
	}

	/**
	 * Strips Namespace prefixes for simple matching to child elements
	 * 
	 * @param name
	 * @return the name without its prefix
	 */
	static String normalize(String name) {
		// Only the part after the first colon is kept, so "ows:Version" becomes "Version"; a name
		// with no colon is returned unchanged.
		if (name == null) {
			return null;
		}

		if (name.indexOf(":") >= 0) {
			return name.substring(name.indexOf(":") + 1);
		}

		return name;
	}

	/**
	 * Collects the nodes reached by following the given element names as a path.
	 * 
	 * @param base_node
	 * @param node_names
	 * @return the matching nodes
	 */
	static List<Node> getAll(Node base_node, String[] node_names) {
		List<Node> results = new LinkedList<Node>();
		getAll(base_node, node_names, 0, results);
		return (results);
	}

	/**
	 * 
	 * @param node
	 * @param node_names
	 * @param i
	 * @param results
	 */
	static void getAll(Node node, String[] node_names, int i, List<Node> results) {
		for (Node child = node.getFirstChild(); child != null; child = child
				.getNextSibling()) {

			// Names are matched without their prefix and ignoring case, so any namespace with the
			// same local name matches.
			if (normalize(child.getNodeName()).equalsIgnoreCase(node_names[i])) {
				// Only nodes at the full path depth are collected. Intermediate matches recurse,
				// and all sibling branches are searched.
				if (i + 1 == node_names.length) {
					results.add(child);
				} else {
					getAll(child, node_names, i + 1, results);

				}
			}

		}
	}

	/**
	 * helper method to populate version, service and accept versions of a GetCapabilitiesRequest
	 */
	protected static void populateGetCapabilitiesAttributes(ArrayList rootAttrNS, List<String> acceptVersions, 
			GetCapabilitiesRequest getFE10) {
		for (int i = 0; i < rootAttrNS.size(); i++) {// each entry is a {name, value} attribute pair
			String[] e = (String[]) rootAttrNS.get(i);
			// Attribute names are compared exactly by name and case, so a prefixed attribute such
			// as "x:version" is not picked up.
			if (e[0].equals("version")) {
				getFE10.setVersion(e[1]);
			}
			if (e[0].equals("service")) {
				getFE10.setService(e[1]);
			}
		}
		getFE10.setAcceptVersions(acceptVersions);
	}
}
