package oracle.spatial.wcs.beans.coverage;

import static oracle.spatial.wcs.util.Util.Pair.of;
import static oracle.spatial.wcs.util.Util.spacePattern;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.Constraint;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.DataRecord;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.DomainSet;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.Envelope;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.Field;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.Grid;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.OffsetVector;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.Origin;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.Point;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.RangeType;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.RectifiedGrid;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200.ServiceParameters;
import oracle.spatial.wcs.process.getCoverage.Dim;
import oracle.spatial.wcs.process.getCoverage.Dim.DimElement;
import oracle.spatial.wcs.util.Util.Pair;

/**
 * Abstract class with basic coverage attributes and auxiliary types used during coverage processing<br/><br/>
 * 
 * This class has separate implementations for operations GetCapabilities, DescribeCoverage and GetCoverage.<br/>
 * For GetCapabilities the attributes are only reduced collection of CoverageSummary of the core specification<br/>  
 * extended by attributes defined in the WCS extension package.<br/>
 * For DescribeCoverage it contains all elements of the CoverageDescriptionType from the core specification <br/>
 * extended by attributes defined in the WCS extension package.<br/>
 * For GetCoverage it contains all elements of the DescribeCoverage with some default values and all elements necessary to process the request.
 * 
 */
public abstract class AbstractCoverage {

    /** Supported coverage subtypes */
    public enum SUBTYPE {GridCoverage, RectifiedGridCoverage, ReferenceableGridCoverage}
   
    /** 
     * Supported cell depths (bit encoding of grid numbers) 
     */
    enum CellDepth {	_1BIT    /** 1 bit  unsigned integer = 0...1 */, 
    					/**
    					 * Only the constants are declared here; getRangeType maps each depth to
    					 * the value range it advertises, so a new depth needs a case there too.
    					 */
    					_2BIT    /** 2 bit  unsigned integer = 0...3 */, 
						_4BIT    /** 4 bit  unsigned integer = 0...15 */,
    					_8BIT_U  /** 8 bit  unsigned integer */, 
    					_8BIT_S  /** 8 bit  signed integer */,
    					_16BIT_U /** 16bit unsigned integer */, 
    					_16BIT_S /** 16bit signed integer */, 
						_32BIT_U /** 32bit unsigned integer */, 
    					_32BIT_S /** 32bit signed integer */, 
    					_32BIT_REAL, 
    					_64BIT_REAL     
    					}
    	
    /** coverage subtype */
    protected final SUBTYPE   type;

    /** Holds a String defining an identifier as a URN.<br/>
     * In the context of a Coverage <b>UniqueId</b> shall indicate:<ul>
     * <li> That each Coverage has a Model-wide and application commonly accepted identification via a URN.<li/> 
     * <li> That a given identified entity shall be referenced by the same URN by all other Coverage Objects.<li/>
     * </ul>
     */
    private final String      coverageId;    
	
    /** Holds a String defining a reference identifier as a URN.<br/> 
     * In the context of a Model, a given encoding of a Coverage <b>srsName</b> shall 
     * be referenced by the same URN by all other Objects.
     */
    protected final String      srsName;

    /** list of axis labels separated by space */
    protected final String   axisLabels;

    /** unit of measure used for this axis */
    protected final String   uomLabels;
    
    /** URL of the definition of the native format of a resource */
    private final String   nativeFormat;

    /** flag indicating if the subset operation was requested */
    private boolean subset;

    /** flag indicating if the delete operation was requested */
    protected boolean delete;

	/**
	 * Any of the strings may be null, as CapabilitiesCoverage passes null for all but the
	 * identifier; only type is needed by the shared envelope code.
	 */
	public AbstractCoverage(SUBTYPE type, String coverageId, String srsName, String axisLabels, String uomLabels, String nativeFormat) {
		this.type         = type;
		this.coverageId   = coverageId;
		this.srsName      = srsName;
		this.axisLabels   = axisLabels;
		this.uomLabels    = uomLabels;
		this.nativeFormat = nativeFormat;
	}
	
	public String getCoverageId() {
		return coverageId;
	}
	
	
	public String getNativeFormat() {
		return nativeFormat;
	}
	
	/**
	 * Hidden dimension elements are left out of the envelope and grid, so the order of the
	 * returned array fixes the axis order of the response.
	 */
	public abstract Dim getDimentions();

	public Pair<Envelope,DomainSet> getEnvelopeAndDomainSet() throws OWSException {
		return getEnvelopeAndDomainSet(getDimentions());
	}

	/**
	 * Builds the envelope and domain set in one pass so both list the same visible axes in the
	 * same order; for two axes x and y with model ranges 0..10 and 5..20 the corners become "0 5"
	 * and "10 20".
	 */
	public Pair<Envelope,DomainSet> getEnvelopeAndDomainSet(Dim dimentions) throws OWSException {
		Envelope envelope;
		StringBuilder  axisLabel = new StringBuilder(), uom = new StringBuilder(), lower = new StringBuilder(), upper = new StringBuilder();
		StringBuilder  low = new StringBuilder(), high = new StringBuilder();
		int     dim = 0;
		for(DimElement el : dimentions.getDimArray())
			if(!el.isHiden) {
				dim++;
				axisLabel.append(el.name).append(" ");
				uom      .append(el.uom).append(" ");
				lower    .append(el.modelMin).append(" ");
				upper    .append(el.modelMax).append(" ");
				low      .append(el.cellMin).append(" ");
				high     .append(el.cellMax).append(" ");
			}
		// Each builder ends with a trailing space; it is dropped only when at least one axis was
		// visible, so an all-hidden Dim yields empty strings and dimension 0.
		if(axisLabel.length() > 0) {
			axisLabel.deleteCharAt(axisLabel.length() -1);
			uom      .deleteCharAt(uom      .length() -1);
			lower    .deleteCharAt(lower    .length() -1);
			upper    .deleteCharAt(upper    .length() -1);
		}
		envelope = new Envelope();
		envelope.setSrsDimension(dim);
		envelope.setAxisLabels(axisLabel.toString());
		envelope.setUomLabels(uom.toString());
		envelope.setLowerCorner(lower.toString());
		envelope.setUpperCorner(upper.toString());
		String srs = dimentions.getSRS();
		// EPSG codes are expressed as OGC CRS URIs
		if(!"ImageCRS".equals(srs))
			srs = "http://www.opengis.net/def/crs/EPSG/0/" + srs; 
		envelope.setSrsName(srs); 
		
		Grid        grid;
		// The grid id is the coverage identifier with a fixed prefix, so two coverages never share
		// a grid id.
		String   id = "gr0001_" + getCoverageId();
		DomainSet domainSet = new DomainSet();
		switch (getSubtype()) {
		case GridCoverage:
			 domainSet.setGrid (grid =new Grid        (id));
			 break;
		case RectifiedGridCoverage:
		case ReferenceableGridCoverage:
			 RectifiedGrid rectifiedGrid = new RectifiedGrid(id);
			 domainSet.setRectifiedGrid(rectifiedGrid);
			 grid = rectifiedGrid;
			 break;
		default:   throw new IllegalArgumentException("Subtype not supported");
		}
		grid.setDimension(dim);
		// low and high are trimmed here rather than above because they are read only after the
		// subtype switch.
		if(low.length() > 0) {
			low .deleteCharAt(low .length() -1);
			high.deleteCharAt(high.length() -1);
		}
		grid.setLimits(low.toString(), high.toString());
		grid.setAxisLabels(axisLabel.toString());
		if(grid instanceof RectifiedGrid) {
			String   dir = "";
			OffsetVector vectors[] = new OffsetVector[dim];
			// dim is reused as the vector index; the second loop must skip exactly the same hidden
			// elements as the first or the array would not fill in order.
			dim = 0;
			for(DimElement el : dimentions.getDimArray())
				if(!el.isHiden) {
					// Each offset vector must hold at least three space separated tokens: the
					// first two become the vector, the third is collected as this axis's origin
					// coordinate.
					String[] split = spacePattern.split(el.offsetVector);
					dir += split[2] + " ";
					vectors[dim++] = new OffsetVector(srs, split[0] + ' ' + split[1]);
				}
			// The origin point joins the third token of every visible axis, e.g. "100.5 200.25"
			// for two axes.
			Point point = new Point(srs, dir.trim());
			point.setId(getCoverageId()+ "-origin");
			RectifiedGrid rectifiedGrid;
			 (rectifiedGrid = (RectifiedGrid)grid).setOrigin(new Origin(point));
			 rectifiedGrid.setOffsetVector(vectors);
		}
		return of(envelope, domainSet);
	}
   	
    /**
     * Provides serviceParameters section of describeCoverage response.
     * 
     * @return service parameters with the coverage subtype and native format
     * @throws OWSException 
     */
    public ServiceParameters getServiceParameters() throws OWSException {
        return new ServiceParameters(getCoverageSubtype(), getNativeFormat());
    }

    /**
     * Provides coverage type of describeCoverage response.
     * 
     * @return coverage subtype as a String
     * @throws OWSException
     */
    public String getCoverageSubtype() throws OWSException {
        return getSubtype().toString();
    }
    /** 
     * Provides the range element of the coverage as data record of the describeCoverage response.
     * 
     * @return RangeType with a data record containing the name elements of the field list
     * @throws OWSException 
     */
    public RangeType getRangeType() throws OWSException {
    	Constraint constraint = new Constraint();
    	// There is no default branch: a null cell depth fails here, and so does getRangeType on
    	// CapabilitiesCoverage.
    	switch (getCellDepth()) {
    	case _1BIT:   constraint.addValue("0");    constraint.addValue("1");break;
        case _2BIT:   constraint.addInterval("0","3");break;
        case _4BIT:   constraint.addInterval("0","15");break;
        case _8BIT_U: constraint.addInterval("0",	"255");break;                						
        case _8BIT_S: constraint.addInterval("-128","127");break;
        case _16BIT_U:constraint.addInterval("0",	"65535");break;
        case _16BIT_S:constraint.addInterval("-32768","32767");break;
        case _32BIT_U:constraint.addInterval("0",	"4294967295");break;
        case _32BIT_S:constraint.addInterval("-2147483648","2147483647");break;
        // Float.MIN_VALUE is the smallest positive float, not the most negative, so the real
        // ranges start at the negated maximum value.
        case _32BIT_REAL:constraint.addInterval(FLOAT_MIN,FLOAT_MAX);break;
        case _64BIT_REAL:constraint.addInterval(DOUBLE_MIN,DOUBLE_MAX);break;
    	}
    	DataRecord data = new DataRecord();
    	// One field per layer, in the order getLayerInfo returns them.
    	for (LayerInfo layer : getLayerInfo())
    		data.addField(new Field(layer.getName()));
    	return new RangeType(data);
    }

    private final static String FLOAT_MIN = String.valueOf(-Float.MAX_VALUE);
    private final static String FLOAT_MAX = String.valueOf(Float.MAX_VALUE);
    private final static String DOUBLE_MIN= String.valueOf(-Double.MAX_VALUE);
    private final static String DOUBLE_MAX= String.valueOf(Double.MAX_VALUE);

    /** 
     * Provides the subtype of the coverage
     * 
     * @return subtype as a value of the enum {@link SUBTYPE SUBTYPE}
     * @throws OWSException 
     */
    public abstract SUBTYPE getSubtype () throws OWSException;

    /**
     * Writes the tuple list of a coverage
     * 
     * @param writer
     * @throws OWSException 
     */
    public abstract void writeTupleList(XMLStreamWriter writer) throws OWSException;
    
    /**
     * Provides the coverage cell depth
     * 
     * @return cell depth as enum {@link CellDepth CellDepth}
     */
    public abstract CellDepth getCellDepth();
    
    /** 
     * Provides the list of layers of the coverage
     * 
     * @return list of layer information as {@link LayerInfo LayerInfo}[]
     */
    public abstract LayerInfo[] getLayerInfo ();

    /**
     * Provides the parameters of the GDAL output format
     */
    public abstract String  getGDALParameters();
    
    /**
     * Releases all resources associated with this coverage.
     */
    public abstract void release();

    /**
     * Returns the flag that indicates with the listBands operation needs to be applied to manage the subset and delete operations
     * @return flag
     */
    public abstract boolean listBands();

    /**
     * Sets the flag to indicate if the coverage request is get a subset of bands
     * @param flag
     */
    public void setSubset(boolean flag){
    	subset = flag;
    }
    public boolean isSubset(){
    	return subset;
    }

    /**
     * Sets the flag to indicate if the coverage request is to delete the band
     * @param flag
     */
    public void setDelete(boolean flag){
    	delete = flag;
    }
}
