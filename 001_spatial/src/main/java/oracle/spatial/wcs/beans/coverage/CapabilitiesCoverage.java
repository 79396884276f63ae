package oracle.spatial.wcs.beans.coverage;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.BoundingBox;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.WGS84BoundingBox;
import oracle.spatial.wcs.process.getCoverage.Dim;

/**
 * WCS coverage information<br/><br/>
 * 
 * This class holds information about the actual coverages which are exposed by the service. 
 * For each coverage, its identifier and bounding boxes are provided.
 * 
 */
public class CapabilitiesCoverage extends AbstractCoverage {

    /** 
     * The <b>WGS84BoundingBox</b> type is used to provide the coverage's geographic bounding box expressed in geographic coordinates
     * WGS 84 longitude-latitude.
     */
    private WGS84BoundingBox wgs84BoundingBox;
    
    /** 
     * The <b>BoundingBox</b> type is used to provide the coverage's geographic boundingbox expressed in the coverage's coordinate reference
     * system.
     */
    private BoundingBox boundingBox;

    /**
     * Creates a Coverage definition for a Capabilities operation.
     * 
     * @param coverageId The coverage identifier, must be unique in the whole WCS service.
     * @param subtype Coverage Subtype
     * @param wgs84BoundingBox BoundingBox in WGS 84
     * @param boundingBox BoundingBox in the same srs of the coverage
     */
    public CapabilitiesCoverage(String coverageId, String subtype, WGS84BoundingBox wgs84BoundingBox, BoundingBox boundingBox) {
        // The subtype string must match an enum name exactly, otherwise valueOf throws
        // IllegalArgumentException.
        super(SUBTYPE.valueOf(subtype), coverageId, null, null, null, null);
        this.wgs84BoundingBox = wgs84BoundingBox;
        this.boundingBox = boundingBox;
    }

    @Override
    public Dim getDimentions() {
        // Capabilities coverages carry no dimensions, so the no-argument getEnvelopeAndDomainSet
        // cannot be used on them.
        return null;
    }

    @Override
    public SUBTYPE getSubtype() throws OWSException {
        return type;
    }

    @Override
    public void writeTupleList(XMLStreamWriter writer) throws OWSException {
        
    }

    @Override
    public CellDepth getCellDepth() {
        // Returning null means getRangeType cannot be used on a capabilities coverage.
        return null;
    }

    @Override
    public LayerInfo[] getLayerInfo() {
        // Null, not an empty array, so callers iterating the layers must check first.
        return null;
    }

    @Override
    public void release() {    
    }

    @Override
    public String getGDALParameters() {
        return null;
    }

    @Override
    public boolean listBands() {
        return false;
    }

    /**
     * Provides the WGS84BoundingBox element for the capabilities response
     * 
     * @return WGS84BoundingBox
     */
    public WGS84BoundingBox getWgs84BoundingBox() {
        return wgs84BoundingBox;
    }

    /**
     * Provides the BoundingBox element for the capabilities response
     * 
     * @return BoundingBox
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
    
}
