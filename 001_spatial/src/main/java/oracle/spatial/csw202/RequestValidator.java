/*
 * Turns a KVP parameter map or an XML operation element into a CSWRequest. Both paths check that
 * the service is CSW, map the request name to a CSWRequest.Operation, check version strings
 * against Util.versionPattern, and then pick an OperationParser from a static table keyed by
 * version and protocol. That table is built once in the static initializer; SOAP shares the XML
 * parsers and only 2.0.2 is registered. GetCapabilities goes through version negotiation over its
 * accepted versions, while other operations need an exactly registered version. KVP matching of
 * service and request names ignores case; XML matching is case-sensitive.
 */
package oracle.spatial.csw202;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.csw202.protocol.Protocol;
import oracle.spatial.csw202.protocol.kvp.KVPDescribeRecordV202;
import oracle.spatial.csw202.protocol.kvp.KVPGetCapabilitiesV202;
import oracle.spatial.csw202.protocol.kvp.KVPGetRecordByIdV202;
import oracle.spatial.csw202.protocol.kvp.KVPGetRecordsV202;
import oracle.spatial.csw202.protocol.xml.XMLDescribeRecordV202;
import oracle.spatial.csw202.protocol.xml.XMLGetCapabilitiesV202;
import oracle.spatial.csw202.protocol.xml.XMLGetRecordByIdV202;
import oracle.spatial.csw202.protocol.xml.XMLGetRecordsV202;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Node;

public class RequestValidator {
	private final static String HIGHEST_SUPPORTED_VERSION;
	private final static String LOWEST_SUPPORTED_VERSION;
	private final static Map<String, SupportedVersion> ProtocolReaders;
	
	static{
		// Each supported version needs one Protocols entry with its own protocol map; the bounds
		// computed below follow from the keys.
		final Map<String, SupportedVersion> Protocols = new HashMap<String, SupportedVersion>();
		Map<Protocol, SupportedVersion.ProtocolExtension> protocolExtension = new HashMap<Protocol, SupportedVersion.ProtocolExtension>();
		
		protocolExtension.put(Protocol.KVP, new SupportedVersion.ProtocolExtension(Protocol.KVP, KVPGetCapabilitiesV202.class, KVPDescribeRecordV202.class, KVPGetRecordByIdV202.class, 
						KVPGetRecordsV202.class));
		
		final SupportedVersion.ProtocolExtension Extension202 = new SupportedVersion.ProtocolExtension(Protocol.XML, XMLGetCapabilitiesV202.class, 
				XMLDescribeRecordV202.class, XMLGetRecordByIdV202.class, 
				XMLGetRecordsV202.class);
		protocolExtension.put(Protocol.XML, Extension202);
		
		// SOAP maps to the same parser set as XML, so a SOAP body goes through the XML parsers.
		protocolExtension.put(Protocol.SOAP, Extension202);
		
		Protocols.put("2.0.2", new SupportedVersion("2.0.2",
				Collections.unmodifiableMap(protocolExtension)));
		
		ProtocolReaders = Collections.unmodifiableMap(Protocols);
		// Versions compare as strings, so "2.0.10" would sort below "2.0.2"; with only "2.0.2"
		// registered, both bounds are "2.0.2". At least one version must be registered or
		// itr.next() fails class initialization.
		final Iterator<String> itr = Protocols.keySet().iterator();
		String lowest = itr.next(), highest = lowest; 
		while (itr.hasNext()) {
			String v = itr.next();
			if (v.compareTo(lowest) < 0) 
				lowest = v;
			if (v.compareTo(highest) > 0) 
				highest = v;
		}
		
		HIGHEST_SUPPORTED_VERSION = highest; 
		LOWEST_SUPPORTED_VERSION = lowest;
			
	}
	
	public static CSWRequest getRequest(final Map<String,String[]> requestParameters) throws OWSException{
		final String serviceValue = Util.getValue(requestParameters, "SERVICE");
		validateService(serviceValue, false);
		final CSWRequest.Operation operation = validateRequest(Util.getValue(requestParameters, "REQUEST"), false);
		// Any operation outside these four is refused with InvalidParameterValue, locator
		// "request", status 400.
		if (CSWRequest.Operation.GetCapabilities != operation &&
				CSWRequest.Operation.DescribeRecord != operation && 
				CSWRequest.Operation.GetRecords != operation && 
				CSWRequest.Operation.GetRecordById != operation){
			throw new OWSException(
					"KVP Protocol only supports GetCapabilities, DescribeRecord, GetRecords and GetRecordById operations.",
					ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(), 
					"request", 
					String.valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()), null);
		}
		final String version = Util.getValue(requestParameters, "VERSION");
		// A missing VERSION passes validateVersions; outside GetCapabilities it then finds no
		// registered version and fails below with VersionNegotiationFailed.
		validateVersions(version);
		if (CSWRequest.Operation.GetCapabilities == operation){
			final String[] acceptVersions = oracle.spatial.ws.common.Util.getCommaPatternParameter(requestParameters, "ACCEPTVERSIONS");
			validateVersions(acceptVersions);
	    	// VERSION is passed along as the fallback when no accepted version is registered.
	    	return versionNegotiation(Protocol.KVP, operation, acceptVersions, version).getRequest(requestParameters);
		}
		final OperationParser protocol = getProtocalReader(version, operation, Protocol.KVP);
		if (null == protocol)
			throw new OWSException(null, ExceptionHandler.Exception.VersionNegotiationFailed.getExceptionCode(), null, String.valueOf(ExceptionHandler.Exception.VersionNegotiationFailed.getCode()),null);
		return protocol.getRequest(requestParameters);
	}

	/**
	 * KVP values match "CSW" in any case, e.g. "csw"; an XML service attribute must be exactly
	 * "CSW". Empty gives MissingParameterValue, anything else InvalidParameterValue, both with
	 * locator "service" and status 400.
	 */
	private static void validateService(String service, final boolean isNode) throws OWSException{
		if (Util.isEmpty(service)) 
			throw new OWSException("valid service value is CSW.", 
					ExceptionHandler.Exception.MissingParameterValue.getExceptionCode(), "service", String.valueOf(ExceptionHandler.Exception.MissingParameterValue.getCode()),null);
		else if ((isNode ? "CSW".equals(service) : "CSW".equalsIgnoreCase(service)))
			; 
		else
			throw new OWSException("valid service value is CSW.", 
					ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(), "service", String.valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()),null);
	}
	
	/**
	 * The node is the operation element itself: its local name names the operation, e.g.
	 * GetRecords, and its service and version attributes are checked.
	 */
	public static CSWRequest getRequest(final Node operation) throws OWSException{
		// A null node, as when the parsed document had no children, is reported as
		// InvalidEncodingSyntax.
		if(operation == null)
			throw new OWSException(ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionText(), 
					ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionCode(), 
					"request", 
					String.valueOf(ExceptionHandler.Exception.InvalidEncodingSyntax.getCode()),null);
		final String serviceValue = Util.getAttribute(operation, "service");
		validateService(serviceValue, true);
		final CSWRequest.Operation csw_operation = validateRequest(operation.getLocalName(), true);
		if (CSWRequest.Operation.GetCapabilities == csw_operation){
			final String[] acceptVersions = Util.getValueArray(Util.getChildNode(operation.getChildNodes(), "AcceptVersions"), "Version", null);
			validateVersions(acceptVersions);
	    	String version = Util.getAttribute(operation, "version");
			validateVersions(version);
	    	return versionNegotiation(Protocol.XML, csw_operation, acceptVersions, version).getRequest(operation);
		}
		String version = Util.getAttribute(operation, "version");
		
		validateVersions(version);
		final OperationParser protocol = getProtocalReader(version, csw_operation, Protocol.XML);
		if (null != protocol)
			return protocol.getRequest(operation);
		// Unlike the KVP path, an unregistered version here is InvalidParameterValue with locator
		// "version".
		throw new OWSException("version not supported.", 
				ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(), "version", 
				String.valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()),null); 
	}
	
	/**
	 * Checks each version against Util.versionPattern.
	 * @param versions
	 * @throws OWSException
	 */
	private static void validateVersions(final String... versions) throws OWSException{
		// A null or empty array, or one whose first element is null, is not checked, which is how
		// an absent version or AcceptVersions passes.
		if (versions == null || versions.length == 0 || versions[0] == null)
			return;
		for(String version : versions){
			// The first version not matching the pattern fails with VersionNegotiationFailed,
			// status 400, naming that version in the text.
			if(!Util.versionPattern.matcher(version).matches())
				throw new OWSException(version + " is not a valid version number.", 
						ExceptionHandler.Exception.VersionNegotiationFailed.getExceptionCode(), 
						null, String.valueOf(ExceptionHandler.Exception.VersionNegotiationFailed.getCode()),null);
		}
	}
	
	/**
 	 *
 	 * @param request
 	 * @param isNode case-sensitive match when true
 	 * @return the requested operation
 	 * @throws OWSException
 	 */
	private static CSWRequest.Operation validateRequest(final String request, final boolean isNode) throws OWSException{
		if (Util.isEmpty(request))
			throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue, "request");
		// The exact constant name is tried first; only KVP input then falls back to a
		// case-insensitive scan, so "getrecords" is accepted from KVP but refused from XML.
		try{
			return CSWRequest.Operation.valueOf(request);
		}catch (final Exception ex){
			if(!isNode)
				for (CSWRequest.Operation type : CSWRequest.Operation.values()) 
			    	if (request.equalsIgnoreCase(type.name()))
			    		return type;
			throw new OWSException("valid request values are GetCapabilities, DescribeRecord, GetDomain, GetRecordById or GetRecords.",
					ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(), "request", 
					String.valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()),null);
		}
	}
	
	/**
	 * 
	 * @param version
	 * @param operation
	 * @param protocol
	 * @return the parser, or null if the version is not supported
	 * @throws OWSException
	 */
	private static OperationParser getProtocalReader(final String version, final CSWRequest.Operation operation, final Protocol protocol) throws OWSException{
		// An unregistered or null version gives null; a registered one expects an extension for
		// the protocol, which KVP, XML and SOAP all have for 2.0.2.
		final SupportedVersion cswVersion = ProtocolReaders.get(version);
		return cswVersion == null ? null : cswVersion.getProtocolExtension(protocol).getRequestParser(operation);
	}
	
	/**
	 * 
	 * @param protocol
	 * @param operation
	 * @param acceptVersions
	 * @param requestVersion
	 * @return OperationParser
	 * @throws OWSException
	 */
	private static OperationParser versionNegotiation(final Protocol protocol, final CSWRequest.Operation operation, 
			String[] acceptVersions, String requestVersion) throws OWSException{
		// Empty AcceptVersions for GetCapabilities goes straight to the highest supported version.
		if (acceptVersions.length == 0 && CSWRequest.Operation.GetCapabilities == operation)
			return getProtocalReader(HIGHEST_SUPPORTED_VERSION, operation, protocol);
		// For other operations the request version becomes the only candidate, and clearing
		// requestVersion switches off the fallback below.
		if (CSWRequest.Operation.GetCapabilities != operation){
			acceptVersions = new String[] {requestVersion};
			requestVersion = null;
		}
		
		// The first accepted version that is registered wins, e.g. ["3.0.0", "2.0.2"] gives the
		// 2.0.2 parser.
		for(String version : acceptVersions){
			final OperationParser parser = getProtocalReader(version, operation, protocol);
			if (null != parser)
				return parser;
		}
		
		// If none is registered, the request version is tried through OldVersionNegotiation.
		final OperationParser parser = OldVersionNegotiation(protocol, operation, requestVersion);
		if (null != parser)
			return parser;
		throw new OWSException(null, ExceptionHandler.Exception.VersionNegotiationFailed.getExceptionCode(), null, String.valueOf(ExceptionHandler.Exception.VersionNegotiationFailed.getCode()),null);
	}
	
	/**
	 * Falls back to the closest supported version below the requested one.
	 * @param protocol
	 * @param operation
	 * @param requestValue
	 * @return OperationParser
	 * @throws OWSException
	 */ 
	private static OperationParser OldVersionNegotiation(final Protocol protocol, final CSWRequest.Operation operation, 
			final String requestValue) throws OWSException{
		// With no request version there is no fallback, so versionNegotiation then throws
		// VersionNegotiationFailed.
		if (Util.isEmpty(requestValue))
			return null;
		final OperationParser parser = getProtocalReader(requestValue, operation, protocol);
		 // The request version is tried exactly first; below the lowest supported version the
		 // lowest is used, above the highest the highest, so with only 2.0.2 registered "1.0.0"
		 // and "3.0.0" both get 2.0.2.
		 if (parser != null)
			 return parser;
		 else if(requestValue.compareTo(LOWEST_SUPPORTED_VERSION) < 0)
			 return getProtocalReader(LOWEST_SUPPORTED_VERSION, operation, protocol);
		 else if(requestValue.compareTo(HIGHEST_SUPPORTED_VERSION) > 0)
			 return getProtocalReader(HIGHEST_SUPPORTED_VERSION, operation, protocol);
		 else{
			 // Between the bounds but unregistered, the largest registered version below the
			 // request is chosen, starting from the lowest, all in string order.
			 String closestVersion = LOWEST_SUPPORTED_VERSION;
			 for (String test : ProtocolReaders.keySet())
				 if ((test.compareTo(requestValue) < 0) && (test.compareTo(closestVersion) > 0))
					 closestVersion = test;
			 return getProtocalReader(closestVersion, operation, protocol);
		 }
	}	
}
