/*
 * Reads the GetCapabilities key-value parameters and passes them to the request bean, splitting
 * the two list parameters with the shared web-service Util rather than the CSW one.
 */
package oracle.spatial.csw202.protocol.kvp;

import java.util.Map;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.common.Util;

/**
 * Understands GetCapabilities KVP Requests and returns a
 * {@link oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202} object
 */
public class KVPGetCapabilitiesV202 implements OperationParser {
	private static final String SECTIONS = "SECTIONS";
	private static final String ACCEPTFORMATS = "ACCEPTFORMATS";
	private static final String UPDATESEQUENCE = "UPDATESEQUENCE";

	/**
	 * The list parameters are comma-separated; an absent one gives an empty array.
	 */
	@Override
	public CSWRequest getRequest(Object o) throws OWSException {
		// A non-Map argument is a caller error and gives IllegalArgumentException.
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException();
		}
		Map<String, String[]> parameters = (Map<String, String[]>) o;
		// UPDATESEQUENCE stays one raw value and is not split.
		return new GetCapabilitiesRequestV202(Util.getCommaPatternParameter(parameters, SECTIONS),
				Util.getCommaPatternParameter(parameters, ACCEPTFORMATS), Util.getValue(parameters, UPDATESEQUENCE));
	}
}
