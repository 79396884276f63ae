/*
 * Turns a parsed GetCapabilities request into a capabilities XML document and stores it in the
 * WFSResult. execute hands the request to generateGetCapabilitiesRoot. That method negotiates the
 * version, validates the client's updateSequence against the server value from Config, and then
 * calls computeWFSCapabilities. computeWFSCapabilities parses the version's template and lets
 * GetCapabilitiesProcess10 or GetCapabilitiesProcess11 fill it in. For 1.1.0 it then trims
 * sections through processUpdateSequence or processSections. Each of those removes elements by
 * XPath, using a throwaway element that carries the namespace prefix declarations.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Builds the GetCapabilities response document.
 */

//handle get & post requests

//generating getcapabilities xml and response for user

public class GetCapabilitiesProcess {
	/**
	 * The parsed request; it supplies the request object, the base URIs, updateSequence and
	 * sections, and it receives the negotiated version.
	 */
	protected WFSRequest input; // input object
	/**
	 * Receives the result type and the finished GetCapabilitiesResponse when execute completes.
	 */
	protected WFSResult wfsResult; // output object
	private static final Logger logger =
		Logger.getLogger(GetCapabilitiesProcess.class.getName());

	/**
	 * Only stores the two objects; no work happens until execute is called.
	 */
	public GetCapabilitiesProcess(WFSRequest input, WFSResult wfsResult) {
		this.input = input;
		this.wfsResult = wfsResult;
	}

	/**
	 * The request wrapped in input must be a GetCapabilitiesRequest, or the cast below throws
	 * ClassCastException.
	 */
	public void execute() throws SQLException, XSLException, RuntimeException,
			WFSException, Exception {
		// call appropriate version of generateGetCapabilitiesRoot()
		GetCapabilitiesRequest getCapReq =
			(GetCapabilitiesRequest)input.getRequest();
		// Starts empty; generateGetCapabilitiesRoot fills in its XML document before it is stored
		// in the result.
		GetCapabilitiesResponse getCapRes = new GetCapabilitiesResponse();
		generateGetCapabilitiesRoot(getCapReq, getCapRes, input);
		//set result type and result from the WFSResult object
		wfsResult.setType(3);
		// The response already carries its document here, because generateGetCapabilitiesRoot sets
		// it before returning.
		wfsResult.setResult(getCapRes);
	}

	/*** Methods ***/
	
	/*
	 * 1. Determine version negotiation for GetCapabilities. 
	 * 2. For versions other than 1.0.0, validate the updatesequence parameter:
	 * A). Throw an exception if updatesequence is not numeric. 
	 * B). Throw an exception if updatesequence is greater than the server value.
	 * 3. Compute the capabilities document and set it on the response.
	 */
	protected static void generateGetCapabilitiesRoot(GetCapabilitiesRequest getCapReq, 
			GetCapabilitiesResponse getCapRes, WFSRequest input) throws SQLException, 
			XSLException, IOException, WFSException, Exception {
		// Negotiation runs first because every later branch is chosen by the version string it
		// returns.
		String readVer = VersionNegotiation.negotiateVersion(getCapReq, getCapRes, input);
		// Writing the negotiated version back lets later processing that reads input see the same
		// version used here.
		input.setVersion(readVer);
		String respVer = "";
		XMLDocument doc = null;
		// PROCESS THE UPDATESEQUENCE PARAMETER
		String updateSequence = input.getUpdatesequence();
		List sectionListParam = input.getSections();
		// A 1.0.0 request skips updateSequence validation entirely, and computeWFSCapabilities
		// also ignores updateSequence and sections for that version.
		if (!readVer.equals("1.0.0")) {
			if ((updateSequence != null) && (!updateSequence.equals(""))) {
				// Rejects values such as "12a" with WFS-1058 before Long.valueOf tries to parse
				// them.
				if (!WFSUtil.containingOnlyNumbers(updateSequence))
					WFSProcessor.throwWFSException(input, "WFS-1058", null);
				// compare against the server's current updateSequence
				long updateSeqParamLong = Long.valueOf(updateSequence).longValue();
				// With a server value of 5, a client value of 7 is rejected with WFS-1057, while 5
				// or 3 passes on to document generation.
				if (updateSeqParamLong > getUpdateSequenceFromServer()) {
					logger.finest("INVALID UPDATESEQUENCE PARAMETER IN GETCAPABILITIES POST REQUEST");
					WFSProcessor.throwWFSException(input, "WFS-1057", null);
				}
			}
		}
		// The raw updateSequence string is passed, not the parsed long, so computeWFSCapabilities
		// can test it for null or empty again.
		doc = computeWFSCapabilities(input, readVer,
						updateSequence, sectionListParam); // all requests processed here
		getCapRes.setXMLDocument(doc); // root
	}

	/*
	 * Parse XML template doc depending on the negotiated version
	 */
	public static XMLDocument computeWFSCapabilities(WFSRequest input,
			String readVer, String updateSeqParam,
			List<String> sectionListParam) throws SQLException, XSLException,
			IOException, Exception {
		// Any version other than exactly "1.0.0" or "1.1.0" reaches the final else and throws.
		XMLDocument dom = null;
		if (readVer.equals("1.0.0")) {// read version as 1.0
			DOMParser p = new DOMParser();
			// The template string is parsed anew on each call, so edits to this DOM never change
			// the stored template.
			p.parse(new InputSource(new StringReader(Config.getCapabilitiesTemplate1_0_0()))); 
			dom = p.getDocument();
			dom = GetCapabilitiesProcess10.parsing_template(dom, input.getbaseURI, input.postbaseURI); 
		} else if (readVer.equals("1.1.0")) {// read version as1.1.0
			DOMParser p = new DOMParser();
			p.parse(new InputSource(new StringReader(Config.getCapabilitiesTemplate1_1_0()))); 
			dom = p.getDocument();
			dom = GetCapabilitiesProcess11.parsing_template(dom, input.getbaseURI, input.postbaseURI);
			// A non-empty updateSequence takes precedence, and sections are then ignored; with
			// server value 5, a client value of 3 returns the full document unchanged.
			if ((updateSeqParam != null) && !updateSeqParam.equals("")) { 
				dom = processUpdateSequence(dom, updateSeqParam, getUpdateSequenceFromServer()); 
			}
			else if (sectionListParam != null) {
				dom = processSections(dom, sectionListParam); 
			}
		} else {
			// A plain Exception rather than a WFSException, so it reaches callers without a WFS
			// error code.
			throw new Exception("Version not understood properly");
		}
		return (dom);
	}
	
	/**
	 * Returns the server's current updateSequence value.
	 * @return long value updateSequence
	 */
	public static long getUpdateSequenceFromServer() {
		// Read on each call, so the validation, the equality test and the root attribute written
		// for 1.1.0 all use the value current at that moment.
		return Config.getUpdateSequence();
	}
	
	/**
	 * This method processes the updateSequence parameter. Does not throw errors
	 * or exceptions; validation has been done beforehand.
	 * If the client's updateSequence equals the server's, all sections are
	 * removed from the document; otherwise the document is returned unchanged.
	 * @param dom the GetCapabilities response XML document
	 * @return the processed GetCapabilities document
	 */
	private static XMLDocument processUpdateSequence(XMLDocument dom,
			String updateSeqParam, long updateSeqServer) throws XSLException {

		// Already checked to be digits and not above the server value by
		// generateGetCapabilitiesRoot, so only equality is tested here.
		long updateSeqParamLong = Long.valueOf(updateSeqParam).longValue();
		// Equal values mean the client's copy is current, so all seven content sections are
		// stripped and only the root with its attributes remains.
		if (updateSeqParamLong == updateSeqServer) {
			logger.finest("--- Processing updatesequence parameter (equal case) ... --- ");
			XMLElement dom_root = (XMLElement) dom.getDocumentElement();
			// The element lives in a separate document and only supplies the wfs, ows and ogc
			// prefix bindings to selectNodes; it is never inserted into the response.
			XMLDocument wfsnsresdoc = new XMLDocument();
			XMLElement wfsNSResolve = (XMLElement) wfsnsresdoc.createElement("wfsNSResolve");
			wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs",CacheConstants.WFS_URL);
			wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows","http://www.opengis.net/ows");
			wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc","http://www.opengis.net/ogc");
			
			NodeList idList = dom_root.selectNodes("//ows:ServiceIdentification", wfsNSResolve);
			removeSection(idList);
			NodeList providerList = dom_root.selectNodes("//ows:ServiceProvider", wfsNSResolve);
			removeSection(providerList);
			NodeList operationsList = dom_root.selectNodes("//ows:OperationsMetadata", wfsNSResolve);
			removeSection(operationsList);
			NodeList featureTypeList = dom_root.selectNodes("//wfs:FeatureTypeList", wfsNSResolve);
			removeSection(featureTypeList);
			NodeList servesObjectList = dom_root.selectNodes("//wfs:ServesGMLObjectTypeList", wfsNSResolve);
			removeSection(servesObjectList);
			NodeList supportList = dom_root.selectNodes("//wfs:SupportsGMLObjectTypeList", wfsNSResolve);
			removeSection(supportList);
			NodeList filterList = dom_root.selectNodes("//ogc:Filter_Capabilities", wfsNSResolve);
			removeSection(filterList);

		} else {
			// A lower client value gets the whole document back.
			return dom;
		}
		return dom;
	}

	/**
	 * Works on the caller's list in place: entries are renamed or removed, so the list reflects
	 * the filtering afterwards. Sections that are not named are removed from the document.
	 */
	private static XMLDocument processSections(XMLDocument dom,
			List<String> sectionListParam) throws XSLException {
		logger.finest("+++ Processing sections parameter ... +++ ");
		XMLElement dom_root = (XMLElement) dom.getDocumentElement();
		XMLDocument wfsnsresdoc = new XMLDocument();
		XMLElement wfsNSResolve = (XMLElement) wfsnsresdoc.createElement("wfsNSResolve");
		wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs",CacheConstants.WFS_URL);
		wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows","http://www.opengis.net/ows");
		wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc","http://www.opengis.net/ogc");
		// No sections, or one empty entry, removes the four main sections, but
		// ServesGMLObjectTypeList, SupportsGMLObjectTypeList and Filter_Capabilities stay.
		if ((sectionListParam.size() == 0) || ((sectionListParam.size() == 1) && (sectionListParam.get(0).equalsIgnoreCase("")))) { 
			NodeList idList = dom_root.selectNodes("//ows:ServiceIdentification", wfsNSResolve);
			removeSection(idList);
			NodeList providerList = dom_root.selectNodes("//ows:ServiceProvider", wfsNSResolve);
			removeSection(providerList);
			NodeList operationsList = dom_root.selectNodes("//ows:OperationsMetadata", wfsNSResolve);
			removeSection(operationsList);
			NodeList featureTypeList = dom_root.selectNodes("//wfs:FeatureTypeList", wfsNSResolve);
			removeSection(featureTypeList);
			return dom;
		}
		// Walking backwards lets remove(i) drop an entry without shifting the indices still to be
		// visited.
		for (int i = sectionListParam.size() - 1; i >= 0; i--) {
			// "All" at any position returns the complete document, even if entries after it were
			// already filtered.
			if (sectionListParam.get(i).equalsIgnoreCase(
					"All")) {
				return dom;
			}
			// "Contents" is renamed to FeatureTypeList, so the later name checks match the
			// wfs:FeatureTypeList element.
			if (sectionListParam.get(i).equalsIgnoreCase(
					"Contents")) {
				sectionListParam.set(i,"FeatureTypeList");
			}
			// Unknown names are dropped. For ["Contents","Foo","ServiceProvider"] the list becomes
			// ["FeatureTypeList","ServiceProvider"].
			if (!(sectionListParam.get(i).equalsIgnoreCase("ServiceProvider")
					|| sectionListParam.get(i).equalsIgnoreCase("ServiceIdentification")
					|| sectionListParam.get(i).equalsIgnoreCase("OperationsMetadata")
					|| sectionListParam.get(i).equalsIgnoreCase("FeatureTypeList")
					|| sectionListParam.get(i).equalsIgnoreCase("Contents")
					|| sectionListParam.get(i).equalsIgnoreCase("ServesGMLObjectTypeList")
					|| sectionListParam.get(i).equalsIgnoreCase("SupportsGMLObjectTypeList")
					|| sectionListParam.get(i).equalsIgnoreCase("Filter_Capabilities"))) {
				sectionListParam.remove(i);
			}
		}
		// If every entry was unknown, nothing is removed and the full document is returned.
		if (sectionListParam.size() == 0) {
			return dom;
		}
		// Only these four sections are candidates. For the list above, ServiceIdentification and
		// OperationsMetadata are removed, and ServiceProvider and FeatureTypeList stay.
		removeSectionByName(dom_root, sectionListParam, "ows", "ServiceProvider", wfsNSResolve);
		removeSectionByName(dom_root, sectionListParam, "ows", "ServiceIdentification", wfsNSResolve);
		removeSectionByName(dom_root, sectionListParam, "ows", "OperationsMetadata", wfsNSResolve);
		removeSectionByName(dom_root, sectionListParam, "wfs", "FeatureTypeList", wfsNSResolve);
		return dom;
	}
	
	/**
	 * Detaches each selected node from its own parent; an empty NodeList removes nothing.
	 */
	private static void removeSection(NodeList list) {
		for (int i = 0; i < list.getLength(); i++) {
			Node toRemove = list.item(i);
			((XMLElement) toRemove).getParentNode().removeChild(toRemove);
		}
	}

	// removes one section unless it was requested
	/**
	 * 
	 * @param dom_root
	 * @param sectionListParam
	 * @throws XSLException
	 */
	private static void removeSectionByName(XMLElement dom_root, List<String> sectionListParam, String prefix, 
			String removeName, XMLElement wfsNSResolve) throws XSLException { 
		NodeList list = null;
		// Upper-cases a copy so that contains() matches regardless of case without changing the
		// caller's list.
		ArrayList<String> upperSectionListParam = new ArrayList<String>(); 
		for (int i = 0; i < sectionListParam.size(); i++) {
			upperSectionListParam.add(sectionListParam.get(i).toUpperCase());
		} // upper-cased copy for case-insensitive contains()
		// Removes the section only when it was not requested; the three GML or filter names listed
		// here are never removed by this method.
		if (!upperSectionListParam.contains(removeName.toUpperCase())
				&& !removeName.equalsIgnoreCase("ServesGMLObjectTypeList")
				&& !removeName.equalsIgnoreCase("SupportsGMLObjectTypeList")
				&& !removeName.equalsIgnoreCase("Filter_Capabilities")) {
			list = dom_root.selectNodes("//" + prefix + ":" + removeName, wfsNSResolve); 
			removeSection(list);
		}
		return;
	}
}
