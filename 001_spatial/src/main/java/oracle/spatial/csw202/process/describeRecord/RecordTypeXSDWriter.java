/*
 * Writes a CSW DescribeRecordResponse document to the XMLStreamWriter that the response object
 * supplies. The root element declares a fixed set of namespace prefixes and an xsi:schemaLocation.
 * Then comes one SchemaComponent element for each schema string, and the schema text is passed to
 * the response as a raw fragment. writeXSD is the only entry point. It always closes the writer
 * through the response, even when writing fails.
 */
package oracle.spatial.csw202.process.describeRecord;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.servlet.CSWResponseInterface;

public class RecordTypeXSDWriter {

	private static final String SCHEMA_LOCATION = "schemaLocation";

	private static final String CSW_ALIAS = "csw";

	private static final String CSW_NAMESPACE = "http://www.opengis.net/cat/csw/2.0.2";

	private static final String DC_ALIAS = "dc";

	private static final String DC_NAMESPACE = "http://purl.org/dc/elements/1.1/";

	private static final String DCT_ALIAS = "dct";

	private static final String DCT_NAMESPACE = "http://purl.org/dc/terms/";

	private static final String GMD_ALIAS = "gmd";

	private static final String GMD_NAMESPACE = "http://www.isotc211.org/2005/gmd";

    private static final String OGC_ALIAS = "ogc";

    private static final String OGC_NAMESPACE = "http://www.opengis.net/ogc";

	private static final String OWS_ALIAS = "ows";

	private static final String OWS_NAMESPACE = "http://www.opengis.net/ows";

	private static final String XS_ALIAS = "xs";

	private static final String SCHEMA_LANGUAGE = "schemaLanguage";

	private static final String SCHEMA_LANGUAGE_NAMESPACE = "http://www.w3.org/XML/Schema";

	private static final String XML_SCHEMA_ALIAS = "xsi";

	private static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	private static final String TARGET_NAMESPACE = "targetNamespace";

	private static final String GML_NAMESPACE = "http://www.opengis.net/gml";

	private static final String GML_ALIAS = "gml";

	private static final String XLINK_ALIAS = "xlink";

	private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

	private static final String DESCRIBE_RECORD_RESPONSE = "DescribeRecordResponse";

	private static final String SCHEMA_COMPONENT = "SchemaComponent";

    private static final String XML_SCHEMA_VALUE =
        "http://www.opengis.net/cat/csw/2.0.2 http://schemas.opengis.net/csw/2.0.2/CSW-discovery.xsd";

	/**
	 * A null xsds array yields a root element with no children. A null entry inside the array
	 * throws NullPointerException at getBytes. Each string is emitted unchanged as the element
	 * body, so it must already be XML that fits inside SchemaComponent.
	 */
	protected void writeXSD(String[] xsds, String targetnsUri, String importedSchemaLocation, CSWResponseInterface cswri) throws XMLStreamException{
		XMLStreamWriter writer = cswri.getXMLStreamWriter();
		try{
            /*
              <csw:DescribeRecordResponse xmlns:csw="http://www.opengis.net/cat/csw/2.0.2"
									      xmlns:dc="http://purl.org/dc/elements/1.1/"
									      xmlns:dct="http://purl.org/dc/terms/"
									      xmlns:gmd="http://www.isotc211.org/2005/gmd"
									      xmlns:gml="http://www.opengis.net/gml"
									      xmlns:ogc="http://www.opengis.net/ogc"
									      xmlns:ows="http://www.opengis.net/ows"
									      xmlns:xs="http://www.w3.org/2001/XMLSchema"
									      xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
									      xmlns:xlink="http://www.w3.org/1999/xlink"
									      xsi:schemaLocation="http://www.opengis.net/cat/csw/2.0.2
									      http://schemas.opengis.net/csw/2.0.2/CSW-discovery.xsd">
              ...
            */
			writer.writeStartElement(CSW_ALIAS, DESCRIBE_RECORD_RESPONSE, CSW_NAMESPACE);
			// All prefixes are bound on the root so that the child elements and the injected
			// schema text have csw, gmd, xs and the others in scope without redeclaring them.
			writer.writeNamespace(CSW_ALIAS, CSW_NAMESPACE);
			writer.writeNamespace(DC_ALIAS, DC_NAMESPACE);
			writer.writeNamespace(DCT_ALIAS, DCT_NAMESPACE);
			writer.writeNamespace(GMD_ALIAS,GMD_NAMESPACE);
			writer.writeNamespace(GML_ALIAS, GML_NAMESPACE);
			writer.writeNamespace(OGC_ALIAS, OGC_NAMESPACE);
			writer.writeNamespace(OWS_ALIAS, OWS_NAMESPACE);
			writer.writeNamespace(XS_ALIAS, XMLConstants.W3C_XML_SCHEMA_NS_URI);
			writer.writeNamespace(XML_SCHEMA_ALIAS, XML_SCHEMA_NAMESPACE);
			writer.writeNamespace(XLINK_ALIAS, XLINK_NAMESPACE);
			// This is written with the xsi namespace URI, so it comes out as xsi:schemaLocation
			// through the prefix declared just above.
			writer.writeAttribute(XML_SCHEMA_NAMESPACE, SCHEMA_LOCATION, XML_SCHEMA_VALUE);

			if (xsds!=null) {
				for (String xsd:xsds) {
					//<csw:SchemaComponent
					writer.writeStartElement(CSW_ALIAS, SCHEMA_COMPONENT, CSW_NAMESPACE);
					// In StAX, attributes must be written right after the start element and before
					// any content. So this attribute and the next two must come before the
					// fragment is written.
					writer.writeAttribute(TARGET_NAMESPACE, targetnsUri);
					//optional attribute
					if (importedSchemaLocation!=null) {
						writer.writeAttribute("parentSchema",importedSchemaLocation);
					}
					writer.writeAttribute(SCHEMA_LANGUAGE, SCHEMA_LANGUAGE_NAMESPACE);
					// getBytes() uses the platform default charset. The fragment goes through the
					// response object, not the writer, between this element's start tag and its
					// end tag.
					cswri.writeXMLFragment(xsd.getBytes());
					writer.writeEndElement();
	            }
			}
			//</csw:DescribeRecordResponse>
			writer.writeEndElement();
	   }finally {
		 try {
			// Close errors are swallowed so that a failure here cannot replace an exception
			// already thrown from the try block.
			cswri.closeWriter();
	        } catch (Exception e) {
		      }
	      }
	    }
     }
