/*
 * Builds the XML answer to a WCS 2.0 DescribeCoverage request as a tree of JAXB beans that are
 * marshalled from their fields. A caller creates one CoverageDescription per coverage and fills it
 * with an envelope, a domain set (a Grid or a RectifiedGrid with origin and offset vectors), a
 * range type and service parameters, then appends it with addCoverageDescription. The range type
 * nests DataRecord, Field, Quantity, Uom and Constraint down to AllowedValues. Each class sets its
 * own namespace (wcs, gml, gmlcov or swe), and most keep a private no-argument constructor so JAXB
 * can build them while callers must pass the required values. Among the setters and constructors,
 * only Uom checks its input.
 */
package oracle.spatial.wcs.beans.describeCoverage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.spatial.wcs.beans.WCSResponse;
import oracle.spatial.wcs.util.Util;

/**
 * DescribeCoverage response bean for WCS version 2.0.x 
 *
 */
@XmlRootElement(name="CoverageDescriptions", namespace = "http://www.opengis.net/wcs/2.0")
@XmlAccessorType(XmlAccessType.FIELD)
public class DescribeCoverageResponseV200 implements WCSResponse {
    
    /**
     * Under field access JAXB takes the element name from the field name as written, so the
     * upper-case spelling gives one CoverageDescription element per entry, and none when the list
     * stays empty.
     */
    @XmlElement(namespace = "http://www.opengis.net/wcs/2.0", required = false)
    private List<CoverageDescription> CoverageDescription = new ArrayList<>();
    
    /**
     * Entries are appended in call order with no null or duplicate check, and the output keeps
     * that order; there is no getter, so this is the only way to fill the list.
     */
    public void addCoverageDescription(final CoverageDescription coverageDescription) {
    	this.CoverageDescription.add(coverageDescription);
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static abstract class AbstractGMLType {
    	/**
    	 * The gml namespace on the attribute makes it gml:id; CoverageDescription and Point
    	 * inherit it and set it through setId.
    	 */
    	@XmlAttribute(namespace = "http://www.opengis.net/gml/3.2")
    	String id;
    	
    	public void setId(String id) {
    		this.id = id;
    	}
    	
    	public String getId() {
    		return id;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static abstract class AbstractFeatureType extends AbstractGMLType {
    	/**
    	 * Unannotated, so it becomes a boundedBy element in the gml namespace given by this
    	 * class's XmlType and the qualified element form.
    	 */
    	private BoundedBy boundedBy;
    	
    	/**
    	 * Each call wraps the envelope in a new BoundedBy and replaces any earlier one; a null
    	 * envelope still yields an empty boundedBy element.
    	 */
    	public void setEnvelope(Envelope envelope) {
    		this.boundedBy = new BoundedBy(envelope);
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static class CoverageDescription extends AbstractFeatureType {
    	/**
    	 * Written as a wcs CoverageId element, while the inherited gml:id attribute is set apart
    	 * through setId.
    	 */
    	@XmlElement(namespace = "http://www.opengis.net/wcs/2.0", required = false)
    	private String CoverageId;
    	private DomainSet domainSet;
    	@XmlElement(name="rangeType", namespace = "http://www.opengis.net/gmlcov/1.0")
    	private RangeType rangeType;
    	@XmlElement(namespace = "http://www.opengis.net/wcs/2.0")
    	private ServiceParameters ServiceParameters;
    	
    	public void setServiceParameters(ServiceParameters serviceParams) {
    		this.ServiceParameters = serviceParams;
    	}
    	
    	/**
    	 * Kept for JAXB only; code outside the top-level class must supply a coverage id.
    	 */
    	private CoverageDescription() {
    	}
    	
    	public CoverageDescription(final String coverageId) {
    		this.CoverageId = coverageId;
    	}
    	
    	public void setDomainSet(final DomainSet domainSet) {
    		this.domainSet = domainSet;
    	}
    	
    	public void setRangeType(final RangeType rangeType) {
    		this.rangeType = rangeType;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    private static class BoundedBy {
    	private Envelope Envelope;
    	
    	private BoundedBy() {
    	}
    	
    	public BoundedBy(final Envelope envelope) {
    		this.Envelope = envelope;
    	}
    }
       
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static class Envelope {    	
    	@XmlAttribute
    	String srsName;

    	@XmlAttribute
    	String axisLabels;
    	
    	@XmlAttribute
    	String uomLabels;
    	
    	/**
    	 * A primitive int attribute is always written, as 0 when setSrsDimension was never called.
    	 */
    	@XmlAttribute
    	int srsDimension;
    	
    	/**
    	 * Both corners are plain strings that are written unchanged as element text, with no
    	 * parsing or check against srsDimension.
    	 */
    	private String lowerCorner;
    	
    	private String upperCorner;
    	
    	public String getSrsName() {
    		return srsName;
    	}
    	
    	public void setSrsName(final String srsName) {
    		this.srsName = srsName;
    	}
    	
    	public void setAxisLabels(final String axisLabels) {
    		this.axisLabels = axisLabels;
    	}
    	
    	public String getAxisLabels() {
    		return axisLabels;
    	}
    	
    	public String getUomLabels() {
    		return uomLabels;
    	}
    	
    	public void setUomLabels(final String uomLabels) {
    		this.uomLabels = uomLabels;
    	}
    	
    	public int getSrsDimension() {
    		return srsDimension;
    	}
    	
    	public void setSrsDimension(final int srsDimension) {
    		this.srsDimension = srsDimension;
    	}
    	
    	public String getLowerCorner() {
			return lowerCorner;
		}
    	
    	public void setLowerCorner(final String lowerCorner) {
			this.lowerCorner = lowerCorner;
		}
    	
    	public String getUpperCorner() {
			return upperCorner;
		}
    	
    	public void setUpperCorner(final String upperCorner) {
			this.upperCorner = upperCorner;
		}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/wcs/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/wcs/2.0")
    public static class ServiceParameters {
    	/**
    	 * Child elements in the wcs namespace from this class's XmlType; a null field produces no
    	 * element.
    	 */
    	private String CoverageSubtype;
    	private String nativeFormat;
    	
    	public ServiceParameters() {
    		// Leave null
    	}
    	
    	public ServiceParameters(final String coverageSubtype, final String nativeFormat) {
    		this.CoverageSubtype = coverageSubtype;
    		this.nativeFormat = nativeFormat;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static class DomainSet {
    	/**
    	 * Each setter fills its own field on its own, so setting both writes both a Grid and a
    	 * RectifiedGrid element, and leaving one null omits it.
    	 */
    	private Grid Grid;
    	private RectifiedGrid RectifiedGrid;
    	
    	public void setGrid(Grid grid) {
    		this.Grid = grid;
    	}
    	
    	public void setRectifiedGrid(RectifiedGrid rectified) {
    		this.RectifiedGrid = rectified;
    	}
    	
    	public Grid getGrid() {
    		return Grid;
    	}
    	
    	public RectifiedGrid getRectifiedGrid() {
    		return RectifiedGrid;
    	}
    }
        
    /**
     * Has no setter, so id is only filled by the Grid constructor, which writes the field
     * directly.
     */
    public static abstract class AbstractGeometry {
    	@XmlAttribute(namespace = "http://www.opengis.net/gml/3.2")
    	String id;
    	
    	public String getId() {
    		return id;
    	}
    }
        
    /**
     * Inherits dimension, limits, axisLabels and id from Grid, and adds an origin and the offset
     * vectors.
     */
    @XmlRootElement(name="RectifiedGrid", namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static class RectifiedGrid extends Grid {
    	
    	private Origin origin;
    	
    	/**
    	 * Each array entry becomes one offsetVector element; the setter keeps the array reference
    	 * it is given.
    	 */
    	private OffsetVector[] offsetVector;
    	
    	/**
    	 * May call Grid's private constructor because both are nested in the same top-level class.
    	 */
    	private RectifiedGrid() {
    		super();
    	}
    	
    	public RectifiedGrid(String id) {
    		super(id);
    	}
    	
    	public Origin getOrigin() {
			return origin;
		}
    	
    	public void setOrigin(Origin origin) {
			this.origin = origin;
		}
    	
    	public OffsetVector[] getOffsetVector() {
			return offsetVector;
		}
    	
    	public void setOffsetVector(OffsetVector[] offsetVector) {
			this.offsetVector = offsetVector;
		}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static class Origin {
    	private Point Point;
    	
    	private Origin() {
    	}
    	
    	public Origin(final Point point) {
    		this.Point = point;
    	}
    	
    	public Point getPoint() {
    		return Point;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static class Point extends AbstractGMLType {
    	
    	@XmlAttribute
    	private String srsName;
    	
    	private String pos;
    	
    	private Point() {
    	}
    	
    	/**
    	 * The gml:id of the point comes from the inherited setId, not from this constructor.
    	 */
    	public Point(final String srsName, final String pos) {
    		this.srsName = srsName;
    		this.pos = pos;
    	}
    	
    	public String getSrsName() {
			return srsName;
		}
    	
    	public String getPos() {
			return pos;
		}    	
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static class OffsetVector {
    	
    	@XmlAttribute
    	private String srsName;
    	
    	/**
    	 * XmlValue makes value the element's text, with srsName beside it as an attribute.
    	 */
    	@XmlValue
    	private String value;
    	
    	private OffsetVector() {
    	}
    	
    	public OffsetVector(final String srsName, final String value) {
    		this.srsName = srsName;
    		this.value = value;
    	}
    	
    	public String getSrsName() {
			return srsName;
		}
    	
    	public String getValue() {
			return value;
		}    	
    }
    
    @XmlRootElement(name="Grid", namespace = "http://www.opengis.net/gml/3.2")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/gml/3.2")
    public static class Grid extends AbstractGeometry {
    	
    	/**
    	 * Always written, as 0 unless setDimension was called.
    	 */
    	@XmlAttribute
    	private int dimension;
    	
    	private Limits limits;
    	
    	private String axisLabels;
    	
    	private Grid() {
    	}
    	
    	/**
    	 * Writes the inherited id field directly, because AbstractGeometry offers no setter.
    	 */
    	public Grid(String id) {
    		this.id = id;
    	}
    	
    	public int getDimension() {
    		return dimension;
    	}
    	
    	public void setDimension(int dimension) {
			this.dimension = dimension;
		}
    	
    	public Limits getLimits() {
    		return limits;
    	}
    	
    	/**
    	 * Builds the Limits and GridEnvelope chain in one step and replaces any earlier limits;
    	 * low and high are stored as given.
    	 */
    	public void setLimits(String low, String high) {
    		this.limits = new Limits(new GridEnvelope(low, high));
    	}
    	
    	public String getAxisLabels() {
			return axisLabels;
		}
    	
    	public void setAxisLabels(String axisLabels) {
			this.axisLabels = axisLabels;
		}
    	
    	@XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    	@XmlAccessorType(XmlAccessType.FIELD)
    	@XmlType(namespace = "http://www.opengis.net/gml/3.2")
    	public static class Limits {
    		private GridEnvelope GridEnvelope;
    		
    		private Limits() {
    		}
    		
    		/**
    		 * Private, so outside code gets a Limits only through Grid.setLimits.
    		 */
    		private Limits(final GridEnvelope gridEnvelope) {
    			this.GridEnvelope = gridEnvelope;
    		}
    		
    		public GridEnvelope getGridEnvelope() {
    			return GridEnvelope;
    		}
    	}
    	
    	@XmlRootElement(namespace = "http://www.opengis.net/gml/3.2")
    	@XmlAccessorType(XmlAccessType.FIELD)
    	@XmlType(namespace = "http://www.opengis.net/gml/3.2")
    	public static class GridEnvelope {
    		private String low;
    		private String high;
    		
    		private GridEnvelope() {
    		}
    		
    		public GridEnvelope(final String low, final String high) {
    			this.low = low;
    			this.high = high;
    		}
    		
    		public String getLow() {
    			return low;
    		}
    		
    		public String getHigh() {
    			return high;
    		}
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/gmlcov/1.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RangeType {
    	/**
    	 * The swe namespace is set explicitly because this class has no XmlType, so its own
    	 * default would be the package's wcs namespace.
    	 */
    	@XmlElement(namespace = "http://www.opengis.net/swe/2.0")
    	private DataRecord DataRecord;
    	
    	private RangeType() {    		
    	}
    	
    	public RangeType(final DataRecord dataRecord) {
    		this.DataRecord = dataRecord;
    	}
    	
    	public DataRecord getDataRecord() {
    		return DataRecord;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/swe/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/swe/2.0")
    public static class DataRecord {
    	/**
    	 * getField returns this live list, so changes a caller makes to it show up in the output.
    	 */
    	private List<Field> field = new ArrayList<>();
    	
    	public void addField(final Field field) {
    		this.field.add(field);
    	}
    	
    	public List<Field> getField() {
    		return field;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/swe/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/swe/2.0")
    public static class Field {
    	@XmlAttribute
    	private String name;
    	
    	/**
    	 * Stays null after the name-only constructor, and then no Quantity element is written.
    	 */
    	private Quantity Quantity;
    	
    	private Field() {    		
    	}
    	
    	public Field(final String name, final Quantity quantity) {
    		this.name = name;
    		this.Quantity = quantity;
    	}
    	
    	public Field(final String name) {
    		this.name = name;
    	}
    	
    	public String getName() {
    		return name;
    	}
    	
    	public Quantity getQuantity() {
    		return Quantity;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/swe/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/swe/2.0")
    public static class Quantity extends AbstractDataComponentType {
    	/**
    	 * A null value writes no value element; there is no getter for it.
    	 */
    	private Double value;
    	private Uom uom;
    	private Constraint constraint;
    	
    	private Quantity() {
    	}
    	
    	/**
    	 * The Uom is built here, so an unit code that Uom rejects makes this constructor throw
    	 * IllegalArgumentException.
    	 */
    	public Quantity(final String uomCode, final Constraint constraint, Double value) {
    		this.value = value;
    		this.uom = new Uom(uomCode);
    		this.constraint = constraint;
    	}
    	
    	public Uom getUom() {
    		return uom;
    	}
    	
    	public Constraint getConstraint() {
    		return constraint;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/swe/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    static abstract class AbstractDataComponentType extends AbstractSWEIdentifiableType {
    	/**
    	 * Written as an unqualified definition attribute on Quantity and other subclasses.
    	 */
    	@XmlAttribute
    	private String definition;
    	
    	public void setDefinition(String definition) {
    		this.definition = definition;
    	}
    	
    	public String getDefinition() {
    		return definition;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/swe/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/swe/2.0")
    static abstract class AbstractSWEIdentifiableType {
    	private String description;
    	
    	public void setDescription(String description) {
    		this.description = description;
    	}
    	
    	public String getDescription() {
    		return description;
    	}
    }
    
    /**
     * Returns true when indexOf finds the character code at any index, which is 0 or more; s must
     * not be null.
     */
    private static boolean contains(final String s, final int ch) {
    	if(s.indexOf(ch) < 0 ) {
    		return false;
    	}
    	return true;
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/swe/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Uom {
    	@XmlAttribute
    	private String code;
    	
    	private Uom() {    		
    	}
    	
    	public Uom(final String code) {
    		// The exception message is the rejected code itself; for example "degC" passes, while
    		// "mm s" fails on its space.
    		if(Util.isEmpty(code) || contains(code, 58) || contains(code, 32)
    				|| contains(code, 10) || contains(code, 13) || contains(code, 9)) {
    			// Do not allow colon, space, newline, carriage return or tab in a code
    			throw new IllegalArgumentException(code);
    		}
    		this.code = code;
    	}
    	
    	public String getCode() {
    		return code;
    	}    	
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/swe/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/swe/2.0")
    public static class Constraint {
    	/**
    	 * Created eagerly, so every Constraint writes an AllowedValues element even when nothing
    	 * was added.
    	 */
    	private AllowedValues AllowedValues = new AllowedValues();
    	
    	public void addValue(final String value) {
    		AllowedValues.addValue(value);
    	}
    	
    	public void addInterval(final String low, final String high) {
    		AllowedValues.addInterval(low, high);
    	}
    	
    	/**
    	 * The int is boxed to the Integer that AllowedValues stores.
    	 */
    	public void setSignificantFigures(final int significantFigures) {
    		AllowedValues.setSignificantFigures(significantFigures);
    	}
    	
    	public AllowedValues getAllowedValues() {
    		return AllowedValues;
    	}
    }
    
    @XmlRootElement(namespace = "http://www.opengis.net/swe/2.0")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(namespace = "http://www.opengis.net/swe/2.0")
    public static class AllowedValues {
    	/**
    	 * Both lists stay null until their first add, so no empty value or interval elements are
    	 * written, and the getters return null until then.
    	 */
    	private List<String> value;
    	private List<String> interval;
    	private Integer significantFigures;
    	
    	public void addValue(final String value) {
    		if(this.value == null) {
    			this.value = new ArrayList<>();
    		}
    		this.value.add(value);
    	}
    	
    	public void addInterval(final String low, final String high) {
    		if(interval == null) {
    			interval = new ArrayList<>();
    		}
    		// Low and high are joined by a single space into one interval entry, so ("0", "255")
    		// is stored as "0 255".
    		interval.add(low + " " + high);
    	}
    	
    	public void setSignificantFigures(final Integer significantFigures) {
    		this.significantFigures = significantFigures;
    	}
    	
    	public List<String> getInterval() {
    		return interval;
    	}
    	
    	public Integer getSignificantFigures() {
    		return significantFigures;
    	}
    	
    	public List<String> getValue() {
    		return value;
    	}
    }
}
