/*
 * Reads the DescribeRecord key-value parameters by their upper-case keys and passes them unchecked
 * to the request bean, so values are validated later, not here.
 */
package oracle.spatial.csw202.protocol.kvp;

import java.util.Map;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.describeRecord.DescribeRecordRequestV202;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

/**
 * Understands DescribeRecord KVP Requests and returns a
 * {@link oracle.spatial.csw202.beans.describeRecord.DescribeRecordRequestV202} object
 */
public class KVPDescribeRecordV202 implements OperationParser {
	private static final String TYPENAME = "TYPENAME";
	private static final String NAMESPACE = "NAMESPACE";
	private static final String OUTPUTFORMAT = "OUTPUTFORMAT";
	private static final String SCHEMALANGUAGE = "SCHEMALANGUAGE";

	/**
	 * A missing TYPENAME gives a null type name array; "a,b" gives two names.
	 */
	@Override
	public CSWRequest getRequest(Object o) throws OWSException {
		// A non-Map argument is a caller error and gives IllegalArgumentException rather than an
		// OWS exception.
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException();
		}
		// Unchecked cast: every value is expected to be a String array.
		Map<String, String[]> parameters = (Map<String, String[]>) o;
		String typeNames = Util.getValue(parameters, TYPENAME);
		// Split on "," keeps spaces and inner empties: "a, b" gives "a" and " b", "a,,b" gives an
		// empty middle name, and a trailing "a," gives just "a".
		return new DescribeRecordRequestV202(typeNames == null ? null : typeNames.split(","),
				Util.getValue(parameters, NAMESPACE), Util.getValue(parameters, OUTPUTFORMAT),
				Util.getValue(parameters, SCHEMALANGUAGE));
	}
}
