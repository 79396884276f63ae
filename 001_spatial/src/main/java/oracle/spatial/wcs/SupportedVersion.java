/*
 * Holds, for one supported WCS version, a map from protocol to a ProtocolExtension that supplies
 * the OperationParser for each operation. RequestValidator looks up a SupportedVersion by version
 * string, then asks it for the extension of the request's protocol, and asks that extension for
 * the parser.
 */
package oracle.spatial.wcs;

import java.util.Map;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.protocol.OperationParser;
import oracle.spatial.wcs.protocol.Protocol;
import oracle.spatial.wcs.util.Util;

public class SupportedVersion {
    private final String version;
    /**
     * getProtocolExtension returns null for any protocol without an entry here.
     */
    private final Map<Protocol, ProtocolExtension> protocolExtensions;

    /**
     * Holds one parser class per operation; each is instantiated through its no-argument
     * constructor on first use and then reused, so one parser object serves every request for that
     * operation on this extension.
     */
    static class ProtocolExtension {
        private final Protocol protocol;
        private final Class<?> getCapabilities;
        private final Class<?> describeCoverage;
        private final Class<?> getCoverage;

        private OperationParser getCapabilitiesInstance;
        private OperationParser describeCoverageInstance;
        private OperationParser getCoverageInstance;

        public ProtocolExtension(Protocol protocol, Class<?> getCapabilities,
                Class<?> describeCoverage,
                Class<?> getCoverage) {
            this.protocol = protocol;
            this.getCapabilities = getCapabilities;
            this.describeCoverage = describeCoverage;
            this.getCoverage = getCoverage;
        }

        /**
         * Any failure, such as a class that cannot be instantiated or does not implement
         * OperationParser, or an operation with no case, is rethrown as a NoApplicableCode
         * OWSException naming the operation and protocol.
         */
        public OperationParser getRequestParser(WCSRequest.Operation operation)
                                                                               throws OWSException {
            try {
                switch (operation) {
                case GetCapabilities:
                    if (null == getCapabilitiesInstance)
                        getCapabilitiesInstance = (OperationParser) getCapabilities
                                .newInstance();

                    return getCapabilitiesInstance;
                case DescribeCoverage:
                    if (null == describeCoverageInstance)
                        describeCoverageInstance = (OperationParser) describeCoverage
                                .newInstance();

                    return describeCoverageInstance;
                case GetCoverage:
                    if (null == getCoverageInstance)
                        getCoverageInstance = (OperationParser) getCoverage
                                .newInstance();

                    return getCoverageInstance;
                default:
                    throw new NullPointerException();
                }

            } catch (Exception e) {
                throw new OWSException(operation.name() +
                        " operation not supported on protocol " +
                        protocol.name(), ExceptionHandler.Exception.NoApplicableCode.getExceptionCode(),
                        null,
                        String.valueOf(ExceptionHandler.Exception.NoApplicableCode.getCode()),
                        null);
            }
        }
    }

    public SupportedVersion(String version, Map<Protocol, ProtocolExtension> protocolExtensions) {
        // A version for which Util.isEmpty holds is rejected with IllegalArgumentException.
        if (Util.isEmpty(version))
            throw new IllegalArgumentException();

        this.version = version;
        this.protocolExtensions = protocolExtensions;
    }

    public String getVersion() {
        return version;
    }

    public ProtocolExtension getProtocolExtension(Protocol protocol) {
        return protocolExtensions.get(protocol);
    }
}
