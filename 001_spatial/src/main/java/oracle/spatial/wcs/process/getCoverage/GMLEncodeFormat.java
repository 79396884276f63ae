/*
 * Sets the GML content type and writes a coverage through the inherited coverage writer, turning
 * stream errors into OWS exceptions.
 */
package oracle.spatial.wcs.process.getCoverage;

import javax.xml.stream.XMLStreamException;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200;
import oracle.spatial.wcs.servlet.WCSResponseInterface;

/**
 * Writes a coverage as one GMLCOV document with its cells in a tuple list.
 */
public class GMLEncodeFormat extends AbstractCoverageWriter {

	/**
	 * Private, so generateResponse is the only entry point.
	 */
	private GMLEncodeFormat(AbstractCoverage cov, WCSResponseInterface res) throws XMLStreamException {
		super(cov, res);
	}

	public static void generateResponse(AbstractCoverage cov, WCSResponseInterface res, GetCoverageRequestV200 req)
			throws OWSException {
		// The header is set before any output is written.
		res.setHeader("Content-Type", "application/gml+xml");
		try {
			new GMLEncodeFormat(cov, res).writeCoverage();
		} catch (XMLStreamException e) {
			// An XMLStreamException is converted to an OWSException so the caller sees only OWS
			// errors.
			throw ExceptionHandler.generateException(e);
		}
	}
}
