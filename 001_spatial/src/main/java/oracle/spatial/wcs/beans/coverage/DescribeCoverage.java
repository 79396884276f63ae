package oracle.spatial.wcs.beans.coverage;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.process.getCoverage.Dim;
import oracle.spatial.wcs.util.Util;

/**
 * Holds all elements of the CoverageDescriptionType of the core specification extended by 
 * attributes defined in the WCS extension package.
 * 
 */
public class DescribeCoverage extends AbstractCoverage {

    /** 
	 * Critical properties of the fields in the coverage data structure: 
     */
  	private LayerInfo[] layerInfo;

    /** 
     * Structure of the coverage domain
     */
	private Dim         dimentions;
	
    /** Supported cell depths (bit encoding of grid numbers) */
    private CellDepth   cellDepth;

    /**
     * Constructor of a coverage definition from parameters
     * 
     * @param coverageId The coverage identifier, must be unique in the whole WCS service.
     * @param subtype subtype of the coverage
     * @param srsName Set the default srsName
     * @param axisLabels 
     * @param uomLabels
     * @param dim1ModelMin
     * @param dim1ModelMax
     * @param dim1CellMin
     * @param dim1CellMax
     * @param dim1OffsetVector
     * @param dim2ModelMin
     * @param dim2ModelMax
     * @param dim2CellMin
     * @param dim2CellMax
     * @param dim2OffsetVector
     * @param nativeFormat
     * @param cellDepthName depth of channel
     * @param layerNames
     */
    public DescribeCoverage(String     coverageId,String     subtype  , String     srsName   , String   axisLabels,  String   uomLabels,
                    String dim1ModelMin    , String dim1ModelMax   , String dim1CellMin, String dim1CellMax,  String dim1OffsetVector, 
                    String dim2ModelMin    , String dim2ModelMax   , String dim2CellMin, String dim2CellMax,  String dim2OffsetVector,           
                    String nativeFormat    , String cellDepthName  , String[] layerNames) {
    	// The cell depth name is given without its leading underscore, e.g. "8BIT_U" becomes
    	// _8BIT_U; an unknown name throws IllegalArgumentException.
    	super(SUBTYPE.valueOf(subtype), coverageId, srsName, axisLabels, uomLabels, nativeFormat);
    	cellDepth   = CellDepth.valueOf('_'+ cellDepthName);
    	
        // Both label strings must hold at least two space separated entries, the first for
        // dimension 1 and the second for dimension 2.
        String[] axilabels = Util.spacePattern.split(axisLabels);
        String[]  uomlabel = Util.spacePattern.split(uomLabels);
        Dim.DimElement dim1 = new Dim.DimElement(0, axilabels[0], uomlabel[0], dim1ModelMin, dim1ModelMax, dim1CellMin, dim1CellMax, dim1OffsetVector);
        Dim.DimElement dim2 = new Dim.DimElement(1, axilabels[1], uomlabel[1], dim2ModelMin, dim2ModelMax, dim2CellMin, dim2CellMax, dim2OffsetVector);
        dimentions = new Dim();
        dimentions.setSRS(srsName);
        dimentions.setDimArray(new Dim.DimElement[]{dim1, dim2});

        // Layers are numbered from 0 in the order given; description, definition and unit stay
        // null.
        layerInfo = new LayerInfo[layerNames.length]; 
        for(int i=0; i<layerNames.length ; i++)	
       		layerInfo[i] = new LayerInfo(i, layerNames[i], null, null, null);
    }

	@Override
	public Dim getDimentions() {
		return dimentions;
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
        return cellDepth;
    }

    @Override
    public LayerInfo[] getLayerInfo() {
        return layerInfo;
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
    
    
}
