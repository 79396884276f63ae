/*
 * Turns an incoming WCS request, either a key-value parameter map or a DOM element that may be
 * wrapped in a SOAP Envelope, into a WCSRequest. It checks the service, request and version
 * values, then hands the request to an OperationParser chosen by version, protocol and operation.
 * The static block builds an immutable table from version string to SupportedVersion and works out
 * the lowest and highest registered versions, which version negotiation falls back on.
 * GetCapabilities goes through negotiation over its accepted versions, while the other operations
 * need a version that is registered exactly.
 */
package oracle.spatial.wcs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.WCSRequest.Operation;
import oracle.spatial.wcs.protocol.OperationParser;
import oracle.spatial.wcs.protocol.Protocol;
import oracle.spatial.wcs.protocol.kvp.KVPDescribeCoverageV200;
import oracle.spatial.wcs.protocol.kvp.KVPGetCapabilitiesV200;
import oracle.spatial.wcs.protocol.kvp.KVPGetCoverageV200;
import oracle.spatial.wcs.protocol.xml.XMLDescribeCoverageV200;
import oracle.spatial.wcs.protocol.xml.XMLGetCapabilitiesV200;
import oracle.spatial.wcs.protocol.xml.XMLGetCoverageV200;
import oracle.spatial.wcs.util.Constants;
import oracle.spatial.wcs.util.Util;

import org.w3c.dom.Node;

/**
 * This class is used to parse and validate the incoming requests.
 */
public class RequestValidator {
    /**
     * Lowest and highest keys of ProtocolReaders by String.compareTo; with only 2.0.1 registered,
     * both are 2.0.1.
     */
    private static final String HIGHEST_SUPPORTED_VERSION;
    private static final String LOWEST_SUPPORTED_VERSION;
    /**
     * Maps a version string to its SupportedVersion; it cannot change after class initialisation
     * and is read by getProtocolReader and OldVersionNegotiation.
     */
    private static final Map<String, SupportedVersion> ProtocolReaders;

    static {
        Map<String, SupportedVersion> protocolReaders = new HashMap<>();
        Map<Protocol, SupportedVersion.ProtocolExtension> extensions = new HashMap<>();

        extensions.put(Protocol.KVP, new SupportedVersion.ProtocolExtension(Protocol.KVP,
                KVPGetCapabilitiesV200.class, KVPDescribeCoverageV200.class, KVPGetCoverageV200.class));

        SupportedVersion.ProtocolExtension pe = new SupportedVersion.ProtocolExtension(Protocol.XML,
                XMLGetCapabilitiesV200.class, XMLDescribeCoverageV200.class, XMLGetCoverageV200.class);

        // XML and SOAP share one ProtocolExtension and so share its lazily created parser
        // instances; a SOAP body is parsed as plain XML once it is unwrapped.
        extensions.put(Protocol.XML, pe);
        extensions.put(Protocol.SOAP, pe);

        protocolReaders.put("2.0.1", new SupportedVersion("2.0.1", Collections.unmodifiableMap(extensions)));

        ProtocolReaders = Collections.unmodifiableMap(protocolReaders);

        // Takes the first key as both bounds and widens them by comparison; keys.next() throws
        // NoSuchElementException on an empty table, so at least one version must be registered
        // above.
        Iterator<String> keys = protocolReaders.keySet().iterator();
        String min = keys.next();
        String max = min;

        while (keys.hasNext()) {
            String v = keys.next();

            if (v.compareTo(min) < 0)
                min = v;
            if (v.compareTo(max) > 0)
                max = v;
        }

        HIGHEST_SUPPORTED_VERSION = max;
        LOWEST_SUPPORTED_VERSION = min;
    }

    public static WCSRequest getRequest(Map<String, String[]> parameters) throws OWSException {
        String serviceStr = Util.getValue(parameters, "SERVICE");
        // REQUEST is matched case-insensitively here, so getcoverage is accepted; the operation
        // must be known first because it decides how strictly SERVICE is checked.
        Operation operation = validateRequest(Util.getValue(parameters, "REQUEST"), false);

        // SERVICE must equal WCS exactly, except for GetCapabilities, where wcs or Wcs also pass.
        if (WCSRequest.Operation.GetCapabilities != operation)
            validateService(serviceStr, true);
        else
            validateService(serviceStr, false);

        String versionStr = Util.getValue(parameters, "VERSION");

        // Only the format is checked; an absent VERSION passes because validateVersions ignores a
        // lone null.
        validateVersions(versionStr);

        if (WCSRequest.Operation.GetCapabilities == operation) {
            String acceptVersions = Util.getValue(parameters, "ACCEPTVERSIONS");
            // An empty ACCEPTVERSIONS gives an empty array, which versionNegotiation reads as a
            // request for the highest supported version; otherwise the value is split with
            // Util.spacePattern, so 1.0.0 2.0.1 gives two candidates tried in order.
            String[] avs = Util.isEmpty(acceptVersions) ? Constants.EMPTY_STRING_ARRAY : Util.spacePattern
                    .split(acceptVersions);

            validateVersions(avs);

            OperationParser reader = versionNegotiation(Protocol.KVP, operation, avs, versionStr);

            return reader.getRequest(parameters);
        } else {
            // Other operations need VERSION to be a registered key exactly; a missing or unknown
            // version yields null and so VersionNegotiationFailed.
            OperationParser reader = getProtocolReader(versionStr, operation, Protocol.KVP);

            if (null == reader)
                throw new OWSException(null,
                        ExceptionHandler.Exception.VersionNegotiationFailed.getExceptionCode(), null,
                        String.valueOf(ExceptionHandler.Exception.VersionNegotiationFailed.getCode()), null);

            return reader.getRequest(parameters);
        }
    }

    /**
     * cs selects case-sensitive comparison; a null service fails either way because the literal is
     * the receiver.
     */
    private static void validateService(String serviceStr, boolean cs) throws OWSException {
        if (!(cs ? "WCS".equals(serviceStr) : "WCS".equalsIgnoreCase(serviceStr)))
            throw new OWSException("valid service value is WCS.",
                    ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(),
                    "service",
                    String.valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()),
                    null);
    }

    /**
     * Returns the parsed request paired with whether it arrived inside a SOAP Envelope; the caller
     * uses that flag to choose the fault format.
     */
    public static Util.Pair<WCSRequest, Boolean> getRequest(Node xmlRequest) throws OWSException {
        if (null == xmlRequest)
            throw new OWSException(ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionText(),
                    ExceptionHandler.Exception.InvalidEncodingSyntax.getExceptionCode(),
                    "request",
                    String
                            .valueOf(ExceptionHandler.Exception.InvalidEncodingSyntax.getCode()),
                    null);

        boolean soapRequest = false;
        String localName = xmlRequest.getLocalName();

        // For SOAP, the request is the element under Body as returned by Util.getChildElement, and
        // every later check runs on that element.
        if ("Envelope".equals(localName)) {
            xmlRequest = Util.getChildNode(xmlRequest.getChildNodes(), "Body");

            if (null != xmlRequest) {
                xmlRequest = Util.getChildElement(xmlRequest);
                soapRequest = true;
            }
        }

        String serviceStr = Util.getAttribute(xmlRequest, "service");
        // In XML the service attribute is always compared case-sensitively, GetCapabilities
        // included.
        validateService(serviceStr, true);

        String requestStr = xmlRequest.getLocalName();
        Operation operation = validateRequest(requestStr, true);

        OperationParser reader;

        if (WCSRequest.Operation.GetCapabilities == operation) {
            // Accepted versions come from the Version children of an AcceptVersions child; both
            // they and the version attribute are format-checked before negotiation.
            String[] avs = Util.getValueArray(Util.getChildNode(xmlRequest.getChildNodes(),
                    "AcceptVersions"), "Version", null);

            validateVersions(avs);

            String requestedVersion = Util.getAttribute(xmlRequest, "version");

            validateVersions(requestedVersion);

            reader = versionNegotiation(Protocol.XML, operation, avs, requestedVersion);

            return Util.Pair.of(reader.getRequest(xmlRequest), soapRequest);
        } else {
            String versionStr = Util.getAttribute(xmlRequest, "version");
            validateVersions(versionStr);

            reader = getProtocolReader(versionStr, operation, Protocol.XML);

            // Unlike the KVP path, an unregistered version here is reported as
            // InvalidParameterValue with locator version.
            if (null == reader)
                throw new OWSException("version not supported.",
                        ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(),
                        "version",
                        String.valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()),
                        null);
        }
        return Util.Pair.of(reader.getRequest(xmlRequest), soapRequest);
    }

    /**
     * Matches each version against Util.versionPattern and throws VersionNegotiationFailed naming
     * the first that fails; a null array, an empty array or a null first element pass without
     * checks.
     */
    private static void validateVersions(String... vs) throws OWSException {
        // null or {null}
        if (null == vs || 0 == vs.length || null == vs[0])
            return;

        for (String v : vs)
            if (!Util.versionPattern.matcher(v).matches())
                throw new OWSException(v + " is not a valid version number.",
                        ExceptionHandler.Exception.VersionNegotiationFailed
                                .getExceptionCode(),
                        null,
                        String
                                .valueOf(ExceptionHandler.Exception.VersionNegotiationFailed
                                        .getCode()),
                        null);
    }

    /**
     * Tries the exact enum name first, then, when strict is false, a case-insensitive scan of all
     * constants; an empty name gives MissingParameterValue and no match gives
     * InvalidParameterValue.
     */
    private static Operation validateRequest(String request, boolean strict) throws OWSException {
        if (Util.isEmpty(request))
            throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue,
                    "request");

        Operation operation;

        try {
            operation = Operation.valueOf(request);
        } catch (Exception e) {
            operation = null;

            if (!strict) {
                for (Operation o : Operation.values())
                    if (request.equalsIgnoreCase(o.name())) {
                        operation = o;
                        break;
                    }
            }

            if (null == operation)
                throw new OWSException(
                        "valid request values are GetCapabilities, DescribeCoverage or GetCoverage.",
                        ExceptionHandler.Exception.InvalidParameterValue.getExceptionCode(),
                        "request",
                        String
                                .valueOf(ExceptionHandler.Exception.InvalidParameterValue.getCode()),
                        null);
        }

        return operation;
    }

    /**
     * Null means the version is not registered; otherwise the ProtocolExtension creates or reuses
     * the parser for the operation.
     */
    private static OperationParser getProtocolReader(String version, Operation operation,
            Protocol protocol) throws OWSException {

        SupportedVersion sp = ProtocolReaders.get(version);

        if (null == sp)
            return null;

        SupportedVersion.ProtocolExtension pe = sp.getProtocolExtension(protocol);

        return pe.getRequestParser(operation);
    }

    /**
     * For GetCapabilities with no accepted versions, the highest supported version is used;
     * otherwise each accepted version is tried in order and the first registered one wins, so
     * 1.0.0 2.0.1 skips 1.0.0 and returns the 2.0.1 parser.
     */
    private static OperationParser versionNegotiation(Protocol protocol, Operation operation,
            String[] avs, String rv) throws OWSException {

        OperationParser reader;

        if (0 == avs.length && WCSRequest.Operation.GetCapabilities == operation) {
            return getProtocolReader(HIGHEST_SUPPORTED_VERSION, operation, protocol);
        } else {
            if (WCSRequest.Operation.GetCapabilities != operation) {
                avs = new String[] { rv };
                rv = null;
            }

            for (String version : avs) {
                reader = getProtocolReader(version, operation, protocol);

                if (null != reader)
                    return reader;
            }
        }

        // If no accepted version is registered, the fallback works from the requested version rv,
        // and if that also yields nothing, VersionNegotiationFailed is thrown.
        reader = OldVersionNegotiation(protocol, operation, rv);

        if (null != reader)
            return reader;

        throw new OWSException(null,
                ExceptionHandler.Exception.VersionNegotiationFailed.getExceptionCode(), null,
                String.valueOf(ExceptionHandler.Exception.VersionNegotiationFailed.getCode()), null);
    }

    /**
     * Returns the parser for rv itself if registered, otherwise the lowest version when rv is
     * below all of them, the highest when above all, and else the greatest registered version
     * below rv. With only 2.0.1 registered, rv 1.0.0 and rv 3.0.0 both give 2.0.1; an empty rv
     * gives null.
     */
    private static OperationParser OldVersionNegotiation(Protocol protocol, Operation operation,
            String rv) throws OWSException {
        if (Util.isEmpty(rv))
            return null;

        OperationParser reader = getProtocolReader(rv, operation, protocol);

        if (null != reader)
            return reader;

        if (rv.compareTo(LOWEST_SUPPORTED_VERSION) < 0)
            return getProtocolReader(LOWEST_SUPPORTED_VERSION, operation, protocol);

        if (rv.compareTo(HIGHEST_SUPPORTED_VERSION) > 0)
            return getProtocolReader(HIGHEST_SUPPORTED_VERSION, operation, protocol);

        String v = LOWEST_SUPPORTED_VERSION;

        // Starts from the lowest version and keeps the greatest key under rv; keys 2.0.0 and 2.1.0
        // with rv 2.0.5 pick 2.0.0.
        for (String version : ProtocolReaders.keySet()) {
            if (version.compareTo(rv) < 0 && version.compareTo(v) > 0)
                v = version;
        }

        return getProtocolReader(v, operation, protocol);
    }
}
