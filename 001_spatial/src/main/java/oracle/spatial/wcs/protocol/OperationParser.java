/*
 * Contract for turning a raw request object into a WCS request bean.
 */
package oracle.spatial.wcs.protocol;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.WCSRequest;

public interface OperationParser {	
	public WCSRequest getRequest(Object o) throws OWSException;
}
