/*
 * Handles one parsed WCS request and writes its answer into the given response, raising
 * OWSException on failure.
 */
package oracle.spatial.wcs.process;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.servlet.WCSResponseInterface;

public interface Processor {
	public abstract void process(WCSRequest req, WCSResponseInterface res) throws OWSException;
}
