package oracle.spatial.wcs.protocol.kvp;

import java.util.Map;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageRequestV200;
import oracle.spatial.wcs.protocol.OperationParser;
import oracle.spatial.wcs.util.Util;

/**
 * Understands DescribeCoverage KVP Requests and returns a
 * {@link oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageRequestV200} object
 */
public class KVPDescribeCoverageV200 implements OperationParser {
	private static final String COVERAGEID = "COVERAGEID";

	/**
	 * Parses a KVP Request into a
	 * {@link oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageRequestV200} object.
	 *
	 * @param o
	 *            a parameter Map;
	 * @return a DescribeCoverageRequestV200 with all parameters set.
	 * @throws OWSException
	 */
	@Override
	public WCSRequest getRequest(Object o) throws OWSException {
		// Any input other than a Map is a caller error, so it throws an unchecked exception rather
		// than an OWSException.
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException();
		}

		Map parameters = (Map) o;
		String value = Util.getValue(parameters, COVERAGEID);

		// A missing COVERAGEID gives a null id array, not an empty one. "a,b" gives two ids, and
		// String.split drops trailing empty strings, so "a," gives one.
		return new DescribeCoverageRequestV200(value == null ? null : value.split(","));
	}
}
