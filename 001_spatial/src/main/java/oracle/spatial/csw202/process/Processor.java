/*
 * Contract for handling one parsed CSW request, writing its result to the response or throwing
 * OWSException.
 */
package oracle.spatial.csw202.process;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.ows.exception.OWSException;

public interface Processor {

	public void process(CSWRequest cswr, CSWResponseInterface cswri) throws OWSException;
}
