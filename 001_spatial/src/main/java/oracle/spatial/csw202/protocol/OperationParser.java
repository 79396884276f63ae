package oracle.spatial.csw202.protocol;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.ows.exception.OWSException;

/**
 * Turns one raw request, a KVP parameter Map or an XML DOM Node, into a CSW request bean.
 */
public interface OperationParser {
	/**
	 * The KVP implementations accept only a Map and throw IllegalArgumentException for anything
	 * else.
	 */
	public CSWRequest getRequest(Object o) throws OWSException;
}
