/*
 * Streams a coverage as a GML coverage document through the StAX writer taken from the response.
 * writeCoverage opens the root element named after the coverage subtype and declares the gml, swe,
 * gmlcov and xsi prefixes, plus xlink when a subclass sets writeXlinkNS. It then writes boundedBy,
 * domainSet, rangeSet and rangeType in that order and closes the response. Envelope and grid data
 * come from the coverage's envelope and domain-set pair, the same pair DescribeCoverage uses.
 * Subclasses can override writeRangeSet or writeMultipart to emit the data another way.
 */
package oracle.spatial.wcs.process.getCoverage;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageResponseV200;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Util;

public abstract class AbstractCoverageWriter {
	/** The Constant logger. */
	static final Logger logger = Logger.getLogger(AbstractCoverageWriter.class.getName());

	private static final String SCHEMA_LOCATION = "schemaLocation";

	/** The Constant XML_SCHEMA_VALUE. */
	private static final String XML_SCHEMA_VALUE = "http://www.opengis.net/wcs/2.0 http://schemas.opengis.net/wcs/2.0/wcsAll.xsd"; 

	/** The Constant XML_SCHEMA_ALIAS. */
	private static final String XML_SCHEMA_ALIAS = "xsi";

	/** The Constant XML_SCHEMA_NAMESPACE. */
	private static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	/** The Constant GRID_COVERAGE. */
	private static final String GRID_COVERAGE = "GridCoverage";

	private static final String ID = "id";
	private static final String HIGH = "high";
	private static final String LOW = "low";
	private static final String GRID_ENVELOPE = "GridEnvelope";
	private static final String LIMITS = "limits";
	private static final String DIMENSION = "dimension";
	private static final String RECTIFIED_GRID = "RectifiedGrid";

	private static final String GRID = "Grid";
	private static final String DOMAIN_SET = "domainSet";
	private static final String TUPLE_LIST = "tupleList";
	private static final String RANGE_PARAMETERS = "rangeParameters";
	private static final String DATA_BLOCK = "DataBlock";
	protected static final String RANGE_SET = "rangeSet";
	private static final String DEFINITION = "definition";
	private static final String NAME = "name";
	private static final String CODE = "code";
	private static final String INTERVAL = "interval";
	private static final String VALUE = "value";
	private static final String ALLOWED_VALUES = "AllowedValues";
	private static final String CONSTRAINT = "constraint";
	private static final String UOM = "uom";
	private static final String DESCRIPTION = "description";
	private static final String QUANTITY = "Quantity";
	private static final String FIELD = "field";

	private static final String DATA_RECORD = "DataRecord";
	private static final String RANGE_TYPE = "rangeType";
	private static final String UPPER_CORNER = "upperCorner";
	private static final String LOWER_CORNER = "lowerCorner";
	private static final String SRS_DIMENSION = "srsDimension";
	private static final String UOM_LABELS = "uomLabels";
	private static final String AXIS_LABELS = "axisLabels";
	private static final String SRS_NAME = "srsName";
	private static final String ENVELOPE = "Envelope";
	private static final String BOUNDED_BY = "boundedBy";

	/** The Constant GMLCOV_NAMESPACE. */
	private static final String GMLCOV_NAMESPACE = "http://www.opengis.net/gmlcov/1.0";

	/** The Constant GMLCOV_ALIAS. */
	private static final String GMLCOV_ALIAS = "gmlcov";

	/** The Constant GML_NAMESPACE. */
	protected static final String GML_NAMESPACE = "http://www.opengis.net/gml/3.2";

	/** The Constant GML_ALIAS. */
	private static final String GML_ALIAS = "gml";

	/** The Constant SWE_NAMESPACE. */
	private static final String SWE_NAMESPACE = "http://www.opengis.net/swe/2.0";

	/** The Constant SWE_ALIAS. */
	private static final String SWE_ALIAS = "swe";

	/** The Constant XLINK_NAMESPACE. */
	protected static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

	/** The Constant XLINK_ALIAS. */
	private static final String XLINK_ALIAS = "xlink";

	/**
	 * Coverage being written; its id, subtype, envelope, grid, range type and tuple list all feed
	 * the output.
	 */
	protected AbstractCoverage cov;
	protected final WCSResponseInterface res;
	/**
	 * Taken once from the response in the constructor; every write method appends to this same
	 * stream, so the order of the calls is the order of the document.
	 */
	protected XMLStreamWriter writer;
	/**
	 * Must be set to true before writeCoverage runs for the xlink prefix to be declared on the
	 * root element; false leaves it out.
	 */
	protected boolean writeXlinkNS = false;

	/**
	 * Fails with the StAX exceptions if the response cannot supply an XML stream writer.
	 */
	public AbstractCoverageWriter(AbstractCoverage cov, WCSResponseInterface res)
			throws XMLStreamException, FactoryConfigurationError {
		this.cov = cov;
		this.res = res;
		this.writer = res.getXMLStreamWriter();
	}

	public void writeCoverage() throws XMLStreamException, OWSException {
		try {
			// fill in rest of the XML Template after intro
			// set the coverage node, add namespaces
			writer.writeStartElement(GMLCOV_ALIAS, cov.getCoverageSubtype(), GMLCOV_NAMESPACE);
			// Prefixes are bound on the root so the nested elements, which are written by
			// namespace URI only, resolve to gml, swe and gmlcov throughout the document.
			writer.writeNamespace(GML_ALIAS, GML_NAMESPACE);
			writer.writeNamespace(SWE_ALIAS, SWE_NAMESPACE);
			writer.writeNamespace(GMLCOV_ALIAS, GMLCOV_NAMESPACE);
			writer.writeNamespace(XML_SCHEMA_ALIAS, XML_SCHEMA_NAMESPACE);
			if (writeXlinkNS) {
				writer.writeNamespace(XLINK_ALIAS, XLINK_NAMESPACE);
			}
			// Attributes must follow the root start tag before any child element is written, which
			// is why they come before the bounded-by section.
			writer.writeAttribute(XML_SCHEMA_NAMESPACE, SCHEMA_LOCATION, XML_SCHEMA_VALUE);
			writer.writeAttribute(GML_NAMESPACE, ID, cov.getCoverageId());
			Util.Pair pair = cov.getEnvelopeAndDomainSet();
			writeBoundedBy((DescribeCoverageResponseV200.Envelope) pair.getA());
			writeDomainSet(cov.getSubtype(), (DescribeCoverageResponseV200.DomainSet) pair.getB());
			writeRangeSet();
			writeRangeType(cov.getRangeType());
			writer.writeEndElement();
		} finally {
			// Closes the response even when writing throws, so nothing can be written after this
			// method returns.
			Util.close(res);
		}
	}

	/**
	 * Default does nothing; subclasses that send the coverage as multipart output override it.
	 */
	public void writeMultipart() throws IOException, XMLStreamException, OWSException {
		//NOOP
	}

	/**
	 * Writes only each field's name attribute inside a swe DataRecord; field descriptions, units
	 * and constraints are not written here.
	 */
	private void writeRangeType(DescribeCoverageResponseV200.RangeType rt) throws XMLStreamException {
		writer.writeStartElement(GMLCOV_NAMESPACE, RANGE_TYPE);
		writer.writeStartElement(SWE_NAMESPACE, DATA_RECORD);
		for (DescribeCoverageResponseV200.Field f : rt.getDataRecord().getField()) {
			writer.writeStartElement(SWE_NAMESPACE, FIELD);
			writer.writeAttribute(NAME, f.getName());
			writer.writeEndElement();
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * Nests rangeSet, DataBlock and tupleList, with an empty rangeParameters element, and asks the
	 * coverage to fill the tuple list with its values.
	 */
	public void writeRangeSet() throws XMLStreamException {
		writer.writeStartElement(GML_NAMESPACE, RANGE_SET);
		writer.writeStartElement(GML_NAMESPACE, DATA_BLOCK);
		writer.writeStartElement(GML_NAMESPACE, RANGE_PARAMETERS);
		writer.writeEndElement();
		writer.writeStartElement(GML_NAMESPACE, TUPLE_LIST);
		try {
			cov.writeTupleList(writer);
		} catch (OWSException e) {
			logger.log(Level.SEVERE, "Error writing tupple list", e);
		}
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * Picks the grid from the domain set by subtype: GridCoverage writes a Grid element, while
	 * rectified and referenceable coverages both write a RectifiedGrid element built from the
	 * rectified grid.
	 */
	public void writeDomainSet(AbstractCoverage.SUBTYPE subType, DescribeCoverageResponseV200.DomainSet ds) throws XMLStreamException {
		writer.writeStartElement(GML_NAMESPACE, DOMAIN_SET);
		DescribeCoverageResponseV200.Grid grid = null;
		switch (subType) {
		case GridCoverage:
			grid = ds.getGrid();
			writer.writeStartElement(GML_NAMESPACE, GRID);
			break;
		case RectifiedGridCoverage:
		case ReferenceableGridCoverage:
			grid = ds.getRectifiedGrid();
			writer.writeStartElement(GML_NAMESPACE, RECTIFIED_GRID);
			break;
		default:
			// Any other subtype has no grid element to write.
			throw new IllegalStateException();
		}
		writer.writeAttribute(GML_NAMESPACE, ID, grid.getId());
		// dimension is written without a namespace, unlike the gml:id attribute before it.
		writer.writeAttribute(DIMENSION, String.valueOf(grid.getDimension()));
		writer.writeStartElement(GML_NAMESPACE, LIMITS);
		writer.writeStartElement(GML_NAMESPACE, GRID_ENVELOPE);
		writer.writeStartElement(GML_NAMESPACE, LOW);
		writer.writeCharacters(grid.getLimits().getGridEnvelope().getLow());
		writer.writeEndElement();
		writer.writeStartElement(GML_NAMESPACE, HIGH);
		writer.writeCharacters(grid.getLimits().getGridEnvelope().getHigh());
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeStartElement(GML_NAMESPACE, AXIS_LABELS);
		writer.writeCharacters(grid.getAxisLabels());
		writer.writeEndElement();
		// Only a rectified grid carries the origin point and one offsetVector entry per vector; a
		// referenceable coverage gets the RectifiedGrid element without them.
		if (subType == AbstractCoverage.SUBTYPE.RectifiedGridCoverage) {
			DescribeCoverageResponseV200.RectifiedGrid rg = (DescribeCoverageResponseV200.RectifiedGrid) grid;
			writer.writeStartElement(GML_NAMESPACE, "origin");
			writer.writeStartElement(GML_NAMESPACE, "Point");
			DescribeCoverageResponseV200.Point p = rg.getOrigin().getPoint();
			writer.writeAttribute(SRS_NAME, p.getSrsName());
			writer.writeAttribute(GML_NAMESPACE, ID, p.getId());
			writer.writeStartElement(GML_NAMESPACE, "pos");
			writer.writeCharacters(p.getPos());
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndElement();
			for (DescribeCoverageResponseV200.OffsetVector ov : rg.getOffsetVector()) {
				writer.writeStartElement(GML_NAMESPACE, "offsetVector");
				writer.writeAttribute(SRS_NAME, ov.getSrsName());
				writer.writeCharacters(ov.getValue());
				writer.writeEndElement();
			}
		}
		// Closes the grid element and then domainSet.
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * Writes the envelope with its CRS name, axis and unit labels and dimension as attributes,
	 * then the lower and upper corner coordinate strings as child elements.
	 */
	public void writeBoundedBy(DescribeCoverageResponseV200.Envelope env) throws XMLStreamException {
		writer.writeStartElement(GML_NAMESPACE, BOUNDED_BY);
		writer.writeStartElement(GML_NAMESPACE, ENVELOPE);
		writer.writeAttribute(SRS_NAME, env.getSrsName());
		writer.writeAttribute(AXIS_LABELS, env.getAxisLabels());
		writer.writeAttribute(UOM_LABELS, env.getUomLabels());
		writer.writeAttribute(SRS_DIMENSION, String.valueOf(env.getSrsDimension()));
		writer.writeStartElement(GML_NAMESPACE, LOWER_CORNER);
		writer.writeCharacters(env.getLowerCorner());
		writer.writeEndElement();
		writer.writeStartElement(GML_NAMESPACE, UPPER_CORNER);
		writer.writeCharacters(env.getUpperCorner());
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
	}
}
