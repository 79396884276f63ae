/*
 * Builds a GetCapabilities response from only the sections the request names, or all of them when
 * it names All; the sections are filled independently of each other. Service identification and
 * provider come from Config. Formats, CRSs and interpolations come from the GML writer, the GDAL
 * driver table and the DAO, and coverage summaries come from the DAO. The response is written to
 * the XML stream writer, and the response is closed even when writing throws.
 */
package oracle.spatial.wcs.process.getCapabilities;

import java.util.Set;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.Config;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.coverage.CapabilitiesCoverage;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200.SectionEnum;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.Contents;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.CoverageSummary;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.Operation;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.Operation.DCP;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.OperationsMetadata;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.RequestMethodType;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.ServiceMetadata;
import oracle.spatial.wcs.dao.DAOFactory;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.getCoverage.GDALDriver;
import oracle.spatial.wcs.process.getCoverage.GetCoverageProcessorV200;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Util;

/**
 * Processes a GetCapabilities request: writes the requested sections of the service description,
 * the supported formats, CRSs and interpolations, and one summary per published coverage.
 */
public class GetCapabilitiesProcessorV200 implements Processor {

	/** The interpolation methods GetCoverageProcessorV200 accepts. */
	private static final String[] INTERPOLATIONS = { "nearest-neighbor", "bilinear", "biquadratic",
			"cubic-convolution", "average-4", "average-16" };

	/**
	 * Each interpolation is published as this prefix plus its name, e.g. the prefix followed by
	 * "nearest-neighbor".
	 */
	private static final String INTERPOLATION_PREFIX = "http://www.opengis.net/def/interpolation/OGC/1/";

	/**
	 * Created eagerly; with the constructor private, getInstance is the only way to reach it.
	 */
	private static final GetCapabilitiesProcessorV200 instance = new GetCapabilitiesProcessorV200();

	public static GetCapabilitiesProcessorV200 getInstance() {
		return instance;
	}

	private GetCapabilitiesProcessorV200() {
	}

	@Override
	public void process(WCSRequest req, WCSResponseInterface resp) throws OWSException {
		resp.setHeader("Content-Type", "text/xml");
		// Response version "2.0.1".
		GetCapabilitiesResponseV200 gr = new GetCapabilitiesResponseV200("2.0.1");
		// A section missing from this set, when All is absent, stays unset in the response.
		Set<SectionEnum> sections = ((GetCapabilitiesRequestV200) req).getSectionSet();
		boolean all = sections.contains(SectionEnum.All);
		if (all || sections.contains(SectionEnum.ServiceIdentification)) {
			gr.setServiceIdentification(Config.getServiceIdentification());
		}
		if (all || sections.contains(SectionEnum.ServiceProvider)) {
			gr.setServiceProvider(Config.getServiceProvider());
		}
		if (all || sections.contains(SectionEnum.OperationsMetadata)) {
			// One DCP with the service URL for both GET and POST is shared by all three
			// operations.
			DCP d = new DCP();
			d.HTTP.setGet(new RequestMethodType[] { new RequestMethodType(resp.getServiceURL()) });
			d.HTTP.setPost(new RequestMethodType[] { new RequestMethodType(resp.getServiceURL()) });
			gr.setOperationsMetadata(new OperationsMetadata(new Operation[] {
					new Operation("GetCapabilities", new DCP[] { d }, null),
					new Operation("DescribeCoverage", new DCP[] { d }, null),
					new Operation("GetCoverage", new DCP[] { d }, null) }));
		}
		if (all || sections.contains(SectionEnum.ServiceMetadata)) {
			ServiceMetadata sm = new ServiceMetadata();
			// GML is always listed first; GDAL MIME types follow only when GDAL output is enabled,
			// meaning the native library is present and GDAL is configured.
			sm.addFormatSupported(GetCoverageProcessorV200.FORMAT_GML);
			if (GDALDriver.isEnabled()) {
				for (String mime : GDALDriver.getEncodeFormatMimeTypes()) {
					sm.addFormatSupported(mime);
				}
			}
			// The DAO adds its supported CRSs directly into the service metadata.
			DAOFactory.getDAOInstance().addSupportedCRS(sm);
			for (String m : INTERPOLATIONS) {
				sm.addInterpolationSupported(INTERPOLATION_PREFIX + m);
			}
			gr.setServiceMetadata(sm);
		}
		if (all || sections.contains(SectionEnum.Contents)) {
			// One summary per coverage, in the order the DAO returns them; an empty array gives
			// empty Contents.
			CapabilitiesCoverage[] covs = DAOFactory.getDAOInstance().getCoveragesForCapabilities();
			CoverageSummary[] summaries = new CoverageSummary[covs.length];
			for (int i = 0; i < covs.length; i++) {
				CapabilitiesCoverage c = covs[i];
				summaries[i] = new CoverageSummary(c.getCoverageId(), c.getCoverageSubtype(),
						c.getWgs84BoundingBox(), c.getBoundingBox());
			}
			gr.setContents(new Contents(summaries));
		}
		try {
			Util.writeResponse(gr, resp.getXMLStreamWriter());
		} finally {
			// In finally, so the response is closed even when writing fails.
			Util.close(resp);
		}
	}
}
