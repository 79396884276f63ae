package oracle.spatial.csw202.protocol.kvp;

import java.util.Map;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdRequestV202;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

/**
 * Understands GetRecordById KVP Requests and returns a
 * {@link oracle.spatial.csw202.beans.getRecordById.GetRecordByIdRequestV202} object
 */
public class KVPGetRecordByIdV202 implements OperationParser {

	/**
	 * ID is a comma-separated list; a missing ID gives a null id array.
	 */
	@Override
	public CSWRequest getRequest(Object o) throws OWSException {
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException();
		}
		Map<String, String[]> parameters = (Map<String, String[]>) o;
		String ids = Util.getValue(parameters, "ID");
		// "1,,2" gives three ids with an empty middle one, and a trailing comma adds none. Ids are
		// not trimmed.
		return new GetRecordByIdRequestV202(ids == null ? null : ids.split(","), Util.getValue(parameters, "ELEMENTSETNAME"),
				Util.getValue(parameters, "OUTPUTFORMAT"), Util.getValue(parameters, "OUTPUTSCHEMA"));
	}
}
