/*
 * Holds the spatial reference part of a GeoRaster metadata document and converts between cell
 * coordinates (row, column, pyramid level) and model coordinates. populateMetadata fills the
 * fields from an XML element, and the getters and setters edit them. validate, getJSONString and
 * getXMLString write them back out, passing through nested helper types for the rational
 * polynomial model, its four polynomials and the ground control points. The point conversions read
 * the polynomial model and the raster's upper-left cell coordinates from the parent metadata
 * object; they solve an affine model directly and hand any other model to a functional fitting
 * model. The polygon conversions first try an anonymous PL/SQL block on the raster's connection
 * when the database major version is 11 or higher. Otherwise they convert each vertex locally and
 * call MDSYS.SDO_CS.TRANSFORM when the SRIDs differ.
 */
package oracle.spatial.georaster;

import java.sql.Struct;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Util;
import oracle.sql.NUMBER;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GeoRaster Universal Metadata Spatial Reference Info element
 */
public class SpatialReferenceInfo {

	/** Constants ***********************************************************************
	 ***********************************************************************************
	 ***********************************************************************************/

	/** The model dimension names*/
	public static final String MODEL_DIMENSION_X = "X";
	/**
	 * String keys accepted by getSpatialResolution and setSpatialResolution. Comparison is exact
	 * and case sensitive, so a lowercase "x" matches no dimension.
	 */
	public static final String MODEL_DIMENSION_Y = "Y";
	public static final String MODEL_DIMENSION_Z = "Z";
	public static final String MODEL_DIMENSION_T = "T";
	public static final String MODEL_DIMENSION_S = "S";

	/** The georeference types*/
	public static final int GEOREFERENCE_TYPE_UNKNOWN = 0;
	/**
	 * Codes returned by getGeoreferenceType and stored as the FFMethod of the GCP georeference
	 * model. getGeoreferenceType itself yields only codes 0 to 3; codes 4 to 6 appear only as
	 * FFMethod names in GCP parsing and output.
	 */
	public static final int GEOREFERENCE_TYPE_AFFINE = 1;
	public static final int GEOREFERENCE_TYPE_DLT = 2;
	public static final int GEOREFERENCE_TYPE_RPC = 3;
	public static final int GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL = 4;
	public static final int GEOREFERENCE_TYPE_CUBICPOLYNOMIAL = 5;
	public static final int GEOREFERENCE_TYPE_QUADRATICRATIONAL = 6;
	
	/** The GCP point types*/
	public static final int GCPPOINT_TYPE_CONTROLPOINT = 0;
	/**
	 * Parsing maps the text CheckPoint, in any letter case, to 1 and any other text to 0.
	 * Serialization writes names only for these two codes.
	 */
	public static final int GCPPOINT_TYPE_CHECKPOINT = 1;
	
	/** The GCP point status*/
	public static final int GCPPOINT_STATUS_MEASURED = 0;
	/**
	 * Written and read by name (Measured, Removed, Estimated, Validated, Invalid). An unrecognized
	 * name leaves the status unchanged, and a code outside this range is left out on output.
	 */
	public static final int GCPPOINT_STATUS_REMOVED = 1;
	public static final int GCPPOINT_STATUS_ESTIMATED = 2;
	public static final int GCPPOINT_STATUS_VALIDATED = 3;
	public static final int GCPPOINT_STATUS_INVALID = 4;

	/** The georeference model types*/
	public static final int MDGRX_SRM_RIGOROUS = 1;
	/**
	 * Bit flags: each modelType element ORs its flag into m_modelType, so RigorousModel plus
	 * FunctionalFitting gives 1|4 = 5. Output writes one modelType entry per set bit.
	 */
	public static final int MDGRX_SRM_STOREDFUNC = 2;
	public static final int MDGRX_SRM_FUNCFITTING = 4;

	/** Empty constructor */
	private SpatialReferenceInfo()
	{
	}

	/** Default constructor */
	protected SpatialReferenceInfo(JGeoRasterMeta geoRasterMeta)
	{
		// The parent is kept so the coordinate methods can reach the raster info (dimension sizes,
		// upper-left cell coordinates) and the JGeoRaster connection. initialize then puts every
		// field into its empty state.
		m_geoRasterMeta = geoRasterMeta;
		initialize();
	}

	/** GeoRaster metadata - is the raster referenced ? */
	public Boolean isReferenced()
	{
		// Returns null until populateMetadata or setReferenced supplies a value; validate and both
		// serializers throw GeoRasterException on null.
		return m_isReferenced;
	}

	public void setReferenced(Boolean value)
	{
		m_isReferenced = value;
	}

	/** If true then the grid is uniformly scaled and every pixel is referenced */
	public Boolean isRectified()
	{
		return m_isRectified;
	}

	public void setRectified(Boolean value)
	{
		m_isRectified = value;
	}

	/** If true then the grid is referenced to the ellipsoid and corrected to a flat or leveled surface */
	public Boolean isOrthoRectified()
	{
		return m_isOrthoRectified;
	}

	public void setOrthoRectified(Boolean value)
	{
		m_isOrthoRectified = value;
	}

	/** Freetext description data for the Modeling CS */
	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String value)
	{
		m_description = value;
	}

	/** Modeling CS id */
	public Integer getModelSRID()
	{
		// Null until set. The model-side polygon conversions treat null as "not georeferenced" and
		// throw, while the cell-side ones treat it as SRID 0.
		return m_SRID;
	}

	public void setModelSRID(Integer value)
	{
		m_SRID = value;
	}

	/** The Vertical SRID */
	public Integer getVerticalSRID()
	{
		return m_verticalSRID;
	}

	protected void setVerticalSRID(Integer value)
	{
		m_verticalSRID = value;
	}

	/** Dimension Description for the Modeling CS (X Y Z T S or NA) in the format"D1 D2 D3" .For example "X Y Z" */
	public String getModelDimensionDescription()
	{
		return m_modelDimensionDescription;
	}

	public void setModelDimensionDescription(String value)
	{
		m_modelDimensionDescription = value;
	}

	/** Spatial Resolution for the Modeling CS. Order is "X Y Z T S" */
	public Double getSpatialResolution(String dimension)
	{
		// Maps the single-letter key onto the matching field of the ResolutionType holder. Any
		// other key returns null rather than failing.
		if (dimension.equals(MODEL_DIMENSION_X))
			return m_spatialResolution.m_xResolution;
		else if (dimension.equals(MODEL_DIMENSION_Y))
			return m_spatialResolution.m_yResolution;
		else if (dimension.equals(MODEL_DIMENSION_Z))
			return m_spatialResolution.m_zResolution;
		else if (dimension.equals(MODEL_DIMENSION_T))
			return m_spatialResolution.m_tResolution;
		else if (dimension.equals(MODEL_DIMENSION_S))
			return m_spatialResolution.m_sResolution;
		else
			return null;
	}

	/** Computes the x,y Spatial Resolution for the Modeling CS at specific pyramid level. A negative level returns the level 0 */
	public double[] computeSpatialResolutions(int level)
	{
		// Dimension 1 is used as the height and dimension 0 as the width. The upper-left cell
		// coordinates, taken as 0 when absent, are added to every sample so the sample cells lie
		// in the raster's own cell space rather than a zero-based one.
		long height = m_geoRasterMeta.getRasterInfo().getDimensionSize(1);
		long width = m_geoRasterMeta.getRasterInfo().getDimensionSize(0);
		long ULX = 0, ULY=0;
		if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
			ULX = m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).longValue();
		if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
			ULY = m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).longValue();
		// Four level-0 samples taken through the parent's spatial reference info, in two pairs.
		// One pair runs along the first argument from 0 to width-1 at the middle of the second
		// argument. The other runs along the second argument from 0 to height-1 at the middle of
		// the first.
		double[] coordLX = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(0+ULX, height/2+ULY, 0);
		double[] coordTY = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(width/2+ULX, 0+ULY, 0);
		double[] coordRX = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(width - 1+ULX, height/2+ULY, 0);
		double[] coordBY = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(width/2+ULX, height - 1+ULY, 0);

		double []resolutions = new double[2];
		// Each resolution is the straight-line model distance between one pair of samples, divided
		// by the number of cell steps between them. For example, samples 990 units apart across a
		// height of 100 give 990/99 = 10 units per cell.
		resolutions[0] = Math.sqrt((coordBY[0]-coordTY[0])*(coordBY[0]-coordTY[0]) + (coordBY[1]-coordTY[1])*(coordBY[1]-coordTY[1]))/(height-1);
		resolutions[1] = Math.sqrt((coordRX[0]-coordLX[0])*(coordRX[0]-coordLX[0]) + (coordRX[1]-coordLX[1])*(coordRX[1]-coordLX[1]))/(width-1);
		// A negative level skips the pyramid scaling and returns the level-0 values.
		if (level < 0)
			return resolutions;

		// Each pyramid level halves the cell count per side, so the resolution doubles per level:
		// 10 at level 0 becomes 10 * 2^2 = 40 at level 2.
		resolutions[0] = resolutions[0] * Math.pow(2, level);
		resolutions[1] = resolutions[1] * Math.pow(2, level);

		return resolutions;
	}

	/** Sets the Spatial Resolution for the Modeling CS. */
	public void setSpatialResolution(String dimension, Double value)
	{
		// Unknown keys are ignored, leaving every resolution unchanged.
		if (dimension.equals(MODEL_DIMENSION_X))
			m_spatialResolution.m_xResolution = value;
		else if (dimension.equals(MODEL_DIMENSION_Y))
			m_spatialResolution.m_yResolution = value;
		else if (dimension.equals(MODEL_DIMENSION_Z))
			m_spatialResolution.m_zResolution = value;
		else if (dimension.equals(MODEL_DIMENSION_T))
			m_spatialResolution.m_tResolution = value;
		else if (dimension.equals(MODEL_DIMENSION_S))
			m_spatialResolution.m_sResolution = value;
	}

	/** Spatial Tolerance for the Modeling CS */
	public Double getSpatialTolerance()
	{
		return m_spatialTolerance;
	}

	public void setSpatialTolerance(Double value)
	{
		m_spatialTolerance = value;
	}

	/** SDO Model Coordinate location (VERTEX or CENTER) */
	public String getModelCoordinateLocation()
	{
		// Compared against CENTER, ignoring case, by every coordinate conversion. Null or any
		// other value selects vertex semantics, where the cell corner rather than its centre is
		// scaled between levels.
		return m_modelCoordinateLocation;
	}

	public void setModelCoordinateLocation(String value)
	{
		m_modelCoordinateLocation = value;
	}

	/** The georeference model types*/
	public int getModelType()
	{
		// The OR of the MDGRX_SRM_* flags; 0 when no modelType element was read or set.
		return m_modelType;
	}

	public void setModelType(int value)
	{
		m_modelType = value;
	}

	/**
	 * Every polynomial accessor reads through m_polynomialModel. Getters return null while no
	 * model exists. Setters create an empty RationalPolynomialType on first use, so a single
	 * setter call is enough to make the model non-null, with its other fields still null.
	 */
	protected Double getPolynomialRowOff()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_rowOff;
	}

	protected void setPolynomialRowOff(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_rowOff = value;
	}

	protected Double getPolynomialColumnOff()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_columnOff;
	}

	protected void setPolynomialColumnOff(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_columnOff = value;
	}

	protected Double getPolynomialXOff()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_xOff;
	}

	protected void setPolynomialXOff(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_xOff = value;
	}

	protected Double getPolynomialYOff()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_yOff;
	}

	protected void setPolynomialYOff(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_yOff = value;
	}

	protected Double getPolynomialZOff()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_zOff;
	}

	protected void setPolynomialZOff(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_zOff = value;
	}

	protected Double getPolynomialRowScale()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_rowScale;
	}

	protected void setPolynomialRowScale(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_rowScale = value;
	}

	protected Double getPolynomialColumnScale()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_columnScale;
	}

	protected void setPolynomialColumnScale(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_columnScale = value;
	}

	protected Double getPolynomialXScale()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_xScale;
	}

	protected void setPolynomialXScale(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_xScale = value;
	}

	protected Double getPolynomialYScale()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_yScale;
	}

	protected void setPolynomialYScale(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_yScale = value;
	}

	protected Double getPolynomialZScale()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_zScale;
	}

	protected void setPolynomialZScale(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_zScale = value;
	}

	protected Double getPolynomialRowRMS()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_rowRMS;
	}

	protected void setPolynomialRowRMS(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_rowRMS = value;
	}

	protected Double getPolynomialColumnRMS()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_columnRMS;
	}

	protected void setPolynomialColumnRMS(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_columnRMS = value;
	}

	protected Double getPolynomialTotalRMS()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_totalRMS;
	}

	/**
	 * Package-private readers for the per-axis and overall model RMS values, which are filled from
	 * the parsed polynomialModel attributes.
	 */
	Double getPolynomialXRMS()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_xRMS;
	}

	Double getPolynomialYRMS()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_yRMS;
	}

	Double getPolynomialZRMS()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_zRMS;
	}

	Double getPolynomialModelTotalRMS()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_totalModelRMS;
	}

	protected void setPolynomialTotalRMS(Double value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_totalRMS = value;
	}

	/**
	 * p polynomial accessors, packed as the row numerator by getFunctionalFittingModel. Each of
	 * the four polynomials has the same set: pType, nVars, order, nCoefficients and the
	 * coefficient vector.
	 */
	protected Integer get_pPolynomial_pType()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_pPolynomial.m_pType;
	}

	/**
	 * Besides storing the value, the pType setter clears m_pTypeDefault so the serializers write
	 * pType out.
	 */
	protected void set_pPolynomial_pType(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_pPolynomial.m_pType = value;
		m_polynomialModel.m_pPolynomial.m_pTypeDefault = false;
	}

	protected Integer get_pPolynomial_nVars()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_pPolynomial.m_nVars;
	}

	protected void set_pPolynomial_nVars(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_pPolynomial.m_nVars = value;
	}

	protected Integer get_pPolynomial_order()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_pPolynomial.m_order;
	}

	protected void set_pPolynomial_order(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_pPolynomial.m_order = value;
	}

	protected Integer get_pPolynomial_nCoefficients()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_pPolynomial.m_nCoefficients;
	}

	protected void set_pPolynomial_polynomial_nCoefficients(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_pPolynomial.m_nCoefficients = value;
	}

	/**
	 * Returns the stored vector itself, not a copy, so a caller that edits it edits the model.
	 */
	protected Vector get_pPolynomial_polynomialCoefficients()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_pPolynomial.m_polynomialCoefficients;
	}

	/**
	 * Stores the caller's vector reference; later changes to that vector show up in the model and
	 * in serialized output.
	 */
	protected void set_pPolynomial_polynomialCoefficients(Vector value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_pPolynomial.m_polynomialCoefficients = value;
	}

	/**
	 * q polynomial accessors, packed as the row denominator by getFunctionalFittingModel.
	 */
	protected Integer get_qPolynomial_pType()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_qPolynomial.m_pType;
	}

	protected void set_qPolynomial_pType(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_qPolynomial.m_pType = value;
		m_polynomialModel.m_qPolynomial.m_pTypeDefault = false;
	}

	protected Integer get_qPolynomial_nVars()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_qPolynomial.m_nVars;
	}

	protected void set_qPolynomial_nVars(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_qPolynomial.m_nVars = value;
	}

	protected Integer get_qPolynomial_order()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_qPolynomial.m_order;
	}

	protected void set_qPolynomial_order(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_qPolynomial.m_order = value;
	}

	protected Integer get_qPolynomial_nCoefficients()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_qPolynomial.m_nCoefficients;
	}

	protected void set_qPolynomial_polynomial_nCoefficients(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_qPolynomial.m_nCoefficients = value;
	}

	protected Vector get_qPolynomial_polynomialCoefficients()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_qPolynomial.m_polynomialCoefficients;
	}

	protected void set_qPolynomial_polynomialCoefficients(Vector value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_qPolynomial.m_polynomialCoefficients = value;
	}

	/**
	 * r polynomial accessors, packed as the column numerator by getFunctionalFittingModel.
	 */
	protected Integer get_rPolynomial_pType()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_rPolynomial.m_pType;
	}

	protected void set_rPolynomial_pType(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_rPolynomial.m_pType = value;
		m_polynomialModel.m_rPolynomial.m_pTypeDefault = false;
	}

	protected Integer get_rPolynomial_nVars()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_rPolynomial.m_nVars;
	}

	protected void set_rPolynomial_nVars(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_rPolynomial.m_nVars = value;
	}

	protected Integer get_rPolynomial_order()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_rPolynomial.m_order;
	}

	protected void set_rPolynomial_order(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_rPolynomial.m_order = value;
	}

	protected Integer get_rPolynomial_nCoefficients()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_rPolynomial.m_nCoefficients;
	}

	protected void set_rPolynomial_polynomial_nCoefficients(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_rPolynomial.m_nCoefficients = value;
	}

	protected Vector get_rPolynomial_polynomialCoefficients()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_rPolynomial.m_polynomialCoefficients;
	}

	protected void set_rPolynomial_polynomialCoefficients(Vector value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_rPolynomial.m_polynomialCoefficients = value;
	}

	/**
	 * s polynomial accessors, packed as the column denominator by getFunctionalFittingModel.
	 */
	protected Integer get_sPolynomial_pType()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_sPolynomial.m_pType;
	}

	protected void set_sPolynomial_pType(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_sPolynomial.m_pType = value;
			m_polynomialModel.m_sPolynomial.m_pTypeDefault = false;
	}

	protected Integer get_sPolynomial_nVars()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_sPolynomial.m_nVars;
	}

	protected void set_sPolynomial_nVars(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_sPolynomial.m_nVars = value;
	}

	protected Integer get_sPolynomial_order()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_sPolynomial.m_order;
	}

	protected void set_sPolynomial_order(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_sPolynomial.m_order = value;
	}

	protected Integer get_sPolynomial_nCoefficients()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_sPolynomial.m_nCoefficients;
	}

	protected void set_sPolynomial_polynomial_nCoefficients(Integer value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
			m_polynomialModel.m_sPolynomial.m_nCoefficients = value;
	}

	protected Vector get_sPolynomial_polynomialCoefficients()
	{
		return m_polynomialModel == null? null : m_polynomialModel.m_sPolynomial.m_polynomialCoefficients;
	}

	protected void set_sPolynomial_polynomialCoefficients(Vector value)
	{
		if (m_polynomialModel == null)
			m_polynomialModel = new RationalPolynomialType();
		m_polynomialModel.m_sPolynomial.m_polynomialCoefficients = value;
	}

	/** Functional fitting method of the GCP georeference model, -1 if there is no model */
	public int getGcpFFMethod()
	{
		// Returns -1 when no GCP model exists. Otherwise it returns the stored method code, one of
		// the GEOREFERENCE_TYPE_* values when it came from parsing.
		if (m_gcpGeoreferenceModel == null)
			return -1;
		else
			return m_gcpGeoreferenceModel.m_FFMethod.intValue();
	}

	/** Functional fitting method of the GCP georeference model */
	public void setGcpFFMethod(int value)
	{
		// Creates the GCP model on first use, so setting only the method yields a model with an
		// empty GCP list.
		if (m_gcpGeoreferenceModel != null)
			m_gcpGeoreferenceModel.m_FFMethod = new Integer(value);
		else
		{
			m_gcpGeoreferenceModel = new GCPGeoreferenceType();
			m_gcpGeoreferenceModel.m_FFMethod = new Integer(value);
		}
	}

	/** GCP point table */
	public Vector getGcpPoints()
	{
		// Returns null both when there is no GCP model and when its list is null or empty; it does
		// not return an empty vector.
		if (m_gcpGeoreferenceModel == null)
			return null;

		Vector returnVectorGCPPoints = new Vector();
		GCPPoint gcpPoint = null;
		GCPType tmpGCP = null;
		Vector v = m_gcpGeoreferenceModel.m_gcp;
		if (v == null || v.size()==0)
			return null;

		// Builds a separate GCPPoint for each stored entry, in order, copying every field. A null
		// entry yields a null at the same index, so positions stay aligned with the stored list.
		for (int ii=0; ii<v.size(); ii++)
		{
			gcpPoint = null;
			tmpGCP = (GCPType) v.elementAt(ii);
			if (tmpGCP != null)
			{
				gcpPoint = new GCPPoint(tmpGCP.m_type, tmpGCP.m_cellDimension, tmpGCP.m_modelDimension);
				gcpPoint.setID(tmpGCP.m_ID);
				gcpPoint.setDescription(tmpGCP.m_description);
				gcpPoint.setRow(tmpGCP.m_row);
				gcpPoint.setColumn(tmpGCP.m_column);
				gcpPoint.setVertical(tmpGCP.m_vertical);
				gcpPoint.setX(tmpGCP.m_x);
				gcpPoint.setY(tmpGCP.m_y);
				gcpPoint.setZ(tmpGCP.m_z);
				gcpPoint.setXRMS(tmpGCP.m_xRMS);
				gcpPoint.setYRMS(tmpGCP.m_yRMS);
				gcpPoint.setZRMS(tmpGCP.m_zRMS);
				gcpPoint.setStatus(tmpGCP.m_status);
			}
			returnVectorGCPPoints.add(gcpPoint);
		}// for
		return returnVectorGCPPoints;
	}

	/** GCP point table */
	public void setGcpPoints(Vector values)
	{
		// A null or empty argument is ignored and leaves the current list in place, so this method
		// cannot clear the GCPs.
		if (values == null || values.size() < 1)
			return;

		if (m_gcpGeoreferenceModel == null)
			m_gcpGeoreferenceModel = new GCPGeoreferenceType();
		GCPType tmpGCP = null;
		GCPPoint tmpGCPPoint = null;
		Vector tmpVectorGCP = new Vector();
		// Copies each GCPPoint field into a new internal GCPType; null elements stay null so
		// indices match the input. The new list then replaces the old one in a single assignment
		// after the loop.
		for (int ii=0; ii<values.size(); ii++)
		{
			tmpGCP = null;
			tmpGCPPoint = (GCPPoint) values.elementAt(ii);
			if (tmpGCPPoint != null)
			{
				tmpGCP = new GCPType();
				tmpGCP.m_type = tmpGCPPoint.getGCPPointType();
				tmpGCP.m_cellDimension = tmpGCPPoint.getcellDimension();
				tmpGCP.m_modelDimension = tmpGCPPoint.getModelDimension();
				tmpGCP.m_ID = tmpGCPPoint.getID();
				tmpGCP.m_description = tmpGCPPoint.getDescription();
				tmpGCP.m_row = tmpGCPPoint.getRow();
				tmpGCP.m_column = tmpGCPPoint.getColumn();
				tmpGCP.m_vertical = tmpGCPPoint.getVertical();
				tmpGCP.m_x = tmpGCPPoint.getX();
				tmpGCP.m_y = tmpGCPPoint.getY();
				tmpGCP.m_z = tmpGCPPoint.getZ();
				tmpGCP.m_xRMS = tmpGCPPoint.getXRMS();
				tmpGCP.m_yRMS = tmpGCPPoint.getYRMS();
				tmpGCP.m_zRMS = tmpGCPPoint.getZRMS();
				tmpGCP.m_status = tmpGCPPoint.getStatus();
			}
			tmpVectorGCP.add(tmpGCP);
		}// for
		m_gcpGeoreferenceModel.m_gcp = tmpVectorGCP;
	}


	/** GCP point table */
	public void addGcpPoints(Vector values)
	{
		// Like setGcpPoints, but appends the converted points after the existing entries instead
		// of replacing them. Null or empty input does nothing.
		if (values == null || values.size() < 1)
			return;

		if (m_gcpGeoreferenceModel == null)
			m_gcpGeoreferenceModel = new GCPGeoreferenceType();
		GCPType tmpGCP = null;
		GCPPoint tmpGCPPoint = null;
		Vector tmpVectorGCP = m_gcpGeoreferenceModel.m_gcp;
		if (tmpVectorGCP == null)
			tmpVectorGCP = new Vector();
		for (int ii=0; ii<values.size(); ii++)
		{
			tmpGCP = null;
			tmpGCPPoint = (GCPPoint) values.elementAt(ii);
			if (tmpGCPPoint != null)
			{
				tmpGCP = new GCPType();
				tmpGCP.m_type = tmpGCPPoint.getGCPPointType();
				tmpGCP.m_cellDimension = tmpGCPPoint.getcellDimension();
				tmpGCP.m_modelDimension = tmpGCPPoint.getModelDimension();
				tmpGCP.m_ID = tmpGCPPoint.getID();
				tmpGCP.m_description = tmpGCPPoint.getDescription();
				tmpGCP.m_row = tmpGCPPoint.getRow();
				tmpGCP.m_column = tmpGCPPoint.getColumn();
				tmpGCP.m_vertical = tmpGCPPoint.getVertical();
				tmpGCP.m_x = tmpGCPPoint.getX();
				tmpGCP.m_y = tmpGCPPoint.getY();
				tmpGCP.m_z = tmpGCPPoint.getZ();
				tmpGCP.m_xRMS = tmpGCPPoint.getXRMS();
				tmpGCP.m_yRMS = tmpGCPPoint.getYRMS();
				tmpGCP.m_zRMS = tmpGCPPoint.getZRMS();
				tmpGCP.m_status = tmpGCPPoint.getStatus();
			}
			tmpVectorGCP.add(tmpGCP);
		}// for
	}

	/** GCP point table name */
	public String getGcpTableName()
	{
		return m_gcpTableName;
	}

	/** GCP point table name */
	public void setGcpTableName(String value)
	{
		m_gcpTableName = value;
	}

	/** Returns the Functional Fitting model */
	public GeorFunctionalFittingModel getFunctionalFittingModel()
	{
		// Packs the stored polynomial model into a GeorFunctionalFittingModel. Expects a
		// polynomial model to be present, since each coefficient vector's size is read directly.
		GeorFunctionalFittingModel ffm = new GeorFunctionalFittingModel();
		ffm.setRowOff(getPolynomialRowOff());
		ffm.setRowScale(getPolynomialRowScale());
		ffm.setRowRMS(getPolynomialTotalRMS());
		ffm.setColumnOff(getPolynomialColumnOff());
		ffm.setColumnScale(getPolynomialColumnScale());
		ffm.setColumnRMS(getPolynomialColumnRMS());
		ffm.setXOff(getPolynomialXOff());
		ffm.setXScale(getPolynomialXScale());
		ffm.setYOff(getPolynomialYOff());
		ffm.setYScale(getPolynomialYScale());
		ffm.setZOff(getPolynomialZOff());
		ffm.setZScale(getPolynomialZScale());
		ffm.setTotalRMS(getPolynomialTotalRMS());

		// Each polynomial is flattened into one vector laid out as [pType, nVars, order,
		// nCoefficients, c0, c1, ...]. setFunctionFittingModel reads the same layout back, taking
		// coefficients from index 4 on.
		Vector p = new Vector();
		p.add(get_pPolynomial_pType());
		p.add(get_pPolynomial_nVars());
		p.add(get_pPolynomial_order());
		p.add(get_pPolynomial_nCoefficients());
		Vector polynomialCoefficients = get_pPolynomial_polynomialCoefficients();
		for (int ii=0; ii<polynomialCoefficients.size(); ii++)
			p.add(polynomialCoefficients.elementAt(ii));
		ffm.setRowNumerator(p);

		// The q polynomial becomes the row denominator, in the same header-plus-coefficients
		// layout.
		Vector q = new Vector();
		q.add(get_qPolynomial_pType());
		q.add(get_qPolynomial_nVars());
		q.add(get_qPolynomial_order());
		q.add(get_qPolynomial_nCoefficients());
		polynomialCoefficients = get_qPolynomial_polynomialCoefficients();
		for (int ii=0; ii<polynomialCoefficients.size(); ii++)
			q.add(polynomialCoefficients.elementAt(ii));
		ffm.setRowDenominator(q);

		// The r polynomial becomes the column numerator.
		Vector r = new Vector();
		r.add(get_rPolynomial_pType());
		r.add(get_rPolynomial_nVars());
		r.add(get_rPolynomial_order());
		r.add(get_rPolynomial_nCoefficients());
		polynomialCoefficients = get_rPolynomial_polynomialCoefficients();
		for (int ii=0; ii<polynomialCoefficients.size(); ii++)
			r.add(polynomialCoefficients.elementAt(ii));
		ffm.setColNumerator(r);

		// The s polynomial becomes the column denominator.
		Vector s = new Vector();
		s.add(get_sPolynomial_pType());
		s.add(get_sPolynomial_nVars());
		s.add(get_sPolynomial_order());
		s.add(get_sPolynomial_nCoefficients());
		polynomialCoefficients = get_sPolynomial_polynomialCoefficients();
		for (int ii=0; ii<polynomialCoefficients.size(); ii++)
			s.add(polynomialCoefficients.elementAt(ii));
		ffm.setColDenominator(s);

		return ffm;
	}
	

	/** Set the World File parameters into the Spatial Reference Info */
	public void setWorldFile(	double xScale,        // x-scale
								double xSkewness,     // x-skewness
								double xOffset,       // x-offset
								double ySkewness,     // y-skewness
								double yScale,        // y-scale
								double yOffset) throws GeoRasterException // y-offset
	{
		// Offsets 0 and scales 1 on every axis, so the polynomials below act on raw model and cell
		// coordinates.
		setPolynomialRowOff(new Double(0));
		setPolynomialRowScale(new Double(1));
		setPolynomialColumnOff(new Double(0));
		setPolynomialColumnScale(new Double(1));

		setPolynomialXOff(new Double(0));
		setPolynomialXScale(new Double(1));
		setPolynomialYOff(new Double(0));
		setPolynomialYScale(new Double(1));
		setPolynomialZOff(new Double(0));
		setPolynomialZScale(new Double(1));

		// K is the determinant of the linear part of the world-file map x = xScale*col +
		// xSkewness*row + xOffset, y = ySkewness*col + yScale*row + yOffset. When K is zero the
		// map cannot be inverted and the call throws, but the offsets and scales set above stay in
		// place.
		double K = (xScale*yScale) - (xSkewness*ySkewness);
		if (K == 0)
			throw new GeoRasterException("-13464;The specified World File has incorrect parameters");

		// column numerator: inverse of the affine transform
		double b =  xOffset*yScale - xSkewness*yOffset;
		// Column = (-b + yScale*x - xSkewness*y)/K with b = xOffset*yScale - xSkewness*yOffset;
		// coefficients are ordered constant, x, y. Example: xScale 2, yScale -2, no skew, xOffset
		// 100, yOffset 50 give K = -4, b = -200 and coefficients -50, 0.5, 0, so x = 102 maps to
		// column 1.
		set_rPolynomial_pType(new Integer(1));
		set_rPolynomial_nVars(new Integer(2));
		set_rPolynomial_order(new Integer(1));
		set_rPolynomial_polynomial_nCoefficients(new Integer(3));
		Vector coef = new Vector();
		coef.add(new Double(-b/K)); // 0
		coef.add(new Double(yScale/K)); // 1
		coef.add(new Double(-xSkewness/K)); // 2
		set_rPolynomial_polynomialCoefficients(coef);

		// column denominator: constant 1
		set_sPolynomial_pType(new Integer(1));
		// A denominator with no variables, order 0 and the single coefficient 1, so the rational
		// function reduces to its numerator.
		set_sPolynomial_nVars(new Integer(0));
		set_sPolynomial_order(new Integer(0));
		set_sPolynomial_polynomial_nCoefficients(new Integer(1));
		coef = new Vector();
		coef.add(new Double(1)); // 0
		set_sPolynomial_polynomialCoefficients(coef);

		// row numerator: inverse of the affine transform
		b =  xOffset*ySkewness - xScale*yOffset;
		// Row = (b - ySkewness*x + xScale*y)/K with b = xOffset*ySkewness - xScale*yOffset. With
		// the same example, b = -100 and the coefficients are 25, 0, -0.5, so y = 48 maps to row
		// 1.
		set_pPolynomial_pType(new Integer(1));
		set_pPolynomial_nVars(new Integer(2));
		set_pPolynomial_order(new Integer(1));
		set_pPolynomial_polynomial_nCoefficients(new Integer(3));
		coef = new Vector();
		coef.add(new Double(b/K)); // 0
		coef.add(new Double(-ySkewness/K)); // 1
		coef.add(new Double(xScale/K)); // 2
		set_pPolynomial_polynomialCoefficients(coef);

		// row denominator: constant 1
		set_qPolynomial_pType(new Integer(1));
		// With p and r at two variables and order 1, and q and s at order 0, getGeoreferenceType
		// classifies this result as affine, so getModelCoordinate solves it directly.
		set_qPolynomial_nVars(new Integer(0));
		set_qPolynomial_order(new Integer(0));
		set_qPolynomial_polynomial_nCoefficients(new Integer(1));
		coef = new Vector();
		coef.add(new Double(1)); // 0
		set_qPolynomial_polynomialCoefficients(coef);

	}

	/** Set the Functional Fitting model */
	public void setFunctionFittingModel(GeorFunctionalFittingModel value)
	{
		// Copies every scalar of the fitting model into the polynomial model, creating the model
		// if needed. Offsets and scales are boxed from the fitting model's values.
		setPolynomialRowOff(new Double(value.getRowOff()));
		setPolynomialRowScale(new Double(value.getRowScale()));
		setPolynomialRowRMS(value.getTotalRMS());
		setPolynomialColumnOff(new Double(value.getColumnOff()));
		setPolynomialColumnScale(new Double(value.getColumnScale()));
		setPolynomialColumnRMS(value.getColumnRMS());

		setPolynomialXOff(new Double(value.getXOff()));
		setPolynomialXScale(new Double(value.getXScale()));
		setPolynomialYOff(new Double(value.getYOff()));
		setPolynomialYScale(new Double(value.getYScale()));
		setPolynomialZOff(new Double(value.getZOff()));
		setPolynomialZScale(new Double(value.getZScale()));
		setPolynomialTotalRMS(value.getTotalRMS());

		Vector polynomialCoefficient = null;
		// Each vector uses the layout written by getFunctionalFittingModel: entries 0 to 3 must be
		// Integers (pType, nVars, order, nCoefficients). Entries from index 4 on are copied into a
		// fresh vector, so the caller's vector is not shared with the model.
		Vector p = value.getRowNumerator();
		set_pPolynomial_pType((Integer)p.elementAt(0));
		set_pPolynomial_nVars((Integer)p.elementAt(1));
		set_pPolynomial_order((Integer)p.elementAt(2));
		set_pPolynomial_polynomial_nCoefficients((Integer)p.elementAt(3));

		polynomialCoefficient = new Vector();
		for (int ii=4; ii<p.size(); ii++)
			polynomialCoefficient.add(p.elementAt(ii));
		set_pPolynomial_polynomialCoefficients(polynomialCoefficient);

		// Row denominator into q, with the same layout and copy.
		Vector q = value.getRowDenominator();
		set_qPolynomial_pType((Integer)q.elementAt(0));
		set_qPolynomial_nVars((Integer)q.elementAt(1));
		set_qPolynomial_order((Integer)q.elementAt(2));
		set_qPolynomial_polynomial_nCoefficients((Integer)q.elementAt(3));

		polynomialCoefficient = new Vector();
		for (int ii=4; ii<q.size(); ii++)
			polynomialCoefficient.add(q.elementAt(ii));
		set_qPolynomial_polynomialCoefficients(polynomialCoefficient);

		// Column numerator into r.
		Vector r = value.getColNumerator();
		set_rPolynomial_pType((Integer)r.elementAt(0));
		set_rPolynomial_nVars((Integer)r.elementAt(1));
		set_rPolynomial_order((Integer)r.elementAt(2));
		set_rPolynomial_polynomial_nCoefficients((Integer)r.elementAt(3));

		polynomialCoefficient = new Vector();
		for (int ii=4; ii<r.size(); ii++)
			polynomialCoefficient.add(r.elementAt(ii));
		set_rPolynomial_polynomialCoefficients(polynomialCoefficient);

		// Column denominator into s.
		Vector s = value.getColDenominator();
		set_sPolynomial_pType((Integer)s.elementAt(0));
		set_sPolynomial_nVars((Integer)s.elementAt(1));
		set_sPolynomial_order((Integer)s.elementAt(2));
		set_sPolynomial_polynomial_nCoefficients((Integer)s.elementAt(3));

		polynomialCoefficient = new Vector();
		for (int ii=4; ii<s.size(); ii++)
			polynomialCoefficient.add(s.elementAt(ii));
		set_sPolynomial_polynomialCoefficients(polynomialCoefficient);
	}

	/** Provide the Georeference type according to the model coeffs */
	public int getGeoreferenceType()
	{
		// All twelve values are unboxed to int, so every polynomial must have pType, nVars and
		// order set before this is called.
		int pType = get_pPolynomial_pType();
		int qType = get_qPolynomial_pType();
		int rType = get_rPolynomial_pType();
		int sType = get_sPolynomial_pType();
		int pVars = get_pPolynomial_nVars();
		int qVars = get_qPolynomial_nVars();
		int rVars = get_rPolynomial_nVars();
		int sVars = get_sPolynomial_nVars();
		int pOrder = get_pPolynomial_order();
		int qOrder = get_qPolynomial_order();
		int rOrder = get_rPolynomial_order();
		int sOrder = get_sPolynomial_order();

		// Checks run in order. Affine needs p and r with two variables and order 1, and q and s of
		// order 0, with pType 1 or 2 throughout. DLT needs all four with three variables and order
		// 1. RPC needs pType 1, three variables and order 3 on all four. Anything else, including
		// quadratic or cubic fits, is reported as unknown.
		if (	((pType == 1 || pType == 2) && pVars==2 && pOrder==1) &&
				((qType == 1 || qType == 2) && qOrder==0) &&
				((rType == 1 || rType == 2) && rVars==2 && rOrder==1) &&
				((sType == 1 || sType == 2) && sOrder==0))
			return GEOREFERENCE_TYPE_AFFINE;

		else if (	((pType == 1 || pType == 2) && pVars==3 && pOrder==1) &&
				((qType == 1 || qType == 2) && qVars==3 && qOrder==1) &&
				((rType == 1 || rType == 2) && rVars==3 && rOrder==1) &&
				((sType == 1 || sType == 2) && sVars==3 && sOrder==1))
			return GEOREFERENCE_TYPE_DLT;

		else if (	(pType == 1 && pVars==3 && pOrder==3) &&
				(qType == 1 && qVars==3 && qOrder==3) &&
				(rType == 1 && rVars==3 && rOrder==3) &&
				(sType == 1 && sVars==3 && sOrder==3))
			return GEOREFERENCE_TYPE_RPC;
		else
			return GEOREFERENCE_TYPE_UNKNOWN;
	}

	/**
	 * Calculate model coordinates from a cell at a given level
	 * @param r Cell row [0,height)
	 * @param c Cell column [0,width)
	 * @param level Pyramid level [0,maxLevel]
	 * @return Modeling coordinate array from the model CS or null if not referenced, the level is negative or the affine model is singular
	 */
	public double[] getModelCoordinate(double r, double c, long level)
	{
		// A negative level returns null instead of a coordinate.
		if (isReferenced() == false || level < 0)
			return null;

		// factor = 2^level, the number of level-0 cells along one side of a cell at this level:
		// level 3 gives 8.
		int factor = 1;
		for (int ii=0; ii<level; ii++)
			factor*=2;

		double modelX = 0, modelY = 0;
		// The cell position is scaled to level 0 relative to the upper-left cell coordinate, then
		// shifted back, so the origin stays fixed across levels. Index 0 of that coordinate is
		// used for rows and index 1 for columns.
		if (m_modelCoordinateLocation != null && m_modelCoordinateLocation.equalsIgnoreCase("CENTER"))
		{
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				r = r - m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			// CENTER semantics scale the cell centre: (r - ULT + 0.5) * factor - 0.5 + ULT.
			// Example: ULT 0, r = 10 at level 1 gives 10.5*2 - 0.5 = 20.5, midway between level-0
			// rows 20 and 21.
			modelX = (r+0.5) * factor - 0.5; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				modelX = modelX + m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				c = c - m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
			modelY = (c+0.5) * factor - 0.5; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				modelY = modelY + m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		else
		{
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				r = r - m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			// Vertex semantics scale only the corner: ULT 100 and r = 110 at level 2 give (110 -
			// 100) * 4 + 100 = 140.
			modelX = r * factor; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				modelX = modelX + m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				c = c - m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
			modelY = c * factor; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				modelY = modelY + m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}

		// For an affine model the two linear cell equations row = a + b*X + c1*Y and column = d +
		// e*X + f*Y are solved by Cramer's rule. Other models are inverted by the functional
		// fitting model.
		if (getGeoreferenceType()==GEOREFERENCE_TYPE_AFFINE)
		{
			double []modelCoordinate = new double[2];

			Vector v = get_pPolynomial_polynomialCoefficients();
			double a = ((Double)v.elementAt(0)).doubleValue();
			double b = ((Double)v.elementAt(1)).doubleValue();
			double c1 = ((Double)v.elementAt(2)).doubleValue();
			v = get_rPolynomial_polynomialCoefficients();
			double d = ((Double)v.elementAt(0)).doubleValue();
			double e = ((Double)v.elementAt(1)).doubleValue();
			double f = ((Double)v.elementAt(2)).doubleValue();

			// K is the determinant of the linear part; when it is zero the equations have no
			// unique solution and null is returned.
			double K = (b*f - c1*e);
			if (K == 0)
				return null;

			// Example with the setWorldFile model (a 25, b 0, c1 -0.5; d -50, e 0.5, f 0): K =
			// 0.25. Cell (0, 0) then gives X = 25/0.25 = 100 and Y = -12.5/-0.25 = 50, the
			// world-file offsets.
			modelCoordinate[0] = (f*modelX - c1*modelY - (a*f-c1*d))/K;
			modelCoordinate[1] = (e*modelX - b*modelY - (a*e-b*d))/(-K);
			return modelCoordinate;
		}
		else
			return getFunctionalFittingModel().inverseTransform2D(modelX, modelY);
	}

	/**
	 * Calculate model cartographic coordinates from a cell at a given level and an elevation
	 * @param r Cell row [0,height)
	 * @param c Cell column [0,width)
	 * @param level Pyramid level [0,maxLevel]
	 * @param h Elevation coordinate
	 * @return Modeling map projection coordinate array from the model CS or null if not referenced or the level is negative
	 */
	public double[] getModelCoordinate(double r, double c, long level, double h)
	{
		// Same level and upper-left handling as the two-dimensional overload. The result, however,
		// always comes from the three-dimensional inverse of the functional fitting model with
		// elevation h, including for affine models.
		if (isReferenced() == false || level < 0)
			return null;

		int factor = 1;
		for (int ii=0; ii<level; ii++)
			factor*=2;

		double modelX = 0, modelY = 0;
		if (m_modelCoordinateLocation != null && m_modelCoordinateLocation.equalsIgnoreCase("CENTER"))
		{
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				r = r - m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			modelX = (r+0.5) * factor - 0.5; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				modelX = modelX + m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				c = c - m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
			modelY = (c+0.5) * factor - 0.5; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				modelY = modelY + m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		else
		{
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				r = r - m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			modelX = r * factor; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				modelX = modelX + m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				c = c - m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
			modelY = c * factor; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				modelY = modelY + m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}

		return getFunctionalFittingModel().inverseTransform3D(modelX, modelY, h);
	}

	/**
	 * Calculate model coordinates of a linear polygon from a polygon in the cell space at a given level, using SQL statement if target SRID is not the same as the Model SRID
	 * @param geometry Polygon in the cell space
	 * @param level Pyramid level [0,maxLevel]
	 * @param targetSrid Target Spatial Reference System
	 * @return JGeometry of the polygon from the model CS or null if a database call fails
	 */
	public JGeometry getModelCoordinate(JGeometry geometry, int level, int targetSrid) throws Exception
	{
		// Preconditions, checked in order: the raster must be georeferenced, the input must be in
		// cell space (SRID 0), and the target SRID must be positive. Each failure throws
		// GeoRasterException.
		if (isReferenced() == false)
			throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");

		if (geometry.getSRID() != 0)
			throw new GeoRasterException("The geometry is not in the cell space.");

		if (targetSrid <= 0)
			throw new GeoRasterException("Invalid target SRID.");

		JGeoRaster jgr = m_geoRasterMeta.m_jGeoRaster;
		OracleCallableStatement cstmt = null;
		String stmt = null;
		JGeometry jGeometryModel = null;

		try
		{
			// From database major version 11 on, the whole conversion runs in one anonymous PL/SQL
			// block that loads the raster's SDO_GEORASTER and calls SDO_GEOR.getModelCoordinate.
			if (jgr.getConnection().getMetaData().getDatabaseMajorVersion() >= 11)
			{		
				// database call
				OracleConnection conn = (OracleConnection)jgr.getConnection();
				// Table, schema and column names are quoted through Util before being spliced into
				// the SQL text. The raster ID and data table are bound as parameters, and the
				// level is inlined as a number.
				String rasterTable = Util.enquoteTableName(conn, jgr.getGeoRasterTable());
				String schema = Util.enquoteNameSQLName(conn, jgr.getSchemaName(), false);
				String column = Util.enquoteTableName(conn, jgr.getGeoRasterColumn());
				stmt = "declare\n   geor  sdo_georaster;\nbegin \n";
				stmt += "   select a." + column + " into geor from " + schema + "." + rasterTable + " a ";
				stmt += "where a." + column + ".rasterid=?  and a." + column + ".rasterdatatable =?;\n";
				stmt += "   SDO_GEOR.getModelCoordinate(geor," + level + ",?,?);\nend;\n";
				cstmt = (OracleCallableStatement)conn.prepareCall(stmt);
				cstmt.setDouble(1, jgr.getRasterID().doubleValue());
				cstmt.setString(2, jgr.getRasterDataTable().toUpperCase());
				cstmt.setObject(3, JGeometry.storeJS(geometry, conn));
				cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				// Out parameter 4 receives the SDO_GEOMETRY result, which is converted to a
				// JGeometry and returned.
				jGeometryModel = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(4)));
				cstmt.close();
				return jGeometryModel;
			}
		}
		catch(Exception e)
		{
			// In this overload any failure on the database path returns null rather than falling
			// back to the local computation.
			try {cstmt.close();} catch (Exception e1) {}
			return null;
		}

		int factor = 1;
		for (int ii=0; ii<level; ii++)
			factor*=2;

		// Local path: ordinates are read as (row, column) pairs, and each pair is replaced in
		// place by its model coordinates. A pair whose conversion returns null keeps its cell
		// values.
		double []r = geometry.getOrdinatesArray();
		double []modelCoordinate = new double[2];

		for (int ii=0; ii<r.length/2; ii++)
		{
			modelCoordinate = getModelCoordinate(r[2*ii],r[2*ii+1], level);
			if (modelCoordinate != null)
			{
				r[2*ii] = modelCoordinate[0]; r[2*ii+1] = modelCoordinate[1];
			}
		}

		// The converted ring is tagged with the model SRID; a raster without one is reported as
		// not georeferenced.
		if (m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null)
			throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");

		int SRID = m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID().intValue();
		JGeometry g = JGeometry.createLinearPolygon(r, 2, SRID);
		// When the target matches the model SRID, the local result is returned with no database
		// call.
		if (SRID == targetSrid)
			return g;

		try
		{
			// database call
			OracleConnection conn = (OracleConnection)m_geoRasterMeta.m_jGeoRaster.getConnection();
			// Otherwise the polygon is reprojected by MDSYS.SDO_CS.TRANSFORM, with the literal 2
			// as its second argument and the target SRID bound as the third.
			stmt = "declare\n  geometry  sdo_geometry;\nbegin\n    geometry:=mdsys.sdo_cs.transform(?,2,?);\n    ?:=geometry;\nend;";
			cstmt = (OracleCallableStatement)conn.prepareCall(stmt);
			cstmt.setObject(1, JGeometry.storeJS(g, conn));
			cstmt.setInt(2, targetSrid);
			cstmt.registerOutParameter(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
			cstmt.executeQuery();
			jGeometryModel = JGeometry.loadJS((Struct)cstmt.getObject(3));
			cstmt.close();
			return jGeometryModel;
		}
		catch(Exception e)
		{
			// A failed reprojection closes the statement and falls through to return null.
			try {cstmt.close();} catch (Exception e1) {}
		}

		return null;
	}

	/**
	 * Calculate model cartographic coordinates of a linear polygon from a polygon in the cell space at a given level and an elevation, using SQL statement if target SRID is not the same as the Model SRID
	 * @param geometry Polygon in the cell space
	 * @param level Pyramid level [0,maxLevel]
	 * @param targetSrid Target Spatial Reference System
	 * @param h Elevation coordinate
	 * @return JGeometry of the polygon from the model CS or null if the transformation to the target SRID fails
	 */
	public JGeometry getModelCoordinate(JGeometry geometry, int level, int targetSrid, double h) throws Exception
	{
		// Same preconditions and flow as the previous overload, with the elevation h passed to
		// both the database call and the per-vertex local conversion.
		if (isReferenced() == false)
			throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");

		if (geometry.getSRID() != 0)
			throw new GeoRasterException("The geometry is not in the cell space.");

		if (targetSrid <= 0)
			throw new GeoRasterException("Invalid target SRID.");

		JGeoRaster jgr = m_geoRasterMeta.m_jGeoRaster;
		OracleCallableStatement cstmt = null;
		String stmt = null;
		JGeometry jGeometryModel = null;

		try
		{
			if (jgr.getConnection().getMetaData().getDatabaseMajorVersion() >= 11)
			{		
				// database call
				OracleConnection conn = (OracleConnection)jgr.getConnection();
				String rasterTable = Util.enquoteTableName(conn, jgr.getGeoRasterTable());
				String schema = Util.enquoteNameSQLName(conn, jgr.getSchemaName(), false);
				String column = Util.enquoteTableName(conn, jgr.getGeoRasterColumn());
				stmt = "declare\n   geor  sdo_georaster;\nbegin \n";
				stmt += "   select a." + column + " into geor from " + schema + "." + rasterTable + " a ";
				stmt += "where a." + column + ".rasterid=?  and a." + column + ".rasterdatatable =?;\n";
				stmt += "   SDO_GEOR.getModelCoordinate(geor," + level + ",?,?,?);\nend;\n";
				cstmt = (OracleCallableStatement)conn.prepareCall(stmt);
				cstmt.setDouble(1, jgr.getRasterID().doubleValue());
				cstmt.setString(2, jgr.getRasterDataTable().toUpperCase());
				cstmt.setObject(3, JGeometry.storeJS(geometry, conn));
				cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				// The elevation is bound as an Oracle NUMBER after the out parameter, matching the
				// argument order of the SDO_GEOR call text.
				cstmt.setNUMBER(5, new NUMBER(h));
				cstmt.executeQuery();
				jGeometryModel = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(4)));
				cstmt.close();
				return jGeometryModel;
			}
		}
		catch(Exception e)
		{
			// Unlike the two-dimensional overload, a database failure here falls through to the
			// local computation.
			try {cstmt.close();} catch (Exception e1) {}
		}

		int factor = 1;
		for (int ii=0; ii<level; ii++)
			factor*=2;

		double []r = geometry.getOrdinatesArray();
		double []modelCoordinate = new double[2];

		for (int ii=0; ii<r.length/2; ii++)
		{
			// Each vertex goes through the elevation-aware point conversion; a null result leaves
			// that vertex in cell coordinates.
			modelCoordinate = getModelCoordinate(r[2*ii],r[2*ii+1], level, h);
			if (modelCoordinate != null)
			{
				r[2*ii] = modelCoordinate[0]; r[2*ii+1] = modelCoordinate[1];
			}
		}

		if (m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null)
			throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");

		int SRID = m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID().intValue();
		JGeometry g = JGeometry.createLinearPolygon(r, 2, SRID);
		if (SRID == targetSrid)
			return g;

		try
		{
			// database call
			OracleConnection conn = (OracleConnection)m_geoRasterMeta.m_jGeoRaster.getConnection();
			stmt = "declare\n  geometry  sdo_geometry;\nbegin\n    geometry:=mdsys.sdo_cs.transform(?,2,?);\n    ?:=geometry;\nend;";
			cstmt = (OracleCallableStatement)conn.prepareCall(stmt);
			cstmt.setObject(1, JGeometry.storeJS(g, conn));
			cstmt.setInt(2, targetSrid);
			cstmt.registerOutParameter(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
			cstmt.executeQuery();
			jGeometryModel = JGeometry.loadJS((Struct)cstmt.getObject(3));
			cstmt.close();
			return jGeometryModel;
		}
		catch(Exception e)
		{
			try {cstmt.close();} catch (Exception e1) {}
		}

		return null;
	}

	/**
	 * Calculate the pixel position in a given level from modeling coordinates
	 * @param lat Latitude coordinate
	 * @param lon Longitude coordinate
	 * @param level Pyramid level [0,maxLevel]
	 * @return Array of pixel coordinates from the model CS
	 */
	public double[] getCellCoordinate(double lat, double lon, long level)
	{
		// Inverse of getModelCoordinate. The functional fitting model maps the model point to
		// level-0 cell coordinates, which are then scaled down to the requested level around the
		// upper-left cell.
		if (isReferenced() == false || level < 0)
			return null;

		double []p = new double[2];
		// The direct transform always goes through the functional fitting model, for affine models
		// as well.
		p = getFunctionalFittingModel().directTransform2D(lat, lon);

		int factor = 1;
		for (int ii=0; ii<level; ii++)
			factor*=2;

		if (m_modelCoordinateLocation != null && m_modelCoordinateLocation.equalsIgnoreCase("CENTER"))
		{
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				p[0] = p[0] - m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			// CENTER semantics: ((p - ULT) + 0.5) / factor - 0.5 + ULT. Example: ULT 0 and p =
			// 20.5 at level 1 give 21/2 - 0.5 = 10, undoing the model-side example.
			p[0] = (p[0] +0.5)/ factor - 0.5; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				p[0] =  p[0] +  m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				p[1] = p[1] - m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
			p[1] = (p[1] +0.5)/ factor - 0.5; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				p[1] = p[1] + m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		else
		{
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				p[0] = p[0] - m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			// Vertex semantics: (p - ULT) / factor + ULT, so ULT 100 and p = 140 at level 2 give
			// 110. Results are fractional and are not rounded here.
			p[0] = p[0]/ factor; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				p[0] = p[0] + m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				p[1] = p[1] - m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
			p[1] = p[1]/ factor; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				p[1] = p[1] + m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
        return p;
	}

	/**
	 * Calculate the pixel position in a given level from cartographic coordinates with an elevation
	 * @param lat Latitude coordinate
	 * @param lon Longitude coordinate
	 * @param level Pyramid level [0,maxLevel]
	 * @param h Elevation coordinate
	 * @return Array of pixel coordinates from the model CS
	 */
	public double[] getCellCoordinate(double lat, double lon, long level, double h)
	{
		// Same as the two-dimensional version, but uses the three-dimensional direct transform
		// with elevation h before the level scaling.
		if (isReferenced() == false || level < 0)
			return null;

		double []p = new double[2];
		p = getFunctionalFittingModel().directTransform3D(lat, lon, h);

		int factor = 1;
		for (int ii=0; ii<level; ii++)
			factor*=2;

		if (m_modelCoordinateLocation != null && m_modelCoordinateLocation.equalsIgnoreCase("CENTER"))
		{
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				p[0] = p[0] - m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			p[0] = (p[0] +0.5)/ factor - 0.5; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				p[0] =  p[0] +  m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				p[1] = p[1] - m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
			p[1] = (p[1] +0.5)/ factor - 0.5; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				p[1] = p[1] + m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		else
		{
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				p[0] = p[0] - m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			p[0] = p[0]/ factor; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				p[0] = p[0] + m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				p[1] = p[1] - m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
			p[1] = p[1]/ factor; 
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				p[1] = p[1] + m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}

        return p;
	}

	/**
	 * Calculate the pixel polygon in a given level from model coordinates polygon, using SQL statement if target SRID is not the same as the Model SRID
	 * @param geometry Geometry from the model CS
	 * @param level Pyramid level [0,maxLevel]
	 * @return Polygon from the cell CS
	 */
	public JGeometry getCellCoordinate(JGeometry geometry, int level)
	{
		JGeometry jGeometryCell = null;

		// A null geometry, or one already in cell space (SRID 0), is returned unchanged.
		if (geometry == null || geometry.getSRID() == 0)
			return geometry;

		// database call
		OracleCallableStatement cstmt = null;
		String stmt = null;
		try
		{
			JGeoRaster jgr = m_geoRasterMeta.m_jGeoRaster;
			// From database major version 11 on, SDO_GEOR.getCellCoordinate does the conversion.
			// The level is bound as parameter 3 and the geometry as 4, and the result is read from
			// out parameter 5. A failure falls through to the local path.
			if (jgr.getConnection().getMetaData().getDatabaseMajorVersion() >= 11)
			{		
				OracleConnection conn = (OracleConnection)jgr.getConnection();
				String rasterTable = Util.enquoteTableName(conn, jgr.getGeoRasterTable());
				String schema = Util.enquoteNameSQLName(conn,jgr.getSchemaName(),false);
				String column = Util.enquoteTableName(conn,jgr.getGeoRasterColumn());
				
				stmt = "declare\n   geor  sdo_georaster;\nbegin \n";
				stmt += "   select a." + column + " into geor from " + schema + "." + rasterTable + " a ";
				stmt += "where a." + column + ".rasterid=" + "? " + " and a." + column + ".rasterdatatable =" + "? " + ";\n";
				stmt += "   SDO_GEOR.getCellCoordinate(geor," + "?," + "?,?);\nend;\n";
				cstmt = (OracleCallableStatement)conn.prepareCall(stmt);
				cstmt.setDouble(1, jgr.getRasterID().doubleValue());
				cstmt.setString(2, jgr.getRasterDataTable().toUpperCase());
				cstmt.setInt(3, level);
				cstmt.setObject(4, JGeometry.storeJS(geometry, conn));
				cstmt.registerOutParameter(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				jGeometryCell = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(5)));
				cstmt.close();

				return jGeometryCell;
			}
		}
		catch(Exception e)
		{
			try { cstmt.close(); } catch(Exception e1) {}
		}

		// The model SRID, or 0 when none is set, is the space the local inverse works in; a
		// geometry in any other SRID is first reprojected into it.
		int targetSrid = m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null? 0 : m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID().intValue();

		if (targetSrid != geometry.getSRID())
		{
			try
			{
				// database call
				OracleConnection conn = (OracleConnection)m_geoRasterMeta.m_jGeoRaster.getConnection();
				stmt = "declare\n  geometry  sdo_geometry;\nbegin\n    geometry:=mdsys.sdo_cs.transform(?,2,?);\n    ?:=geometry;\nend;";
				cstmt = (OracleCallableStatement)conn.prepareCall(stmt);
				cstmt.setObject(1, JGeometry.storeJS(geometry, conn));
				cstmt.setInt(2, targetSrid);
				cstmt.registerOutParameter(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				geometry = JGeometry.loadJS((Struct)cstmt.getObject(3));
				cstmt.close();			
			}
			catch(Exception e)
			{
				try { cstmt.close(); } catch(Exception e1) {}
				// A failed reprojection returns null; unlike the database path above, nothing
				// further is tried.
				return null;
			}
		}

		// for each polygon point
		double []result = geometry.getOrdinatesArray();
		double []p = new double[2];

		// Each ordinate pair goes through the point conversion, first ordinate as its first
		// argument. The result is rebuilt as a linear polygon with SRID 0, that is, in cell space.
		for (int ii=0; ii<result.length/2; ii++)
		{
			p = getCellCoordinate(result[2*ii], result[2*ii+1], level);
			result[2*ii] = p[0]; result[2*ii+1] = p[1];
		}

		jGeometryCell = JGeometry.createLinearPolygon(result, 2, 0);
		return jGeometryCell;
	}

	/**
	 * Calculate the pixel polygon in a given level from cartographic coordinates polygon with an elevation coordinate
	 * @param geometry Geometry polygon
	 * @param level Pyramid level [0,maxLevel]
	 * @param h Elevation coordinate
	 * @return Polygon in the cell space
	 */
	public JGeometry getCellCoordinate(JGeometry geometry, int level, double h)
	{
		JGeometry jGeometryCell = null;

		if (geometry == null || geometry.getSRID() == 0)
			return geometry;

		// database call
		OracleCallableStatement cstmt = null;
		String stmt = null;
		try
		{
			JGeoRaster jgr = m_geoRasterMeta.m_jGeoRaster;
			// Here the level is inlined into the SQL and the fourth SDO_GEOR.getCellCoordinate
			// argument is SQL null. The elevation is bound as a NUMBER after the out parameter.
			if (jgr.getConnection().getMetaData().getDatabaseMajorVersion() >= 11)
			{		
				OracleConnection conn = (OracleConnection)jgr.getConnection();
				String rasterTable = Util.enquoteTableName(conn, jgr.getGeoRasterTable());
				String schema = Util.enquoteNameSQLName(conn, jgr.getSchemaName(), false);
				String column = Util.enquoteTableName(conn, jgr.getGeoRasterColumn());
				stmt = "declare\n   geor  sdo_georaster;\nbegin \n";
				stmt += "   select a." + column + " into geor from " + schema + "." + rasterTable + " a ";
				stmt += "where a." + column + ".rasterid=?  and a." + column + ".rasterdatatable =?;\n";
				stmt += "   SDO_GEOR.getCellCoordinate(geor," + level + ",?,?,null,?);\nend;\n";
				cstmt = (OracleCallableStatement)conn.prepareCall(stmt);
				cstmt.setDouble(1, jgr.getRasterID().doubleValue());
				cstmt.setString(2, jgr.getRasterDataTable().toUpperCase());
				cstmt.setObject(3, JGeometry.storeJS(geometry, conn));
				cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.setNUMBER(5, new NUMBER(h));
				cstmt.executeQuery();
				jGeometryCell = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(4)));
				cstmt.close();

				return jGeometryCell;
			}
		}
		catch(Exception e)
		{
			try { cstmt.close(); } catch(Exception e1) {}
		}

		// Same reprojection and per-vertex fallback as the two-dimensional overload, with the
		// elevation passed to each vertex conversion.
		int targetSrid = m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null? 0 : m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID().intValue();

		if (targetSrid != geometry.getSRID())
		{
			try
			{
				// database call
				OracleConnection conn = (OracleConnection)m_geoRasterMeta.m_jGeoRaster.getConnection();
				stmt = "declare\n  geometry  sdo_geometry;\nbegin\n    geometry:=mdsys.sdo_cs.transform(?,2,?);\n    ?:=geometry;\nend;";
				cstmt = (OracleCallableStatement)conn.prepareCall(stmt);
				cstmt.setObject(1, JGeometry.storeJS(geometry, conn));
				cstmt.setInt(2, targetSrid);
				cstmt.registerOutParameter(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				geometry = JGeometry.loadJS((Struct)cstmt.getObject(3));
				cstmt.close();			
			}
			catch(Exception e)
			{
				try { cstmt.close(); } catch(Exception e1) {}
				return null;
			}
		}

		// for each polygon point
		double []result = geometry.getOrdinatesArray();
		double []p = new double[2];

		for (int ii=0; ii<result.length/2; ii++)
		{
			p = getCellCoordinate(result[2*ii], result[2*ii+1], level, h);
			result[2*ii] = p[0]; result[2*ii+1] = p[1];
		}

		jGeometryCell = JGeometry.createLinearPolygon(result, 2, 0);
		return jGeometryCell;
	}

	/**
	 * Initialization of all elements in the metadata
	 */
	protected void initialize()
	{
		// Resets every field, including both default flags, so a repeated populateMetadata starts
		// from scratch. The resolution holder is recreated rather than set to null, so the
		// resolution getters and setters have an object to work with.
		m_isReferenced = null;
		m_isReferencedDefault = false;
		m_isRectified = null;
		m_isOrthoRectified = null;
		m_description = null;
		m_SRID = null;
		m_SRIDDefault = false;
		m_verticalSRID = null;
		m_modelDimensionDescription = null;
		m_spatialResolution = new ResolutionType("spatialResolution");
		m_spatialTolerance = null;
		m_modelCoordinateLocation = null;
		m_modelType = 0;
		m_polynomialModel = null;
		m_gcpTableName = null;
		m_gcpGeoreferenceModel = null;
	}

	/**
	 * Populates all elements in the metadata
	 * @param node XML document node
	 */
	protected void populateMetadata(Node node)
	{
		// Because initialize runs first, fields absent from the XML end up null (or 0 for the
		// model type) instead of keeping values from an earlier parse.
		this.initialize();
		if (node == null) return;
		String nodeName = null, nodeValue = null;

		// Only direct child elements are read; text and comment nodes between them are skipped.
		// Each element's value is the text of its first child, or null when it has none.
		NodeList childNodes = ((Element)node).getChildNodes();
		for (int ii=0; ii < childNodes.getLength(); ii++)
		{
			if (childNodes.item(ii) instanceof Element)
			{
				Element child = (Element)childNodes.item(ii);
				nodeName = child.getNodeName();
				nodeValue = child.getFirstChild() == null? null: child.getFirstChild().getNodeValue();
				try
				{
					// Element names are matched ignoring case. Boolean fields use new
					// Boolean(text), which is true only for "true" in any letter case, so "yes" or
					// "1" reads as false.
					if (nodeName.equalsIgnoreCase("isReferenced"))				{
						// An empty isReferenced element becomes false with m_isReferencedDefault
						// set, which makes getXMLString write the element back empty instead of as
						// false.
						if (nodeValue == null)
						{
							m_isReferenced = new Boolean(false);
							m_isReferencedDefault = true;
						}
						else
							m_isReferenced = new Boolean(nodeValue);
					}
					else if (nodeName.equalsIgnoreCase("isRectified"))				m_isRectified = new Boolean(nodeValue);
					else if (nodeName.equalsIgnoreCase("isOrthoRectified"))		m_isOrthoRectified = new Boolean(nodeValue);
					else if (nodeName.equalsIgnoreCase("description"))				m_description = nodeValue;
					else if (nodeName.equalsIgnoreCase("SRID"))
					{
						// An empty SRID element becomes 0 and sets m_SRIDDefault.
						if (nodeValue == null)
						{
							m_SRID = new Integer(0);
							m_SRIDDefault = true;
						}
						else
							m_SRID = new Integer(nodeValue);
					}
					else if (nodeName.equalsIgnoreCase("verticalSRID"))			m_verticalSRID = new Integer(nodeValue);
					else if (nodeName.equalsIgnoreCase("modelDimensionDescription"))	m_modelDimensionDescription = nodeValue;
					else if (nodeName.equalsIgnoreCase("spatialResolution"))			m_spatialResolution.populateMetadata(child);
					else if (nodeName.equalsIgnoreCase("spatialTolerance"))			m_spatialTolerance = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("modelCoordinateLocation"))	m_modelCoordinateLocation = nodeValue;
					else if (nodeName.equalsIgnoreCase("modelType"))				
					{
						// Repeated modelType elements accumulate bits. An unknown value adds
						// nothing, and an empty element throws and is skipped by the catch below.
						if (nodeValue.equalsIgnoreCase("RigorousModel"))
							m_modelType |= MDGRX_SRM_RIGOROUS;
						else if (nodeValue.equalsIgnoreCase("StoredFunction"))
							m_modelType |= MDGRX_SRM_STOREDFUNC;
						else if (nodeValue.equalsIgnoreCase("FunctionalFitting"))
							m_modelType |= MDGRX_SRM_FUNCFITTING;
					}
					else if (nodeName.equalsIgnoreCase("polynomialModel"))					
					{
						// initialize has cleared m_polynomialModel, so the first polynomialModel
						// element gets a fresh model. A second such element is parsed into the
						// same object, overwriting the values it carries.
						if (m_polynomialModel==null)
							m_polynomialModel = new RationalPolynomialType();
						m_polynomialModel.populateMetadata(child);
					}
					else if (nodeName.equalsIgnoreCase("gcpTableName"))				m_gcpTableName = nodeValue;
					else if (nodeName.equalsIgnoreCase("gcpGeoreferenceModel"))					
					{
						// Each gcpGeoreferenceModel element replaces any earlier one with a new
						// instance.
						m_gcpGeoreferenceModel = new GCPGeoreferenceType();
						m_gcpGeoreferenceModel.populateMetadata(child);
					}
				}
				catch(Exception ex)
				{
					// malformed elements are skipped
				}
			}
		}
	}

	/**
	 * Validates the metadata model
	 * @return Returns true if successful.
	 * @throws GeoRasterException
	 */
	protected boolean validate() throws GeoRasterException
	{
        // Only isReferenced is mandatory here. The polynomial model, when present, must pass its
        // own checks; SRID and GCP entries are not checked by this method.
        if (m_isReferenced == null)    throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::isReferenced");

		if (m_polynomialModel != null)
			m_polynomialModel.validate();

		return true;
	}

	/**
	 * Get JSON string that represents the metadata model
	 * @param prefix Pre-appended text before adding the element
	 * @return String that represents the element
	 */
	protected String getJSONString(String prefix) throws GeoRasterException
	{
		// Builds a JSON object named spatialReferenceInfo, indenting nested fields four spaces
		// deeper than prefix. isReferenced is written first with no comma, and each optional field
		// after it is written only when non-null, led by a comma and newline.
		StringBuilder rc = new StringBuilder();
		String nextPrefix = prefix + "    ";
		String preField = ",\n" + nextPrefix;
		rc.append(prefix).append("\"spatialReferenceInfo\":{\n");

        if (m_isReferenced == null)    throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::isReferenced");
		// Both branches print false for a defaulted false value; the JSON form does not keep the
		// empty-element marker that the XML form keeps.
		if (m_isReferenced == false && m_isReferencedDefault == true)
			rc.append(nextPrefix).append("\"isReferenced\":false");
		else
			rc.append(nextPrefix).append("\"isReferenced\":").append(m_isReferenced.booleanValue());
		if (m_isRectified != null)    rc.append(preField).append("\"isRectified\":").append(m_isRectified.booleanValue());
		if (m_isOrthoRectified != null)    rc.append(preField).append("\"isOrthoRectified\":").append(m_isOrthoRectified.booleanValue());
		if (m_description != null)    rc.append(preField).append("\"description\":\"").append(m_description).append("\"");
		// SRID is mandatory in JSON output, unlike in the XML form, and every later field is
		// written only inside this branch.
		if (m_SRID == null)    throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::SRID");
		else
		{
			rc.append(preField).append("\"SRID\":").append(m_SRID.longValue());
			if (m_verticalSRID != null)    rc.append(preField).append("\"verticalSRID\":").append(m_verticalSRID.longValue());
			if (m_modelDimensionDescription != null)    rc.append(preField).append("\"modelDimensionDescription\":\"").append(m_modelDimensionDescription).append("\"");

			// The resolution is rendered once to test for content and again to append it, so an
			// empty resolution adds no stray comma.
			if (m_spatialResolution != null && m_spatialResolution.getJSONString(nextPrefix, "spatialResolution").length()>0)   rc.append(",\n").append(m_spatialResolution.getJSONString(nextPrefix, "spatialResolution"));
			if (m_spatialTolerance != null)    rc.append(preField).append("\"spatialTolerance\":").append(m_spatialTolerance.doubleValue());
			if (m_modelCoordinateLocation != null)    rc.append(preField).append("\"modelCoordinateLocation\":\"").append(m_modelCoordinateLocation).append("\"");
			// One modelType entry per set bit, in the fixed order RigorousModel, StoredFunction,
			// FunctionalFitting, so a value of 5 yields two entries with the same key.
			if (m_modelType != 0)
			{
				if ((m_modelType & MDGRX_SRM_RIGOROUS) != 0)    rc.append(preField).append("\"modelType\":\"RigorousModel\"");
				if ((m_modelType & MDGRX_SRM_STOREDFUNC) != 0)    rc.append(preField).append("\"modelType\":\"StoredFunction\"");
				if ((m_modelType & MDGRX_SRM_FUNCFITTING) != 0)    rc.append(preField).append("\"modelType\":\"FunctionalFitting\"");
			}
			// Nested objects carry their own leading comma and newline here, because their
			// renderers start with the prefix rather than a separator.
			if (m_polynomialModel != null)    rc.append(",\n").append(m_polynomialModel.getJSONString(nextPrefix, "polynomialModel"));
			if (m_gcpTableName != null)    rc.append(preField).append("\"gcpTableName\":\"").append(m_gcpTableName).append("\"");
			if (m_gcpGeoreferenceModel != null)    rc.append(",\n").append(m_gcpGeoreferenceModel.getJSONString(nextPrefix, "gcpGeoreferenceModel"));
		}
		rc.append("\n").append(prefix).append("}");
		return rc.toString();
	}

	/**
	 * Get XML string that represents the metadata model
	 * @param prefix Pre-appended text before adding the element
	 * @return String that represents the XML element
	 */
	protected String getXMLString(String prefix) throws GeoRasterException
	{
		// XML output follows the same field order as JSON but requires only isReferenced; a null
		// SRID is simply left out.
		String rc = prefix+"<spatialReferenceInfo>\n";

        if (m_isReferenced == null)    throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::isReferenced");
		// A defaulted false is written as an empty isReferenced element, so a document read with
		// an empty element is written back the same way.
		if (m_isReferenced == false && m_isReferencedDefault == true)
			rc += prefix+"  "+"<isReferenced>"+"</isReferenced>\n";
		else
			rc += prefix+"  "+"<isReferenced>"+m_isReferenced.toString()+"</isReferenced>\n";
		if (m_isRectified != null)    rc += prefix+"  "+"<isRectified>"+m_isRectified.toString()+"</isRectified>\n";
		if (m_isOrthoRectified != null)    rc += prefix+"  "+"<isOrthoRectified>"+m_isOrthoRectified.toString()+"</isOrthoRectified>\n";
		if (m_description != null)    rc += prefix+"  "+"<description>"+m_description.toString()+"</description>\n";
		if (m_SRID != null)    rc += prefix+"  "+"<SRID>"+m_SRID.toString()+"</SRID>\n";
		if (m_verticalSRID != null)    rc += prefix+"  "+"<verticalSRID>"+m_verticalSRID.toString()+"</verticalSRID>\n";
		if (m_modelDimensionDescription != null)    rc += prefix+"  "+"<modelDimensionDescription>"+m_modelDimensionDescription.toString()+"</modelDimensionDescription>\n";

		if (m_spatialResolution != null)    rc += m_spatialResolution.getXMLString(prefix+"  ");
		if (m_spatialTolerance != null)    rc += prefix+"  "+"<spatialTolerance>"+m_spatialTolerance.toString()+"</spatialTolerance>\n";
		if (m_modelCoordinateLocation != null)    rc += prefix+"  "+"<modelCoordinateLocation>"+m_modelCoordinateLocation.toString()+"</modelCoordinateLocation>\n";
		// Writes one modelType element per set bit, mirroring how populateMetadata ORs them in.
		if (m_modelType != 0)
		{
			if ((m_modelType & MDGRX_SRM_RIGOROUS) != 0)    rc += prefix+"  "+"<modelType>RigorousModel</modelType>\n";
			if ((m_modelType & MDGRX_SRM_STOREDFUNC) != 0)    rc += prefix+"  "+"<modelType>StoredFunction</modelType>\n";
			if ((m_modelType & MDGRX_SRM_FUNCFITTING) != 0)    rc += prefix+"  "+"<modelType>FunctionalFitting</modelType>\n";
		}
		if (m_polynomialModel != null)    rc += m_polynomialModel.getXMLString(prefix+"  ");
		if (m_gcpTableName != null)    rc += prefix+"  "+"<gcpTableName>"+m_gcpTableName.toString()+"</gcpTableName>\n";
		if (m_gcpGeoreferenceModel != null)    rc += m_gcpGeoreferenceModel.getXMLString(prefix+"  ");
		rc += prefix+"</spatialReferenceInfo>\n";
		return rc;
	}


	/** Internally used - True if there is valid Georeferencing in the GeoRaster */
	private Boolean m_isReferenced;
	
	/** Internally used - True if isReferenced was set by default because the element was empty */
	private boolean m_isReferencedDefault = false;
	
	/** Internally used - True if the grid is uniformly scaled and every pixel is referenced */
	private Boolean m_isRectified;
	
	/** Internally used - True if the grid is referenced to the ellipsoid and corrected to a flat or leveled surface */
	private Boolean m_isOrthoRectified;
	
	/** Internally used - Freetext description data for the Modeling CS */
	private String m_description;
	
	/** Internally used - Modeling CS id */
	private Integer m_SRID;
	
	/** Internally used - True if the SRID was set by default because the element was empty */
	private boolean m_SRIDDefault = false;
	
	/** Internally used - The Vertical SRID */
	private Integer m_verticalSRID;
	
	/** Internally used - Dimension Description for the Modeling CS (X Y Z T S or NA) in the format D1 D2 D3 .For example X Y Z */
	private String m_modelDimensionDescription;
	
	/** Internally used - Spatial Resolution for the Modeling CS */
	private ResolutionType m_spatialResolution;
	
	/** Internally used - Spatial Tolerance for the Modeling CS */
	private Double m_spatialTolerance;
	
	/** Internally used - SDO Model Coordinate location (VERTEX or CENTER) */
	private String m_modelCoordinateLocation;
	
	/** Internally used - 0 = No model, 1 = Rigorous model (MDGRX_SRM_RIGOROUS), 2 = StoredFunction (MDGRX_SRM_STOREDFUNC), 4 = FunctionalFitting (MDGRX_SRM_FUNCFITTING) */
	private int m_modelType;
	
	/** Internally used - The coefficients of a generic polynomial */
	private RationalPolynomialType m_polynomialModel;
	
	/** Internally used - GCP table name */
	private String m_gcpTableName;
	
	/** Internally used - GCP Georeference model values */
	private GCPGeoreferenceType m_gcpGeoreferenceModel;

	/** Internally used - the parent GeoRasterMeta object */
	private JGeoRasterMeta m_geoRasterMeta = null;

	/**
	 * Internally used - Contains X,Y, Z polynomial offset and scale, coeficients
	 */
	class RationalPolynomialType
	{
		/**
		 * Creates all four polynomials up front, so the outer accessors can reach m_pPolynomial
		 * and the others directly once the model exists.
		 */
		RationalPolynomialType()
		{
			m_pPolynomial = new PolynomialType();
			m_qPolynomial = new PolynomialType();
			m_rPolynomial = new PolynomialType();
			m_sPolynomial = new PolynomialType();
		}
	
		/**
		 * Offsets and scales for row, column and the x, y, z axes; validate and both serializers
		 * require all ten, while the RMS values below are optional.
		 */
		Double m_rowOff;
		Double m_columnOff;
		Double m_xOff;
		Double m_yOff;
		Double m_zOff;
		Double m_rowScale;
		Double m_columnScale;
		Double m_xScale;
		Double m_yScale;
		Double m_zScale;
		Double m_rowRMS;
		Double m_columnRMS;
		Double m_totalRMS;
		Double m_xRMS;
		Double m_yRMS;
		Double m_zRMS;
		Double m_totalModelRMS;
		/**
		 * p and q form the row numerator and denominator, and r and s the column numerator and
		 * denominator, following the packing in getFunctionalFittingModel.
		 */
		PolynomialType m_pPolynomial;
		PolynomialType m_qPolynomial;
		PolynomialType m_rPolynomial;
		PolynomialType m_sPolynomial;
		
		/**
		 * Throws on the first missing offset or scale, in field order, then validates each
		 * polynomial in p, q, r, s order; RMS values are not required.
		 */
		boolean validate() throws GeoRasterException
		{
	        if (m_rowOff == null)		throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
	        if (m_columnOff == null)	throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
	        if (m_xOff == null)			throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
	        if (m_yOff == null)			throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
	        if (m_zOff == null)			throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
	        if (m_rowScale == null)		throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
	        if (m_columnScale == null)	throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
	        if (m_xScale == null)		throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
	        if (m_yScale == null)		throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
	        if (m_zScale == null)		throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");
	        if (m_pPolynomial == null)	throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");
			else	m_pPolynomial.validate("pPolynomial");
	        if (m_qPolynomial == null)	throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");
			else	m_qPolynomial.validate("qPolynomial");
	        if (m_rPolynomial == null)	throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");
			else	m_rPolynomial.validate("rPolynomial");
	        if (m_sPolynomial == null)	throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");
			else	m_sPolynomial.validate("sPolynomial");
	
	        return true;
	      }
	
	      /**
	       * Writes the ten mandatory scalars first, then any non-null RMS values, then the four
	       * polynomials as nested objects. rowOff opens the list without a comma, which works
	       * because it is mandatory.
	       */
	      protected String getJSONString(String prefix, String name) throws GeoRasterException
	      {
	        StringBuilder rc = new StringBuilder();
			String nextPrefix = prefix+"    ";
			String preField = ",\n" + nextPrefix;

	        rc.append(prefix).append("\"").append(name).append("\":{\n");

	        if (m_rowOff == null)         throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
			else                          rc.append(nextPrefix).append("\"rowOff\":").append(m_rowOff.doubleValue());

	        if (m_columnOff == null)       throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
			else                          rc.append(preField).append("\"columnOff\":").append(m_columnOff.doubleValue());

	        if (m_xOff == null)         throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
			else                          rc.append(preField).append("\"xOff\":").append(m_xOff.doubleValue());

	        if (m_yOff == null)         throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
			else                          rc.append(preField).append("\"yOff\":").append(m_yOff.doubleValue());

	        if (m_zOff == null)         throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
			else                          rc.append(preField).append("\"zOff\":").append(m_zOff.doubleValue());

	        if (m_rowScale == null)         throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
			else                          rc.append(preField).append("\"rowScale\":").append(m_rowScale.doubleValue());

	        if (m_columnScale == null)      throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
			else                          rc.append(preField).append("\"columnScale\":").append(m_columnScale.doubleValue());

	        if (m_xScale == null)           throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
			else                          rc.append(preField).append("\"xScale\":").append(m_xScale.doubleValue());

	        if (m_yScale == null)           throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
			else                          rc.append(preField).append("\"yScale\":").append(m_yScale.doubleValue());

	        if (m_zScale == null)           throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");
			else                          rc.append(preField).append("\"zScale\":").append(m_zScale.doubleValue());

	        if (m_rowRMS != null)          rc.append(preField).append("\"rowRMS\":").append(m_rowRMS.doubleValue());
	        if (m_columnRMS != null)       rc.append(preField).append("\"columnRMS\":").append(m_columnRMS.doubleValue());
	        if (m_totalRMS != null)        rc.append(preField).append("\"totalRMS\":").append(m_totalRMS.doubleValue());
	        if (m_xRMS != null)            rc.append(preField).append("\"xRMS\":").append(m_xRMS.doubleValue());
	        if (m_yRMS != null)            rc.append(preField).append("\"yRMS\":").append(m_yRMS.doubleValue());
	        if (m_zRMS != null)            rc.append(preField).append("\"zRMS\":").append(m_zRMS.doubleValue());
	        if (m_totalModelRMS != null)   rc.append(preField).append("\"totalModelRMS\":").append(m_totalModelRMS.doubleValue());

	        if (m_pPolynomial == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");
			else                          rc.append(",\n").append(m_pPolynomial.getJSONString(nextPrefix, "pPolynomial"));
	        if (m_qPolynomial == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");
			else                          rc.append(",\n").append(m_qPolynomial.getJSONString(nextPrefix, "qPolynomial"));
	        if (m_rPolynomial == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");
			else                          rc.append(",\n").append(m_rPolynomial.getJSONString(nextPrefix, "rPolynomial"));
	        if (m_sPolynomial == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");
			else                          rc.append(",\n").append(m_sPolynomial.getJSONString(nextPrefix, "sPolynomial"));

	        rc.append("\n").append(prefix).append("}");
		return rc.toString();
	      }
	
			/**
			 * XML form: the scalars become attributes of an element whose tag is fixed as
			 * polynomialModel, and the four polynomials become child elements named after them.
			 */
			String getXMLString(String prefix) throws GeoRasterException
			{
				String rc = "";
				String name = "polynomialModel";

				rc += prefix + "<"+name+" ";
				if (m_rowOff == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
				else      rc += " rowOff=\""+m_rowOff.doubleValue()+"\"";
				if (m_columnOff == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
				else      rc += " columnOff=\""+m_columnOff.doubleValue()+"\"";
				if (m_xOff == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
				else      rc += " xOff=\""+m_xOff.doubleValue()+"\"";

				if (m_yOff == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
				else      rc += " yOff=\""+m_yOff.doubleValue()+"\"";

				if (m_zOff == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
				else      rc += " zOff=\""+m_zOff.doubleValue()+"\"";

				if (m_rowScale == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
				else      rc += " rowScale=\""+m_rowScale.doubleValue()+"\"";

				if (m_columnScale == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
				else      rc += " columnScale=\""+m_columnScale.doubleValue()+"\"";

				if (m_xScale == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
				else      rc += " xScale=\""+m_xScale.doubleValue()+"\"";

				if (m_yScale == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
				else      rc += " yScale=\""+m_yScale.doubleValue()+"\"";

				if (m_zScale == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");
				else      rc += " zScale=\""+m_zScale.doubleValue()+"\"";
	
				if (m_rowRMS != null)    rc += " rowRMS=\""+m_rowRMS.doubleValue()+"\"";
				if (m_columnRMS != null)    rc += " columnRMS=\""+m_columnRMS.doubleValue()+"\"";
				if (m_totalRMS != null)    rc += " totalRMS=\""+m_totalRMS.doubleValue()+"\"";
				if (m_xRMS != null)    rc += " xRMS=\""+m_xRMS.doubleValue()+"\"";
				if (m_yRMS != null)    rc += " yRMS=\""+m_yRMS.doubleValue()+"\"";
				if (m_zRMS != null)    rc += " yRMS=\""+m_zRMS.doubleValue()+"\"";
				if (m_totalModelRMS != null)    rc += " totalModelRMS=\""+m_totalModelRMS.doubleValue()+"\"";
		
				rc += ">\n";
				
				if (m_pPolynomial == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");
				else                        rc += m_pPolynomial.getXMLString(prefix+"  ", "pPolynomial");
				if (m_qPolynomial == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");
				else                        rc += m_qPolynomial.getXMLString(prefix+"  ", "qPolynomial");
				if (m_rPolynomial == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");
				else                        rc += m_rPolynomial.getXMLString(prefix+"  ", "rPolynomial");
				if (m_sPolynomial == null)    throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");
				else                        rc += m_sPolynomial.getXMLString(prefix+"  ", "sPolynomial");

				rc += prefix+"</"+name+">\n";
				return rc;
			}
	
		/**
		 * Reads the scalars from the element's attributes, then the four polynomials from child
		 * elements named pPolynomial to sPolynomial. Names are matched ignoring case and unknown
		 * names are ignored. Fields are not reset first, so attributes absent from this element
		 * keep their current values.
		 */
		void populateMetadata(Node node) throws GeoRasterException
		{
			Element childNode = (Element)node;
			
			NamedNodeMap attributes = childNode.getAttributes();
			int lenghtAttr = attributes.getLength();
			for (int ii=0; ii<lenghtAttr; ii++)
			{
				Node attrNode = attributes.item(ii);
				String nodeName = attrNode.getNodeName();
				// A null value makes new Double throw, so that attribute is skipped by the catch
				// below.
				String nodeValue = attrNode.getFirstChild() == null? null: attrNode.getFirstChild().getNodeValue();
				try
				{
							 if (nodeName.equalsIgnoreCase("rowOff"))  m_rowOff = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("columnOff"))  m_columnOff = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("xOff"))  m_xOff = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("yOff"))  m_yOff = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("zOff"))  m_zOff = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("rowScale"))  m_rowScale = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("columnScale"))  m_columnScale = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("xScale"))  m_xScale = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("yScale"))  m_yScale = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("zScale"))  m_zScale = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("rowRMS"))  m_rowRMS = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("columnRMS"))  m_columnRMS = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("totalRMS"))  m_totalRMS = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("xRMS"))  m_xRMS = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("yRMS"))  m_yRMS = new Double(nodeValue);
					else if (nodeName.equalsIgnoreCase("totalModelRMS"))  m_totalModelRMS = new Double(nodeValue);
				}
				catch (Exception ex)
				{
					// malformed attributes are skipped
				}
			}
	
			NodeList childNodes = childNode.getChildNodes();
			for (int ii=0; ii<childNodes.getLength(); ii++)
			{         
				if (childNodes.item(ii) instanceof Element)
				{
					Element child = (Element)childNodes.item(ii);
					String nodeName = child.getNodeName();
					String nodeValue = child.getFirstChild() == null? null: child.getFirstChild().getNodeValue();
					try
					{
								 // Each child is parsed into the PolynomialType the constructor
								 // created, so a missing child leaves that polynomial at its
								 // defaults (pType 1, no coefficients).
								 if (nodeName.equalsIgnoreCase("pPolynomial")) m_pPolynomial.populateMetadata(child);
						else if (nodeName.equalsIgnoreCase("qPolynomial")) m_qPolynomial.populateMetadata(child);
						else if (nodeName.equalsIgnoreCase("rPolynomial")) m_rPolynomial.populateMetadata(child);
						else if (nodeName.equalsIgnoreCase("sPolynomial")) m_sPolynomial.populateMetadata(child);
					}
					catch(Exception ex)
					{
						// malformed elements are skipped
					}
				}
			}
		}
	
		
	}

	/**
	 * Internally used - Contains Polynomial arguments
	 */
	class PolynomialType
	{
		/**
		 * Defaults: pType 1 with the default flag false, no header values and an empty coefficient
		 * list. validate and the serializers reject the polynomial until nVars, order and
		 * nCoefficients are set.
		 */
		PolynomialType()
		{
			m_polynomialCoefficients = new Vector();
			m_pType = new Integer(1);
			m_pTypeDefault = false;
			m_nVars = null;
			m_order = null;
			m_nCoefficients = null;
		}
	
		/**
		 * The serializers write pType only when it is non-null and m_pTypeDefault is false.
		 */
		Integer m_pType;
		boolean m_pTypeDefault;
		Integer m_nVars;
		Integer m_order;
		Integer m_nCoefficients;
		/**
		 * Coefficients as Double objects, in the order the serialized list gives them; the
		 * serializers cast each element to Double.
		 */
		Vector m_polynomialCoefficients;

		/**
		 * Only the three header integers and the vector reference are checked.
		 */
		boolean validate(String fieldName) throws GeoRasterException
		{
	        if (m_nVars == null ||
				m_order == null ||
				m_nCoefficients  == null ||
				m_polynomialCoefficients == null)
				throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::"+fieldName);
	        return true;
		}
	
		/**
		 * JSON object with an optional pType followed by nVars, order, nCoefficients and the
		 * coefficient array. validField records whether pType was written, so the comma before
		 * nVars appears only then.
		 */
		String getJSONString(String prefix, String name) throws GeoRasterException
		{
			StringBuilder rc = new StringBuilder();
			int validField = 0;
			String nextPrefix = prefix+"    ";
			String preField = ",\n" + nextPrefix;

			rc.append(prefix).append("\"").append(name).append("\":{\n");

	        if (m_nVars == null ||
				m_order == null ||
				m_nCoefficients  == null ||
				m_polynomialCoefficients == null)
				throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::"+name);
			else
			{
				if (m_pType != null && !m_pTypeDefault) { rc.append(nextPrefix).append("\"pType\":").append(m_pType.intValue()); validField = 1; }
				if (validField==1) rc.append(",\n"); 
				rc.append(nextPrefix).append("\"nVars\":").append(m_nVars.intValue());
				rc.append(preField).append("\"order\":").append(m_order.intValue());
				rc.append(preField).append("\"nCoefficients\":").append(m_nCoefficients.intValue());
				rc.append(preField).append("\"polynomialCoefficients\":[");
				for (int ii=0; ii<m_polynomialCoefficients.size(); ii++)
				{
					// Coefficients are written comma-separated inside brackets, for example
					// [1.0,2.5,-0.5].
					if (ii==0)
						rc.append(((Double)m_polynomialCoefficients.elementAt(ii)).doubleValue());
					else
						rc.append(",").append(((Double)m_polynomialCoefficients.elementAt(ii)).doubleValue());
				}
				rc.append("]");
			}
			rc.append("\n").append(prefix).append("}");
		return rc.toString();
		}  
	
		/**
		 * XML element whose header values are attributes and whose coefficients sit in a
		 * polynomialCoefficients child as one space-separated list, the form populateMetadata
		 * tokenizes on input.
		 */
		String getXMLString(String prefix, String name) throws GeoRasterException
		{
			String rc = "";
	        if (m_nVars == null ||
				m_order == null ||
				m_nCoefficients == null ||
				m_polynomialCoefficients == null)
				throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::"+name);
			else
			{
				rc += prefix + "<"+name;
				if (m_pType != null && !m_pTypeDefault)  rc += " pType=\""+m_pType.intValue()+"\"";
				rc += " nVars=\""+m_nVars.intValue()+"\"";
				rc += " order=\""+m_order.intValue()+"\"";
				rc += " nCoefficients=\""+m_nCoefficients.intValue()+"\"";
				rc += ">\n"+"<polynomialCoefficients>";
				for (int ii=0; ii<m_polynomialCoefficients.size(); ii++)
				{
					if (ii==0)
						rc += ((Double)(m_polynomialCoefficients.elementAt(ii))).doubleValue();
					else
						rc += " " + ((Double)(m_polynomialCoefficients.elementAt(ii))).doubleValue();
				}
				rc += "</polynomialCoefficients>\n";
				rc += prefix+"</"+name+">\n";
			}
			return rc;
		}
	
		void populateMetadata(Node node) throws GeoRasterException
		{
			Element childNode = (Element)node;
			// Clears the coefficients first, so parsing the same element twice does not duplicate
			// them.
			m_polynomialCoefficients.removeAllElements();
	
			NamedNodeMap attributes = childNode.getAttributes();
			int lenghtAttr = attributes.getLength();
			for (int ii=0; ii<lenghtAttr; ii++)
			{
				String nodeName = attributes.item(ii).getNodeName();
				String nodeValue = attributes.item(ii).getNodeValue();
				try
				{
					// Attribute names here are compared with exact case, unlike the other parsers
					// in this file, which ignore case.
					if (nodeName.equals("pType"))
					{
						m_pType = new Integer(nodeValue); 
						m_pTypeDefault = false;
					}
					else if (nodeName.equals("nVars")) m_nVars = new Integer(nodeValue);
					else if (nodeName.equals("order")) m_order = new Integer(nodeValue);
					else if (nodeName.equals("nCoefficients")) m_nCoefficients = new Integer(nodeValue);
				}
				catch(Exception exNumeric)
				{
					// malformed attributes are skipped
				}
			}
	
			NodeList childNodes = childNode.getChildNodes();
			for (int ii=0; ii<childNodes.getLength(); ii++)
			{         
				if (childNodes.item(ii) instanceof Element)
				{
					Element child = (Element)childNodes.item(ii);
					String nodeName = child.getNodeName();
					String nodeValue = child.getFirstChild() == null? null: child.getFirstChild().getNodeValue();
					try
					{
						// Coefficients are whitespace-separated tokens. A bad token throws out of
						// the loop and keeps the ones before it: "1.0 2.5 x 4" stores 1.0 and 2.5.
						if (nodeName.equalsIgnoreCase("polynomialCoefficients") && nodeValue != null)
						{
							StringTokenizer st = new StringTokenizer(nodeValue);
							while (st.hasMoreTokens())
								m_polynomialCoefficients.addElement(new Double(Double.parseDouble(st.nextToken())));
						}
					}
					catch(Exception ex)
					{
						// malformed coefficients are skipped
					}
				}
			}
		}
	
	}

	/**
	 * Internally used - Contains the attributes and coordinates of the GCP point
	 */
	class GCPType
	{
		/**
		 * row, column, x and y are primitives that default to 0 and are written by both
		 * serializers. The other fields are boxed and written only when set.
		 */
		public GCPType()
		{
			m_ID = null;
			m_description = null;
			m_type = null;
			m_cellDimension = null;
			m_row = 0;
			m_column = 0;
			m_vertical = null;
			m_modelDimension = null;
			m_x = 0;
			m_y = 0;
			m_z = null;
			m_xRMS = null;
			m_yRMS = null;
			m_zRMS = null;
			m_status = null;
		}
	
		String m_ID;
		String m_description;
		Integer m_type;
		Integer m_cellDimension;
		double m_row;
		double m_column;
		Integer m_vertical;
		Integer m_modelDimension;
		double m_x;
		double m_y;
		Double m_z;
		Double m_xRMS;
		Double m_yRMS;
		Double m_zRMS;
		Integer m_status;

		/**
		 * Requires type, cell dimension and model dimension; GCPGeoreferenceType.validate calls
		 * this for each entry.
		 */
		boolean validate(String fieldName) throws GeoRasterException
		{
	        if (m_type == null ||
				m_cellDimension == null ||
				m_modelDimension == null)
				throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::"+fieldName);
	        return true;
		}
	
		/**
		 * Writes the GCP as an anonymous JSON object. The optional leading fields use validField
		 * to place commas, and from row on every field is led by a comma because row is written in
		 * every case.
		 */
		String getJSONString(String prefix, String name) throws GeoRasterException
		{
			StringBuilder rc = new StringBuilder();
			int validField = 0;
			String nextPrefix = prefix+"    ";
			String preField = ",\n" + nextPrefix;

			rc.append(prefix).append("{\n");
			if (m_ID != null)	{ rc.append(nextPrefix).append("\"ID\":\"").append(m_ID.toString()).append("\""); validField = 1; }
			if (m_description != null) 	{ if (validField==1) rc.append(",\n"); rc.append(nextPrefix).append("\"description\":\"").append(m_description.toString()).append("\""); validField = 1; }
			if (m_type != null)
			{
				if (validField==1) rc.append(",\n"); 
				// Only codes 0 and 1 have names; any other code writes no gcpPointType field.
				switch (m_type.intValue())
				{
					case 0: rc.append(nextPrefix).append("\"gcpPointType\":\"ControlPoint\""); validField = 1; break;
					case 1: rc.append(nextPrefix).append("\"gcpPointType\":\"CheckPoint\""); validField = 1; break;
				}
			}
			if (m_cellDimension != null)	{if (validField==1) rc.append(",\n"); rc.append(nextPrefix).append("\"cellDimension\":").append(m_cellDimension.intValue()); validField = 1; }
			if (validField==1) rc.append(",\n"); 
			rc.append(nextPrefix).append("\"row\":").append(m_row);
			rc.append(preField).append("\"column\":").append(m_column);

			if (m_vertical != null) { rc.append(preField).append("\"vertical\":").append(m_vertical.intValue()); }
			if (m_modelDimension != null) { rc.append(preField).append("\"modelDimension\":").append(m_modelDimension.intValue()); }

			rc.append(preField).append("\"x\":").append(m_x);
			rc.append(preField).append("\"y\":").append(m_y);

			if (m_z != null) { rc.append(preField).append("\"z\":").append(m_z); }
			if (m_xRMS != null) { rc.append(preField).append("\"xRMS\":").append(m_xRMS.doubleValue()); }
			if (m_yRMS != null) { rc.append(preField).append("\"yRMS\":").append(m_yRMS.doubleValue()); }
			if (m_zRMS != null) { rc.append(preField).append("\"zRMS\":").append(m_zRMS.doubleValue()); }
			if (m_status != null)
			{
				// Status codes 0 to 4 map to their names; any other code is left out.
				switch (m_status.intValue())
				{
				case GCPPOINT_STATUS_MEASURED: rc.append(preField).append("\"status\":\"Measured\""); break;
				case GCPPOINT_STATUS_REMOVED: rc.append(preField).append("\"status\":\"Removed\""); break;
				case GCPPOINT_STATUS_ESTIMATED: rc.append(preField).append("\"status\":\"Estimated\""); break;
				case GCPPOINT_STATUS_VALIDATED: rc.append(preField).append("\"status\":\"Validated\""); break;
				case GCPPOINT_STATUS_INVALID: rc.append(preField).append("\"status\":\"Invalid\""); break;
				}
			}
			rc.append("\n").append(prefix).append("}");
			return rc.toString();
		}
	
		/**
		 * XML form: every field goes into attributes of an element whose opening tag is followed
		 * directly by its closing tag.
		 */
		String getXMLString(String prefix, String name) throws GeoRasterException
		{
			String rc = "";
			rc += prefix + "<"+name;
			if (m_ID != null) rc += " ID=\""+m_ID.toString()+"\"";
			if (m_description != null) rc += " description=\""+m_description.toString()+"\"";
			if (m_type != null)
			{
				switch (m_type.intValue())
				{
				case 0: rc += " type=\"ControlPoint\""; break;
				case 1: rc += " type=\"CheckPoint\""; break;
				}
			}
			if (m_cellDimension != null) rc += " cellDimension=\""+m_cellDimension.intValue()+"\"";
			rc += " row=\""+m_row+"\"";
			rc += " column=\""+m_column+"\"";
			if (m_vertical != null) rc += " vertical=\""+m_vertical.intValue()+"\"";
			if (m_modelDimension != null) rc += " modelDimension=\""+m_modelDimension.intValue()+"\"";
			rc += " x=\""+m_x+"\"";
			rc += " y=\""+m_y+"\"";

			if (m_z != null) rc += " z=\""+m_z.doubleValue()+"\"";	
			if (m_xRMS != null) rc += " xRMS=\""+m_xRMS.doubleValue()+"\"";
			if (m_yRMS != null) rc += " yRMS=\""+m_yRMS.doubleValue()+"\"";
			if (m_zRMS != null) rc += " zRMS=\""+m_zRMS.doubleValue()+"\"";

			if (m_status != null)
			{
				switch (m_status.intValue())
				{
				case GCPPOINT_STATUS_MEASURED: rc += " status=\"Measured\""; break;
				case GCPPOINT_STATUS_REMOVED: rc += " status=\"Removed\""; break;
				case GCPPOINT_STATUS_ESTIMATED: rc += " status=\"Estimated\""; break;
				case GCPPOINT_STATUS_VALIDATED: rc += " status=\"Validated\""; break;
				case GCPPOINT_STATUS_INVALID: rc += " status=\"Invalid\""; break;
				}
			}

			rc += ">\n";
			rc += prefix+"</"+name+">\n";
			return rc;
		}
	
		/**
		 * Attribute names match ignoring case. Numeric attributes that fail to parse are skipped
		 * by the catch, leaving the constructor defaults.
		 */
		void populateMetadata(Node node) throws GeoRasterException
		{
			Element childNode = (Element)node;
	
			NamedNodeMap attributes = childNode.getAttributes();
			int lenghtAttr = attributes.getLength();
			for (int ii=0; ii<lenghtAttr; ii++)
			{
				String nodeName = attributes.item(ii).getNodeName();
				String nodeValue = attributes.item(ii).getNodeValue();

				try
				{
							 // Any type other than CheckPoint, in any case, becomes a control
							 // point; an unknown status name leaves the status unchanged.
							 if (nodeName.equalsIgnoreCase("ID")) m_ID = nodeValue;
					else if (nodeName.equalsIgnoreCase("description")) m_description = nodeValue;
					else if (nodeName.equalsIgnoreCase("type")) { m_type = nodeValue.equalsIgnoreCase("CheckPoint")? GCPPOINT_TYPE_CHECKPOINT : GCPPOINT_TYPE_CONTROLPOINT ; }
					else if (nodeName.equalsIgnoreCase("cellDimension")) m_cellDimension = Integer.parseInt(nodeValue);
					else if (nodeName.equalsIgnoreCase("row")) m_row = Double.parseDouble(nodeValue);
					else if (nodeName.equalsIgnoreCase("column")) m_column = Double.parseDouble(nodeValue);
					else if (nodeName.equalsIgnoreCase("vertical")) m_vertical = Integer.parseInt(nodeValue);
					else if (nodeName.equalsIgnoreCase("modelDimension")) m_modelDimension = Integer.parseInt(nodeValue);
					else if (nodeName.equalsIgnoreCase("x")) m_x = Double.parseDouble(nodeValue);
					else if (nodeName.equalsIgnoreCase("y")) m_y = Double.parseDouble(nodeValue);
					else if (nodeName.equalsIgnoreCase("z")) m_z = Double.parseDouble(nodeValue);
					else if (nodeName.equalsIgnoreCase("xRms")) m_xRMS = Double.parseDouble(nodeValue);
					else if (nodeName.equalsIgnoreCase("yRms")) m_yRMS = Double.parseDouble(nodeValue);
					else if (nodeName.equalsIgnoreCase("zRms")) m_zRMS = Double.parseDouble(nodeValue);
					else if (nodeName.equalsIgnoreCase("status"))
					{
						if (nodeValue.equalsIgnoreCase("Estimated")) m_status = GCPPOINT_STATUS_ESTIMATED;
						else if (nodeValue.equalsIgnoreCase("Invalid")) m_status = GCPPOINT_STATUS_INVALID;
						else if (nodeValue.equalsIgnoreCase("Measured")) m_status = GCPPOINT_STATUS_MEASURED;
						else if (nodeValue.equalsIgnoreCase("Removed")) m_status = GCPPOINT_STATUS_REMOVED;
						else if (nodeValue.equalsIgnoreCase("Validated")) m_status = GCPPOINT_STATUS_VALIDATED;
					}
				}
				catch(Exception exNumeric)
				{
					// malformed attributes are skipped
				}
			}

		}
	}

	/**
	 * Internally used - Contains Georeference type and the GCP points table
	 */
	class GCPGeoreferenceType
	{
		/**
		 * Starts with no fitting method and an empty, non-null GCP list.
		 */
		public GCPGeoreferenceType()
		{
			m_FFMethod = null;
			m_gcp = new Vector();
		}
	
		/**
		 * One of the GEOREFERENCE_TYPE_* codes, or null when no method has been set or parsed.
		 */
		Integer m_FFMethod;
		/**
		 * GCPType entries in document or insertion order; setGcpPoints stores null entries for
		 * null input elements.
		 */
		Vector m_gcp;

		/**
		 * Validates each GCP in turn, stopping at the first one that lacks a required field. The
		 * outer validate does not call this method.
		 */
		boolean validate(String fieldName) throws GeoRasterException
		{
			for (int ii=0; ii<m_gcp.size(); ii++)
				((GCPType)(m_gcp.elementAt(ii))).validate(fieldName);
	        return true;
		}
	
		/**
		 * JSON object with an optional FFMethod name, followed by a gcp array whose point objects
		 * are separated by commas and newlines.
		 */
		protected String getJSONString(String prefix, String name) throws GeoRasterException
		{
			StringBuilder rc = new StringBuilder();
			String nextPrefix = prefix+"    ";
			String preField = ",\n" + nextPrefix;
			
			rc.append(prefix).append("\"").append(name).append("\":{\n");
			
			if (m_FFMethod != null)
			{
				switch(m_FFMethod.intValue())
				{
				// Codes map to names: 1 Affine, 2 DLT, 3 RPC, 4 QuadraticPolynomial, 5
				// CubicPolynomial, 6 QuadraticRational.
				case GEOREFERENCE_TYPE_AFFINE: rc.append(nextPrefix).append("\"FFMethod\":\"Affine\""); break;
				case GEOREFERENCE_TYPE_DLT: rc.append(nextPrefix).append("\"FFMethod\":\"DLT\""); break;
				case GEOREFERENCE_TYPE_RPC: rc.append(nextPrefix).append("\"FFMethod\":\"RPC\""); break;
				case GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL: rc.append(nextPrefix).append("\"FFMethod\":\"QuadraticPolynomial\""); break;
				case GEOREFERENCE_TYPE_CUBICPOLYNOMIAL: rc.append(nextPrefix).append("\"FFMethod\":\"CubicPolynomial\""); break;
				case GEOREFERENCE_TYPE_QUADRATICRATIONAL: rc.append(nextPrefix).append("\"FFMethod\":\"QuadraticRational\""); break;
				}
				rc.append(",\n");
			}
			rc.append(nextPrefix).append("\"gcp\":[\n");

			for (int ii=0; ii<m_gcp.size(); ii++)
			{
				if (ii==0)  rc.append(((GCPType)(m_gcp.elementAt(ii))).getJSONString(nextPrefix, "gcp"));
				else        rc.append(",\n").append(((GCPType)(m_gcp.elementAt(ii))).getJSONString(nextPrefix, "gcp"));
			}
			rc.append("]");

			rc.append("\n").append(prefix).append("}");
			return rc.toString();
		}
	
		/**
		 * XML form: FFMethod as an attribute and one gcp child element per point, indented two
		 * spaces deeper than the parent.
		 */
		String getXMLString(String prefix) throws GeoRasterException
		{
			String rc = "";
			String name = "gcpGeoreferenceModel";

			rc += prefix + "<"+name;
			if (m_FFMethod != null)
			{
				switch(m_FFMethod.intValue())
				{
				case GEOREFERENCE_TYPE_AFFINE: rc += " FFMethod=\"Affine\""; break;
				case GEOREFERENCE_TYPE_DLT: rc += " FFMethod=\"DLT\""; break;
				case GEOREFERENCE_TYPE_RPC: rc += " FFMethod=\"RPC\""; break;
				case GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL: rc += " FFMethod=\"QuadraticPolynomial\""; break;
				case GEOREFERENCE_TYPE_CUBICPOLYNOMIAL: rc += " FFMethod=\"CubicPolynomial\""; break;
				case GEOREFERENCE_TYPE_QUADRATICRATIONAL: rc += " FFMethod=\"QuadraticRational\""; break;
				}
			}

			rc += ">\n";

			for (int ii=0; ii<m_gcp.size(); ii++)
			{
				rc += ((GCPType)(m_gcp.elementAt(ii))).getXMLString(prefix+"  ", "gcp");
			}
			
			rc += prefix+"</"+name+">\n";
			return rc;
		}

		/**
		 * Clears the point list first, so a re-parse replaces the GCPs rather than appending to
		 * them.
		 */
		void populateMetadata(Node node) throws GeoRasterException
		{
			Element childNode = (Element)node;

			m_gcp.removeAllElements();

			NamedNodeMap attributes = childNode.getAttributes();
			int lenghtAttr = attributes.getLength();
			for (int ii=0; ii<lenghtAttr; ii++)
			{
				String nodeName = attributes.item(ii).getNodeName();
				String nodeValue = attributes.item(ii).getNodeValue();
				try
				{
					// Method names match ignoring case; an unknown name leaves the method
					// unchanged.
					if (nodeName.equalsIgnoreCase("FFMethod"))
					{
						if (nodeValue.equalsIgnoreCase("Affine")) m_FFMethod = new Integer(GEOREFERENCE_TYPE_AFFINE);
						else if (nodeValue.equalsIgnoreCase("DLT")) m_FFMethod = new Integer(GEOREFERENCE_TYPE_DLT);
						else if (nodeValue.equalsIgnoreCase("CubicPolynomial")) m_FFMethod = new Integer(GEOREFERENCE_TYPE_CUBICPOLYNOMIAL);
						else if (nodeValue.equalsIgnoreCase("QuadraticPolynomial")) m_FFMethod = new Integer(GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL);
						else if (nodeValue.equalsIgnoreCase("QuadraticRational")) m_FFMethod = new Integer(GEOREFERENCE_TYPE_QUADRATICRATIONAL);
						else if (nodeValue.equalsIgnoreCase("RPC")) m_FFMethod = new Integer(GEOREFERENCE_TYPE_RPC);
					}
				}
				catch(Exception exNumeric)
				{
					// malformed attributes are skipped
				}
			}

			NodeList childNodes = childNode.getChildNodes();
			for (int ii=0; ii<childNodes.getLength(); ii++)
			{         
				if (childNodes.item(ii) instanceof Element)
				{
					Element child = (Element)childNodes.item(ii);
					String nodeName = child.getNodeName();
					try
					{
						if (nodeName.equalsIgnoreCase("gcp"))
						{
							// The new GCP is added before it is populated, so it keeps its place
							// in document order even if some of its attributes fail to parse.
							GCPType newGCP = new GCPType();
							m_gcp.add(newGCP);
							newGCP.populateMetadata(child);
						}
					}
					catch(Exception ex)
					{
						// malformed elements are skipped
					}
				}
			}
		}
	}

}
