/*
 * Answers a WCS 2.0 DescribeCoverage request through one shared instance that holds no per-request
 * state. process casts the request to the V2.0.0 bean and rejects a missing or empty id list. It
 * then fetches the coverages from the DAO and turns each one into a CoverageDescription holding
 * the envelope, domain set, range type and service parameters. Finally it writes the XML document
 * and closes the response.
 */
package oracle.spatial.wcs.process.describeCoverage;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageRequestV200;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200;
import oracle.spatial.wcs.dao.DAOFactory;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Util;

/*******************************************
 *
 * Justification: DescribeCoverageProcessorV200 Describes requested coverages if
 * valid or sends an OWS Exception
 ******************************************/

public class DescribeCoverageProcessorV200 implements Processor {
	/** The Constant COVERAGE_ID. */
	private static final String COVERAGE_ID = "wcs:CoverageId";

	/** The Constant instance. */
	private static final DescribeCoverageProcessorV200 instance = generateInstance();

	private static DescribeCoverageProcessorV200 generateInstance() {
		return new DescribeCoverageProcessorV200();
	}

	public static DescribeCoverageProcessorV200 getInstance() {
		return instance;
	}

	private DescribeCoverageProcessorV200() {
	}

	@Override
	public void process(WCSRequest request, WCSResponseInterface res) throws OWSException {
		DescribeCoverageResponseV200 xmlResponse = new DescribeCoverageResponseV200();
		DescribeCoverageRequestV200 req = (DescribeCoverageRequestV200) request;
		// Counter behind the description ids: the first coverage gets CD0001 and the second
		// CD0002, so ids stay unique within one response.
		int unique = 0;
		String[] ids = req.getCoverageIdArray();
		if (ids == null || ids.length == 0) {
			throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.EmptyCoverageIdList, COVERAGE_ID);
		} else {
			AbstractCoverage[] covs = null;
			// One description is written per coverage the DAO returns, not per requested id.
			covs = DAOFactory.getDAOInstance().describeCoverages(ids);
			for (AbstractCoverage cov : covs) {
				try {
					DescribeCoverageResponseV200.CoverageDescription description = new DescribeCoverageResponseV200.CoverageDescription(cov.getCoverageId());
					description.setId(String.format("CD%04d", ++unique).toString());
					Util.Pair pair = cov.getEnvelopeAndDomainSet();
					description.setEnvelope((DescribeCoverageResponseV200.Envelope) pair.getA());
					description.setDomainSet((DescribeCoverageResponseV200.DomainSet) pair.getB());
					description.setRangeType(cov.getRangeType());
					description.setServiceParameters(cov.getServiceParameters());
					xmlResponse.addCoverageDescription(description);
				} finally {
					// Released even when building the description fails, so each coverage's
					// resources are freed before the exception leaves the loop.
					cov.release();
				}
			}
		}
		// The response is closed whether or not writing succeeds.
		try {
			Util.writeResponse(xmlResponse, res.getXMLStreamWriter());
		} finally {
			Util.close(res);
		}
	}
}
