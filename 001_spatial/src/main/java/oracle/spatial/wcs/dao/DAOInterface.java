/*
 * Data access contract for the WCS operations: describing coverages by id, fetching one coverage,
 * listing coverages for GetCapabilities, deleting a temporary raster, and adding the supported CRS
 * list to the service metadata.
 */
package oracle.spatial.wcs.dao;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.coverage.CapabilitiesCoverage;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200;

public interface DAOInterface {

    public AbstractCoverage[] describeCoverages(String[] coverageIDs) throws OWSException;

    public AbstractCoverage getCoverage(String coverageId, String service, String version, String request, String format) throws OWSException;
    
    public CapabilitiesCoverage[] getCoveragesForCapabilities() throws OWSException;

    public void deleteTemporaryRaster(String georasterId);
    
    public void addSupportedCRS(GetCapabilitiesResponseV200.ServiceMetadata sm) throws OWSException;

}
